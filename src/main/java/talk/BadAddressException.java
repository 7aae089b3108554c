package talk;

import java.io.IOException;

/**
 * This exeption will be thrown by TalkAddress when
 * unable to parse addresses from Strings
 * @see TalkAddress
 */
public class BadAddressException extends IOException
{
    BadAddressException(String s)
    {
        super(s);
    }

    BadAddressException()
    {}

}
