package talk.awtui;

/**
 * Listener for text appended to TalkEdit for tty connection
 **/

public interface TalkListener {

  /**
   * Call this method with the String that was most recently typed.
   * Can return a value of false to remove/deregister this listener from
   * component.
   **/
  public boolean textAppended(String s);

}
