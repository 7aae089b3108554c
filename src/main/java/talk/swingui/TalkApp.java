/*
 * Runs the Swing main window for JTalk, where each connection opens in its own internal frame on a
 * desktop pane. Options are read from a serialized file in the user's home at start and written
 * back by saveAndExit, which both a confirmed Quit and a window close use. One ConnectAction feeds
 * the File menu and the toolbar; it calls startConnection, which prompts for an address and hands
 * this object to a new TalkSession. createView places a TalkView sized to the desktop. The
 * built-in server thread starts only if the option was set when the window was built.
 */
package talk.swingui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import talk.BadAddressException;
import talk.ITalkApp;
import talk.ITalkSession;
import talk.ITalkView;
import talk.TalkAddress;
import talk.TalkOptions;
import talk.TalkServer;
import talk.TalkSession;

/**
 *  The main GUI application for JTalk, using the Swing GUI toolkit
 */

public class TalkApp extends JFrame implements ITalkApp {

  private static class ConnectAction extends AbstractAction {
    public ConnectAction(TalkApp app, Icon icon) {
        super("Connect", icon);
        // Keeps the frame so the shared action can reach the private startConnection;
        // SHORT_DESCRIPTION becomes the tooltip of the menu item and toolbar button.
        this.app = app;
        putValue(Action.SHORT_DESCRIPTION, "Open New Connection");
    }

    public void actionPerformed(ActionEvent e) {
      app.startConnection();
    }
    private final TalkApp app;
  }

  TalkApp() {
     this("JTalk");
  }

