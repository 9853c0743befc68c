/*
 * Four constants naming kinds of text edit, NONE meaning no edit.
 */
package dorberix.verbtex.undoredo;

public enum ActionType {
    NONE, INSERT, DELETE, PASTE;
}
