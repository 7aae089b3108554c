package talk.swingui;

import javax.swing.JTextArea;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
  * A simple subclass to allow only 
  * append to a Swing JTextArea
*/

class AppendEditor extends JTextArea
{
 	public AppendEditor() {
 		super();
 	}

  public AppendEditor(int rows, int cols) {
    super(rows, cols);
  }

  /**
   * JTextArea builds its model through this method, so every edit passes through AppendDocument.
   */
  protected Document createDefaultModel() {
    return new AppendDocument(this);
  }

  static protected class AppendDocument extends PlainDocument
{
  private final AppendEditor myEditor;

  
  public AppendDocument(AppendEditor editor) {
    myEditor = editor;
  }


 /**
  * Appends string, only if the insertion point is at the end
  **/

  public void insertString(int offset, String text, AttributeSet attribs)
    throws BadLocationException
  {
    // PlainDocument keeps one implicit trailing newline, so the end offset is length+1. For an
    // empty document the end is 1 and inserts are allowed only at 0.
    if ((offset == getEndPosition().getOffset()-1)) {
      super.insertString(offset, text, attribs);
    } else {
      throw new BadLocationException("insert not at end",offset);
    }
  }

  /**
  * Only allows removing the last character
  */
  public void remove(int offset,int length) throws BadLocationException
  {
    // Only the last character (offset length-1) may be removed. For "ab" the end is 3, so only
    // remove(1,1) passes.
    if ((length>1) || ((length == 1) && (offset != getEndPosition().getOffset()-2)))
      throw new BadLocationException("bad remove position or length",offset);
    else
      super.remove(offset,length);
  }
}

}
