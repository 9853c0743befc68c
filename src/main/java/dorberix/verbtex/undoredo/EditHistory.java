package dorberix.verbtex.undoredo;

import java.util.LinkedList;

/**
 * Keeps at most size edits. position points behind the last applied edit: getPrevious steps back
 * for undo, getNext steps forward for redo, and add drops every edit that could still be redone.
 */
public class EditHistory {
  private final LinkedList<EditItem> history = new LinkedList<>();
  private final int size;
  private int position = 0;

  public EditHistory(int size) {
    this.size = size;
  }

  public void add(EditItem editItem) {
    while (history.size() > position) {
      history.removeLast();
    }
    history.add(editItem);
    position++;

    // The oldest edits are dropped once the history is full.
    while (history.size() > size) {
      history.removeFirst();
      position--;
    }
  }

  public void clear() {
    history.clear();
    position = 0;
  }

  /**
   * The last applied edit, or null when there is none.
   */
  public EditItem getCurrent() {
    if (position == 0) {
      return null;
    }
    return history.get(position - 1);
  }

  public EditItem getNext() {
    if (position >= history.size()) {
      return null;
    }
    return history.get(position++);
  }

  public EditItem getPrevious() {
    if (position == 0) {
      return null;
    }
    return history.get(--position);
  }
}
