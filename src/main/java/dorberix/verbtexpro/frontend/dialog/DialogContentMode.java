/*
 * Shows a warning built from the content-mode template with the "path" argument filled in, and
 * closes when OK is pressed.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.os.Bundle;
import android.support.v4.app.h;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorberix.verbtexpro.R;

/**
 * Simple dialog for showing information.
 * 
 * 
 */
public class DialogContentMode extends h {

	/**
	 * TAG
	 */
	private final static String TAG = "DialogContentMode";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate view.
		View view = inflater.inflate(R.layout.dialog_content_mode, container);

		getDialog().setTitle(R.string.warning);

		Bundle bundle = getArguments();
		// If the key is missing, path is null and the formatted message shows the text "null" in
		// its place.
		String path = bundle.getString("path");

		TextView txtMessage = (TextView) view.findViewById(R.id.tvMessage);
		txtMessage.setText(getString(R.string.warningContentModeTemplate, path));

		view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	
				// An IllegalStateException from dismissing is caught and only logged, so it does
				// not escape the click handler.
				try {
					dismiss();
				} catch (IllegalStateException e) {

					Log.e(TAG, "[onClick] Could not close dialog due to invalid state.");
				}
			}
		});

		return view;
	}
}
