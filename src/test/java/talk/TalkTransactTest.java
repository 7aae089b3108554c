/*
 * Exercises TalkTransact against the Talkd daemon. A callee's lookUp finds nothing at first. After
 * the caller announces and leaves an invitation naming its listening socket, lookUp connects to
 * that socket. Once deleteInvite withdraws the invitation, lookUp finds nothing again.
 */
package talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class TalkTransactTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Talkd.start();
    }

    @Test(timeout = 30000)
    public void lookUpConnectsToTheInvitersSocket() throws Exception {
        // Constructing a TalkTransact already leaves Success as its last response.
        TalkTransact callee = new TalkTransact("localhost", "tcaller", "", "localhost", "tcallee");
        assertEquals("Success", callee.getLastResponseStr());
        assertNull(callee.lookUp());
        assertEquals("Your party is not logged on", callee.getLastResponseStr());
        assertEquals(CtlResponse.NOT_HERE, callee.getLastResponse());

        TalkTransact caller = new TalkTransact("localhost", "tcallee", "", "localhost", "tcaller");
        // The listener is bound to the caller's local address with a backlog of 1, and its port
        // goes into the invitation.
        try (ServerSocket listener = new ServerSocket(0, 1, caller.getLocalAddress())) {
            assertTrue(caller.announce());
            caller.leaveInvite(listener.getInetAddress(), listener.getLocalPort());
            // lookUp's connect completes against the listener's backlog, so accept only needs to
            // run afterwards.
            try (Socket sock = callee.lookUp(); Socket accepted = listener.accept()) {
                assertTrue(sock.isConnected());
                assertEquals(listener.getLocalPort(), sock.getPort());
                assertEquals("Success", callee.getLastResponseStr());
            }
            // once withdrawn, the invitation is no longer found
            caller.deleteInvite(TalkTransact.MINE);
            assertEquals(CtlResponse.SUCCESS, caller.getLastResponse());
            assertNull(callee.lookUp());
        }
    }
}
