/*
 * Tests the Swing application: TalkApp with the built-in server option, the TalkView preview
 * window, and the AppendEditor document, which accepts changes only at its end. The first test
 * writes a TalkOptions file into a temporary home for TalkApp to read. It then joins two
 * TalkSessions to the app and watches text appended in one window, and a later deletion, appear in
 * the other window's remote display.
 */
package talk.swingui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static talk.awtui.TalkTest.find;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import talk.TalkOptions;
import talk.TalkSession;
import talk.TalkTransact;
import talk.Talkd;

public class TalkAppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The display of remote text in a session window: its text area that takes no typing. */
    static JTextArea remoteDisplay(JInternalFrame view) {
        for (JTextArea area : find(view, JTextArea.class))
            if (!(area instanceof AppendEditor))
                return area;
        throw new AssertionError("no remote display");
    }

    /** Waits until the session window titled title holds a local editor enabled by connected(). */
    static JInternalFrame connectedView(Container app, String title) throws InterruptedException {
        // This loop polls without a limit; the test's timeout stops it if the window never
        // connects.
        for (;;) {
            for (JInternalFrame view : find(app, JDesktopPane.class).get(0).getAllFrames())
                if (view.getTitle().equals(title) && find(view, AppendEditor.class).get(0).isEnabled())
                    return view;
            Thread.sleep(20);
        }
    }

    static void awaitText(JTextArea area, String text) throws InterruptedException {
        while (!area.getText().equals(text))
            Thread.sleep(20);
    }

    @Test(timeout = 60000)
    public void builtinServerRunsAndTheViewsShowTheTalk() throws Exception {
        TalkOptions options = new TalkOptions();
        options.setUseBuiltinServer(true);
        // The options are serialized as .jtalkrc in the temporary folder, and user.home is pointed
        // there before TalkApp is created, so the app reads this file.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(tmp.getRoot(), ".jtalkrc")));
        out.writeObject(options);
        out.close();
        System.setProperty("user.home", tmp.getRoot().getPath());
        final TalkApp[] app = new TalkApp[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { app[0] = new TalkApp(); }
        });

        // only the app's own TalkServer can answer on port 518 here
        assertNull(new TalkTransact("localhost", "nobody", "", "localhost", "somebody").lookUp());

        // sessions joined to the app as File > Connect joins them
        new TalkSession(app[0]).connect("bob", "localhost", "", "alice", "localhost");
        Talkd.awaitInvitation("alice", "bob");
        new TalkSession(app[0]).connect("alice", "localhost", "", "bob", "localhost");
        // Each window is titled with the other party's address, so Alice's window is
        // bob@localhost.
        JInternalFrame aliceView = connectedView(app[0], "bob@localhost");
        final AppendEditor bobEditor = find(connectedView(app[0], "alice@localhost"), AppendEditor.class).get(0);

        // append runs on the event thread, and the remote display is then polled until the text
        // arrives.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { bobEditor.append("hey"); }
        });
        awaitText(remoteDisplay(aliceView), "hey");
        // Removing the last character is allowed, and the shortened text "he" reaches Alice's
        // display too.
        bobEditor.getDocument().remove(2, 1);
        awaitText(remoteDisplay(aliceView), "he");
    }

    @Test(timeout = 60000)
    public void previewFeedsTheSessionWindow() throws Exception {
        // main opens a frame titled TestTalkView, and clicking its first button starts feeding
        // text into its first internal frame.
        TalkView.main(new String[0]);
        for (Frame frame : Frame.getFrames())
            if (frame.getTitle().equals("TestTalkView")) {
                find(frame, JButton.class).get(0).doClick();
                JInternalFrame view = find(frame, JDesktopPane.class).get(0).getAllFrames()[0];
                while (!remoteDisplay(view).getText().startsWith("Now is"))
                    Thread.sleep(20);
                return;
            }
        fail("no preview frame");
    }

    @Test
    public void appendEditorTakesOnlyAppendsAndRemovalsAtTheEnd() throws Exception {
        Document doc = new AppendEditor().getDocument();
        doc.insertString(0, "ab", null);
        doc.insertString(2, "c", null);
        assertEquals("abc", doc.getText(0, doc.getLength()));
        doc.remove(2, 1);
        assertEquals("ab", doc.getText(0, doc.getLength()));
        // Removals starting at offset 0 are refused, even one covering all of "ab", and the text
        // stays unchanged.
        int[][] refused = {{0, 1}, {0, 2}};
        for (int[] r : refused) {
            try {
                doc.remove(r[0], r[1]);
                fail("removed " + r[1] + " at " + r[0]);
            } catch (BadLocationException expected) {
            }
        }
        // Inserting at offset 0 lies before the end of "ab" and throws BadLocationException.
        try {
            doc.insertString(0, "x", null);
            fail("inserted before the end");
        } catch (BadLocationException expected) {
        }
        assertEquals("ab", doc.getText(0, doc.getLength()));
    }
}
