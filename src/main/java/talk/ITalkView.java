package talk;

/**
 * This interface should be implemented by all low level views that
 * will be returned by the ITalkApp.createView() method 
 */
public interface ITalkView {
    /**
     * Signal connectivity state change. 
     * @param remoteAddress The remote address as a String
     */
    public void connected(String remoteAddress);

    /**
     * Signal connectivity state change.
     */
    public void disconnected();

    /**
     * Signal connectivity state change. 
     * @param err An error message
     */
    public void connectFailed(String err);
    
    /**
     * Display a status message
     * @param s The message
     */
    public void displayStatusMessage(String s);

    /**
     * Display an error message
     * @param err The error message
     */
    public void displayErrorMessage(String err);

    /**
     * Display text entered by the remote user
     * @param text The user's text
     */
    public void displayRemoteInput(String text);

    /**
     * remote user erased last incoming char
     */
    public void displayBackspace();
}
