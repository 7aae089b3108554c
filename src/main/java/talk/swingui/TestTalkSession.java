package talk.swingui;

import java.awt.Dimension;

import javax.swing.JDesktopPane;

import talk.ITalkSession;
import talk.ITalkView;

/** This class is a test session that drives a TalkView with canned remote input. */
class TestTalkSession implements ITalkSession
{ 
    /* The talk view this session drives. */
    ITalkView myView;

    /** Parent. */
    private JDesktopPane myDesktop;

    /** Constructor. */
    TestTalkSession( JDesktopPane theDesktop )
    {
        myDesktop = theDesktop;
    }

    /** Connect callback. */
    public void connect( String theRemoteName, String theRemoteHost, String theRemoteTTY,
                         String theLocalName, String theLocalHost )
    {
        /* Create a talk view, configure us as the callback for this one. */
        myView = new TalkView( new Dimension( 400, 300 ), this, theRemoteName + "@" + theRemoteHost +
                                   " " + theRemoteTTY );

        /* Stick the talk view onto the desktop. */
        myDesktop.add( (TalkView)myView );

        /* Connect the view to the remote above. */
        myView.connected( theRemoteName + "@" + theRemoteHost );

        /* Send a bunch of output to the remote input and see how it plays out. */
        new Thread()
        {
            // Runs off the event thread, feeding the view the way a network reader would.
            public void run()
            {
                /* Test sending a long chunk of input to see if it scrolls. */
                String s = "Now is the time for all good men to come to the aid of their party\n";
                
                for( int i = 0; i < 10; i++ )
                {
                    // One character per call, 100 ms apart. The 67-character line repeated 10
                    // times takes about 67 seconds before the disconnect.
                    for( int j = 0; j < s.length(); j++ )
                    {
                        myView.displayRemoteInput( s.substring( j, j + 1 ) );
                        // An interruption only shortens that pause.
                        try { sleep( 100 ); } catch( InterruptedException e ) {}
                    }
                }

                /* Disconnect. */
                disconnect();
            }
        }.start();
    }

    /** Disconnect callback. */
    public void disconnect()
    {
        System.out.println( "Disconnected" );
        // Also reached from the view's Disconnect button and frame close, so each of those prints
        // and updates the view.
        myView.disconnected();
    }

    /** True if this session is connected. */
    public boolean isConnected()
    {
        // Always reports connected, whatever has happened.
        return true;
    }

    /** Send user input to other session. */
    public void sendUserInput( String theInput )
    {
        System.out.println( "sent user input: " + theInput );
    }

    /** Send backspace to other session. */
    public void sendBackspace()
    {
        System.out.println( "sent backspace" );
    }
}

// end of file
