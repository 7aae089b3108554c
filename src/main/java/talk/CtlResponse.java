/*
 * Models the 24-byte control reply the talk server returns, encoding and decoding it in one field
 * order with big-endian data streams. The answer byte holds one of the status codes declared here,
 * and addr carries a 16-byte SockaddrIn. testIO round-trips a sample reply through the file
 * ctl_response.dat and compares the bytes.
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

public class CtlResponse {
    /**
     * Status codes for the answer byte; TalkServer uses SUCCESS, NOT_HERE, FAILED and
     * UNKNOWN_REQUEST.
     */
    public static final byte SUCCESS = 0;
    public static final byte NOT_HERE = 1;
    public static final byte FAILED = 2;
    public static final byte MACHINE_UNKNOWN = 3;
    public static final byte PERMISSION_DENIED = 4;
    public static final byte UNKNOWN_REQUEST = 5;
    public static final byte BADVERSION = 6;
    public static final byte BADADDR = 7;
    public static final byte BADCTLADDR = 8;
    
    /**
     * 1 version + 1 type + 1 answer + 1 pad + 4 id + 16 address = 24 bytes.
     */
    static final int length = 24;
    /**
     * Every TalkServer handler overwrites version and idNum, so these -1 defaults never reach the
     * wire from there.
     */
    byte version = -1;     /* protocol version */
    byte type = 0;         /* type of request message */
    byte answer = 0;       /* answer to request */

    int idNum = -1;           /* message id number */
    SockaddrIn addr;         /* Callee's address (new style daemon). */

    public CtlResponse()
        throws IOException
        {
        addr = new SockaddrIn();
    }

    /**
     * Expects at least 24 bytes; a shorter buffer fails in a read and is rethrown as
     * TalkdException.
     */
    public void readData(byte[] buf)
    {
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(buf));
        
        try {
            version = din.readByte();
            type = din.readByte();
            answer = din.readByte();
            // Skips the one padding byte that writeData fills with zero, keeping idNum at offset
            // 4.
            din.skipBytes(1);
            idNum = din.readInt();
            addr.readData(din);
        } catch (IOException e) {
            throw new TalkdException(e.toString());
        }
    }
        
    public byte[] writeData()
    {
        ByteArrayOutputStream bout =
            new ByteArrayOutputStream(CtlResponse.length);
        DataOutputStream dout = new DataOutputStream(bout);
        
        try {
            dout.writeByte(version);
            dout.writeByte(type);
            dout.writeByte(answer);
            dout.writeByte(0);
            dout.writeInt(idNum);
            addr.writeData(dout);
        }
        catch(IOException e) {
            throw new TalkdException(e.toString());
        }

        return bout.toByteArray();
    }

    public String toString() {
        return new StringBuffer().append("CtlResponse@")
            .append(Integer.toHexString(hashCode()))
            .append(":\n")
            .append("version = ").append(version).append("\n")
            .append("type = ").append(type).append("\n")
            .append("answer = ").append(answer).append("\n")
            .append("idNum =  ").append(idNum).append("\n")
            .append("addr = ").append(addr).toString();
    }

    /**
     * Unlike CtlMsg.testIO, decodes back into the same object, so the comparison shows whether
     * readData restores exactly what writeData wrote.
     */
    public static void testIO()
    {
        try {
            CtlResponse rsp = new CtlResponse();
            rsp.version = 1;
            rsp.type = 2;
            rsp.answer = 3;
            rsp.idNum = rsp.hashCode();
            rsp.addr = new SockaddrIn(55, InetAddress.getLocalHost());
            System.out.println("rsp = " + rsp);
            System.out.println("saving rsp to ctl_response.dat");
            byte[] buf = rsp.writeData();
            FileOutputStream fout = new FileOutputStream("ctl_response.dat");
            fout.write(buf);
            fout.close();
            System.out.println("reading ctl_response.dat");
            FileInputStream fin = new FileInputStream("ctl_response.dat");
            byte[] ibuf = new byte[CtlResponse.length];
            fin.read(ibuf);
            fin.close();
            rsp.readData(ibuf);
            System.out.println("rsp2 = " + rsp);
            byte[] obuf = rsp.writeData();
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
