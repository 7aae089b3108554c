package talk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This is a generic transport address. It stores an
 * IP address and a UDP port. It can read its data
 * directly from a DataInputStream or write directly to a
 * DataOutputSream.
 */
public class SockaddrIn {

    static final int length =      /* size of this structure */
        4 * 4;                     
    static final int AF_UNIX = 1;
    static final int AF_INET = 2;
    short family = AF_INET;    /* address family */
    int port;   /* UDP or TCP port */
    InetAddress addr;    /* network address */

    /**
     * Creates a dummy SockaddrIn
     */
    public SockaddrIn()
    {
        port = 0;
        try {
            addr = InetAddress.getByName("0.0.0.0");
        }
        catch(UnknownHostException e) {
            throw new TalkdException(e.toString());
        }
    }
    
    /**
     * Creates a SockaddrIn
     * @param p The port
     * @param a An Internet address from java.net.InetAddress
     */
    SockaddrIn(int p, InetAddress a)
    {
        port = p;    addr = a;
    }

    public void readData(DataInputStream reader) throws IOException
    {
        family = reader.readShort();
        port = reader.readUnsignedShort();
        addr = InetAddress.getByName(reader.readUnsignedByte() + "." + reader.readUnsignedByte() + "."
                                     + reader.readUnsignedByte() + "." + reader.readUnsignedByte());
        reader.skipBytes(8);
    }

    public void writeData(DataOutputStream writer) throws IOException
    {
        writer.writeShort(family);    
        writer.writeShort(port);
        writer.write(addr.getAddress(), 0, 4);
        /* pad with 8 zero bytes */
        for (int i =0 ; i < 8; i++)
            writer.writeByte(0);
    }

    public String toString()
    {
        return "SockaddrIn@" + Integer.toHexString(hashCode()) + ":\n" + " family = " + family + "\n"
            + " port = " + port + "\n" + " addr = " + addr;
    }
    
}
