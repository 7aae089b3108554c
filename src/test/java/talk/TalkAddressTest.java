/*
 * Checks how TalkAddress splits a typed address into user, host and terminal. Surrounding blanks
 * are dropped. A bare user gets this machine's host name and an empty terminal. An empty string or
 * one with three words throws BadAddressException.
 */
package talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;

import org.junit.Test;

public class TalkAddressTest {

    @Test
    public void parsesUserHostAndTty() throws Exception {
        TalkAddress a = new TalkAddress(" bob@example.org ttyp1 ");
        assertEquals("bob", a.userName);
        assertEquals("example.org", a.hostName);
        assertEquals("ttyp1", a.tty);
    }

    @Test
    public void userAloneIsOnThisMachine() throws Exception {
        TalkAddress a = new TalkAddress("bob");
        assertEquals("bob", a.userName);
        assertEquals(InetAddress.getLocalHost().getHostName(), a.hostName);
        assertEquals("", a.tty);
    }

    @Test
    public void badAddressesThrow() {
        // Each bad string must throw; reaching fail means the constructor accepted it.
        for (String bad : new String[] {"", "a b c"}) {
            try {
                new TalkAddress(bad);
                fail("no exception for '" + bad + "'");
            } catch (BadAddressException expected) {
            }
        }
    }
}
