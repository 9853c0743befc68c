/*
 * Shows a log text passed in the launching Intent's "log" extra. It turns "<br>" markers into line
 * breaks and the &gt; and &lt; entities into characters, then styles whole lines: a line
 * containing "warning" in any case becomes bold grey, and a line starting with "!" becomes bold
 * red. If there are no extras or no "log" string, the text view stays empty. The action bar's up
 * arrow returns through onBackPressed.
 */
package dorberix.verbtex.frontend;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;

public class LogActivity extends BaseActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log);

        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setDisplayHomeAsUpEnabled(true);
            aBar.setDisplayShowHomeEnabled(true);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String texLog = bundle.getString("log");
            if (texLog != null) {
                // Replace "<br>" before decoding the entities. An escaped "&lt;br&gt;" then stays
                // visible as literal text instead of becoming a line break.
                texLog = texLog.replace("<br>", Constant.CHARACTER_NEWLINE);
                texLog = texLog.replace("&gt;", Constant.CHARACTER_GREATER);
                texLog = texLog.replace("&lt;", Constant.CHARACTER_LOWER);

                TextView tvLog = findViewById(R.id.tvLog);
                try {
                    SpannableString spannableString = new SpannableString(texLog);

                    // position holds each line's start offset within texLog. For the lines "ab"
                    // and "!x" the spans cover 0..2 and then 3..5; the +1 below accounts for a
                    // one-character separator between lines.
                    String[] lines = texLog.split(Constant.CHARACTER_NEWLINE);
                    int position = 0;
                    for (String line : lines) {
                        // Lowercasing makes the match case-insensitive, so "Warning" and "WARNING"
                        // both qualify.
                        if (line.toLowerCase().contains("warning")) {
                            int textColor = Color.parseColor("#999999");
                            spannableString.setSpan(new ForegroundColorSpan(textColor), position,
                                    position + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new StyleSpan(Typeface.BOLD), position,
                                    position + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // The two tests are independent, so a line that starts with "!" and also
                        // contains "warning" receives both sets of spans.
                        if (line.toLowerCase().startsWith("!")) {
                            int textColor = Color.parseColor("#FF4444");
                            spannableString.setSpan(new ForegroundColorSpan(textColor), position,
                                    position + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannableString.setSpan(new StyleSpan(Typeface.BOLD), position,
                                    position + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        position += line.length() + 1;
                    }

                    tvLog.setText(spannableString);
                } catch (Exception ex) {
                    tvLog.setText(texLog);
                }
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Stores the menu in the field inherited from BaseActivity and inflates the empty menu
        // resource before initSpinner is called.
        this.menu = menu;

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_empty, menu);

        initSpinner();

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // This is the up arrow enabled on the action bar in onCreate.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
