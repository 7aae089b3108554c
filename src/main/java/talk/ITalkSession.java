package talk;

/**
 * A talk session with a remote user.
 */
public interface ITalkSession {
    /**
     * Connect to remote talk address
     */
    public void connect(String remoteUserName,
                        String remoteHostName,
                        String remoteTTY,
                        String localUserName,
                        String localHostName);


    /**
     * Close a talk connection
     */
    public void disconnect();

    /**
     * Are we currently connected to a talk?
     * @return true if connected
     */
    public boolean isConnected();

    /**
     * A user input was entered
     * @param s The user input 
     */
    public void sendUserInput(String s);

    /**
     * a backspace was entered
     */
    public void sendBackspace();    
}
