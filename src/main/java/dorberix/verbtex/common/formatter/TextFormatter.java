/*
 * Colors one range of an EditText with ForegroundColorSpans, giving backslash commands, brace and
 * bracket groups, math regions and percent comments each their own color. formatText clears the
 * foreground spans in the range, copies the range out as a string, and hands it to a token-based
 * pass when VerbnoxWrapper.isLoaded is true, otherwise to a regular-expression pass. Both passes
 * work on indices local to that string and add offset, the range start, when setting spans. The
 * math passes and the regex comment pass remove overlapping spans before adding their own, so
 * their color replaces what earlier passes set.
 */
package dorberix.verbtex.common.formatter;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbnox.lexer.Lexer;
import dorberix.verbnox.lexer.Token;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class TextFormatter implements ITextFormatter {
    private final static ILogger logger = LogManager.getLogger();

    /**
     * Matches an opening brace and the rest of the line up to, but not including, the next closing
     * brace; the caller adds the closing brace to the span itself.
     */
    private final Pattern patternCurly = Pattern.compile("\\{[^\\n\\}]*");
    private final Pattern patternSquare = Pattern.compile("\\[[^\\n\\]]*");
    /**
     * Matches a backslash plus the following run, which stops at a newline, space, bracket, brace
     * or percent sign, so \section{x} yields \section and \% yields only the backslash.
     */
    private final Pattern patternBackslash = Pattern.compile("\\\\[^\\n\\[\\{\\]\\}\\% ]*");
    private final Pattern patternDollar = Pattern.compile("\\$[^\\n\\$]*");
    /**
     * Lazy match of \[ to the nearest \]; since . does not match newlines by default, both must be
     * on one line.
     */
    private final Pattern patternMathSquare = Pattern.compile("\\\\\\[.*?\\\\\\]");
    private final Pattern patternMathRound = Pattern.compile("\\\\\\(.*?\\\\\\)");
    /**
     * Matches a percent sign up to the next newline or the next percent sign, so a second % on a
     * line starts a new match.
     */
    private final Pattern patternComment = Pattern.compile("\\%[^\\n\\%]*");
    private final Lexer lexer;

    public TextFormatter() {
        lexer = new Lexer();
    }

    private void formatWithLexer(String text, Spannable editable, int offset) {
        List<Token> tokens = lexer.tokenize(text);
        int indexStart = -1;
        int indexEnd = -1;

        // Pairs the latest L_CURLY with the next R_CURLY on the same line. If the lexer yields
        // L_CURLY at 0 and 2 and R_CURLY at 4 and 6 for {a{b}c}, the inner pair gives a span over
        // 2..5 that includes the closing brace, and the outer } at 6 finds no open brace and stays
        // uncolored.
        for(Token token : tokens) {
            if(token.type == TokenType.L_CURLY)
                indexStart = token.indexStart;
            if(token.type == TokenType.R_CURLY)
                indexEnd = token.indexStart;

            // A newline token drops any half-open pair, so groups never span lines.
            if(token.type == TokenType.SPACE && token.value.equals("\n")) {
                indexStart = -1;
                indexEnd = -1;
            }

            if(indexStart != -1 && indexEnd != -1 && indexStart < indexEnd) {
                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#0080FF"));
                editable.setSpan(foregroundSpan, indexStart + offset, indexEnd + offset + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                indexStart = -1;
                indexEnd = -1;
            }
        }

        indexStart = -1;
        indexEnd = -1;
        for(Token token : tokens) {
            if(token.type == TokenType.L_BRACKET)
                indexStart = token.indexStart;

            if(token.type == TokenType.R_BRACKET)
                indexEnd = token.indexStart;

            if(token.type == TokenType.SPACE && token.value.equals("\n")) {
                indexStart = -1;
                indexEnd = -1;
            }

            if(indexStart != -1 && indexEnd != -1 && indexStart < indexEnd) {
                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#f38125"));
                editable.setSpan(foregroundSpan, indexStart + offset, indexEnd + offset + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                indexStart = -1;
                indexEnd = -1;
            }
        }

        // Commands are colored over their own token length, with no pairing needed.
        for(Token token : tokens) {
            if(token.type == TokenType.COMMAND) {
                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#a033ff"));
                editable.setSpan(foregroundSpan, token.indexStart + offset, token.indexStart + offset + token.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        indexStart = -1;
        indexEnd = -1;
        // Counts MATH tokens on the current line: the first marks the start, and the second marks
        // the end as the last character of that token. A first token at 0 and a second at 5 with
        // length 2 give an end of 6 and a span from offset to offset plus 7.
        int indexCount = 0;
        for(Token token : tokens) {
            if(token.type == TokenType.MATH) {
                indexCount++;
                if(indexCount == 1) {
                    indexStart = token.indexStart;
                } else {
                    indexEnd = token.indexStart + token.length - 1;
                }
            }

            if(token.type == TokenType.SPACE && token.value.equals("\n")) {
                indexStart = -1;
                indexEnd = -1;
                indexCount = 0;
            }

            if(indexStart != -1 && indexEnd != -1 && indexStart < indexEnd && indexCount == 2) {
                int startIndex = indexStart + offset;
                int endIndex = indexEnd + offset + 1;
                // Spans from the brace, bracket and command passes inside the math region are
                // removed so the math color wins.
                ForegroundColorSpan[] spans = editable.getSpans(startIndex, endIndex, ForegroundColorSpan.class);

                // Remove previous ForegroundColorSpans
                for (ForegroundColorSpan span : spans) {
                    editable.removeSpan(span);
                }

                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#c1a4a4"));

                // Set the new ForegroundColorSpan
                editable.setSpan(foregroundSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                indexStart = -1;
                indexEnd = -1;
                indexCount = 0;
            }
        }

        // Comment spans are added last and, unlike the math spans, without removing spans already
        // there.
        for(Token token : tokens) {
            if(token.type == TokenType.COMMENT) {
                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#888888"));
                editable.setSpan(foregroundSpan, token.indexStart + offset, token.indexStart + offset + token.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * The order of the blocks matters because the dollar, math and comment blocks clear spans set
     * by the blocks before them.
     */
    private void formatWithRegex(String text, Spannable editable, int offset) {
        // Backslash
        Matcher matcherBackslash = patternBackslash.matcher(text);
        while(matcherBackslash.find()) {
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#a033ff"));
            int start = matcherBackslash.start();
            int end = matcherBackslash.end();

            editable.setSpan(foregroundSpan, offset + start, offset + end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Curly
        Matcher matcherCurly = patternCurly.matcher(text);
        while(matcherCurly.find()) {
            int start = matcherCurly.start();
            int end = matcherCurly.end();

            // The pattern stops before a closing brace or a newline, so a character at end can
            // only be the closing brace, which is then included in the span. An unclosed { at the
            // end of the text or line is not colored.
            if(end < text.length() && text.charAt(end) != '\n') {
                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#0080FF"));
                editable.setSpan(foregroundSpan, offset + start, offset + end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Square
        Matcher matcherSquare = patternSquare.matcher(text);
        while(matcherSquare.find()) {
            int start = matcherSquare.start();
            int end = matcherSquare.end();

            if(end < text.length() && text.charAt(end) != '\n') {
                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#f38125"));
                editable.setSpan(foregroundSpan, offset + start, offset + end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Dollar
        int dollarCounter = 1;
        Matcher matcherDollar = patternDollar.matcher(text);
        while(matcherDollar.find()) {
            int start = matcherDollar.start();
            int end = matcherDollar.end();

            if(end < text.length() && text.charAt(end) != '\n' && dollarCounter % 2 == 1) {
                int startIndex = offset + start;
                int endIndex = offset + end + 1;

                ForegroundColorSpan[] spans = editable.getSpans(startIndex, endIndex, ForegroundColorSpan.class);

                // Remove previous ForegroundColorSpans
                for(ForegroundColorSpan span : spans) {
                    editable.removeSpan(span);
                }

                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#c1a4a4"));

                // Set the new ForegroundColorSpan
                editable.setSpan(foregroundSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            dollarCounter++;
        }

        // Math square
        Matcher matcherMathSquare = patternMathSquare.matcher(text);
        while(matcherMathSquare.find()) {
            int start = matcherMathSquare.start();
            int end = matcherMathSquare.end();

            // The match already includes the closing \], so nothing is added to end; a match that
            // runs to the very end of the text is skipped.
            if(end < text.length()) {
                int startIndex = offset + start;
                int endIndex = offset + end;
                ForegroundColorSpan[] spans = editable.getSpans(startIndex, endIndex, ForegroundColorSpan.class);

                // Remove previous ForegroundColorSpans
                for(ForegroundColorSpan span : spans) {
                    editable.removeSpan(span);
                }

                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#c1a4a4"));

                // Set the new ForegroundColorSpan
                editable.setSpan(foregroundSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Math round
        Matcher matcherMathRound = patternMathRound.matcher(text);
        while(matcherMathRound.find()) {
            int start = matcherMathRound.start();
            int end = matcherMathRound.end();

            if(end < text.length()) {
                int startIndex = offset + start;
                int endIndex = offset + end;
                ForegroundColorSpan[] spans = editable.getSpans(startIndex, endIndex, ForegroundColorSpan.class);

                // Remove previous ForegroundColorSpans
                for(ForegroundColorSpan span : spans) {
                    editable.removeSpan(span);
                }

                ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#c1a4a4"));

                // Set the new ForegroundColorSpan
                editable.setSpan(foregroundSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Comment
        boolean shouldCheckSingleBackslash = true;
        Matcher matcherComment = patternComment.matcher(text);

        outer:
        while(matcherComment.find()) {
            int start = offset + matcherComment.start();

            if(shouldCheckSingleBackslash && matcherComment.start() > 0) {
                if(text.charAt(matcherComment.start() - 1) == '\\') {
                    ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#a033ff"));
                    // Only the % itself is colored here; the backslash before it was already
                    // colored by the backslash block, since that pattern stops at %.
                    editable.setSpan(foregroundSpan, start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    continue outer;
                }
            }

            int end = offset + matcherComment.end();

            ForegroundColorSpan[] spans = editable.getSpans(start, end, ForegroundColorSpan.class);
            // Remove previous ForegroundColorSpans
            for(ForegroundColorSpan span : spans) {
                editable.removeSpan(span);
            }

            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#888888"));
            // Set the new ForegroundColorSpan
            editable.setSpan(foregroundSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // An escaped percent sign only counts outside a comment, so check again after a line break
            shouldCheckSingleBackslash = false;
            // Example: in % a \% b the first match stops at the second %, not at a newline, so the
            // flag stays false and % b is colored as a comment despite its backslash.
            if(text.length() > matcherComment.end()) {
                if(text.charAt(matcherComment.end()) == '\n') {
                    shouldCheckSingleBackslash = true;
                }
            }
        }
    }

    @Override
    public void formatText(EditText editText, TextIndexInformation textIndexInformation) {
        try {
            final int startIndex = textIndexInformation.getStartIndex();
            final int endIndex = textIndexInformation.getEndIndex();

            // -1 marks no usable range, which TextHelper returns for empty text.
            if(startIndex == -1 || endIndex == -1 || editText.getText().length() == 0)
                return;

            Editable editable = editText.getText();

            // Remove previous ForegroundColorSpans
            ForegroundColorSpan[] spans = editable.getSpans(startIndex, endIndex, ForegroundColorSpan.class);
            for(ForegroundColorSpan span : spans) {
                editable.removeSpan(span);
            }

            // endIndex is inclusive: a start of 10 and an end of 19 give a 10-character string.
            String text = editText.getText().subSequence(startIndex, endIndex + 1).toString();

            boolean isLoaded = VerbnoxWrapper.isLoaded;
            if(isLoaded)
                formatWithLexer(text, editable, startIndex);
            else
                formatWithRegex(text, editable, startIndex);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the range may be left with its old spans
            // removed and none added.
            logger.error(e, "Could not format text: " + e.getMessage());
        }
    }
}