  TalkApp(String title) {
     super(title);

     // Field initializers have already run after super(title), so this replaces the default
     // options, and the menu bar, toolbar and desktop exist for the steps below.
     myOptions = readOptions(getOptionsFileName());

     myQuitAction = new AbstractAction("Quit") {
         public void actionPerformed(ActionEvent e) {

           // Only a Yes answer saves and exits; closing the window skips this prompt.
           if (JOptionPane.showConfirmDialog(TalkApp.this,
                          "Really Quit?","Quit", JOptionPane.YES_NO_OPTION)
                          == JOptionPane.YES_OPTION ) {
              saveAndExit();
           }
         }
     };

     myConnectAction = new ConnectAction(this,
                                          new ImageIcon(getClass().getResource("connect.gif")));

     getContentPane().setLayout(new BorderLayout());

     JMenu fileMenu = new JMenu("File");

     fileMenu.add(myConnectAction);
     fileMenu.add(myQuitAction);

     myMenuBar.add(fileMenu);

     JMenu optionsMenu = new JMenu("Options");
     JCheckBoxMenuItem builtin = new JCheckBoxMenuItem("Use Builtin Talk Server",myOptions.getUseBuiltinServer());

     optionsMenu.add(builtin);
     builtin.addChangeListener(new ChangeListener() {
       public void stateChanged(ChangeEvent e) {
         JCheckBoxMenuItem cbmi = (JCheckBoxMenuItem) e.getSource();
         // The checkbox edits myOptions at once, but it is saved only on exit, and whether the
         // server thread starts is decided only in this constructor.
         myOptions.setUseBuiltinServer(cbmi.isSelected());
       }
     });

     myMenuBar.add(optionsMenu);

     setJMenuBar(myMenuBar);

     myToolBar.add(myConnectAction);

     getContentPane().add(myToolBar,BorderLayout.NORTH);
     getContentPane().add(myDesktop,BorderLayout.CENTER);

     addWindowListener(
       new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
           saveAndExit();
         }
       }
     );


     if (myOptions.getUseBuiltinServer()) {
       new Thread() {
         public void run() {
            TalkServer s = new TalkServer();
            try {
                s.mainLoop();
            } catch (IOException ioe) {
                System.out.println("Server caught an exception");
                ioe.printStackTrace();
            }
         }
       }.start();
     }

    setSize(640,500);

    show();
  }

  final void saveAndExit() {
      saveOptions(myOptions,getOptionsFileName());
      System.exit(0);
  }

  private void startConnection() {
    String remoteAddressStr;

    remoteAddressStr = JOptionPane.showInputDialog("Enter user address to connect to");

    TalkAddress localAddress, remoteAddress;

    // Cancel returns null and an empty entry does nothing; a bad address shows an error dialog and
    // no session is made.
    if (remoteAddressStr != null && remoteAddressStr.length() > 0) {
      try {
        remoteAddress = new TalkAddress(remoteAddressStr);
      } catch (BadAddressException bae) {
        displayErrorMessage("Bad address format entered");
        return;
      }
      try {
        // The local address comes from the login name, or an empty TalkAddress when that does not
        // parse.
        localAddress = new TalkAddress(System.getProperty("user.name"));
      } catch (BadAddressException bae) {
        localAddress = new TalkAddress();
      }

      ITalkSession s = new TalkSession(this);
      
      s.connect(remoteAddress.userName, remoteAddress.hostName, remoteAddress.tty,
                      localAddress.userName,localAddress.hostName);
      
    }
  }

 

  public ITalkView createView(ITalkSession session, String sessionName) {

    Dimension size = myDesktop.getSize(null);

    // Scales the desktop size in place, e.g. 600x400 becomes 540x320; the casts truncate toward
    // zero.
    size.setSize( (int)(size.width * 0.9), (int)(size.height * 0.8) );

    TalkView view = new TalkView(size,session,sessionName);
    myDesktop.add(view);

    return view;
  }


  public void displayErrorMessage(String message){
    JOptionPane.showMessageDialog(this,
    message,
    "Error: "+getTitle(),
    JOptionPane.ERROR_MESSAGE);
  }

  public TalkOptions getOptions() {
    return myOptions;
  }


  /**
   * Return file name for option file.
   */

  private String getOptionsFileName() {

    String userHome = System.getProperty("user.home");
    String fileSep = System.getProperty("file.separator");

    // With a home of /home/u and / as separator this gives /home/u/.jtalkrc.
    return userHome + fileSep + ".jtalkrc";
  }

  private TalkOptions readOptions(String fileName) {
  
    ObjectInputStream in = null;
  
    try {
    
      in = new ObjectInputStream( new FileInputStream(fileName) );
    
    } catch (FileNotFoundException fnfe) {
      // A missing file is the normal first run, so defaults are used silently; other open errors
      // show a dialog before falling back.
      return new TalkOptions();
    } catch (IOException ioe) {
      displayErrorMessage("Failed to open options file "+fileName+": "+ioe);
      return new TalkOptions();
    }
  
    try {
    
      TalkOptions options = (TalkOptions) in.readObject();
      in.close();
      
      return options;
    
      } catch (Exception e) {
        // Any failure reading or casting the stored object, including a class mismatch, shows a
        // dialog and falls back to defaults after closing the stream.
        displayErrorMessage("Failed to read options file "+fileName+": "+e);    
        try { in.close(); } catch (IOException ioe) { }
        return new TalkOptions(); 
      }
  }
  
  private void saveOptions(TalkOptions options, String fileName) {
  
    try {
    
      ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(fileName));
      os.writeObject(options);
      os.close();
    
    } catch (IOException ioe) {
    
      // A write failure only reports the error; saveAndExit still exits afterwards.
      displayErrorMessage("Failed to write options file "+fileName+": "+ioe);
    
    }
  }
  
  public static void main(String argv[]) {

    try {
      // Tries the platform look and feel; any failure is ignored and Swing's default stays.
      UIManager.setLookAndFeel(
        UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) { }

    new TalkApp("JTalk 0.1");


  }

  private JMenuBar myMenuBar = new JMenuBar();
  private JToolBar myToolBar = new JToolBar();
  private JDesktopPane myDesktop = new JDesktopPane();

  private Action myQuitAction;
  private Action myConnectAction;

  private TalkOptions myOptions = new TalkOptions();
}
