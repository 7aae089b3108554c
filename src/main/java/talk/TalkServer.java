/*
 * Runs a single-threaded UDP talk daemon on port 518: mainLoop receives each 84-byte CtlMsg,
 * dispatches on its type and sends the 24-byte CtlResponse back to the sender. Invitations and
 * announcements live in two Vectors of timestamped Request entries, and entries older than
 * MAX_TIME are dropped while a handler scans its list. Ids come from a counter starting at zero;
 * announcements are only printed.
 */
package talk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

/**
 * This is a Java implementation of the Unix talkd daemon.
 * Right now all it can do is spy on talk requests (announce and leave-invitation)
 */
public class TalkServer {
  /**
   * Age limit in milliseconds; an entry stamped at 1000 expires once the clock passes 61000.
   */
  private final static int MAX_TIME = 60*1000; // 1 min

  private final static int talkdPort = 518;

  private Vector myInvitations = new Vector();
  private Vector myAnnounces = new Vector();
  private int myNextIdNum = 0;
  private java.util.logging.Logger logger = Logger.getLogger();

  public void mainLoop() 
    throws IOException
    {
      // If binding the fixed port fails, the IOException leaves mainLoop and main prints it.
      DatagramSocket ds = new DatagramSocket(talkdPort);
      for (;;){
	CtlMsg msg = new CtlMsg();
	// A fresh zeroed buffer each round: getData returns the whole 84-byte array, so a shorter
	// datagram decodes with its missing tail read as zeros instead of failing.
	byte rbuf[] = new byte[CtlMsg.length];
	DatagramPacket rpkt = new DatagramPacket(rbuf, CtlMsg.length);
	try {
	  ds.receive(rpkt);
        }
	catch(IOException e) {
	  logger.info("\nFailed to receive a packet");
	  continue;
	}
	msg.readData(rpkt.getData());
	CtlResponse rsp;
        switch(msg.type ){
	case CtlMsg.LEAVE_INVITE:
	  logger.finest("Got LEAVE_INVITE message: " + msg);
          rsp = handleInvite(msg);
	  break;
	case CtlMsg.LOOK_UP:
	  logger.finest("Got LOOK_UP message: " + msg);
          rsp = handleLookup(msg);
	  break;
	case CtlMsg.DELETE:
	  logger.finest("Got DELETE message: " + msg);
          rsp = handleDelete(msg);
	  break;
	case CtlMsg.ANNOUNCE:
	  logger.finest("Got ANNOUNCE message: " + msg);
          rsp = handleAnnounce(msg);
	  break;
	default:
	  logger.severe("\nGot UNKNOWN message: " + msg);
          rsp = new CtlResponse();
          rsp.version = TalkInfo.TALK_VERSION;
          rsp.type = msg.type;
          rsp.answer = CtlResponse.UNKNOWN_REQUEST;
          rsp.idNum = 0;
	}
	logger.finer("\nSending response: " + rsp);
	// Replies go to the packet's source address and port, not to any address inside the message.
	DatagramPacket spkt = new DatagramPacket(rsp.writeData(), CtlResponse.length,
						 rpkt.getAddress(), rpkt.getPort());
	try {
	  ds.send(spkt);
	}
	catch(IOException e) {
	  logger.warning("Failed to send response");
	}
      }
    }
  
  private CtlResponse handleLookup(CtlMsg msg)
    throws IOException
    {
      Request req;
      long now;
      
      CtlResponse rsp = new CtlResponse();
      rsp.version = TalkInfo.TALK_VERSION;
      rsp.type = msg.type;
      rsp.answer = CtlResponse.NOT_HERE;
      rsp.idNum = 0;

      now = System.currentTimeMillis();
      // The index advances only when an entry is kept, because removeElementAt shifts the next
      // entry into slot i.
      for (int i = 0; i < myInvitations.size(); ) {
	req = (Request)myInvitations.elementAt(i);
	if (req.time+MAX_TIME < now) {
	  myInvitations.removeElementAt(i);
	  continue;
	}
	// Roles are swapped: the asker's local name must equal the stored request's remote name and
	// vice versa; on a match the stored addr and id are returned.
	if (msg.localName.equals(req.request.remoteName) &&
            msg.remoteName.equals(req.request.localName)) {
	  rsp.idNum = req.request.idNum;
	  rsp.addr = req.request.addr;
	  rsp.answer = CtlResponse.SUCCESS;
	  break;
        }
	i++;
      }
      return rsp;
    }
  
