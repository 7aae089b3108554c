package talk;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** 
 * Provides the transactions with the talk daemons.  This provides
 * all the methods for talking to the talk daemon.  
 */
public class TalkTransact {
    /** Maximum username length. */
    public final static int MAX_NAME_LEN = 12;

    /** Maximum talk tty length. */
    public final static int MAX_TTY_LEN = 16;

    private java.util.logging.Logger logger = Logger.getLogger();

    /** Indicates an invitation made locally. */
    public final static int MINE = 0;
    /** Indicates an invitation made remotely. */
    public final static int HIS = 1;

    // Instance variables
    private String hisHostname = "remotehost"; 
    private String hisName     = "remotename";
    private String hisTTY      = "";

    private InetAddress hisAddress;

    private String myHostname  = "localhost";
    private String myName      = "localname";
    private InetAddress myAddress ;

    // Constants
    private static final int talkdPort = 518;

    // Instance variable continued ....
    private DatagramSocket ctlSocket;
    /**
     * Both stay -1 until a daemon assigns an id. localId is set by leaveInvite, remoteId by
     * lookUp or announce.
     */
    private int localId  = -1;
    private int remoteId = -1;
    /**
     * announce sends lastAnnounce + 1, so the first announce carries id -1. After a reply with id
     * 7, the next one carries 8.
     */
    private int lastAnnounce = -2;

    // Human-readable texts for the talkd answer codes
    private static final String[] responses =
    {
	"Success",
	"Your party is not logged on",
	"Target machine is too confused to talk to us",
	"Target machine does not recognize us",
	"Your party is refusing messages",
	"Target machine can not handle remote talk",
 	"Target machine indicates protocol mismatch",
	"Target machine indicates protocol botch (addr)",
	"Target machine indicates protocol botch (ctl_addr)"
    };

    /**
     * Reads "Success" until the first transaction.
     */
    private String lastResponseStr = responses[0];
    private int lastResponse;

    /* contains all info being transferred in a session */
    CtlMsg ctlMsg;

    /** Create a TalkTransact which will be talking to the given
     * talk daemon.
     * @param rhost The name of the remote host running the talk
     * daemon.
     * @param ruser The name of the remote user running talk in
     * this instance.
     * @param rtty The name of the remote tty
     * @param lhost The name of the local host
     * @param luser The local username running talk in this
     * instance.
     * */
    public TalkTransact(String rhost, String ruser, String rtty, String lhost, String luser) 
	throws IOException {
	hisHostname = rhost;
	hisName = ruser;
	hisTTY = rtty;
	hisAddress = InetAddress.getByName(hisHostname);
	myName = luser;
	// The local address on the route to the remote host. The control socket and the session's
	// invitation socket both bind to it.
	myAddress = getMyAddress(hisAddress);
	logger.finer("Using local address " + myAddress);
	myHostname = lhost;

	// acquire an ephemeral port on the specified address and use it for sending/receiving from the remote talk daemon
	ctlSocket = new DatagramSocket(0, myAddress);

	// Initialize the CtlMsg data structure for the announce() message
	this.ctlMsg = new CtlMsg();
	ctlMsg.ctlAddr = new SockaddrIn(ctlSocket.getLocalPort(), ctlSocket.getLocalAddress());
	ctlMsg.addr    = new SockaddrIn();
	// The hash code of this object serves as the pid field of every message.
	ctlMsg.pid     = hashCode();
	
	ctlMsg.localName = myName;
	ctlMsg.remoteName = hisName;
	ctlMsg.remoteTTY = hisTTY;
	logger.finest("ctlMsg.ctlAddr = " + ctlMsg.ctlAddr);
    }
 
    private InetAddress getMyAddress(InetAddress hisAddress) throws IOException {
        // Connecting a datagram socket selects the local address used to reach the target
        DatagramSocket sock = new DatagramSocket();
        sock.connect(hisAddress, talkdPort);
        InetAddress myAddr = sock.getLocalAddress();
        sock.disconnect();
        sock.close();
        return myAddr;
    }

