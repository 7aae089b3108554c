package talk.awtui;

/**
 * Public interface to talk editor component.
 * 
 **/
public interface ITalkEditor {

  /**
   * Register a TalkListener to receive events for lines of text appended
   * to the text window
   **/
   public void addTalkListener(TalkListener tl);

  /**
   * Deregister a TalkListener
   **/
  public void removeTalkListener(TalkListener tl);

  /**
   * Deregister all TalkListeners
   **/
  public void removeTalkListeners();

  /** Append text to talk window. 
   **/
  public void append(String string);

  /**
   * Clear the text in the talk window.
   */
  public void clear();

  /**
   * Remove last character from talk window.
   */
  public void backspace();

  /**
   * Set the editable property of the component.
   */
  public void setEditable(boolean newValue);
}
