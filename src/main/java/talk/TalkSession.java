package talk;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One talk conversation. connect starts a thread that finds or creates the connection, then passes
 * each remote byte to the view until the stream ends.
 */
public class TalkSession implements ITalkSession {
    private ITalkApp myApp;
    private ITalkView myView = null;
    private boolean iAmConnected = false;
    private InputStream fromRemote = null;    // from remote process
    private OutputStream toRemote  = null;    // to remote process
    private Socket clientSock = null;

    String myRuser;								// remote user I talk to
    String myRhost;								// remote host 
    String myRtty;								// remote tty 
    String myLuser;								// local user
    String myLhost;								// local host runs the talk

    private java.util.logging.Logger logger = Logger.getLogger();

    public TalkSession(ITalkApp myApp) {
	this.myApp = myApp;
    }
    
    public void connect(String myRuser,
			String myRhost,
			String myRtty,
			String myLuser,
			String myLhost) {
	if (!iAmConnected) {
	    // The flag is set before the thread starts, so a second connect reports an error instead
	    // of starting another thread. The thread clears it again when setup fails.
	    iAmConnected = true;
	    // Saved for the connection thread
	    this.myRuser = myRuser;
	    this.myRhost = myRhost;
	    this.myRtty = myRtty;
	    this.myLuser = myLuser;
	    this.myLhost = myLhost;
	    // The view is created once and reused on later connects.
	    if (myView == null)
		myView = myApp.createView(this, myRuser + "@" + myRhost);
	    Thread s = new Thread() {
		    public void run() {
			    establishConnection(TalkSession.this.myRuser, TalkSession.this.myRhost,
						TalkSession.this.myRtty, TalkSession.this.myLuser,
						TalkSession.this.myLhost);
		    }
		};
	    s.start();
	} else
	    myApp.displayErrorMessage("connect called when already connected");
    }

    public void disconnect() {
	if (iAmConnected) {
	    // The flag is cleared first, so the call from the reader thread's finally block does
	    // nothing after a local disconnect. Closing the streams makes the blocked read fail, which
	    // ends the reader loop.
	    iAmConnected = false;
	    myView.disconnected();
	    try {
		if (fromRemote != null)
		    fromRemote.close();
		if (toRemote != null)
		    toRemote.close();
		if (clientSock != null)
		    clientSock.close();
	    } catch (IOException e) {
		/* ignore */
	    }
	}
    }

    public boolean isConnected() {
	return iAmConnected;
    }

    public void sendUserInput(String s) {
	if (iAmConnected && toRemote != null)
	    try {
		// getBytes uses the platform default charset.
		toRemote.write(s.getBytes());
	    } catch (IOException e) {
		logger.info("connection closed on write error");
		myView.displayStatusMessage("connection closed");
	    }
	else
	    logger.severe("Trying to send input when not connected");
    }

    public void sendBackspace() {
	if (iAmConnected && toRemote != null)
	    try {
		toRemote.write('\b');
	    } catch (IOException e) {
		logger.info("connection closed on write error");
		myView.displayStatusMessage("connection closed");
	    }
	else
	    logger.severe("Trying to send input when not connected");
    }

    final void establishConnection(String remoteUser, String remoteHost, String remoteTty, String localUser, String localHost) {
	String[] params = {remoteUser, remoteHost, remoteTty, localUser, localHost};
	logger.entering("TalkSession", "establishConnection", params);
	// control characters received from the remote side; the first one is its erase character
	byte[] ctltSeq  = new byte[3];
        Socket sock = null;
	myView.displayStatusMessage("Setting up connection to " + remoteHost + "...");
	try {
	    // Create the TalkTransact object
	    TalkTransact t = new TalkTransact(remoteHost, remoteUser, remoteTty, localHost, localUser);
	    myView.displayStatusMessage("Looking for invitation...");
	    // Use the TalkTransact object to do a look up
	    sock = t.lookUp();
	    logger.finer("Got sock from lookup " + sock);
	    if (sock == null) {
	      myView.displayStatusMessage("Lookup failed.");
	      ServerSocket serverSock = null;
	      try {
	        // Port 0 picks a free port, and backlog 1 is enough for one caller. It binds to the
	        // address chosen toward the remote host, so the port given in the invitation can be
	        // reached.
	        serverSock = new ServerSocket(0, 1, t.getLocalAddress());
			// Each accept timeout leads to another announce and a fresh invitation.
			serverSock.setSoTimeout(30000); // 30 seconds
			// Announce until someone connects or announcing fails
			int tries = 1;
			// Leaves when a caller is accepted, an announce fails or the user disconnects.
			while (sock == null && iAmConnected) {
			    myView.displayStatusMessage("Announcing: try " + tries);
			    if (!t.announce()) {
				myView.connectFailed("Announce failed: " + t.getLastResponseStr());
				break;
			    }
			    // Send an invitation message
			    logger.fine("Leaving invite at " + serverSock);
			    t.leaveInvite(serverSock.getInetAddress(), serverSock.getLocalPort());
			    logger.fine("Left invite, waiting 30 seconds..");
			    try {
				// Wait for a connection
				sock = serverSock.accept();
			    } catch (InterruptedIOException e) {
			    }
			    logger.fine("Going to try again");
			    tries++;
			}
		    } finally {
			if (serverSock != null)
			    serverSock.close();
			// Runs even on exception, so our invitation is always withdrawn, whether or not anyone
			// connected.
			t.deleteInvite(TalkTransact.MINE);
		    }
		    // Now see how things ended up
		    if (sock == null) {
			// we gave up, connection never worked
			iAmConnected = false;
			return;
		    } else {
			// The other side connected to our server socket
			myView.displayStatusMessage("Accepted connection from " + sock.getInetAddress());
		    }
		} else {
		    myView.displayStatusMessage("Found invitation, connected");
		}
		    
		if (!iAmConnected) {
		    // the user disconnected while we were setting up
		    sock.close();
		    return;
		}
		// create streams for remote process
		clientSock = sock;
                fromRemote = clientSock.getInputStream();
                toRemote = clientSock.getOutputStream();

		// Send our control characters and read the remote ones
		byte[] bckspcStr = "\b\0\0".getBytes();
		toRemote.write(bckspcStr);
		fromRemote.read(ctltSeq);
	    } catch (IOException e) {
		myView.connectFailed("Got exception while connecting: " + e);
		logger.throwing("TalkSession", "establishConnection", e);
		iAmConnected = false;
		return;
	    } 

	myView.connected(remoteUser + "@" + remoteHost);
	    
	Reader remoteData = new InputStreamReader(fromRemote); // from remote process, default charset
	try {
	    int c;
	    // read returns -1 at end of stream. Each character goes to the view on its own as a
	    // one-character string.
	    while ((c = remoteData.read()) >= 0) 
		if (c == ctltSeq[0]) {
		    // remote erase character
		    myView.displayBackspace();
		} else {
		    myView.displayRemoteInput(String.valueOf((char)c));
		}
	} catch (IOException ee) {
	    // a read error ends the session like the end of the stream
	} finally {
	    logger.info("connection closed on read error");
	    myView.displayStatusMessage("connection closed");
	    // Reached on end of stream, on a read error, or after a local disconnect closes the
	    // socket.
	    disconnect();
	}
    }

}
