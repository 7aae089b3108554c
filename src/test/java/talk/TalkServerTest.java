/*
 * Drives the TalkServer started by Talkd with raw control messages on UDP port 518 and checks its
 * answers to LOOK_UP, LEAVE_INVITE, DELETE, ANNOUNCE and an unknown type. The server is shared by
 * all tests, so each test uses its own pair of names to keep its invitations apart from the
 * others'.
 */
package talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.InetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

public class TalkServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Talkd.start();
    }

    static CtlResponse send(byte type, String local, String remote, int pid, int idNum) throws Exception {
        CtlMsg msg = Talkd.msg(type, local, remote, pid);
        msg.idNum = idNum;
        msg.addr = new SockaddrIn(4321, InetAddress.getByName("127.0.0.2"));
        return Talkd.send(msg);
    }

    @Test
    public void lookUpFindsOnlyALeftInvitation() throws Exception {
        CtlResponse rsp = send(CtlMsg.LOOK_UP, "callee1", "caller1", 1, 0);
        assertEquals(CtlResponse.NOT_HERE, rsp.answer);
        assertEquals(TalkInfo.TALK_VERSION, rsp.version);
        assertEquals(CtlMsg.LOOK_UP, rsp.type);

        // After caller1 leaves an invitation for callee1, the callee's lookup returns the caller's
        // addr unchanged.
        send(CtlMsg.LEAVE_INVITE, "caller1", "callee1", 1, 0);
        rsp = send(CtlMsg.LOOK_UP, "callee1", "caller1", 2, 0);
        assertEquals(CtlResponse.SUCCESS, rsp.answer);
        assertEquals(4321, rsp.addr.port);
        assertEquals(InetAddress.getByName("127.0.0.2"), rsp.addr.addr);

        // the names must match crosswise: the caller finds not its own invitation
        assertEquals(CtlResponse.NOT_HERE, send(CtlMsg.LOOK_UP, "caller1", "callee1", 1, 0).answer);
    }

    @Test
    public void repeatedInviteKeepsItsIdAndDeleteRemovesIt() throws Exception {
        // The same names and pid give back the same id, while pid 8 counts as a different
        // invitation and gets another id.
        int id = send(CtlMsg.LEAVE_INVITE, "caller2", "callee2", 7, 0).idNum;
        assertEquals(id, send(CtlMsg.LEAVE_INVITE, "caller2", "callee2", 7, 0).idNum);
        assertNotEquals(id, send(CtlMsg.LEAVE_INVITE, "caller2", "callee2", 8, 0).idNum);

        // Deleting by that id works once; the second delete finds nothing and answers FAILED.
        assertEquals(CtlResponse.SUCCESS, send(CtlMsg.DELETE, "caller2", "callee2", 7, id).answer);
        assertEquals(CtlResponse.FAILED, send(CtlMsg.DELETE, "caller2", "callee2", 7, id).answer);
    }

    @Test
    public void repeatedAnnounceGetsANewIdOnlyWhenNewer() throws Exception {
        CtlResponse first = send(CtlMsg.ANNOUNCE, "caller3", "callee3", 3, -1);
        assertEquals(CtlResponse.SUCCESS, first.answer);
        // An ANNOUNCE whose id is one below the stored id keeps the first id, and one above it
        // gets a new id.
        int older = send(CtlMsg.ANNOUNCE, "caller3", "callee3", 3, first.idNum - 1).idNum;
        assertEquals(first.idNum, older);
        int newer = send(CtlMsg.ANNOUNCE, "caller3", "callee3", 3, first.idNum + 1).idNum;
        assertNotEquals(first.idNum, newer);
    }

    @Test
    public void unknownRequestTypeIsAnswered() throws Exception {
        // Type 9 is no known request, yet the server still answers and echoes the type back.
        CtlResponse rsp = send((byte)9, "a", "b", 1, 0);
        assertEquals(CtlResponse.UNKNOWN_REQUEST, rsp.answer);
        assertEquals(9, rsp.type);
    }
}
