package dorberix.verbtexpro.common.formatter;

import android.text.Editable;

public interface ITextHelper {

    /**
     * Calculating start and end index for the text to be formated.
     */
    public TextIndexInformation calculateStartEndIndex(Editable currentText, int cursorPosition);
}
