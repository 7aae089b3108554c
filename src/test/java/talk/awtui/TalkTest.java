/*
 * Drives whole Talk frames by pressing their buttons and typing into their panes, with find and
 * button locating components by type and label. One test connects two frames through the Talkd
 * daemon and watches text typed in one frame reach the other's remote pane. The other test checks
 * that a malformed address leaves the frame ready for another try.
 */
package talk.awtui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import talk.TalkAddress;
import talk.Talkd;

public class TalkTest {

    /** The components of the given type below c, in the order they were added. */
    public static <T> List<T> find(java.awt.Container c, Class<T> type) {
        // The search is depth first: a matching container is added without searching inside it,
        // and otherwise its children are searched in place.
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            else if (child instanceof java.awt.Container)
                found.addAll(find((java.awt.Container)child, type));
        }
        return found;
    }

    static Button button(Talk talk, String label) {
        for (Button b : find(talk, Button.class))
            if (b.getLabel().equals(label))
                return b;
        // The search fails the test instead of returning null when no button has that label.
        throw new AssertionError("no button " + label);
    }

    /** A Talk frame as its main starts it, with the local address field set to user. */
    static Talk start(final String remote, final String user) throws Exception {
        // A one-element array lets the frame built on the event thread be handed back to the
        // caller.
        final Talk[] talk = new Talk[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    // An empty remote uses TalkAddress's no-argument constructor.
                    talk[0] = new Talk(remote.isEmpty() ? new TalkAddress() : new TalkAddress(remote));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // The second text field is the one set to user.
                find(talk[0], TextField.class).get(1).setText(user);
                talk[0].pack();
                talk[0].setVisible(true);
            }
        });
        return talk[0];
    }

    static void press(final Button button) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                // Dispatching an ActionEvent runs the button's listeners as a click would.
                button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
            }
        });
    }

    @Test(timeout = 60000)
    public void textTypedInTheLocalPaneReachesTheOtherSide() throws Exception {
        Talkd.start();
        Talk carol = start("dave@localhost", "carol");
        Talk dave = start("carol@localhost", "dave");
        press(button(carol, "Connect"));
        // Dave connects only once Carol's invitation is at the daemon.
        Talkd.awaitInvitation("carol", "dave");
        press(button(dave, "Connect"));
        // Disconnect becomes enabled on both frames once both sides are connected.
        while (!button(carol, "Disconnect").isEnabled() || !button(dave, "Disconnect").isEnabled())
            Thread.sleep(20);

        // the panes are the remote one, then the local one
        TalkEditTest.type(find(carol, TalkEdit.class).get(1), "hi dave");
        TalkEdit daveRemote = find(dave, TalkEdit.class).get(0);
        while (!daveRemote.getText().equals("hi dave"))
            Thread.sleep(20);

        press(button(dave, "Disconnect"));
        // Carol's Connect button is enabled again once her frame has noticed that Dave hung up.
        while (!button(carol, "Connect").isEnabled())
            Thread.sleep(20);
    }

    @Test
    public void addressFieldsAreEditableAfterABadAddress() throws Exception {
        // With an empty remote, pressing Connect is refused, and the message appears in the third
        // label.
        Talk talk = start("", "erin");
        press(button(talk, "Connect"));
        assertEquals("Bad address format entered", find(talk, Label.class).get(2).getText());
        assertTrue(button(talk, "Connect").isEnabled());
        for (TextField field : find(talk, TextField.class))
            assertTrue(field.isEditable());
        talk.dispose();
    }
}
