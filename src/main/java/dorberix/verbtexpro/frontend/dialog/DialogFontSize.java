/*
 * Lets the user pick one of three font sizes from a single-choice list and stores the choice in
 * the default shared preferences. The caller must pass the current size as the float argument
 * "fontSize". That value is matched against Constant.DIALOG_FONTSIZE_SIZES to preselect an entry,
 * and a tap writes the size at the same index to "prefFontSize".
 */
package dorberix.verbtexpro.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.Constant;

public class DialogFontSize extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		float fontSize = getArguments().getFloat("fontSize");
    	
    	
    	// The labels are matched to Constant.DIALOG_FONTSIZE_SIZES by position, so the label in
    	// the toast and the size stored for a tap share the same index.
    	final String[] items = {getString(R.string.small), getString(R.string.medium), getString(R.string.large)};
    	int selectedIndex = 1;
    	
    	
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectFontSize);
        
        // Preselect the current font size, the middle entry if it is unknown
        for ( int fontSizeIndex=0; fontSizeIndex<Constant.DIALOG_FONTSIZE_SIZES.length; fontSizeIndex++ ) {
        	// The comparison uses exact float equality, so only a size taken verbatim from the
        	// table is recognised.
        	if ( fontSize == Constant.DIALOG_FONTSIZE_SIZES[fontSizeIndex] ) {
        		selectedIndex = fontSizeIndex;
        		break;
        	}
        }

        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		// Picking the size already in use writes nothing and shows no toast; the dialog is
        		// dismissed either way.
        		if ( fontSize != Constant.DIALOG_FONTSIZE_SIZES[which] ) {
        			Toast.makeText(getDialog().getContext(), getString(R.string.setFontSizeTo, items[which]), Toast.LENGTH_SHORT).show();
        			
        			float newFontSize = Constant.DIALOG_FONTSIZE_SIZES[which];    		
            		
                    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getDialog().getContext()).edit();
                    settings.putFloat("prefFontSize", newFontSize);
                    // commit() writes synchronously, so the new value is stored before dismiss()
                    // runs.
                    settings.commit();
            		
        		}
        		
        		dismiss();
        	}
        });
        
        
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dismiss();
            }
        });
        

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
