/*
 * Builds an AWT chat window and serves as both the application and the view for a TalkSession.
 * Pressing Connect runs doConnect, which locks the address fields, parses them into callee and
 * caller, stores a new TalkSession in mySession and starts connect. When createView is called, the
 * local pane gets an OutputListener, so each key typed there goes to the session. The connected,
 * disconnected and connectFailed callbacks toggle the buttons and fields, and remote text and
 * backspaces are drawn into remoteText. Quit and window close disconnect mySession if one was
 * started, then exit.
 */
package talk.awtui;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import talk.BadAddressException;
import talk.ITalkApp;
import talk.ITalkSession;
import talk.ITalkView;
import talk.Logger;
import talk.TalkAddress;
import talk.TalkOptions;
import talk.TalkServer;
import talk.TalkSession;

/**
 * JTalk - A real-time chat client after the BSD unix talk program.
 *
 */

public class Talk extends Frame implements ITalkApp, ITalkView {

  public Talk(TalkAddress calledPerson) {


    // Store the remote address we are trying to contact
    callee = calledPerson; 

    // The local address defaults to the login name; if that does not parse, an empty TalkAddress
    // is used so the local field still gets a value.
    try {
			caller = new TalkAddress(System.getProperty("user.name"));
		} catch (BadAddressException bae) {
			caller = new TalkAddress();
		}

		setFont(new Font("Helvetica", Font.PLAIN, 15));

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// With gridwidth REMAINDER every component added with c ends its row, so the button bar,
		// address panel, both text panes and status bar stack vertically.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		
		Panel panel = new Panel();

		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

		quitBn = new Button("Quit");
		connectBn = new Button("Connect");
		disconnectBn = new Button("Disconnect");
		// Disconnect stays off until connected() enables it, so its handler runs only after a
		// session has been stored in mySession.
		disconnectBn.setEnabled(false);

		panel.add(quitBn);
		panel.add(connectBn);
		panel.add(disconnectBn);
		
		add(panel,c);

		panel = new Panel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c1 = new GridBagConstraints();
		c1.fill = GridBagConstraints.BOTH;
		c1.insets = new Insets(0,2,0,2);

		panel.add(new Label("Remote Address:"),c1);
		c1.weightx = 1.0;
		c1.gridwidth = GridBagConstraints.REMAINDER;
		remoteAddressField = new TextField();
		panel.add(remoteAddressField,c1);
		remoteAddressField.setText(callee.getAddressStr());
		// Reset to a single cell with no stretch so the next label starts a new row at its natural
		// width, while the field after it takes the rest of that row.
		c1.gridwidth = 1;
		c1.weightx = 0.0;
		panel.add(new Label("Local address:"),c1);
		c1.weightx = 1.0;
		c1.gridwidth = GridBagConstraints.REMAINDER;
		localAddressField = new TextField();
		panel.add(localAddressField,c1);
		localAddressField.setText(caller.getAddressStr());

		add(panel, c);

		// Only the two text panes get weight, so they absorb any extra window space; the weights
		// are zeroed again before the status bar is added.
		c.weightx = 1.0;
		c.weighty = 1.0;
		remoteText = new TalkEdit(10,80);
		remoteText.setEditable(false);
		add((TalkEdit)remoteText, c);

		localText = new TalkEdit(10, 80);
		// The local pane stays read-only until connected(), so nothing typed there is sent before
		// a session exists.
		localText.setEditable(false);
		add((TalkEdit)localText, c);

		c.weightx = 0.0;
		c.weighty = 0.0;
		statusBar = new Label();
		add(statusBar,c);

		/* Event Handling Section */

   		addWindowListener(
   			new WindowAdapter() {
   				public void windowClosing(WindowEvent e) {
   					if (mySession != null) {
   						mySession.disconnect();
   					}
   					System.exit(0);
   				}
   			}
   		);

		quitBn.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (mySession != null) {
						mySession.disconnect();
					}
					System.exit(0);
				}
			}
		);
		

		connectBn.addActionListener (
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					doConnect();
				}
			}
		);

    disconnectBn.addActionListener (
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setStatusText("disconnect pressed");
					mySession.disconnect();
				}
			}
		);
		
				
		// Enter in the remote field only checks and reports the address; callee is not changed
		// here, since doConnect parses the field again.
		remoteAddressField.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String remoteAddressStr = remoteAddressField.getText();
					TalkAddress remoteAddress = new TalkAddress();
					try {  
						remoteAddress = new TalkAddress(remoteAddressStr);
					} catch (BadAddressException bae) {
						setStatusText("Bad address format entered");
						return;
					}
					setStatusText("remote address is "+remoteAddress);
				}
			}
		);
	}

	private void doConnect() {
		setStatusText("connect pressed");
		
		// Controls are locked before parsing so a second press cannot start another session while
		// one is pending.
		connectBn.setEnabled(false);
		localText.setEditable(false);
		localAddressField.setEditable(false);
		remoteAddressField.setEditable(false);
		
		// try to extract the address values from the entered strings

		try {
		  callee = new TalkAddress(remoteAddressField.getText());
		  caller = new TalkAddress(localAddressField.getText());
		} catch (BadAddressException bae) {
			// On a parse failure the controls are restored as after a failed connect.
			setStatusText("Bad address format entered");
			// connectFailed re-enables Connect and the address fields; the local pane stays
			// read-only.
			connectFailed(bae.toString());
							return;
		}
		
		mySession = new TalkSession(this);
				
		mySession.connect(callee.userName,  callee.hostName,  callee.tty,
			                caller.userName,caller.hostName
								);
	}

  // ITalkApp method
	public ITalkView createView(ITalkSession s, String sessionName) {
	  // Each session adds its own OutputListener; disconnected() clears them so a later session's
	  // listener is not joined by an old one.
	  localText.addTalkListener(new OutputListener(s));
		return this;
	}

  private void setStatusText(String s) {
    statusBar.setText(s);
    // Messages are echoed to stderr as well as the status bar.
    System.err.println(s);
	}

  //
  // ITalkView methods
	//
	
	public void connected(String remoteAddress) {
		localText.clear();
		remoteText.clear();
		localText.setEditable(true);
		disconnectBn.setEnabled(true);
	}

	public void disconnected() {
	  connectBn.setEnabled(true);
  	disconnectBn.setEnabled(false);
	  localText.setEditable(false);
	  // Drops the OutputListener so text typed after the session ends is no longer sent to it.
	  localText.removeTalkListeners();
    localAddressField.setEditable(true);
    remoteAddressField.setEditable(true);
	}


	public void connectFailed(String why) {
	  connectBn.setEnabled(true);
	  disconnectBn.setEnabled(false);
    localAddressField.setEditable(true);
    remoteAddressField.setEditable(true);
	}
	
	public void displayStatusMessage(String s)	{
	  setStatusText(s);
	}
	
	public void displayErrorMessage(String s) {
		setStatusText(s);
	}
	
	public void displayRemoteInput(String s) {
		remoteText.append(s);
	}
	
	public void displayBackspace() {
	  remoteText.backspace();
	}

  public TalkOptions getOptions() {
    return myOptions;
  }
		
  public static void main(String argv[]) {

	String addressStr = "";

	TalkAddress calledPerson;

    // Arguments are joined with single spaces, so args bob and host give "bob host"; a bad or
    // missing address falls back to an empty TalkAddress.
    if (argv.length>0) { 
       addressStr = argv[0];
       for (int i=1;i<argv.length;i++) 
  	      addressStr = addressStr + " " +argv[i];
	   try {
       calledPerson = new TalkAddress( addressStr );
	   } catch (BadAddressException bae) {
	       System.err.println("BadAddress format on the command-line");
          calledPerson = new TalkAddress();
       }
	} else {
	   calledPerson = new TalkAddress();
	}

    Talk t = new Talk(calledPerson);

    // myOptions is a fresh TalkOptions here, so whether the built-in server starts follows its
    // default; the server runs mainLoop on its own thread and only logs an IOException.
    if (t.myOptions.getUseBuiltinServer()) {
      new Thread() {
         public void run() {
            TalkServer server = new TalkServer();
          
            try {
                server.mainLoop();
            } catch (IOException ioe) {
                Logger.getLogger().info("Server caught an exception");
                ioe.printStackTrace();
            }
        }
      }.start();
    }
    t.setTitle("JTalk 0.1");
		t.pack();
		t.setVisible(true);
	}

  private TalkAddress callee;
  private TalkAddress caller;
  ITalkSession mySession;

	private TextField remoteAddressField;
	private TextField localAddressField;
	private Button quitBn;
	private Button connectBn;
	private Button disconnectBn;
	private ITalkEditor remoteText;
	private ITalkEditor localText;
	private Label statusBar;

  private TalkOptions myOptions = new TalkOptions();
}
