/*
 * Lists the messages held by the shared VerbnoxWrapper instance, one TextView each. Level 1 is
 * shown as Warn and level 2 as Error, each tinted in its own color, and any other level as Info;
 * the level word is always bold. A copy button places the same lines, produced by copyToString, on
 * the clipboard, and a feedback button opens FeedbackActivity. Tapping a message that has metaInfo
 * returns that metaInfo as JSON under "log_nox" with result code 1500 and closes the screen;
 * tapping a message without metaInfo does nothing.
 */
package dorberix.verbtex.frontend;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.List;

import dorberix.verbnox.VerbnoxMessage;
import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbtex.R;

public class LogVerbnoxActivity extends BaseActivity {

    private String copyToString(List<VerbnoxMessage> messages) {
        var sb = new StringBuilder();

        for (var message : messages) {
            String logLevel = "Info";
            // Any level other than 1 or 2, including negative values, keeps the Info label.
            if (message.level == 1) {
                logLevel = "Warn";
            }
            if (message.level == 2) {
                logLevel = "Error";
            }
            String info = "";
            if(message.metaInfo != null) {
                info = "(" +message.metaInfo.file + ", line: " + message.metaInfo.line + ")";
            }
            sb.append(logLevel + ": " + message.text + " " +info);
            sb.append("\n");
        }

        return sb.toString();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_verbnox);
        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setDisplayHomeAsUpEnabled(true);
            aBar.setDisplayShowHomeEnabled(true);
        }

        // The list is read once here; the copy listener reuses this same reference, so a copy
        // reflects this list's contents at the moment of the click.
        List<VerbnoxMessage> verbnoxMessages = VerbnoxWrapper.getInstance().getVerbnoxMessages();

        View btFeedback = findViewById(R.id.btnSendFeedback);
        btFeedback.setOnClickListener(
                v -> startActivity(new Intent(LogVerbnoxActivity.this, FeedbackActivity.class)));

        View btnCopyLog = findViewById(R.id.btnCopyLog);
        btnCopyLog.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label comes from a string resource, and the clip's text is the full
            // formatted log.
            ClipData clip = ClipData.newPlainText(getString(R.string.verbnox_copy_log_clipboard), copyToString(verbnoxMessages));
            clipboard.setPrimaryClip(clip);
        });

        int warnColor = Color.parseColor("#BBB529");
        int errorColor = Color.parseColor("#FF6B68");
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());

        for (var message : verbnoxMessages) {
            String logLevel = "Info";
            if (message.level == 1) {
                logLevel = "Warn";
            }
            if (message.level == 2) {
                logLevel = "Error";
            }
            String info = "";
            if(message.metaInfo != null) {
                info = "(" +message.metaInfo.file + ", line: " + message.metaInfo.line + ")";
            }
            var fullText = logLevel + ": " + message.text + " " +info;
            var ss = new SpannableString(fullText);
            // The color span covers the whole line, while the bold span covers only the level
            // word, for example the 4 characters of "Warn".
            if(message.level == 1) {
                ss.setSpan(new ForegroundColorSpan(warnColor), 0, fullText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, logLevel.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (message.level == 2) {
                ss.setSpan(new ForegroundColorSpan(errorColor), 0, fullText.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, logLevel.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, logLevel.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Text size is set in sp, so 16 follows the user's font-scale setting; the padding is
            // in pixels already converted from dp.
            TextView txt = new TextView(getApplicationContext());
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            txt.setPadding(0, padding, 0, padding);
            txt.setText(ss);
            // The message is stored as the view's tag so the click listener can read it back from
            // the clicked view.
            txt.setTag(message);
            txt.setOnClickListener(v -> {
                // The instanceof check guards the cast in case the tag holds anything other than a
                // VerbnoxMessage.
                if(v.getTag() instanceof VerbnoxMessage) {
                    var msg = (VerbnoxMessage)v.getTag();
                    if(msg.metaInfo != null) {
                        Intent intent = new Intent();
                        // Only the metaInfo is serialized, using the JSON serializer inherited
                        // from BaseActivity.
                        intent.putExtra("log_nox", BaseActivity.SERIALIZER.toJson(msg.metaInfo));
                        // setResult must run before finish so the caller receives code 1500
                        // together with the extra.
                        setResult(1500, intent);
                        finish();
                    }
                }
            });

            // The container is looked up on each pass, but it is always the same llLog view, so
            // entries appear in list order.
            LinearLayout llLog = (LinearLayout) findViewById(R.id.llLog);
            llLog.addView(txt);
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
