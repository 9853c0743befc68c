/*
 * Builds a limit notice from the arguments bundle: the "limitDocument" integer is formatted into
 * the message, and the "place" string chooses which follow-up sentence is appended after a space.
 * The buy button opens the market URI from Constant and then dismisses, while cancel only
 * dismisses. The caller must supply arguments, because the bundle is read without a null check.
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
 * When the user reached the limit for documents.
 * 
 * 
 */
public class DialogAddDocumentNotAllowed extends h {

	/**
	 * TAG
	 */
	private final String TAG = "AddDocumentNotAllowed";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle data = getArguments();

		// Bundle.getInt returns 0 when the key is absent, so a caller that omits it gets a message
		// allowing zero documents.
		int limitDocument = data.getInt("limitDocument");
		String place = data.getString("place");
		String message = getString(R.string.youAreAllowedToCreateXDocuments, limitDocument);

		// A null place or Constant.PLACE_LOCAL gets the remote-mode suggestion; any other non-null
		// place gets the visit-for-details sentence instead.
		if (place != null && !place.equals(Constant.PLACE_LOCAL)) {
			message += Constant.CHARACTER_WHITESPACE + getString(R.string.pleaseVisitDorberixForDetails);
		} else {
			message += Constant.CHARACTER_WHITESPACE + getString(R.string.pleaseUseRemoteModeIfYouDontWantRestriction);
		}

		// Inflate view.
		View view = inflater.inflate(R.layout.dialog_add_document_not_allowed, container);

		getDialog().setTitle(R.string.notification);
		TextView txtMessage = (TextView) view.findViewById(R.id.tvMessage);
		txtMessage.setText(message);

		// Buy now.
		view.findViewById(R.id.btnBuyNow).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Constant.MARKET_URI_VERBTEX_PRO);
				// Launching throws when no installed app handles the view intent; the catch only
				// logs, so the dismiss below still runs and the dialog closes either way.
				try {
					startActivity(intent);
				} catch (Exception e) {
					Log.e(TAG, "Could not open market", e);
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
