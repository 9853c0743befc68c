/*
 * Finds the span around the cursor to reformat, scanning each way to the second newline or the
 * text edge.
 */
package dorberix.verbtex.common.formatter;

import android.text.Editable;

public class TextHelper implements ITextHelper {
    @Override
    public TextIndexInformation calculateStartEndIndex(Editable editableText, int selectionStart) {
        // Clamps to the last index; on empty text this gives -1, both loops are skipped, and the
        // result is -1 and -1.
        if(selectionStart >= editableText.length()) {
            selectionStart = editableText.length() - 1;
        }

        int currentStartIndex = selectionStart;
        int currentEndIndex = selectionStart;

        int countStartParagraph = 0;
        int countEndParagraph = 0;

        // Find previous \n
        while(currentStartIndex > 0) {
            if(editableText.charAt(currentStartIndex) == '\n') {
                countStartParagraph++;
            }

            if(countStartParagraph == 2) {
                break;
            }

            currentStartIndex--;
        }

        // Find next \n
        while(currentEndIndex < editableText.length() - 1) {
            if(editableText.charAt(currentEndIndex) == '\n') {
                countEndParagraph++;
            }

            if(countEndParagraph == 2) {
                break;
            }

            currentEndIndex++;
        }

        TextIndexInformation textIndexInformation = new TextIndexInformation(currentStartIndex, currentEndIndex);
        return textIndexInformation;
    }
}
