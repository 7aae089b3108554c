package talk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Test helper: the one TalkServer of a test JVM on UDP port 518, and control messages sent to
 * whatever daemon listens there.
 */
public class Talkd {
    private static boolean started = false;

    /** Starts this JVM's TalkServer unless it runs already, and waits until it answers. */
    public static synchronized void start() throws IOException {
        if (!started) {
            Thread server = new Thread() {
                public void run() {
                    try {
                        new TalkServer().mainLoop();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            server.setDaemon(true);
            server.start();
            started = true;
        }
        send(msg(CtlMsg.LOOK_UP, "nobody", "nobody", 0));
    }

    /** A control message from local to remote, with this machine's loopback as its addresses. */
    static CtlMsg msg(byte type, String local, String remote, int pid) {
        CtlMsg msg = new CtlMsg();
        msg.type = type;
        msg.localName = local;
        msg.remoteName = remote;
        msg.pid = pid;
        msg.addr = new SockaddrIn(0, InetAddress.getLoopbackAddress());
        msg.ctlAddr = new SockaddrIn(0, InetAddress.getLoopbackAddress());
        return msg;
    }

    /** Sends msg to the daemon on this machine, again every half second until it answers. */
    static CtlResponse send(CtlMsg msg) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (DatagramSocket socket = new DatagramSocket(0, loopback)) {
            socket.setSoTimeout(500);
            byte[] data = msg.writeData();
            byte[] rdata = new byte[CtlResponse.length];
            for (int tries = 1; ; tries++) {
                socket.send(new DatagramPacket(data, data.length, loopback, 518));
                try {
                    socket.receive(new DatagramPacket(rdata, rdata.length));
                    CtlResponse rsp = new CtlResponse();
                    rsp.readData(rdata);
                    return rsp;
                } catch (SocketTimeoutException e) {
                    if (tries == 20)
                        throw e;
                }
            }
        }
    }

    /** Waits until the daemon holds an invitation from caller to callee. */
    public static void awaitInvitation(String caller, String callee) throws Exception {
        while (send(msg(CtlMsg.LOOK_UP, callee, caller, 0)).answer != CtlResponse.SUCCESS)
            Thread.sleep(50);
    }
}
