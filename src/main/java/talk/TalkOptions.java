/*
 * Serializable holder for one client option, whether to use the built-in server, false by default.
 */
package talk;

import java.io.Serializable;

public class TalkOptions
    implements
        Serializable
{
    private boolean myUseBuiltinServer = false;
    
    public TalkOptions()
        {}

    public boolean getUseBuiltinServer()
        {
            return myUseBuiltinServer;
	}

    public void setUseBuiltinServer(boolean useBuiltinServer)
        {
            myUseBuiltinServer = useBuiltinServer;
	}
    
}
