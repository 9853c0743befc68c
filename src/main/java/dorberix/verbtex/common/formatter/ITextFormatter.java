/*
 * Contract for coloring an EditText over the index range held in a TextIndexInformation.
 */
package dorberix.verbtex.common.formatter;

import android.widget.EditText;

public interface ITextFormatter {
    void formatText(EditText editText, TextIndexInformation information);
}
