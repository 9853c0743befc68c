/*
 * Holds one text change as a start offset plus the text it replaced and the text put in its place;
 * UndoRedoManager swaps one side for the other at that offset, treating a null side as empty text.
 */
package dorberix.verbtex.undoredo;

public class EditItem {

  /**
   * Offset where the replaced text began and the new text now begins.
   */
  private int start;
  private CharSequence before;
  private CharSequence after;

  public EditItem(int start, CharSequence before, CharSequence after) {
    this.start = start;
    this.before = before;
    this.after = after;
  }

  public CharSequence getAfter() {
    return after;
  }

  public CharSequence getBefore() {
    return before;
  }

  public int getStart() {
    return start;
  }

  public void setAfter(CharSequence after) {
    this.after = after;
  }

  public void setBefore(CharSequence before) {
    this.before = before;
  }

  public void setStart(int start) {
    this.start = start;
  }

  @Override
  public String toString() {
    return "[EditItem] Start:" + start + ", Before:" + before + ", After:" + after;
  }
}
