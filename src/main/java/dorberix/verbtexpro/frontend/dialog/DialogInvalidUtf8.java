/*
 * Tells the user which documents contain invalid UTF-8 and lets them either convert or ignore
 * those characters. Both actions are delegated to the EditorFragment found in R.id.flRoot.
 * Document names arrive as the string list "invalidUtf8DocumentNames" in the arguments and are
 * joined with commas into the invalidUtf8Template message. Each button looks the editor up at
 * click time rather than caching it.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.os.Bundle;
import android.support.v4.app.h;
import android.support.v4.app.i;
import android.support.v4.app.n;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.frontend.fragment.EditorFragment;

public class DialogInvalidUtf8 extends h {

    private final String TAG = "DialogInvalidUtf8";

    /**
     * Returns the result of fm.a(R.id.flRoot) when it is an EditorFragment. It returns null
     * otherwise, including when getFragmentManager() gives null.
     */
    private EditorFragment getEditorFragment() {
    	
    	n fm = getFragmentManager();
    	if ( fm != null ) {
	    	i f  = fm.a(R.id.flRoot);
	    	
	    	if ( f != null && f instanceof EditorFragment ) {
	    	   	EditorFragment fragment = (EditorFragment)f;
	    	   	
	    	   	return fragment;
	    	}
    	}
    	
    	return null;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        View rootView = inflater.inflate(R.layout.dialog_invalid_utf8, container);
        
    	getDialog().setTitle(R.string.notification);
        
		Bundle bundle = getArguments();
    	ArrayList<String> documentNames = new ArrayList<String>();        
        if ( bundle != null ) {
        	documentNames = bundle.getStringArrayList("invalidUtf8DocumentNames");
        }
        
        // A missing bundle or a missing key both end up as an empty list, so the message is still
        // formatted, just with no names.
        if ( documentNames == null ) {
        	documentNames = new ArrayList<String>();
        }
		
        TextView tvMessage = (TextView)rootView.findViewById(R.id.tvMessage);
        tvMessage.setText(getString(R.string.invalidUtf8Template, TextUtils.join(", ", documentNames)));
        
        View btnConvert = rootView.findViewById(R.id.btnConvert);
        
        btnConvert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	try {
            		EditorFragment fragment = getEditorFragment();
                	// Without an editor the handler returns before dismiss(), so the dialog stays
                	// open; the cancel handler behaves the same.
                	if ( fragment == null ) {
                		return;
                	}

                	fragment.convertInvalidUtf8();
            	} catch (Exception e) {
            		Log.e(TAG, "Could not convert invalid UTF-8 characters: "+e.getMessage());
            	}
                
                
                dismiss();
            }
        });

        View btnCancel = rootView.findViewById(R.id.btnCancel);
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	try {
            		EditorFragment fragment = getEditorFragment();
                	if ( fragment == null ) {
                		return;
                	}
            		
            		// Cancel is not a plain dismiss: it tells the editor to ignore the invalid
            		// characters before closing.
            		fragment.ignoreInvalidUtf8();
            	} catch (Exception e) {
            		Log.e(TAG, "Could not ignore invalid UTF-8 characters: "+e.getMessage());
            	}
            	
                
                dismiss();
            }
        });
        
        return rootView;
    }
}
