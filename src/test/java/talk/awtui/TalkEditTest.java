/*
 * Checks TalkEdit's key handling by feeding it synthetic key events on the AWT event thread and
 * recording each string its TalkListener receives. Printable keys show and fire once each.
 * Backspace and Delete both erase and fire "\b", and Enter shows and fires "\n". Other control
 * characters do nothing. A pane that is not editable neither shows nor fires anything.
 */
package talk.awtui;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TalkEditTest {
    private Frame frame;
    private TalkEdit edit;
    /**
     * The listener fills this on the event thread; the tests read it only after invokeAndWait has
     * returned.
     */
    private final List<String> fired = new ArrayList<String>();

    @Before
    public void showEdit() throws Exception {
        // The frame is built and shown inside invokeAndWait, so it is visible before any test
        // dispatches keys.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                frame = new Frame("TalkEdit");
                edit = new TalkEdit(10, 80);
                edit.addTalkListener(new TalkListener() {
                    public boolean textAppended(String s) {
                        fired.add(s);
                        return true;
                    }
                });
                frame.add(edit);
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    @After
    public void dispose() {
        frame.dispose();
    }

    /** Dispatches a key as the toolkit reports it: pressed, then typed where it has a character. */
    static void key(final TalkEdit edit, final int keyCode, final char c, final int modifiers) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                long when = System.currentTimeMillis();
                // All three events share one timestamp, and KEY_TYPED carries VK_UNDEFINED because
                // a typed event has a character but no key code.
                edit.dispatchEvent(new KeyEvent(edit, KeyEvent.KEY_PRESSED, when, modifiers, keyCode, c));
                if (c != KeyEvent.CHAR_UNDEFINED)
                    edit.dispatchEvent(new KeyEvent(edit, KeyEvent.KEY_TYPED, when, modifiers,
                                                    KeyEvent.VK_UNDEFINED, c));
                edit.dispatchEvent(new KeyEvent(edit, KeyEvent.KEY_RELEASED, when, modifiers, keyCode, c));
            }
        });
    }

    static void type(TalkEdit edit, String s) throws Exception {
        for (char c : s.toCharArray())
            key(edit, KeyEvent.getExtendedKeyCodeForChar(c), c, 0);
    }

    @Test
    public void typedCharactersShowAndFireOnceEach() throws Exception {
        // A lone Shift press has no character, so it must neither fire nor change the text.
        key(edit, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
        key(edit, KeyEvent.VK_H, 'H', InputEvent.SHIFT_DOWN_MASK);
        type(edit, "i ");
        key(edit, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
        key(edit, KeyEvent.VK_1, '!', InputEvent.SHIFT_DOWN_MASK);
        assertEquals("Hi !", edit.getText());
        assertEquals(List.of("H", "i", " ", "!"), fired);
    }

    @Test
    public void backspaceAndDeleteEraseAndOtherControlKeysDoNothing() throws Exception {
        type(edit, "abc");
        // Two erasing keys after "abc" shrink the text to "a", and each fires "\b".
        key(edit, KeyEvent.VK_BACK_SPACE, '\b', 0);
        key(edit, KeyEvent.VK_DELETE, (char)127, 0);
        // Ctrl-A arrives as char 1 and neither shows nor fires.
        key(edit, KeyEvent.VK_A, (char)1, InputEvent.CTRL_DOWN_MASK);
        key(edit, KeyEvent.VK_ENTER, '\n', 0);
        assertEquals("a\n", edit.getText());
        assertEquals(List.of("a", "b", "c", "\b", "\b", "\n"), fired);
    }

    @Test
    public void remoteBackspaceOnAnEmptyPaneDoesNothing() throws Exception {
        // append and backspace are the remote side's path; the second backspace finds nothing left
        // to erase and must not throw.
        edit.append("a");
        edit.backspace();
        edit.backspace();
        assertEquals("", edit.getText());
    }

    @Test
    public void nothingIsFiredWhileNotEditable() throws Exception {
        edit.setEditable(false);
        type(edit, "x");
        assertEquals("", edit.getText());
        assertEquals(List.of(), fired);
    }
}
