/*
 * Pairs a stored control message with when it was stored or last refreshed.
 */
package talk;

class Request {
    long time = System.currentTimeMillis();
    CtlMsg request;
    
    Request()
    {}
    
    Request(CtlMsg msg) {
        request = msg;
    }
}
