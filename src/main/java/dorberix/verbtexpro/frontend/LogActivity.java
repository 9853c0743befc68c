/*
 * Displays a log string passed in the intent extras under "log". Before display, "<br>", "&gt;"
 * and "&lt;" are replaced by the Constant newline, greater and lower characters. A line containing
 * "warning" in any case is colored gray and bolded, and a line starting with "!" is colored red
 * and bolded. If styling throws, the plain text is shown instead. The menu is empty and the up
 * button acts as back.
 */
package dorberix.verbtexpro.frontend;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.Constant;

/**
 * @brief Log activity.
 *
 * Shows the log text.
 *
 */
public class LogActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log);

        android.support.v7.app.a_2 actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.b(true);
            actionbar.a(true);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String text = bundle.getString("log");
            if (text != null) {
                // All three replacements finish before the SpannableString and the split are
                // built, so the span offsets below refer to the final text.
                text = text.replace("<br>", Constant.CHARACTER_NEWLINE);
                text = text.replace("&gt;", Constant.CHARACTER_GREATER);
                text = text.replace("&lt;", Constant.CHARACTER_LOWER);
                final TextView tvLog = (TextView) findViewById(R.id.tvLog);

                try {
                    SpannableString styledText = new SpannableString(text);

                    // split treats the newline constant as a regular expression and drops trailing
                    // empty strings, which leaves the offsets of earlier lines unchanged.
                    String[] lines = text.split(Constant.CHARACTER_NEWLINE);

                    // start is the offset of the current line in styledText and grows by the line
                    // length plus one per separator; for example, lines "ab" and "!c" start at 0
                    // and 3.
                    int start = 0;
                    for (String line : lines) {
                        // A line can pass both tests, and then both sets of spans are applied to
                        // it.
                        if (line.toLowerCase().contains("warning")) {
                            String color = "#999999";
                            styledText.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, start + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            styledText.setSpan(new StyleSpan(Typeface.BOLD), start, start + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (line.toLowerCase().startsWith("!")) {
                            String color = "#FF4444";
                            styledText.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, start + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            styledText.setSpan(new StyleSpan(Typeface.BOLD), start, start + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        start += line.length() + 1;
                    }

                    tvLog.setText(styledText);
                } catch (Exception ex) {
                    tvLog.setText(text);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        getMenuInflater().inflate(R.menu.menu_empty, menu);

        initSpinner();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
