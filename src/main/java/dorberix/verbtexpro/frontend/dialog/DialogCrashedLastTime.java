/*
 * Inflates the crash notice layout, sets its title and dismisses itself when its single OK button
 * is pressed.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dorberix.verbtexpro.R;

/**
 * Dialog telling that the application crashed last time.
 * 
 * 
 */
public class DialogCrashedLastTime extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate view.
		View view = inflater.inflate(R.layout.dialog_crashed_last_time, container);

		// getDialog is non-null only when the fragment is shown as a dialog; adding it as a plain
		// fragment would make this line throw.
		getDialog().setTitle(R.string.dialogCrashedLastTimeTitle);
		
		view.findViewById(R.id.btnCrashedLastTimeOk).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				dismiss();				
			}
		});		

		return view;
	}
}
