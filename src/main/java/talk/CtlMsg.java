/*
 * Models the fixed 84-byte talk control request and converts it to and from its wire form.
 * readData and writeData walk the same field order through DataInputStream and DataOutputStream,
 * so multi-byte numbers are big-endian and both addresses use SockaddrIn's 16-byte layout. The
 * three names are fixed-width byte fields padded with NUL. testIO round-trips a sample message
 * through a file and compares the re-encoded bytes.
 */
package talk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class CtlMsg {
    /**
     * Request codes for the type byte; TalkServer.mainLoop dispatches on them and answers any
     * other value with UNKNOWN_REQUEST.
     */
    static final byte LEAVE_INVITE = 0; /* leave invitation with server */
    static final byte LOOK_UP =  1;     /* check for invitation by callee */
    static final byte DELETE = 2;       /* delete invitation by caller */
    static final byte ANNOUNCE = 3;     /* announce my talk to callee */

    /**
     * Sum of the field widths: 1 version + 1 type + 2 pad + 4 id + 16 addr + 16 ctlAddr + 4 pid +
     * 12 + 12 name bytes + 16 tty bytes = 84.
     */
    static final int length = 84;      /* length for use in sizeof */

    byte version = TalkInfo.TALK_VERSION;  /* protocol version */
    byte type = 0;         /* type of request message */
    int idNum = 0;
    /* message id number */
    SockaddrIn addr;
    /* Caller's ('old_addr') or Callee's ('new_addr') socket
                  address. */
    SockaddrIn ctlAddr;
    /* Caller's or Callee's talk daemon
                  addr. */

    int pid = 0;               /*
                                 caller's process id
	       */
    static final int NAME_SIZE = 12;
    String localName; /* caller's name */
    String remoteName; /* callee's name */

    static final int TTY_SIZE = 16;
    String remoteTTY; /* callee's tty name */
    
    /**
     * Non-null defaults matter because writeData calls length() on the three strings and writeData
     * on both addresses, which would throw NullPointerException on null.
     */
    public CtlMsg()
    {
        addr = new SockaddrIn();
        ctlAddr = new SockaddrIn();
        remoteTTY = "";
        remoteName = "";
        localName = "";
    }

    //Fill data from buf
    public void readData(byte[] buf)
    {
        // Needs at least 84 bytes; a shorter buffer ends in an EOFException rethrown as
        // TalkdException, and extra bytes are ignored.
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(buf));
        
        try {
            version = din.readByte();
            type = din.readByte();
            // Skips the two padding bytes that writeData emits as a zero short.
            din.skipBytes(2);
            idNum = din.readInt();
            addr.readData(din);
            ctlAddr.readData(din);
            pid = din.readInt();

            // Text stops at the first NUL, so 'bob' followed by nine zero bytes becomes 'bob';
            // bytes are decoded with the platform default charset.
            byte[] tmp = new byte[NAME_SIZE];
            din.readFully(tmp);
            localName = new String(tmp);
            int i = localName.indexOf('\0');
            if (i >= 0)
                localName = localName.substring(0, i);
            din.readFully(tmp);
            remoteName = new String(tmp);
            i = remoteName.indexOf('\0');
            if (i >= 0)
                remoteName = remoteName.substring(0, i);
            tmp = new byte[TTY_SIZE];
            din.readFully(tmp);
            remoteTTY = new String(tmp);
            i = remoteTTY.indexOf('\0');
            if (i >= 0)
                remoteTTY = remoteTTY.substring(0, i);
        } catch (IOException e) {
            throw new TalkdException(e.toString());
        }
    }
    
    //Put all data in buf
    public byte[] writeData()
    {
        ByteArrayOutputStream bout =
            new ByteArrayOutputStream(CtlMsg.length);
        DataOutputStream dout = new DataOutputStream(bout);
        
        try {
            dout.writeByte(version);
            dout.writeByte(type);
            dout.writeShort(0);
            dout.writeInt(idNum);
            addr.writeData(dout);
            ctlAddr.writeData(dout);
            dout.writeInt(pid);
            // Names longer than 11 characters are cut so at least one NUL follows, and the field
            // itself keeps the cut value. Example: 'localuser' has 9 characters, written as 9
            // bytes plus 3 zeros to fill 12.
            if (localName.length() > NAME_SIZE-1)
                localName = localName.substring(0, NAME_SIZE - 1);
            // writeBytes emits one byte per character, the low byte, which keeps the padding count
            // right.
            dout.writeBytes(localName);
            for (int i = 0; i < NAME_SIZE - localName.length(); i++)
                dout.writeByte(0);
            if (remoteName.length() > NAME_SIZE-1)
                remoteName = remoteName.substring(0, NAME_SIZE - 1);
            dout.writeBytes(remoteName);
            for (int i = 0; i < NAME_SIZE - remoteName.length(); i++)
                dout.writeByte(0);
            // Same rule for the 16-byte tty field: at most 15 characters plus NUL padding.
            if (remoteTTY.length() > TTY_SIZE-1)
                remoteTTY = remoteTTY.substring(0, TTY_SIZE - 1);
            dout.writeBytes(remoteTTY);
            for (int i = 0; i < TTY_SIZE - remoteTTY.length(); i++)
                dout.writeByte(0);
        }
        catch(IOException e) {
            throw new TalkdException(e.toString());
        }

        return bout.toByteArray();
    }
    
    public String toString()
    {
        return new StringBuffer().append("CtlMsg@")
            .append(Integer.toHexString(hashCode()))
            .append(":\n")
            .append("version = ").append(version).append("\n")
            .append("type = ").append(type).append("\n")
            .append("idNum = ").append(idNum).append("\n")
            .append("addr = ").append(addr).append("\n")
            .append("ctlAddr = ").append(ctlAddr).append("\n")
            .append("pid = ").append(pid).append("\n")
            .append("localName = '").append(localName).append("'\n")
            .append("remoteName = '").append(remoteName).append("'\n")
            .append("remoteTTY = ").append(remoteTTY).toString();
    }

    /**
     * Encodes a LOOK_UP message, saves it to ctl_msg.dat in the working directory, decodes it into
     * a fresh CtlMsg and re-encodes; differing bytes are printed, and lookup or file errors are
     * caught and printed.
     */
    public static void testIO()
    {
        try {
            CtlMsg msg = new CtlMsg();
            msg.type = LOOK_UP;
            msg.idNum = 3;
            msg.addr = new SockaddrIn(2000, InetAddress.getByName("hosta.example"));
            msg.ctlAddr = new SockaddrIn(145, InetAddress.getByName("hostb.example") );
            msg.pid = msg.hashCode();
            msg.localName = "localuser";
            msg.remoteName = "remoteuser";
            msg.remoteTTY = "ttyp1";
            System.out.println("msg = " + msg);
            System.out.println("saving msg to ctl_msg.dat");
            byte[] buf = msg.writeData();
            FileOutputStream fout = new FileOutputStream("ctl_msg.dat");
            fout.write(buf);
            fout.close();
            System.out.println("reading ctl_msg.dat");
            byte[] ibuf = new byte[CtlMsg.length];
            FileInputStream fin = new FileInputStream("ctl_msg.dat");
            fin.read(ibuf);
            fin.close();
            CtlMsg imsg = new CtlMsg();
            imsg.readData(ibuf);
            System.out.println("imsg = " + imsg);
            byte[] obuf = imsg.writeData();
            // Passes only if decoding then encoding reproduces the original bytes, which also
            // checks that readData strips the padding writeData adds back.
            boolean ok = true;
            for (int i = 0; i < obuf.length; i++)
                if (obuf[i] != buf[i]) {
                    System.out.println("bit " + i + " differs");
                    ok = false;
                }
            if (ok)
                System.out.println("Test passed");
        }
        catch(Exception e) {
            System.out.println("Caught exception: " + e);
        }
    }
}