    public InetAddress getLocalAddress() {
	return myAddress;
    }

    /** 
     * Lookup tries to find an invitation matching the caller and callee
     * specified in the constructor.  
     * @return a socket connected to the inviting side on a match, or
     * null if there is no pending invitation. 
     */
    public synchronized java.net.Socket lookUp() throws IOException {

	// send LOOK_UP to talkd
	CtlResponse response = transact(CtlMsg.LOOK_UP, hisAddress);

	// Answer 0 is success, matching responses[0]. The reply carries the address of the inviter's
	// listening socket.
	if (response.answer == CtlResponse.SUCCESS) {
	    // take note from the CTL_RESPONSE, the talkd assigned idNum
	    remoteId = response.idNum;
	    //success, return the Socket
	    return new Socket(response.addr.addr, response.addr.port);
	}

	return null;
    }
    
    /** Leave an invitation with talkd 
     * @param addr The inet address to create the connection on
     * @param port The port to create the connection on
     */
    public synchronized void leaveInvite(java.net.InetAddress addr, int port) throws IOException {
	// The address stays in ctlMsg and is sent with every later request.
	ctlMsg.addr.addr = addr;
	ctlMsg.addr.port = port;
        // The invitation is left at the local daemon. Its id is kept for deleteInvite(MINE).
        localId = transact(CtlMsg.LEAVE_INVITE, myAddress).idNum;
    }

    /** Delete an outstanding invitation.  The invitation to delete
     * is specified by the which parameter.
     * @param which Either MINE or HIS
     */
    public synchronized void deleteInvite(int which) throws IOException {
	InetAddress daemon;
	// Any value other than MINE is treated as HIS.
	if (which == MINE) {
	    daemon = myAddress;
	    ctlMsg.idNum = localId;
	} else {
	    daemon = hisAddress;
	    ctlMsg.idNum = remoteId;
	}
	transact(CtlMsg.DELETE, daemon);
    }

    /** Announce that we are trying to connect to hisAddress
     * @return true on SUCCESS, false otherwise (try lastResponseStr
     * or lastResponse to get more information */
    public synchronized boolean announce() throws IOException {
        ctlMsg.idNum = lastAnnounce + 1;
        CtlResponse r = transact(CtlMsg.ANNOUNCE, hisAddress);
        if (r.answer == CtlResponse.SUCCESS) {
            remoteId = lastAnnounce = r.idNum;
            return true;
        }
        return false;
    }

    /** Return the last response from talkd as an integer */
    public synchronized int getLastResponse() {
	return lastResponse;
    }

    /** Return the last response from talkd as a string */
    public  synchronized String getLastResponseStr() {
	return lastResponseStr;
    }
	
