/*
 * Moves the caret of the activity's main text area to the start of a line number the user types.
 * On OK the input is parsed and the lengths of the lines before the target are summed to get an
 * offset. The dialog closes whether or not that worked.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

public class DialogGotoLine extends DialogFragment {

	private static final ILogger logger = LogManager.getLogger();

	public DialogGotoLine() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_goto_line, container);
		getDialog().setTitle(R.string.goToLine);
		// Unsigned digits with a decimal point allowed; input such as "3.5" then fails parseInt
		// and is only logged.
		DigitsKeyListener listener = new DigitsKeyListener(false, true);
		EditText editText = (EditText) view.findViewById(R.id.etGoToLine);
		editText.setKeyListener(listener);

		view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String stringValue = ((EditText) getView().findViewById(R.id.etGoToLine)).getText().toString();
				try {
					int newIntValue = Integer.parseInt(stringValue);

					// Zero leaves the caret unchanged, though the dialog still closes.
					if(newIntValue > 0) {
						final EditText editor = (EditText) getActivity().findViewById(R.id.mainTextArea);
						String text = editor.getText().toString();
						String[] lines = text.split(Constant.CHARACTER_NEWLINE);
						int position = 0;
						// sum up the lengths of all lines before the target line
						for(int i = 0; i < lines.length; i++) {
							// Stops before adding the target line's own length, so position is its
							// first character; e.g. lines "ab" and "cde" with target 2 give 2+1 =
							// 3.
							if(newIntValue == i + 1) break;
							position += lines[i].length() + 1;
						}
						// A target past the last line sums every line plus one each; e.g.
						// "ab\ncde" with target 5 gives 7, clamped to the length 6.
						editor.setSelection(Math.min(position, text.length()));
					}
				} catch(Exception e) {
					logger.error("Could not set caret position: " + e.getMessage());
				}
				dismiss();
			}
		});
		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

}
