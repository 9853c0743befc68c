package dorberix.verbtexpro.common.formatter;

import android.widget.EditText;

public interface ITextFormatter {

    /**
     * Formating the text in the text view, beginning with the editText startIndex.
     */
    public void formatText(EditText view, TextIndexInformation textIndexInformation, boolean clear);
}
