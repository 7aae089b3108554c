/*
 * Round-trips CtlMsg and CtlResponse through writeData and readData, checks that the written
 * arrays match each class's length constant, and pins SockaddrIn's byte layout.
 */
package talk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;

import org.junit.Test;

public class WireFormatTest {

    @Test
    public void ctlMsgRoundTripsIn84Bytes() throws Exception {
        CtlMsg msg = new CtlMsg();
        msg.type = CtlMsg.ANNOUNCE;
        msg.idNum = 7;
        msg.pid = 1234;
        msg.addr = new SockaddrIn(2000, InetAddress.getByName("127.1.2.3"));
        // Port 40000 is above 32767, so its return checks that the port is read back unsigned.
        msg.ctlAddr = new SockaddrIn(40000, InetAddress.getByName("127.200.100.1"));
        msg.localName = "alice";
        // This 17-character name overflows its field and comes back cut to its first 11
        // characters.
        msg.remoteName = "averyverylongname";
        msg.remoteTTY = "pts/3";
        byte[] data = msg.writeData();
        assertEquals(CtlMsg.length, data.length);

        CtlMsg read = new CtlMsg();
        read.readData(data);
        assertEquals(CtlMsg.ANNOUNCE, read.type);
        assertEquals(7, read.idNum);
        assertEquals(1234, read.pid);
        assertEquals(2000, read.addr.port);
        assertEquals(InetAddress.getByName("127.1.2.3"), read.addr.addr);
        assertEquals(40000, read.ctlAddr.port);
        assertEquals(InetAddress.getByName("127.200.100.1"), read.ctlAddr.addr);
        assertEquals("alice", read.localName);
        // names keep room for their terminating NUL: 11 of 12 bytes
        assertEquals("averyverylo", read.remoteName);
        assertEquals("pts/3", read.remoteTTY);
    }

    @Test
    public void ctlResponseRoundTripsIn24Bytes() throws Exception {
        CtlResponse rsp = new CtlResponse();
        rsp.version = 1;
        rsp.type = CtlMsg.LOOK_UP;
        rsp.answer = CtlResponse.NOT_HERE;
        // 65536 needs 17 bits, so the id must survive in a field wider than 16 bits.
        rsp.idNum = 65536;
        rsp.addr = new SockaddrIn(518, InetAddress.getByName("127.0.0.1"));
        byte[] data = rsp.writeData();
        assertEquals(CtlResponse.length, data.length);

        CtlResponse read = new CtlResponse();
        read.readData(data);
        assertEquals(1, read.version);
        assertEquals(CtlMsg.LOOK_UP, read.type);
        assertEquals(CtlResponse.NOT_HERE, read.answer);
        assertEquals(65536, read.idNum);
        assertEquals(518, read.addr.port);
        assertEquals(InetAddress.getByName("127.0.0.1"), read.addr.addr);
    }

    @Test
    public void sockaddrInIsInNetworkOrder() throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        new SockaddrIn(0x1234, InetAddress.getByName("127.168.1.2")).writeData(new DataOutputStream(bout));
        // The bytes are the family 2 (AF_INET) in two big-endian bytes, the port 0x1234 as 0x12
        // 0x34, the four address octets (168 cast to byte), and then eight zero bytes of padding,
        // 16 in all.
        byte[] expected = {0, 2, 0x12, 0x34, 127, (byte)168, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0};
        assertArrayEquals(expected, bout.toByteArray());
    }
}
