package talk.swingui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import talk.ITalkSession;
import talk.ITalkView;
import talk.Logger;

/** This class implements the GUI for a TalkSession. */
public class TalkView extends JInternalFrame implements ITalkView
{
    /*******************************************************************************************************************
     *  We have a bunch of private member variables we use.
     */

    /* Parent session, call this one when events that originate in this class occur that the session or protocol
       manager may care about. */
    ITalkSession mySession;

    /* Local editor, allow the user to edit text here. */
    private AppendEditor myLocalEditor;

    /* Remote display, just shows what the remote user types (only comes from the protocol handler).  This display
       does not allow editing. */
    private JTextArea myRemoteDisplay;

    /* True if remote display has changed, used to control scrolling. */
    private boolean myRemoteChanged = false;

    /* Status line, displays messages to user. */
    private JLabel myStatusLine;

    /* The disconnect button, disconnects the current connection. */
    private JButton myDisconnectBn;

    private java.util.logging.Logger logger = talk.Logger.getLogger();

    /*******************************************************************************************************************
     *  Constructor builds the UI.
     *
     *  @param  theSize The initial size for the window.
     *  @param  theSession Parent session, will receive callbacks when events occur here.
     *  @param  theName The name of the session.
     */
    public TalkView( Dimension theSize, ITalkSession theSession, String theName )
    {
        // Title, then resizable, closable, maximizable and iconifiable all set to true. Being
        // closable is what lets the closing listener below fire.
        super( theName, true, true, true, true );

        /* Set up the talk session that backs us. */
        mySession = theSession;

        /* Create local editor.  This is where the user performs local input, this information is also sent to the
           remote user via the parent session. */
        myLocalEditor = new AppendEditor(); 

        /* Track changes. */
        myLocalEditor.getDocument().addDocumentListener( new TalkListener() );

        /* Disable until we are connected. */
        myLocalEditor.setEnabled( false );

        /* Enable word wrapping. */
        myLocalEditor.setLineWrap( true );
        myLocalEditor.setWrapStyleWord( true );

        JScrollPane aLocalPane = new JScrollPane( myLocalEditor );

        /* Create remote display.  This is where the remote user's input is displayed, it is just a view, not for
           editing. */
        myRemoteDisplay = new JTextArea();

        /* Disable until we connect. */
        myRemoteDisplay.setEnabled( false );

        /* Enable word wrapping. */
        myRemoteDisplay.setLineWrap( true );
        myRemoteDisplay.setWrapStyleWord( true );

        // This pane's vertical scroll bar model is the one pushed to the bottom after remote text
        // arrives.
        JScrollPane aDisplayPane = new JScrollPane( myRemoteDisplay );

        /* Scrolls the remote display to the end after remote text has changed. */
        aDisplayPane.getVerticalScrollBar().getModel().addChangeListener( new ChangeListener()
        {
            public void stateChanged( ChangeEvent event )
            {
                // Only remote changes snap to the bottom. When the user drags the scroll bar the
                // flag is false, so their position is kept.
                if( myRemoteChanged )
                {
                    // Cleared before setValue because setValue fires this listener again. With the
                    // flag already false, that second call does nothing.
                    myRemoteChanged = false;
            
                    BoundedRangeModel model = (BoundedRangeModel)event.getSource();
                    // Moves to the bottom of the range. With maximum 500 and extent 100 the value
                    // becomes 400, which shows the last 100 units.
                    model.setValue( model.getMaximum() - model.getExtent() );
                }
            }
        } );
        
        /* Now create a main window to show all this stuff. */
        JPanel aMainPanel = new JPanel( new GridLayout( 2, 1 ) );
        aMainPanel.add( aLocalPane );
        aMainPanel.add( aDisplayPane );

        /* Create disconnect button.  The disconnect button disconnects the session. */
        myDisconnectBn = new JButton( "Disconnect" );

        myDisconnectBn.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent theEvent )
            {
                // The session decides what disconnecting means. The view is only updated when the
                // session calls disconnected().
                mySession.disconnect();
            }
        } );

        /* It should be disabled until we are connected (see connected()). */
        myDisconnectBn.setEnabled( false );

        /* Create a status line.  Status line displays status or error conditions. */
        myStatusLine = new JLabel( " " );

        /* Now stick the disconnect button and status line onto a panel. */
        JPanel aStatusPanel = new JPanel( new BorderLayout() );
        aStatusPanel.add( myDisconnectBn, BorderLayout.WEST );
        aStatusPanel.add( myStatusLine, BorderLayout.CENTER );

        /* Now add both the main window and the status line in a big unified status window. */
        getContentPane().add( aMainPanel, BorderLayout.CENTER );
        getContentPane().add( aStatusPanel, BorderLayout.SOUTH );

        /* Create an internal frame listener so we can disconnect the session if this frame closes. */
        addInternalFrameListener( new InternalFrameAdapter()
        {
            /* Close here causes a disconnect. */
            public void internalFrameClosing( InternalFrameEvent theEvent )
            {
                // The session is told as the user closes the window, not only through the
                // Disconnect button.
                mySession.disconnect();
            }
        } );

        /* Show it all... */
        pack();
        // Called after pack, so the caller's size wins over the packed preferred size.
        setSize( theSize );
        // The frame appears only once it is added to a desktop pane, as the test session does.
        show();
    }

    /*******************************************************************************************************************
     *  Called by talk session when connect has succeeded.
     *
     *  @param  theRemoteName Remote user name.
     */
    public void connected( String theRemoteName )
    {
        // Sessions may call this from any thread, so Swing state is changed on the event thread.
        // The status update is queued after this task and so runs after the enabling.
        SwingUtilities.invokeLater( new Runnable() {
            public void run()
            {
                /* Enable local editor, user is now allowed to send stuff to the other user. */
                myLocalEditor.setEnabled( true );

                /* Enable disconnect button. */
                myDisconnectBn.setEnabled( true );
            }
        } );

        /* Set status */
        displayStatusMessage( "Connection established with " + theRemoteName );
    }

    /*******************************************************************************************************************
     *  Called by talk session when disconnect has completed, disable everything.
     */
    public void disconnected()
    {
        // Same threading rule as connected(). With the editor disabled, no more local edits reach
        // the session.
        SwingUtilities.invokeLater( new Runnable() {
            public void run()
            {
                /* Disable local editor.  Not allowed so send stuff now. */
                myLocalEditor.setEnabled( false );

                /* Disable disconnect button. */
                myDisconnectBn.setEnabled( false );
            }
        } );

        /* Set status */
        displayStatusMessage( "Connection closed" );
    }

    /*******************************************************************************************************************
     *  Called by talk session when connect fails.
     *
     *  @param  theReason Text description of reason for failure.
     */
    public void connectFailed( String theReason )
    {
        // Failures go to a dialog rather than the status line, so they are not overwritten by
        // later status text.
        displayErrorMessage( "Failed to connect: " + theReason );
    }

    /*******************************************************************************************************************
     *  Displays a status message to the user.  Simply leave it displayed here until something else happens.
     *  
     *  @param  theMessage message will be displayed in the status line.
     */

    public void displayStatusMessage( String theMessage )
    {
        // Callable from any thread. The message is stored in the task when this is called, not
        // when the task runs.
        SwingUtilities.invokeLater( new RunTask( theMessage )
        {
            public void run()
            {
                // The trailing space keeps the label text non-empty even for an empty message,
                // matching the initial " ".
                myStatusLine.setText( myParam + " " );
            }
        } );
    }

    /*******************************************************************************************************************
     *  Displays an error message to the user.  Simply popup a dialog.
     *
     *  @param  theMessage Message will be displayed in a dialog.
     */
    public void displayErrorMessage( String theMessage )
    {
        SwingUtilities.invokeLater( new RunTask( theMessage )
        {
            public void run()
            {
                // The dialog is parented to this frame and titled with its name.
                JOptionPane.showMessageDialog( TalkView.this, myParam, "Error: " + getTitle(),
                                               JOptionPane.ERROR_MESSAGE );
            }
        } );
    }

    /*******************************************************************************************************************
     *  Display remote input from the protocol handler.  Inserts the text at the end of the remote display and flags
     *  the display so it scrolls to show the new text.
     *
     *  @param  theInput User input received from remote.
     */
    public void displayRemoteInput( String theInput )
    {
        Document aDoc = myRemoteDisplay.getDocument();
        // A Swing document's end position sits one past its length, for the implicit trailing
        // newline. For "abc" it is 4, so the insert goes at offset 3, after the last character.
        int aCaretPos = aDoc.getEndPosition().getOffset();

        try
        {
            aDoc.insertString( aCaretPos - 1, theInput, null );
            // Set only after a successful insert, so a failed insert does not trigger a scroll.
            myRemoteChanged = true;
        }
        catch( javax.swing.text.BadLocationException theException )
        {
            logger.severe( "Got BadLocationException in displayRemoteInput: " + theException );
        }
        
    }

    /*******************************************************************************************************************
     *  Display remote user backspace from the protocol handler.  Removes the last character of the remote display.
     */
    public void displayBackspace()
    {
        Document aDoc = myRemoteDisplay.getDocument();

        try
        {
            // End offset minus two is the last real character. For "abc" the end is 4, so offset
            // 2, the "c", is removed. On an empty display the offset is -1, which throws and is
            // logged below.
            aDoc.remove( aDoc.getEndPosition().getOffset() - 2, 1 );
            myRemoteChanged = true;
        }
        catch( javax.swing.text.BadLocationException theException )
        {
            logger.severe( "Got BadLocationException in displayBackspace: " + theException );
        }
    }
    
    /*******************************************************************************************************************
     *  Inner class for running things in the event loop, more convenient to use an inner than anonymous inner class to
     *  pass around the parameter.
     */
    class RunTask implements Runnable
    {
        /** String parameter. */
        protected String myParam = "";
        
        /**
         * A task built this way leaves myParam as the empty string.
         */
        public RunTask() {}
        public RunTask( String theParam ) { myParam = theParam; }
    
        /**
         * Subclasses override run and read myParam.
         */
        public void run() {}
    }
    
    /*******************************************************************************************************************
     *  This class monitors changes to the user input edit box where the user performs editing.
     */
    class TalkListener implements DocumentListener
    {
        /*******************************************************************************************************************
         *  User performed an insert.
         */
        public void insertUpdate( DocumentEvent theEvent )
        {
            try
            {
                // The event's offset and length cover exactly the inserted text, so a paste is
                // sent as one string.
                String aText = theEvent.getDocument().getText( theEvent.getOffset(), theEvent.getLength() );

                /* Simply launch the input to the remote user, allow them to work it out. */
                mySession.sendUserInput( aText );
            }
            catch( BadLocationException theException )
            {
            }
        }

        /*******************************************************************************************************************
         *  User performed a remove.
         */
        public void removeUpdate( DocumentEvent theEvent )
        {
            // Sends one backspace for each remove event.
            mySession.sendBackspace();
        }

        /*******************************************************************************************************************
         *  User performed a change.
         */
        public void changedUpdate( DocumentEvent theEvent )
        {
        }
    }

    /*******************************************************************************************************************
     *  This routine runs a standalone version for testing.
     *
     *  @param  theArgs Not used.
     */
    public static void main( String theArgs[] )
    {
        /* Our scratch frame holding onto the desktop. */
        JFrame aFrame = new JFrame( "TestTalkView" );
 
        class CnctListener implements ActionListener
        {
            private JDesktopPane myDesktop;

            public CnctListener( JDesktopPane theDesktop ) { myDesktop = theDesktop; }

            public void actionPerformed( ActionEvent theEvent )
            {
                // Each click opens a new test session with its own view on the desktop.
                new TestTalkSession( myDesktop ).connect(
                    "remoteuser", "talkhost.example", "ttyp0", "localuser", "localhost" );
            }
        }

        /* Create a desktop pane where the talk window(s) end up, and a connect button. */
        JButton aCnctButton = new JButton( "New Connection" );
        JDesktopPane aDesktop = new JDesktopPane();

        /* Now add them to the frame's main work area. */
        aFrame.getContentPane().setLayout( new BorderLayout() );
        aFrame.getContentPane().add( aCnctButton, BorderLayout.NORTH );
        aFrame.getContentPane().add( aDesktop, BorderLayout.CENTER );

        aCnctButton.addActionListener( new CnctListener( aDesktop ) );

        /* Shut down if the frame closes. */
        aFrame.addWindowListener( new WindowAdapter()
        {
            // Ends the whole JVM, including any test session threads still feeding input.
            public void windowClosing( WindowEvent theEvent ) { System.exit( 0 ); }
        } );

        /* Fill up the view. */
        aFrame.pack();
        aFrame.setSize( 500, 500 );
        aFrame.show();
    }
}

// end of file
