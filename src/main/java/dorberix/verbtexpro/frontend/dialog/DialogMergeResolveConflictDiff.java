/*
 * Shows a line-by-line diff from a CalculateDiffResult and lets the user decide which changed
 * lines to keep, then passes the merged text to the host activity. setData must be called before
 * the view is created. Each diff line becomes its own TextView: unchanged lines are plain, while
 * changed lines get a background color and toggle a strike-through on tap. Accepting rebuilds the
 * text from all non-button rows, skipping struck ones, and hands it to the activity through
 * IMergeResolveConflictDiff.
 */
package dorberix.verbtexpro.frontend.dialog;

import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.model.CalculateDiffDataDetail;
import dorberix.verbtexpro.backend.model.CalculateDiffResult;
import dorberix.verbtexpro.common.utility.Constant;

public class DialogMergeResolveConflictDiff extends DialogFragment {

	private final String TAG = "ResolveConflictDiff";
	private final String STATE_DATA = "stateData";
	
	/**
	 * While null, the diff area stays empty. This field is also what onSaveInstanceState writes.
	 */
	private CalculateDiffResult calculateDiffResult = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	View v = inflater.inflate(R.layout.dialog_merge, container);

    	// setCancelable(false) keeps back presses and outside touches from closing the dialog.
    	setCancelable(false);
    	    	
    	getDialog().setTitle(R.string.lblMergeConflicts);
    	
