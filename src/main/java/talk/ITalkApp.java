package talk;

public interface ITalkApp {
    
    /**
     * Create a visual representation of a talk session
     * @param session The Talk session
     * @param remoteAddressStr A String with the remote address
     * @returns A ITalkView or an equivalent for this session
     */
    public ITalkView createView(ITalkSession session,  
                                String remoteAddressStr);
    

    /**
     * Display an error message
     * @param err The error message
     */
    public void displayErrorMessage(String err);

    /**
     * Get the talk options
     * @return TalkOptions object filled with the options
     */
    public TalkOptions getOptions();
}
