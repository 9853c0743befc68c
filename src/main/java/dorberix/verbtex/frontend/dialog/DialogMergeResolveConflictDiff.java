/*
 * Shows a line-by-line diff from a CalculateDiffResult as TextViews in llInnerDiff and builds
 * merged text from them on accept. setData has to be called before the view is created, because
 * displayData runs only from onCreateView. The result is also kept in the instance state so a
 * recreated dialog draws the same lines. Highlighted lines toggle a strikethrough on tap.
 * Accepting joins every line without one and hands the text to the host activity, which must
 * implement IMergeResolveConflictDiff.
 */
package dorberix.verbtex.frontend.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.CalculateDiffDataDetail;
import dorberix.verbtex.backend.model.CalculateDiffResult;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

public class DialogMergeResolveConflictDiff extends DialogFragment {

    private final static ILogger logger = LogManager.getLogger();

    private final String STATE_DATA = "stateData";
    /**
     * Null until setData is called or the state is restored, and displayData draws nothing while
     * it is null.
     */
    private CalculateDiffResult calculateDiffResult = null;

    public DialogMergeResolveConflictDiff() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_merge, container);
        // Back presses and outside taps do not close the dialog; in the code here only the accept
        // handler dismisses it.
        setCancelable(false);
        getDialog().setTitle(R.string.lblMergeConflicts);


        Button btnAccept = (Button) v.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The button is disabled first so a second tap before dismissal cannot deliver the
                // result twice.
                btnAccept.setEnabled(false);
                // getView returns the hierarchy built in onCreateView, the same one displayData
                // filled.
                acceptChanges(getView());
                dismiss();
            }
        });


        if (savedInstanceState != null) {
            logger.info("Restore from previously saved instance");
            // The result is restored before displayData below, so the lines are redrawn.
            // Strikethrough choices live only in the views, not in the saved state.
            calculateDiffResult = (CalculateDiffResult) savedInstanceState.getSerializable(STATE_DATA);
        }

        displayData(v);

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable(STATE_DATA, calculateDiffResult);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void acceptChanges(View v) {
        LinearLayout llInnerDiff = v.findViewById(R.id.llInnerDiff);

        // Determine result based on original data and changes made
        StringBuffer result = new StringBuffer();
        for(int i = 0; i < llInnerDiff.getChildCount(); i++) {
            // Skip over buttons
            if (llInnerDiff.getChildAt(i) instanceof Button) {
                continue;
            }

            TextView textView = (TextView) llInnerDiff.getChildAt(i);

            CharSequence data = null;
            // Only highlighted lines are set as spannable text, so only they can carry a
            // strikethrough; unchanged lines go to the else branch and are always kept.
            if (textView.getText() instanceof Spannable) {
                Spannable spannable = (Spannable) textView.getText();
                StrikethroughSpan[] strikethroughSpans = spannable.getSpans(0, spannable.length(), StrikethroughSpan.class);

                if (strikethroughSpans.length != 0) {
                    // Skip if it is stricken through
                    continue;
                }

                // A single space stands for an empty line
                data = textView.getText();
                // Example: an empty highlighted line tapped twice becomes " " without a
                // strikethrough. Here it turns back into an empty string, so the output gets just
                // a newline for it.
                if (data.length() == 1 && data.charAt(0) == ' ') {
                    data = Constant.CHARACTER_EMPTY;
                }
            } else {
                data = textView.getText();
            }

            result.append(data);
            // Each kept line is followed by a newline, including the last, so N kept lines give N
            // newline characters.
            result.append(Constant.CHARACTER_NEWLINE);
        }

        ((IMergeResolveConflictDiff) getActivity()).mergeResolveConflictDiff(result.toString());
    }

    public void setData(CalculateDiffResult calculateDiffResult) {
        this.calculateDiffResult = calculateDiffResult;
    }

    private void displayData(View v) {
        if (calculateDiffResult == null) {
            return;
        }

        // Retrieve the linear layout responsible for holding the diff data
        LinearLayout llInnerDiff = v.findViewById(R.id.llInnerDiff);

        for (CalculateDiffDataDetail diffDataDetail : calculateDiffResult.diffData) {

            TextView textView = new TextView(v.getContext());

            // Black text on white background
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setBackgroundColor(Color.parseColor("#ffffff"));
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 8 dp side margin is converted to pixels for the current density.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            textViewLayoutParams.setMargins(margin, 0, margin, 0);
            textView.setLayoutParams(textViewLayoutParams);

            // Lines of type 0 are shown without highlighting
            if (diffDataDetail.type == 0L) {
                textView.setText(diffDataDetail.line);
            } else {
                SpannableString spannable = new SpannableString(diffDataDetail.line);

                // Color needs to be highlighted by a BackgroundColorSpan
                BackgroundColorSpan backgroundColorSpan;
                // Type 1 gets one background color and every other nonzero type gets the other.
                if (diffDataDetail.type == 1L) {
                    backgroundColorSpan = new BackgroundColorSpan(Color.parseColor("#DDF7CB"));
                } else {
                    backgroundColorSpan = new BackgroundColorSpan(Color.parseColor("#FCD7D8"));
                }

                spannable.setSpan(backgroundColorSpan, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(spannable, TextView.BufferType.SPANNABLE);

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView selectedTextView = (TextView) v;

                        // Get the text of the line
                        Spannable spannable = (Spannable) selectedTextView.getText();

                        // An empty line is replaced by a single space so it can be struck through
                        if (spannable.length() == 0) {
                            spannable = new SpannableString(Constant.CHARACTER_WHITESPACE);
                        }

                        // Get how many strikethrough spans are created
                        StrikethroughSpan[] strikethroughSpans = spannable.getSpans(0, spannable.length(), StrikethroughSpan.class);

                        // If there is already one, remove this first
                        if (strikethroughSpans.length == 1) {
                            spannable.removeSpan(strikethroughSpans[0]);
                        }
                        // If not, create one
                        else {
                            spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        // The text is set again because an empty line may have been replaced by a
                        // new SpannableString above.
                        selectedTextView.setText(spannable);
                    }
                });
            }

            llInnerDiff.addView(textView);
        }
    }
}
