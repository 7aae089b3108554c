/*
 * Runs pairs of TalkSession objects against the Talkd daemon, with Recorder standing in for both
 * the application and its view. Tests wait on its latches and inspect the text, backspaces and
 * errors the sessions reported to it. One test connects two sessions, exchanges text and a
 * backspace, and disconnects. The other shows that a caller who disconnects before the callee
 * arrives leaves the callee with a socket that is closed at once.
 */
package talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TalkSessionTest {

    /** An ITalkApp that is its own view and records what the session tells it. */
    static class Recorder implements ITalkApp, ITalkView {
        /**
         * Each latch is counted down once, by connected() and disconnected() respectively, so
         * await can block on it.
         */
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch disconnected = new CountDownLatch(1);
        final StringBuffer remoteInput = new StringBuffer();
        volatile int backspaces = 0;
        volatile String error = null;

        public ITalkView createView(ITalkSession session, String remoteAddressStr) { return this; }
        public void displayErrorMessage(String err) { error = err; }
        public TalkOptions getOptions() { return new TalkOptions(); }
        public void connected(String remoteAddress) { connected.countDown(); }
        public void disconnected() { disconnected.countDown(); }
        public void connectFailed(String err) { error = err; }
        public void displayStatusMessage(String s) {}
        public void displayRemoteInput(String text) { remoteInput.append(text); }
        public void displayBackspace() { backspaces++; }
    }

    /**
     * Fails after 20 seconds instead of blocking until the method's 60 second timeout.
     */
    static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("timed out", latch.await(20, TimeUnit.SECONDS));
    }

    @Test(timeout = 60000)
    public void twoSessionsTalkThroughTheDaemon() throws Exception {
        Talkd.start();
        Recorder alice = new Recorder(), bob = new Recorder();
        TalkSession aliceSession = new TalkSession(alice), bobSession = new TalkSession(bob);

        aliceSession.connect("bob", "localhost", "", "alice", "localhost");
        // Bob connects only once Alice's invitation is held by the daemon, so that his connect
        // finds it.
        Talkd.awaitInvitation("alice", "bob");
        bobSession.connect("alice", "localhost", "", "bob", "localhost");
        await(alice.connected);
        await(bob.connected);

        // A second connect on a connected session is refused, and the message arrives through
        // displayErrorMessage or connectFailed, both of which set error.
        aliceSession.connect("bob", "localhost", "", "alice", "localhost");
        assertEquals("connect called when already connected", alice.error);

        bobSession.sendUserInput("hi alic\u00e9");
        aliceSession.sendBackspace();
        // Polls until all 8 chars of "hi alicé" (é is one char) have arrived and Bob has seen the
        // backspace.
        while (alice.remoteInput.length() < 8 || bob.backspaces < 1)
            Thread.sleep(20);
        assertEquals("hi alic\u00e9", alice.remoteInput.toString());
        assertEquals(1, bob.backspaces);

        aliceSession.disconnect();
        await(bob.disconnected);
        assertFalse(bobSession.isConnected());
    }

    @Test(timeout = 60000)
    public void aCallerAfterADisconnectWhileWaitingIsDropped() throws Exception {
        Talkd.start();
        Recorder carol = new Recorder();
        TalkSession carolSession = new TalkSession(carol);
        carolSession.connect("dave", "localhost", "", "carol", "localhost");
        Talkd.awaitInvitation("carol", "dave");
        carolSession.sendUserInput("too early");
        carolSession.sendBackspace();
        carolSession.disconnect();

        // Dave looks up Carol's invitation directly. The socket he gets is closed without Carol's
        // earlier text or backspace, so read returns -1, and Carol's connected latch stays at 1.
        Socket dave = new TalkTransact("localhost", "carol", "", "localhost", "dave").lookUp();
        dave.setSoTimeout(20000);
        assertEquals(-1, dave.getInputStream().read());
        assertEquals(1, carol.connected.getCount());
    }
}
