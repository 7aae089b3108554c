package talk.awtui;

import talk.ITalkSession;

/**
 * Listener for from local text pane to send text to remote tty
 **/

class OutputListener implements TalkListener {

  public OutputListener(ITalkSession session) {
    mySession = session;
  }

  /**
   * Forwards each typed string to the session; returning true keeps this listener registered.
   */
  public boolean textAppended(String s) {
     mySession.sendUserInput(s);
     return true; /* keep listener */
  }

  private ITalkSession mySession;
}
