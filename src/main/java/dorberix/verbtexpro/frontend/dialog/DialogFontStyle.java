/*
 * Lets the user choose between a default and a monospace font from a single-choice list and stores
 * the choice as an integer under "prefFontFamily" in the default shared preferences. The caller
 * supplies the current style as the int argument "fontStyle". That value is looked up in
 * Constant.DIALOG_FONTSTYLE_STYLES to preselect an entry.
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

public class DialogFontStyle extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

		int fontStyle = getArguments().getInt("fontStyle");
		
    	
    	// The labels are paired by position with Constant.DIALOG_FONTSTYLE_STYLES, so the tapped
    	// index selects both the toast text and the stored value.
    	final String[] items = {getString(R.string.fontDefault), getString(R.string.fontMonospace)};
    	int selectedIndex = 1;
    	
    	
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectFontStyle);
        
        // Preselect the current font style, the second entry if it is unknown
        for ( int fontStyleIndex=0; fontStyleIndex<Constant.DIALOG_FONTSTYLE_STYLES.length; fontStyleIndex++ ) {
        	if ( fontStyle == Constant.DIALOG_FONTSTYLE_STYLES[fontStyleIndex] ) {
        		selectedIndex = fontStyleIndex;
        		break;
        	}
        }

        builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener(){
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		// When this test fails, no preference is written and no toast appears; dismiss()
        		// runs in both cases.
        		if ( fontStyle != which ) {
        			Toast.makeText(getDialog().getContext(), getString(R.string.setFontStyleTo, items[which]), Toast.LENGTH_SHORT).show();
        			
        			// The stored value is the table entry at the tapped position, so the
        			// preference always holds a value from Constant.DIALOG_FONTSTYLE_STYLES.
        			int newFontStyle = Constant.DIALOG_FONTSTYLE_STYLES[which];    		
            		
                    SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(getDialog().getContext()).edit();
                    settings.putInt("prefFontFamily", newFontStyle);
                    // commit() is synchronous, so the preference is written before the dialog is
                    // dismissed.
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