  private CtlResponse handleInvite(CtlMsg msg)
    throws IOException
    {
      Request req;
      long now;
      
      CtlResponse rsp = new CtlResponse();
      rsp.version = TalkInfo.TALK_VERSION;
      rsp.type = msg.type;
      rsp.answer = CtlResponse.FAILED;
      rsp.idNum = 0;

      now = System.currentTimeMillis();
      for (int i = 0; i < myInvitations.size();) {
	req = (Request)myInvitations.elementAt(i);
	if (req.time+MAX_TIME < now) {
	  myInvitations.removeElementAt(i);
	  continue;
	}
	// A repeat from the same caller is recognised by both names and pid; it refreshes the
	// timestamp and reuses the id rather than adding a duplicate.
	if (req.request.localName.equals(msg.localName)  && 
	    req.request.remoteName.equals(msg.remoteName) &&
	    req.request.pid == msg.pid) {
	  req.time = now;
	  rsp.answer = CtlResponse.SUCCESS;
	  rsp.idNum = req.request.idNum;
	  break;
	}
	i++;
      }
      // Otherwise the message itself is stored under a new id, so an invite always answers
      // SUCCESS.
      if (rsp.answer != CtlResponse.SUCCESS) {
	msg.idNum = newIdNum();
	myInvitations.addElement(new Request(msg));
	rsp.answer = CtlResponse.SUCCESS;
	rsp.idNum = msg.idNum;
      }
      return rsp;
    }
  
  private CtlResponse handleAnnounce(CtlMsg msg)
    throws IOException
    {
      Request req = null;
      long now;
      
      CtlResponse rsp = new CtlResponse();
      rsp.version = TalkInfo.TALK_VERSION;
      rsp.type = msg.type;
      rsp.answer = CtlResponse.SUCCESS;
      rsp.idNum = 0;

      now = System.currentTimeMillis();
      for (int i = 0;i < myAnnounces.size();) {
	Request candidate = (Request)myAnnounces.elementAt(i);
	if (candidate.time+MAX_TIME < now) {
          myAnnounces.removeElementAt(i);
	  continue;
	}
	if (candidate.request.localName.equals(msg.localName) && 
	    candidate.request.remoteName.equals(msg.remoteName) &&
	    candidate.request.pid == msg.pid) {
	  req = candidate;
	  break;
	}
        i++;
      }
      // A repeat re-announces only if its id exceeds the stored one, and the stored entry then
      // gets a fresh id; whichever id is stored is echoed back.
      if (req != null) {
      /* this is a repeated announce - increase idNum, announce
               again, and return new id to the caller, so he knows the
               announce was retransmitted */
	
	if (msg.idNum > req.request.idNum) {/* it is newer than what we have stored */
	  req.request.idNum = newIdNum();
	  req.time = now;
	  announce(msg.remoteName, msg.localName, msg.ctlAddr.addr);
	}
	rsp.idNum = req.request.idNum; /* send this as a feedback to caller */
      }
      else {
	msg.idNum = newIdNum();
	rsp.idNum = msg.idNum;
	myAnnounces.addElement(new Request(msg));
	announce(msg.remoteName, msg.localName, msg.ctlAddr.addr);
      }
      return rsp;
    }
  
  private CtlResponse handleDelete(CtlMsg msg)
    throws IOException
    {
      CtlResponse rsp = new CtlResponse();
      rsp.version = TalkInfo.TALK_VERSION;
      rsp.type = msg.type;
      rsp.answer = CtlResponse.FAILED;
      rsp.idNum = 0;

      // No expiry sweep here; matching is by id alone, at most one invitation is removed, and
      // announces are untouched.
      for(int i=0; i < myInvitations.size();i++) {
	Request req = (Request)myInvitations.elementAt(i);
	if (req.request.idNum == msg.idNum) {
	  myInvitations.removeElementAt(i);
	  rsp.answer = CtlResponse.SUCCESS;
	  break;
	}
      }
      return rsp;
    }
  
  /**
   * Post-increment, so the first id handed out is 0.
   */
  private int newIdNum()
    {
      return myNextIdNum++;
    }

  private void announce(String to_name, String from_name, InetAddress addr)
    {
      System.out.println("Talk request for " + to_name + " from " + from_name +
			 "@" + addr.getHostName());
    }

  public static void main(String args[]) {
    TalkServer ts = new TalkServer();
    try {
      ts.mainLoop();
    }
    catch(IOException e){
      System.err.println("Caught an exception");
      e.printStackTrace();
    }
  }
}
