/*
 * Parses and formats talk addresses of the form user[@host][ tty], filling public fields that
 * getAddressStr joins back into that text.
 */
package talk;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TalkAddress {
    public String userName = "";
    public String hostName = "";
    public String tty = "";
    
    public TalkAddress()
    {}

    public TalkAddress(String address) throws BadAddressException
    {
        fromString(address);
    }

    public String getAddressStr()
    {
        String a = userName;

        if (hostName.length() > 0)
            a = a + "@" + hostName;
        if (tty.length() > 0)
            a = a + " " + tty;
        return a;
    }

    public String toString()
    {
        return ("TalkAddress@" + Integer.toHexString(hashCode()) + ": " + getAddressStr());
    }
    
    public void fromString(String address) throws BadAddressException
    {
        // Group 1 is the user (no spaces or @), group 3 the host after @, group 5 a tty after
        // whitespace; 'bob@hostx ttyp1' yields bob, hostx, ttyp1.
        String regExp = "\\s*([^\\s@]+)(@(\\S+))?(\\s+(\\S+))?\\s*";
        Pattern p;
        try {
            p = Pattern.compile(regExp);
        }
	catch(PatternSyntaxException e) {
	    throw new RuntimeException("Bad Pattern: " + e);
	}

	Matcher m = p.matcher(address);
	if (m.matches()) {
	    userName = m.group(1);
	    hostName = m.group(3);
	    tty = m.group(5);
	    // A missing host becomes the local host name, or 'localhost' if that lookup fails, so
	    // hostName is never null after a match.
	    if (hostName == null)
	        try {
		    hostName = InetAddress.getLocalHost().getHostName();
		}
                catch(UnknownHostException e) {
                    hostName = "localhost";
		}
	    if (tty == null)
	        tty = "";
	}
	else
	    throw new BadAddressException();
    }
}
