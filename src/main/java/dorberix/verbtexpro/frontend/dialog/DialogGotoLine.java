/*
 * Asks for a line number and moves the caret of the activity's R.id.mainTextArea to the start of
 * that line. The offset is the sum of the lengths of all preceding lines plus one separator each.
 * Input that does not parse or is not positive leaves the caret untouched, and the OK button
 * dismisses the dialog in every case.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.os.Bundle;
import android.support.v4.app.h;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.Constant;

public class DialogGotoLine extends h {

    private final String TAG = "DialogGotoLine";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
    	View rootView = inflater.inflate(R.layout.dialog_goto_line, container);
        
    	getDialog().setTitle(R.string.goToLine);
        
        // DigitsKeyListener(false, true) accepts digits and a decimal point but no sign. A typed
        // decimal point makes parseInt throw, which the catch below handles.
        final DigitsKeyListener listener = new DigitsKeyListener(false, true);
        
        final EditText etGotoLine = (EditText)rootView.findViewById(R.id.etGoToLine);
        
        etGotoLine.setKeyListener(listener);
                
        View btnGoToLine = rootView.findViewById(R.id.btnOk);
        btnGoToLine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String str = ((EditText)getView().findViewById(R.id.etGoToLine)).getText().toString();
            	
            	try {
					int lineNumber = Integer.parseInt(str);
					
					if ( lineNumber > 0 ) {
						EditText etText = (EditText)getActivity().findViewById(R.id.mainTextArea);
						
						String text = etText.getText().toString();
						
						String[] lines = text.split(Constant.CHARACTER_NEWLINE);
						
						int caretPosition = 0;
						
						for ( int lineIndex=0; lineIndex<lines.length; lineIndex++ ) {
							if ( lineNumber == lineIndex+1 ) {
								break;
							}
							
							caretPosition += lines[lineIndex].length()+1;
						}
						
						etText.setSelection(caretPosition);
					}
				} catch (Exception e) {
					// Parse and selection errors are only logged; the dialog still closes.
					Log.e(TAG, "Could not set caret position: "+e.getMessage());
				}

                dismiss();
            }
        });
        View btnCancel = rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        return rootView;
    }
}
