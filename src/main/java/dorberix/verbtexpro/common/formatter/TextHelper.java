/*
 * Finds the region to reformat around an edit position by scanning outward until the second
 * newline seen on each side, counting the cursor character, or until the edge of the text. Both
 * bounds are inclusive and may sit on that newline.
 */
package dorberix.verbtexpro.common.formatter;

import android.text.Editable;

public class TextHelper implements ITextHelper {

    @Override
    public TextIndexInformation calculateStartEndIndex(final Editable editable, int editIndex) {
        // Empty text gives -1 for both bounds.
        if (editIndex >= editable.length()) {
            editIndex = editable.length() - 1;
        }

        final int cursor = editIndex;
        int leftIndex = cursor;
        int rightIndex = cursor;

        int count = 0;
        // For "a\nb\nc" with cursor 4, the newlines at 3 and 1 are counted and the left scan stops
        // at 1.
        while (leftIndex > 0) {
            final char current = editable.charAt(leftIndex);
            //searching for previous empty line backwards
            if (current == '\n') {
                count++;
                if (count == 2) {
                    break;
                }
            }
            leftIndex--;
        }

        count = 0;
        while (rightIndex < editable.length() - 1) {
            final char current = editable.charAt(rightIndex);
            //searching for next empty line afterwards
            if (current == '\n') {
                count++;
                if (count == 2) {
                    break;
                }
            }
            rightIndex++;
        }
        return new TextIndexInformation(leftIndex, rightIndex);
    }
}
