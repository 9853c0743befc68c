/*
 * Tells the user how many projects may be created, using the "limitProject" argument, and joins a
 * fixed purchase hint with a space. Buy opens the market URI and then dismisses even if no app
 * could open it, and cancel just dismisses. Unlike the document-limit dialog, no place argument
 * changes the text.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.h;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.Constant;

/**
 * When the user reached the limit for projects.
 * 
 * 
 */
public class DialogAddProjectLimitReached extends h {

	/**
	 * TAG
	 */
	private final String TAG = "AddProjectLimitReached";	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle data = getArguments();
		
		// A missing key reads as 0, so the message would state zero projects; a null arguments
		// bundle would throw on this line.
		int limitProject = data.getInt("limitProject");		
		String message = getString(R.string.youAreAllowedToCreateXProjects, limitProject) + Constant.CHARACTER_WHITESPACE
				+ getString(R.string.pleasePurchaseProIfYouDontWantRestriction);

		// Inflate view.
		View view = inflater.inflate(R.layout.dialog_add_project_limit_reached, container);

		getDialog().setTitle(R.string.notification);
		TextView txtMessage = (TextView) view.findViewById(R.id.tvMessage);
		txtMessage.setText(message);

		// Buy now.
		view.findViewById(R.id.btnBuyNow).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_VIEW);				
				intent.setData(Constant.MARKET_URI_VERBTEX_PRO);
				
				// Any exception from starting the market activity is logged and swallowed, so
				// dismiss below is always reached.
				try
				{
					startActivity(intent);
				}
				catch (Exception e) 
				{										
					Log.e(TAG,	"Could not open market", e);
				}

				dismiss();
			}
		});

		// Cancel.
		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return view;		
	}

}