        Button btnAccept = (Button)v.findViewById(R.id.btnAccept);
        
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Button btnAccept = (Button)getView().findViewById(R.id.btnAccept);
            	// The button is disabled first so it cannot fire again while the result is passed
            	// on and the dialog closes.
            	btnAccept.setEnabled(false);
            	acceptChanges(getView());
            	dismiss();
            }
        });
        
        
    	
		// A recreated fragment starts with a null field, so the saved result is the only source of
		// rows after recreation.
		if ( savedInstanceState != null ) {
			Log.i(TAG, "Restore from previously saved instance");
			
			calculateDiffResult = (CalculateDiffResult)savedInstanceState.getSerializable(STATE_DATA);
		}

        
        displayData(v);
    	
    	return v;
    }

    /**
     * Appends the text of each row of llInnerDiff in order, each followed by
     * Constant.CHARACTER_NEWLINE, so any kept line ends with a separator. The host activity must
     * implement IMergeResolveConflictDiff, or the cast below throws ClassCastException.
     */
    private void acceptChanges(View rootView) {
    	
    	LinearLayout llInnerDiff = (LinearLayout)rootView.findViewById(R.id.llInnerDiff);
    	
    	StringBuffer content = new StringBuffer();
    	
    	for ( int i=0; i<llInnerDiff.getChildCount(); i++ ) {
	    	// Buttons are skipped; every other child is cast to TextView.
	    	if ( llInnerDiff.getChildAt(i) instanceof Button ) {
	    		continue;
	    	}

	    	TextView tv = (TextView)llInnerDiff.getChildAt(i);
	    	
	    	//Remove text which should not be included in the final result
	    	if ( tv.getText() instanceof Spannable ) {
	    		Spannable spanString = (Spannable)tv.getText();
	    		StrikethroughSpan styles[] = spanString.getSpans(0, spanString.length(), StrikethroughSpan.class);
	    		
	    		// A struck line is left out entirely, separator included.
	    		if ( styles.length != 0 ) {
	    			continue;
	    		}
	    		
	    		CharSequence text = tv.getText();
	    		
	    		// A text of exactly one space is written as an empty line. The click handler below
	    		// gives empty changed lines Constant.CHARACTER_WHITESPACE so they can carry a
	    		// strike-through.
	    		if ( text.length() == 1 && text.charAt(0) == ' ' ) {
	    			text = Constant.CHARACTER_EMPTY;
	    		}
	    		
	    		content.append(text).append(Constant.CHARACTER_NEWLINE);
	    	}
	    	else {
		    	// Text that is not Spannable is copied as is, with no strike-through check.
		    	content.append(tv.getText()).append(Constant.CHARACTER_NEWLINE);
	    	}
    	}
    	
    	
		IMergeResolveConflictDiff fragment = (IMergeResolveConflictDiff)getActivity();
		
		fragment.mergeResolveConflictDiff(content.toString());
    }
    
    private void displayData(View rootView) {
        
		if ( calculateDiffResult != null ) {

	    	LinearLayout llInnerDiff = (LinearLayout)rootView.findViewById(R.id.llInnerDiff);
			
	    	// Rows are added in diff order, which acceptChanges reads back in the same order.
	    	for ( CalculateDiffDataDetail diffDataDetails : calculateDiffResult.diffData ) {
	    		TextView tv = new TextView(rootView.getContext());
	    		
	    		tv.setTextColor(Color.parseColor("#000000"));
	    		tv.setBackgroundColor(Color.parseColor("#ffffff"));
	    		
		        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
		        		LinearLayout.LayoutParams.MATCH_PARENT,
		        		LinearLayout.LayoutParams.WRAP_CONTENT
		            );
		        
		        // Converts 8dp to pixels for the screen density, e.g. 16 px at density 2.0.
		        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()); 
		        
		        
		        layoutParams.setMargins(margin, 0, margin, 0);
		        
		        tv.setLayoutParams(layoutParams);
	    		
	    		//type = 0 ==> no change
	    		if ( diffDataDetails.type == 0 ) {
	    			tv.setText(diffDataDetails.line);
	    		}
	    		else {
		    		SpannableString content = new SpannableString(diffDataDetails.line);
		    		
		    		//If the line has changed (either adding or deleting) I want to show a background color
		    		BackgroundColorSpan backgroundColorSpan;
		    		
		    		//type = 1 ==> adding
		    		if ( diffDataDetails.type == 1L ) {
			    		backgroundColorSpan = new BackgroundColorSpan(Color.parseColor("#DDF7CB"));
		    		}
		    		else {
			    		backgroundColorSpan = new BackgroundColorSpan(Color.parseColor("#FCD7D8"));
		    		}
	
	    			//Add the background color
		    		content.setSpan(backgroundColorSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		
		    		// The SPANNABLE buffer type makes getText() return a Spannable, which the
		    		// click handler casts to and acceptChanges tests for.
		    		tv.setText(content, TextView.BufferType.SPANNABLE);
		    		
		    		
		    		//When the user clicks on the line, he want to either keep or delete the line.
		    		//To show, this line is deleted, I apply a strike-through
		    		tv.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                	TextView tvClicked = ((TextView)v);
		                	
	                		Spannable spannableString = (Spannable)tvClicked.getText();
	                		
	                		// An empty line gets a one-character placeholder so the strike-through
	                		// span has a range to cover.
	                		if ( spannableString.length() == 0 ) {
	                			spannableString = new SpannableString(Constant.CHARACTER_WHITESPACE);
	                		}
		                	
		                	StrikethroughSpan styles[] = spannableString.getSpans(0, spannableString.length(), StrikethroughSpan.class);
		                	
		                	// One strike-through span means the line is struck, and the tap
		                	// removes it; otherwise one is added over the whole line. Two taps
		                	// therefore restore the line.
		                	if ( styles.length == 1 ) {
		                		spannableString.removeSpan(styles[0]);
		                	}
		                	else {
		                		spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		                	}
		                	
		                	tvClicked.setText(spannableString);
		                }
		            });
	    		}
	    		
	    		llInnerDiff.addView(tv);
	    	}
		}

    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Only the diff result is stored; displayData rebuilds the rows from it on recreation.
    	outState.putSerializable(STATE_DATA, calculateDiffResult);

        super.onSaveInstanceState(outState);
    }
	
    /**
     * Must be called before the view is created; a later call does not redraw the rows.
     */
    public void setData(CalculateDiffResult result) {
    	calculateDiffResult = result;
    }
}