    /* This internal method carries with the 'request' encoded into a
     * CTL_MSG, to the talkd on 'host_Address'. It returns the talkd response in
     * the CTL_RESPONSE structure.
     */
    private CtlResponse transact(int request, InetAddress host_Address) throws IOException {
	String[] details = {Integer.toString(request), host_Address.toString()};
	logger.entering("TalkTransact", "transact", details);
        // Every transaction rewrites the shared ctlMsg. All public callers are synchronized, so
        // requests never interleave.
        ctlMsg.type = (byte)request;
	CtlResponse ctlResponse = new CtlResponse();
	ctlResponse.version = -1;
	byte [] data = ctlMsg.writeData();
	// Only the first 84 bytes of the serialized message are sent.
	DatagramPacket p = new DatagramPacket(data, CtlMsg.length, host_Address, talkdPort);
	byte [] rdata = new byte[CtlResponse.length];
	DatagramPacket q = new DatagramPacket(rdata, CtlResponse.length);

        for (;;) {
            // The request is sent again every 4 seconds until any datagram arrives.
            for (;;) {
                ctlSocket.setSoTimeout(4000);
	        ctlSocket.send(p);
		try {
		    ctlSocket.receive(q);
		    break;
		} catch (InterruptedIOException e) {
		}                
            }
	    ctlResponse.readData(q.getData());
            // A shorter timeout for clearing out extra datagrams.
            ctlSocket.setSoTimeout(1000);
            while (q.getLength() < CtlResponse.length || ctlResponse.version != TalkInfo.TALK_VERSION 
                   || ctlResponse.type != request) {
                // Read further packets until a good reply comes or the read times out
                try {
                    ctlSocket.receive(q);
                    ctlResponse.readData(q.getData());
                } catch (InterruptedIOException e) {
                    break;
                }
            }
	    // Only a version-1 reply to this request type ends the exchange. Any other reply starts
	    // the whole send again.
	    if (ctlResponse.version == TalkInfo.TALK_VERSION && ctlResponse.type == request) {
		break;
	    }
	}
	lastResponse = ctlResponse.answer;
	// Negative answers and answers beyond the table get a generic text rather than an index error.
	if (ctlResponse.answer >= 0 && ctlResponse.answer < responses.length)
	    lastResponseStr = responses[ctlResponse.answer];
	else
	    lastResponseStr = "Unknown talkd answer " + ctlResponse.answer;
		
	// return the "talkd" response
	return ctlResponse;
    }

    /** Describe both ends of this talk transaction */
    public synchronized String toString() {
	return "TalkTransact@" + Integer.toHexString(hashCode()) + ": " +  myName + "@"
                            + myHostname + " ==> " + hisName + "@" + hisHostname
                            + " " + hisTTY;
    }
    
    /** A simple test client for development purposes.
     * Usage java TalkTransact rhost ruser rtty luser
     */
    public static void main(String argv[]) {
	if (argv.length != 4) {
	    System.err.println("usage: talk rhost ruser rtty luser");
	    System.exit(1);
	}
	try {
	    String rhost = argv[0];
	    String ruser = argv[1];
	    String rtty  = argv[2];
	    // The local host name is not an argument here. It is looked up.
	    String lhost = InetAddress.getLocalHost().getHostName();
	    String luser = argv[3];
	    System.out.println("Creating a talkd object with parameters " +
			       "rhost=" + rhost +
			       " ruser=" + ruser +
			       " rtty=" + rtty +
			       " lhost=" + lhost +
			       " luser=" + luser);
	    TalkTransact t = new TalkTransact(argv[0], argv[1], argv[2], lhost, argv[3]);
	    System.out.println("talkd created: " + t);

	    Socket sock = t.lookUp();
	    if (sock == null) {
	      System.out.println("Lookup failed");
	      // Look up failed, so invite the remote user ourselves
	      ServerSocket serverSock = new ServerSocket(0, 1, t.getLocalAddress());
	      System.out.println("Waiting on port "+ serverSock.getLocalPort() + ", address " +
				 serverSock.getInetAddress());
	      for (;;) {
		System.out.println("Announcing...");
		if (!t.announce()) {
		  System.out.println("Announce failed: " + t.getLastResponseStr());
		  break;
                }
		// Send an invitation message
		System.out.println("Going to leave an invitation"); 
                t.leaveInvite(serverSock.getInetAddress(), serverSock.getLocalPort());
		System.out.println("Waiting 30 seconds for a connection...");
		// After 30 seconds without a caller, the loop announces and invites again.
		serverSock.setSoTimeout(30000); // 30 seconds
		try {
		    // Wait for a connection
		    sock = serverSock.accept();
		    System.out.println("Accepted a connection");
		} catch (InterruptedIOException e) {
		} 
		if (sock != null)
		  break;
	      }
	      // Delete both invitations
	      t.deleteInvite(TalkTransact.MINE);
	      t.deleteInvite(TalkTransact.HIS);
	    } else
	      System.out.println("Lookup succeeded");
	} catch (Exception e) {
	    System.out.println("Caught an exception");
	    e.printStackTrace();
	}
	System.out.println("Exiting now...");
    }
}
