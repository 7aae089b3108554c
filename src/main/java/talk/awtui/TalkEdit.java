package talk.awtui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * (Vaguely) WYSIWYG Text component - puts fence around 
 * the normal java text component so that there's some
 * control over what goes into the text. 
 * Fires TalkEvents for filtered text appended 
 * to the document for the listeners who are interested. 
 **/

public class TalkEdit extends TextArea implements ITalkEditor {

 private static final int SPACE = 32;
 private static final int DELETE = 127;

 public TalkEdit(int rows, int columns) {

  super("",rows,columns,TextArea.SCROLLBARS_VERTICAL_ONLY);
  enableEvents(AWTEvent.KEY_EVENT_MASK);
 }

 /**
  * Remove the last character from the textarea.
  **/
 public synchronized void backspace() {
  int endpos = Integer.MAX_VALUE; // kluge to get cursor at end of text
  setCaretPosition(endpos);
  int cursor = getCaretPosition();
  if (cursor > 0)
   this.replaceRange("",cursor-1,cursor);
 }

 /** 
  * Clear the text area
  */
 public synchronized void clear() {
   setText("");
 }

 protected void processKeyEvent(KeyEvent e) {

   if (!isEditable()) {
     super.processKeyEvent(e);
     return;
   }
   
   char[] key = { e.getKeyChar() };
   int keyCode = e.getKeyCode();
   int modifiers = e.getModifiers();

   if (e.getID() == KeyEvent.KEY_PRESSED &&
      ((!Character.isISOControl(key[0]) && key[0] != KeyEvent.CHAR_UNDEFINED) || 
        (keyCode == KeyEvent.VK_BACK_SPACE) || (keyCode == KeyEvent.VK_ENTER) ||
        (keyCode == KeyEvent.VK_TAB) ||
        (keyCode == KeyEvent.VK_DELETE)
      )
   ) {

   int endpos = Integer.MAX_VALUE; // kluge to get cursor at end of text while typing
   setCaretPosition(endpos);

   // delete is sent on as a backspace
   if (keyCode == KeyEvent.VK_DELETE) {
     key[0] = '\u0008';
     e.setKeyChar('\u0008');
     e.setKeyCode(KeyEvent.VK_BACK_SPACE);
   }
   String request = new String(key);
	 processTalkEvent(request);

  } else if (e.getID() == KeyEvent.KEY_TYPED) {
    // the text area inserts the typed character itself; delete erases like backspace
    if (key[0] == DELETE)
      e.setKeyChar('\u0008');
  } else {

    switch (keyCode) {

     case KeyEvent.VK_HOME:
     case KeyEvent.VK_UP:
     case KeyEvent.VK_DOWN:
     case KeyEvent.VK_RIGHT:
     case KeyEvent.VK_LEFT:
     case KeyEvent.VK_END:
     case KeyEvent.VK_PAGE_UP:
     case KeyEvent.VK_PAGE_DOWN:
     break;

     default:

       e.consume(); // never mind adding more!
     }
   }
   super.processKeyEvent(e);
 }

 protected synchronized void processTalkEvent(String s) {

   Vector toBeRemoved = new Vector();

   Enumeration e = talkListeners.elements();
   while (e.hasMoreElements()) {
     TalkListener tl = (TalkListener) e.nextElement();
     if (!tl.textAppended(s)) {
        toBeRemoved.addElement(tl);
     } 
   }
   Enumeration f = toBeRemoved.elements();
   while (f.hasMoreElements()) {
     removeTalkListener((TalkListener)f.nextElement());
   }
 }


 /**
  * Register a TalkListener to receive events for lines of text appended
  * to the text window
  **/
 public synchronized void addTalkListener(TalkListener tl) {
         talkListeners.addElement(tl);
 }

 /**
  * Deregister a TalkListener
  **/
 public synchronized void removeTalkListener(TalkListener tl) {
         talkListeners.removeElement(tl);
 }

 /**
  * Deregister all TalkListeners
  **/
 public synchronized void removeTalkListeners() {
         talkListeners.removeAllElements();
 }

 //
 //  Test harness
 //
 private static class EditTalk implements TalkListener {

  public boolean textAppended(String s) {
    System.out.println("Got event '"+s+"'");
    return true;
  }
 }


 public static void main(String[] args) {

   Frame f = new Frame("TalkEdit");
   TalkEdit kte = new TalkEdit(10,80);
   f.addWindowListener(
     new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    }
   );
   kte.addTalkListener(new EditTalk());

   f.add(kte,BorderLayout.CENTER);
   f.pack();
   f.setVisible(true);

 }

 private Vector  talkListeners = new Vector(); // Vector of TalkListeners

}
