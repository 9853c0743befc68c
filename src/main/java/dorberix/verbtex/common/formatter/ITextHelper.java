/*
 * Contract for computing a start and end index range around a cursor position in editable text.
 */
package dorberix.verbtex.common.formatter;

import android.text.Editable;

public interface ITextHelper {
    TextIndexInformation calculateStartEndIndex(Editable editableText, int selectionStart);
}
