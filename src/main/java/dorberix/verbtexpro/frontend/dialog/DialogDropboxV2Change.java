/*
 * Shows a one-button notice from the dialog_dropbox_v2_change layout. When the user confirms, it
 * closes and can launch a follow-up activity. A caller stores that activity's Intent through
 * setNextIntent before the button is pressed, and the click handler reads the field only at that
 * moment.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dorberix.verbtexpro.R;

public class DialogDropboxV2Change extends DialogFragment {

    private static final String TAG = "DialogDropboxV2Change";

    /**
     * Intent to start once the user acknowledged this message.
     */
    private Intent nextIntent = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
    	View v = inflater.inflate(R.layout.dialog_dropbox_v2_change, container);
        
    	getDialog().setTitle(R.string.dropboxV2ChangeTitle);
        
        View btnOk = v.findViewById(R.id.btnDropboxV2Ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d(TAG, "Ok, I understand");
                
                dismiss();
                
            	// With no intent set, the button only dismisses the dialog. Otherwise the stored
            	// intent is started from this fragment right after dismiss() is called.
            	if ( nextIntent != null ) {
            		startActivity(nextIntent);
            	}
            }
        });
        
        return v;
    }
    
    /**
	 * Set the intent, which should be started after this dialog has been dismissed.
	 */
    public void setNextIntent(Intent intent) {
    	nextIntent = intent;
    }
}
