/*
 * Applies stored text changes to a TextView's editable text, walking an EditHistory forward for
 * redo and backward for undo. Each step swaps one side of an EditItem for the other at its start
 * offset, removes every underline span, and puts the cursor after the restored text.
 */
package dorberix.verbtex.undoredo;

import android.text.Editable;
import android.text.Selection;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

public class UndoRedoManager {
  private static final String TAG = "UndoRedoManager";
  private TextView textView;
  private EditHistory editHistory;

  public UndoRedoManager(TextView textView, int editHistorySize) {
    this.textView = textView;
    editHistory = new EditHistory(editHistorySize);
  }

  public EditHistory getEditHistory() {
    return editHistory;
  }

  public void redo() {

    EditItem editItem = this.editHistory.getNext();

    // A null item means no step is available, so the text stays unchanged.
    if (editItem == null) {

      return;
    }

    Editable editable = textView.getEditableText();

    int start = editItem.getStart();

    if (editItem.getBefore() != null) {

      // Replaces the range the old text covered: start 3 with before "ab" replaces 3..5 by after.
      editable.replace(start, start + editItem.getBefore().length(), editItem.getAfter() != null ? editItem.getAfter() : "");

    } else {

      // With no before text, the change was a pure insertion at start.
      editable.replace(start, start, editItem.getAfter() != null ? editItem.getAfter() : "");
    }

    UnderlineSpan[] spans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
    for (UnderlineSpan span : spans) {
      editable.removeSpan(span);
    }

    // The cursor lands just past the new text, or at start when after is null.
    Selection.setSelection(editable,(editItem.getAfter() != null) ? start + editItem.getAfter().length() : start);
  }

  public void undo() {

    EditItem editItem = this.editHistory.getPrevious();

    if (editItem == null) {

      return;
    }

    Editable editable = textView.getEditableText();
    int start = editItem.getStart();

    if (editItem.getAfter() != null) {

      // This mirrors redo: start 3 with after "xyz" swaps 3..6 back to before.
      editable.replace(start, start + editItem.getAfter().length(), editItem.getBefore() != null ? editItem.getBefore() : "");

    } else {

      editable.replace(start, start, editItem.getBefore() != null ? editItem.getBefore() : "");
    }

    UnderlineSpan[] spans = editable.getSpans(0, editable.length(), UnderlineSpan.class);
    for (UnderlineSpan span : spans) {
      editable.removeSpan(span);
    }

    Selection.setSelection(editable, (editItem.getBefore() != null) ? start + editItem.getBefore().length() : start);
  }
}
