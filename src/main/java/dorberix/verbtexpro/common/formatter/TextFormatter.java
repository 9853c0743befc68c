/*
 * Colours LaTeX-style markup inside one window of an EditText by attaching ForegroundColorSpans.
 * The window comes from TextIndexInformation with an inclusive end; its old colours are cleared,
 * then five regex passes run in a fixed order: braces, brackets, backslash commands, dollar blocks
 * and % comments. The dollar and comment passes first strip the spans under their matches, so they
 * win over colours set earlier, and reordering the passes changes which colour shows.
 */
package dorberix.verbtexpro.common.formatter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFormatter implements ITextFormatter {

    private final String TAG = TextFormatter.class.getSimpleName();
    /**
     * Each brace or bracket match runs from the opening character up to, but not including, the
     * closing character or a newline.
     */
    private Pattern patternCurly = Pattern.compile("\\{[^\\n\\}]*"); //anything between { } except } and \n
    private Pattern patternSquare = Pattern.compile("\\[[^\\n\\]]*"); //anything between [ ] except ] and \n
    /**
     * A command runs from the backslash to just before the next newline, bracket, brace, % or
     * space, so "\section{" matches "\section".
     */
    private Pattern patternBackslash = Pattern.compile("\\\\[^\\n\\[\\{\\% ]*"); //any \commmand
    private Pattern patternDollar = Pattern.compile("\\$[^\\n\\$]*"); //any anything between $$ except $ and \n
    private Pattern patternComment = Pattern.compile("\\%[^\\n\\%]*"); //any anything between % except % and \n

    @Override
    public void formatText(EditText editText, TextIndexInformation textIndexInformation, boolean clear) {
        try {
            final int startIndex = textIndexInformation.getStartIndex();
            final int endIndex = textIndexInformation.getEndIndex();
            // Bounds of -1, which TextHelper returns for empty text, mean there is nothing to
            // format.
            if (startIndex == -1 || endIndex == -1) {
                return;
            }
            if (editText.getText().length() == 0) {
                return;
            }

            final Spannable spannable = editText.getText();

            //reset existing text formatting for this substring
            final ForegroundColorSpan[] compSpan = spannable.getSpans(startIndex, endIndex, ForegroundColorSpan.class);
            // Every span overlapping the window is removed whole, even any part of it lying
            // outside the window.
            for (ForegroundColorSpan cspan : compSpan) {
                spannable.removeSpan(cspan);
            }

            // The end index is inclusive, hence the + 1; matcher offsets are relative to this
            // window and get shifted back by startIndex.
            CharSequence charSequence = editText.getText().subSequence(startIndex, endIndex + 1);
            String currentTextWindow = charSequence.toString();
            Matcher matcher = patternCurly.matcher(currentTextWindow);

            //formating the curly braces
            while (matcher.find()) {
                final int start = matcher.start();
                final int end = matcher.end();

                // Only matches followed by their closing brace are coloured, and end + 1 takes
                // that brace in: for the window "a{bc}" the match is 1..4 and the span covers
                // 1..5.
                if (end < currentTextWindow.length() && currentTextWindow.charAt(end) != '\n') { //Don't paint over new lines..
                    final ForegroundColorSpan color =
                            new ForegroundColorSpan(Color.parseColor("#0080FF"));
                    spannable.setSpan(color, start + startIndex, end + startIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            //formating the square braces
            matcher = patternSquare.matcher(currentTextWindow);
            while (matcher.find()) {
                final int start = matcher.start();
                final int end = matcher.end();

                if (end < currentTextWindow.length() && currentTextWindow.charAt(end) != '\n') { //Don't paint over new line
                    final ForegroundColorSpan color =
                            new ForegroundColorSpan(Color.parseColor("#f38125"));
                    spannable.setSpan(color, start + startIndex, end + startIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            //formating the backslash commands
            matcher = patternBackslash.matcher(currentTextWindow);
            while (matcher.find()) {
                final int start = matcher.start();
                final int end = matcher.end();

                final ForegroundColorSpan color =
                        new ForegroundColorSpan(Color.parseColor("#a033ff"));
                // No + 1 here, because the character that ends a command is not part of it.
                spannable.setSpan(color, start + startIndex, end + startIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            //formating dollar signs
            matcher = patternDollar.matcher(currentTextWindow);
            // The closing $ starts the next match, so matches alternate between math and the text
            // between blocks, and first keeps only every other one. For "$a$ b $c$" the matches
            // are "$a", "$ b ", "$c" and "$", and only "$a$" and "$c$" get coloured.
            boolean first = true;
            while (matcher.find()) {
                if (first) {
                    final int start = matcher.start();
                    final int end = matcher.end();
                    if (end < currentTextWindow.length() && currentTextWindow.charAt(end) != '\n') { //Don't paint over new line
                        //removing previous color formatting
                        final ForegroundColorSpan compSpan2[] = spannable.getSpans(start + startIndex, end + startIndex + 1, ForegroundColorSpan.class);
                        for (ForegroundColorSpan cspan : compSpan2) {
                            spannable.removeSpan(cspan);
                        }

                        final ForegroundColorSpan color =
                                new ForegroundColorSpan(Color.parseColor("#c1a4a4"));
                        spannable.setSpan(color, start + startIndex, end + startIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                first = !first; //must be used!
            }

            // % comment
            matcher = patternComment.matcher(currentTextWindow);
            // Set after a comment that does not end at a newline, so the next % on that line is
            // treated as comment even when a backslash precedes it.
            boolean escape = false;
            while (matcher.find()) {
                final int start = matcher.start() + startIndex;
                final int end = matcher.end() + + startIndex;
                // An escaped percent such as "50\% off" outside a comment gets only its %
                // coloured, like a command.
                if (!escape && matcher.start() > 0 && currentTextWindow.charAt(matcher.start() - 1) == '\\') {
                    final ForegroundColorSpan color =
                            new ForegroundColorSpan(Color.parseColor("#a033ff"));
                    spannable.setSpan(color, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    //removing previous color formatting
                    final ForegroundColorSpan compSpan3[] = spannable.getSpans(start, end, ForegroundColorSpan.class);
                    for (ForegroundColorSpan cspan : compSpan3) {
                        spannable.removeSpan(cspan);
                    }

                    final ForegroundColorSpan color2 =
                            new ForegroundColorSpan(Color.parseColor("#888888"));
                    spannable.setSpan(color2, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (currentTextWindow.length() > matcher.end() && currentTextWindow.charAt(matcher.end()) == '\n') {
                        escape = false;
                    } else {
                        escape = true;
                    }
                }
            }
        } catch (final Exception ex) {
            // Any exception is logged and swallowed, leaving whatever spans were already applied.
            Log.e(TAG, "Could not format text: " + ex.getMessage(), ex);
        }
    }
}
