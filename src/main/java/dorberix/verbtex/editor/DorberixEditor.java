package dorberix.verbtex.editor;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import dorberix.verbnox.TexCommand;
import dorberix.verbnox.TexCommands;
import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbtex.R;
import dorberix.verbtex.common.formatter.TextFormatter;
import dorberix.verbtex.common.formatter.TextIndexInformation;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.common.utility.Validator;

/**
 * EditText that draws line numbers in its left padding, has the visible rows formatted by
 * TextFormatter, and shows a TeX command completion overlay. The host Activity must contain
 * llCodeCompletion, lvCodeCompletion and mainScrollView.
 */
public class DorberixEditor extends AppCompatEditText implements IMesaureScrollViewChangeObserver {

    private static final ILogger logger = LogManager.getLogger();

    // This rectangle is reused during the painting step.
    // It is a static to avoid the needless allocations during step.
    private static Rect syncRect = new Rect();

    private boolean isOnDrawHighlighting = true;

    /**
     * Visible row range formatted last. onDraw compares it to skip needless formatting.
     */
    private int firstLinePrev = 0;
    private int lastLinePrev = 0;

    private boolean isDirtyByUserInput = false;
    private TextFormatter formatter = new TextFormatter();

    // Max line number is used to calculate the padding on the side of the line number layout
    private int maxLineNumberPrev = 0;
    private boolean isUpdatePadding = false;
    private boolean isShowLineNumbers = true;


    private Hashtable<Integer, Integer> lineNumbersMap = new Hashtable<>();

    private float fontSize = 12;
    /**
     * Field initializers run before the constructor body, with a fontSize of 12. The constructor
     * recomputes lineFontSizeSp from the stored preference.
     */
    float lineFontSizeSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources().getDisplayMetrics());
    float margin2Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    float margin4Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    float margin6Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
    float margin8Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

    private List<TexCommand> commands = new ArrayList<>();
    private CodeCompletionAdapter codeCompletionAdapter = null;

    /**
     * Caps in dp, converted to pixels before measuring the completion overlay.
     */
    private final int MAX_CODE_COMPLETION_HEIGHT_DP = 145;
    private final int MAX_CODE_COMPLETION_WIDTH_DP = 210;

    private boolean isDialogEditor = false;

    private Paint lineNumberPaint;

    public DorberixEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Set font size
        fontSize = (float) sharedPreferences.getFloat("prefFontSize", 16);
        lineFontSizeSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources().getDisplayMetrics());

        // Set font type
        int fontType = sharedPreferences.getInt("prefFontFamily", 1);
        setTypeface(fontType == 0 ? Typeface.DEFAULT : Typeface.MONOSPACE);

        // Initialize line number
        lineNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineNumberPaint.setTextSize(lineFontSizeSp);
        lineNumberPaint.setTypeface(Typeface.MONOSPACE);
        lineNumberPaint.setStrokeWidth(1);
        lineNumberPaint.setColor(Color.rgb(170, 170, 170));

        setSyntaxHighlighting();
        setShowLineNumbers();

        // Load all commands into a list
        commands = VerbnoxWrapper.isLoaded ? VerbnoxWrapper.getInstance().getTexCmds() : Arrays.asList(TexCommands.commands);
        // Sorts ignoring case so the completion list shows alphabetically. A list from
        // Arrays.asList writes the new order through to TexCommands.commands.
        Collections.sort(commands, new Comparator<TexCommand>() {
            @Override
            public int compare(TexCommand item, TexCommand t1) {
                return item.getCommand().compareToIgnoreCase(t1.getCommand());
            }
        });
    }

    @Override
    public int getAutofillType() {
        return View.AUTOFILL_TYPE_NONE;
    }

    /**
     * Unwraps ContextWrapper layers to reach the host Activity. Returns null if there is none.
     */
    private Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Returns the text from the last backslash before startIndex to startIndex, if it looks like a
     * command, such as "\sec" or "\begin{doc". Returns null if startIndex is outside the line,
     * there is no backslash, or the text fails the pattern.
     */
    private String getCommandPrefixInLine(Layout layout, int line, int startIndex) {
        String code = "";

        int firstCharLineIndex = layout.getLineStart(line);
        int lastCharLineIndex = layout.getLineEnd(line);

        // Line does not contain valid position
        if (startIndex < firstCharLineIndex || startIndex > lastCharLineIndex)
            return null;

        String thisLine = getText().subSequence(firstCharLineIndex, startIndex).toString();
        if (thisLine.contains("\\")) {
            // Search for the latest command in thisLine
            for (int i = thisLine.length() - 1; i >= 0; i--) {
                // find backward for the latest backslash
                code = thisLine.charAt(i) + code;
                if (thisLine.charAt(i) == '\\')
                    break;
            }

            // Matches a TeX command with an optional {name} part
            String commandSearchPattern = "^\\\\[a-zA-Z]*\\{?[a-zA-Z]*\\}?$";
            if (code.matches(commandSearchPattern))
                return code;
        }
        return null;
    }

    /**
     * Collects the run of letters from startIndex up to the line end. lettersOnly picks
     * Validator.isLetter or Validator.isSuffixLetter. An empty run gives null.
     */
    private String getCommandSuffixInLine(Layout layout, int line, int startIndex, boolean lettersOnly) {
        StringBuilder code = new StringBuilder();

        int firstCharLineIndex = layout.getLineStart(line);
        int lastCharLineIndex = layout.getLineEnd(line);

        // Line contains valid index
        if (startIndex >= firstCharLineIndex && startIndex <= lastCharLineIndex) {
            String thisLine = getText().subSequence(startIndex, lastCharLineIndex).toString();
            for (int i = 0; i < thisLine.length(); i++) {
                char nextChar = thisLine.charAt(i);
                if (lettersOnly) {
                    if (!Validator.isLetter(nextChar))
                        break;
                } else {
                    if (!Validator.isSuffixLetter(nextChar))
                        break;
                }
                code.append(nextChar);
            }
        }

        return code.toString().length() == 0 ? null : code.toString();
    }

    /**
     * Gets last line number
     * @return last line number or -1 in case last line number can't be found
     */
    private int getLastLineNumber() {
        final Editable text = this.getText();
        final Layout layout = this.getLayout();
        if (layout == null)
            return -1;

        final int numberOfLines = layout.getLineCount();
        int thisLineNumber = 1;
        int lastLineNumber = 0;
        try {
            for (int i = 0; i < numberOfLines; i++) {
                lastLineNumber = thisLineNumber;
                final int linestart = layout.getLineStart(i);
                final int lineend = layout.getLineEnd(i);
                if (text.toString().substring(linestart, lineend).contains(Constant.CHARACTER_NEWLINE))
                    thisLineNumber++;
            }
        } catch (Exception ex) {
            // Could not calculate last line number
            return lastLineNumber;
        }

        return lastLineNumber;
    }

    /**
     * This will return the list item view at the given position
     *
     * @param position The index of the desired view.
     * @param listView The list view to look up
     * @return The view associated with the given position. If the list does not have a view at the
     * selected position, the adapter is used for generating this view, instead.
     */
    private View getViewByPosition(int position, ListView listView) {
        int firstListItemPosition = listView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition)
            return listView.getAdapter().getView(position, null, listView); // this will create a new view at the given position
        else
            return listView.getChildAt(position - firstListItemPosition); // this will return the existing view at the given position
    }

    /**
     * Returns true when it has inserted a \begin or \end command, so the caller skips plain
     * insertion. Example: "\begin{itemize}" with indent 2 and auto-indent inserts the command, a
     * line of 6 spaces and "  \end{itemize}". The cursor goes to the end of the 6-space line.
     */
    private boolean handleBeginEndSection(TexCommand texCommand, Editable text, int startIndex, String partialTexCommand, String suffix) {
        int indexOfStartBracket;
        int index;
        int indent;

        // If TeX command is a \begin then insert the \end part
        if (texCommand.getCommand().startsWith("\\begin") && texCommand.getCommand().contains("{") && texCommand.getCommand().contains("}")) {

            indexOfStartBracket = texCommand.getCommand().indexOf("{");

            // Get the environment name from \begin{}
            String environmentName = texCommand.getCommand().substring(indexOfStartBracket + 1, texCommand.getCommand().indexOf("}"));

            // Add identation
            indent = StringUtility.getWhitespaceCount(text.toString(), startIndex);
            StringBuilder indentString = new StringBuilder();
            if (indent > 0) {
                for (int i = 0; i < indent; i++)
                    indentString.append(" ");
            }

            int cursorMargin = 1;

            // Insert \begin with the matching \end and add auto-indent
            String endText = texCommand.getCommand() + "\n" + indentString + "\n" + indentString + "\\end{" + environmentName + "}";
            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefEnableAutoIndent", true)) {
                String autoIndent = "    ";
                endText = texCommand.getCommand() + "\n" + indentString + autoIndent + "\n" + indentString + "\\end{" + environmentName + "}";
                cursorMargin += autoIndent.length();
            }
            // Replaces the typed prefix before the cursor and any suffix after it with the whole
            // block.
            text.replace(startIndex - partialTexCommand.length(), startIndex + (suffix == null ? 0 : suffix.length()), endText);
            // cursorMargin counts the newline plus any auto-indent. The base indent is added in
            // setSelection below.
            index = startIndex - partialTexCommand.length() + texCommand.getCommand().length() + cursorMargin;

            // Set selection of new text
            setSelection(index + indentString.length());

            return true;
        } else if (texCommand.getCommand().startsWith("\\end") && texCommand.getCommand().contains("{") && texCommand.getCommand().contains("}")) {

            // Replace the typed \end part with the selected one
            if (suffix == null)
                suffix = "";

            text.replace(startIndex - partialTexCommand.length(), startIndex + suffix.length(), texCommand.getCommand());

            index = startIndex - partialTexCommand.length();

            // Set selection of new text
            setSelection(index + (texCommand.getCommand().length()));

            return true;
        }
        return false;
    }

    /**
     * Repaints every item's background, because ListView reuses item views. Off-screen positions
     * get a new view from the adapter.
     */
    private void setSelectionCodeCompletion(int selection) {
        final ListView lvCodeCompletion = getActivity(getContext()).findViewById(R.id.lvCodeCompletion);

        lvCodeCompletion.setSelection(selection);
        codeCompletionAdapter.setSelection(selection);

        // Set correct item colors
        int selectionColor = Color.parseColor("#5c6bc0");
        int unSelectionColor = Color.parseColor("#303f9f");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (ThemeUtility.getAppTheme(sharedPreferences) == R.style.AppThemeLight) {
            selectionColor = Color.parseColor("#c5cae9");
            unSelectionColor = Color.parseColor("#e8eaf6");
        }

        for (int i = 0; i < lvCodeCompletion.getCount(); i++) {
            final View v = getViewByPosition(i, lvCodeCompletion);
            if (selection == i) {
                v.setBackgroundColor(selectionColor);
            } else {
                v.setBackgroundColor(unSelectionColor);
            }
        }
    }

    private void startCodeCompletion(int startIndex) {
        final Layout layout = getLayout();
        if (layout == null)
            return;

        LinearLayout llCodeCompletion = getActivity(getContext()).findViewById(R.id.llCodeCompletion);
        llCodeCompletion.setVisibility(View.GONE);

        try {
            // Convert DP to Pixel
            int pixelMaxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_CODE_COMPLETION_HEIGHT_DP, getResources().getDisplayMetrics());
            int pixelMaxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_CODE_COMPLETION_WIDTH_DP, getResources().getDisplayMetrics());

            // Get x & y coordinates of cursor
            int cursor = getSelectionStart();
            int line = layout.getLineForOffset(cursor);
            int lineBottomY = layout.getLineBottom(line);
            int lineTopY = layout.getLineTop(line);

            // Get current command prefix
            String partialTexCommand = getCommandPrefixInLine(layout, line, startIndex);
            if (partialTexCommand == null)
                return;

            // Get x for cursor offset
            int prefixStartIndex = cursor - partialTexCommand.length();
            int cursorX = (int) layout.getPrimaryHorizontal(prefixStartIndex);

            // Get correct dropdown lines
            List<TexCommand> filteredCommands = new ArrayList<>();
            for (TexCommand command : this.commands) {
                // The match is case-sensitive, though the list was sorted ignoring case.
                if (command.getCommand().startsWith(partialTexCommand)) {
                    filteredCommands.add(command);
                }
            }

            // Display code completion window only for at least one match which is not exactly the search term
            if (filteredCommands.size() == 0 || (filteredCommands.size() == 1 && filteredCommands.get(0).getCommand().equals(partialTexCommand)))
                return;

            final ListView lvCodeCompletion = getActivity(getContext()).findViewById(R.id.lvCodeCompletion);

            // Create codeCompletionAdapter and attach to lv
            final CodeCompletionAdapter codeCompletionAdapter = new CodeCompletionAdapter(getContext(), R.layout.list_item_code, filteredCommands);
            this.codeCompletionAdapter = codeCompletionAdapter;
            this.codeCompletionAdapter.setPartialTexCommand(partialTexCommand);
            lvCodeCompletion.setAdapter(codeCompletionAdapter);

            // Handle click on item
            lvCodeCompletion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    codeCompletionAdapter.setSelection(i);
                    acceptSelectionCodeCompletion();
                }
            });

            // Project the Layout and get real width & height of LinearLayout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            llCodeCompletion.setLayoutParams(params);
            llCodeCompletion.measure(View.MeasureSpec.makeMeasureSpec(pixelMaxWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(pixelMaxHeight, View.MeasureSpec.AT_MOST)
            );
            int measuredWidth = llCodeCompletion.getMeasuredWidth();
            int measuredHeight = llCodeCompletion.getMeasuredHeight();

            // AT_MOST caps the measured size at the limit, so reaching the limit counts as
            // overflow. The size is then fixed at the cap so the list scrolls inside it.
            boolean isHeightTooSmall = pixelMaxHeight <= measuredHeight;
            boolean isWidthTooSmall = pixelMaxWidth <= measuredWidth;
            if (isHeightTooSmall || isWidthTooSmall) {
                // Set layout size
                params = new FrameLayout.LayoutParams(
                        isWidthTooSmall ? pixelMaxWidth : ViewGroup.LayoutParams.WRAP_CONTENT,
                        isHeightTooSmall ? pixelMaxHeight : ViewGroup.LayoutParams.WRAP_CONTENT
                );
                llCodeCompletion.setLayoutParams(params);
            }

            // Get size and position of the ScrollView parent component
            ScrollView scrollView = getActivity(getContext()).findViewById(R.id.mainScrollView);
            ConstraintLayout.LayoutParams scrollViewLayoutParams = (ConstraintLayout.LayoutParams) scrollView.getLayoutParams();
            int sviewTopMargin = scrollViewLayoutParams.topMargin;
            int sviewLeftMargin = scrollViewLayoutParams.leftMargin;
            int sviewScrollY = scrollView.getScrollY();

            // Correct coordinates of LinearLayout
            int top = getPaddingTop() + sviewTopMargin + lineBottomY - sviewScrollY;
            int left = getPaddingLeft() + sviewLeftMargin + cursorX;
            int right = left + measuredWidth;
            int bottom = top + measuredHeight;

            // Adjust left position
            if (right >= scrollView.getWidth()) {
                int shift = right - scrollView.getWidth();
                left = left - shift;
            }

            // Adjust top position: show the overlay above the cursor line
            if (bottom >= scrollView.getHeight()) {
                int diff = top - (getPaddingTop() + sviewTopMargin + lineTopY - sviewScrollY) + measuredHeight;
                top = top - diff;

                // Check for valid top
                if (top <= 0) {
                    diff = top;
                    top = top - diff;
                }
            }

            // Adjust margins
            if (left > 0 && top >= 0) {
                params.setMargins(left, top, 0, 0);
                llCodeCompletion.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            logger.error(ex, "Could not handle code completion");
            llCodeCompletion.setVisibility(View.GONE);
        }
    }

    /**
     * Forces the next onDraw to reformat the visible rows, even if the scroll range is unchanged.
     */
    public void SetDirtyByUserInput() {
        isDirtyByUserInput = true;
    }

    public void acceptSelectionCodeCompletion() {
        // If the layout is null, we cannot move the caret to where the user last tapped
        final Layout layout = this.getLayout();
        if (layout == null)
            return;

        try {
            // Get line of cursor
            int cursor = this.getSelectionStart();
            int line = layout.getLineForOffset(cursor);

            // Get current command prefix and suffix
            String partialTexCommand = getCommandPrefixInLine(layout, line, cursor);
            String suffix = getCommandSuffixInLine(layout, line, cursor, false);

            if (partialTexCommand == null)
                return;

            TexCommand texCommand = codeCompletionAdapter.getTexCommand();
            Editable text = this.getText();

            // Append TeX command to EditText
            if (text != null) {
                int index;

                // Handle \begin & \end section
                if (handleBeginEndSection(texCommand, text, cursor, partialTexCommand, suffix))
                    return;

                // The begin/end handling above uses the suffix of isSuffixLetter characters. Plain
                // commands compare only the letter run after the cursor.
                suffix = getCommandSuffixInLine(layout, line, cursor, true);

                // Example: "\sec|tion" with "\section" chosen. Prefix plus suffix already match,
                // so only the cursor moves past "tion". With "\sec|xyz", "\secxyz" is replaced
                // instead.
                if (suffix != null && texCommand.getCommand().equals(partialTexCommand + suffix)) {
                    // Suffix matches correct one
                    index = cursor + suffix.length();
                } else if (suffix != null) {
                    // There is a mismatch in suffix
                    // Due to inserting a broken suffix, we need to delete this first
                    text.replace(cursor - partialTexCommand.length(), cursor + suffix.length(), texCommand.getCommand());
                    index = cursor - partialTexCommand.length() + texCommand.getCommand().length();
                } else {
                    // Entering a new command
                    text.replace(cursor - partialTexCommand.length(), cursor, texCommand.getCommand());
                    index = cursor - partialTexCommand.length() + texCommand.getCommand().length();
                }

                // Set selection of new text
                this.setSelection(index);
            }
        } catch (Exception ex) {
            logger.error(ex, "Could not accept code completion");
        } finally {
            // Always hide the code completion
            hideCodeCompletion();
        }
    }

    public void hideCodeCompletion() {
        View llCodeCompletion = getActivity(getContext()).findViewById(R.id.llCodeCompletion);
        llCodeCompletion.setVisibility(View.GONE);
    }

    public boolean isCodeCompletionActive() {
        View llCodeCompletion = getActivity(getContext()).findViewById(R.id.llCodeCompletion);
        return llCodeCompletion.getVisibility() == View.VISIBLE;
    }

    public void nextSelectionCodeCompletion() {
        setSelectionCodeCompletion(codeCompletionAdapter.getNextSelectionIndex());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isShowLineNumbers && !isOnDrawHighlighting)
            return;

        Layout layout = this.getLayout();

        // If the layout is null, then the EditText has not been measured yet
        if (layout == null)
            return;

        // Highlight the visible lines; the dialog editor is not highlighted here
        if (isOnDrawHighlighting && !isDialogEditor) {
            // The parent must be a ScrollView here, or the cast throws. The dialog editor skips
            // this block.
            ScrollView scrollView = (ScrollView) getParent();

            int scrollBoundsTop = scrollView.getScrollY();
            int scrollBoundsBottom = scrollView.getScrollY() + scrollView.getHeight();
            int firstLine = layout.getLineForVertical(scrollBoundsTop);
            // Starts one row above the first visible row, so a row partly scrolled in at the top
            // is formatted too.
            if (firstLine > 0)
                firstLine--;
            int lastLine = layout.getLineForVertical(scrollBoundsBottom);

            // Only re-draw when lines need to be refreshed
            if (firstLinePrev != firstLine || lastLinePrev != lastLine || isDirtyByUserInput) {
                firstLinePrev = firstLine;
                lastLinePrev = lastLine;

                int firstChar = layout.getLineStart(firstLine);
                if (firstChar < 0)
                    firstChar = 0;

                // getLineEnd is exclusive, hence the -1. On empty text both indices are clamped to
                // 0.
                int lastChar = layout.getLineEnd(lastLine) - 1;
                if (lastChar < 0)
                    lastChar = 0;

                TextIndexInformation indexInfo = new TextIndexInformation(firstChar, lastChar);

                // Call text formatter
                formatter.formatText(this, indexInfo);

                isDirtyByUserInput = false;
            }
        }

        if (isShowLineNumbers) {
            int top;
            int bottom;

            // Save min and max Y pixel values for canvas, which are used for drawing the
            // vertical grey space line.
            synchronized (syncRect) {
                boolean rectAvailable = canvas.getClipBounds(syncRect);
                // Without clip bounds, line numbers and the separator are not drawn for this
                // frame.
                if (!rectAvailable)
                    return;
                top = syncRect.top;
                bottom = syncRect.bottom;
            }

            // Find the first and last lines which need to be drawn in the canvas
            int numberOfLines = layout.getLineCount();
            // getLineTop(lineCount) is the bottom edge of the last row. bottom is clamped to it so
            // the separator stops at the text's end.
            final int lastLineY = layout.getLineTop(numberOfLines);
            if (top <= 0)
                top = 0;
            if (bottom >= lastLineY)
                bottom = lastLineY;

            // Get all line number from start until stop
            final Editable text = getText();

            // -----------------------------------------//
            // Start numberLines initialization map
            // -----------------------------------------//
            lineNumbersMap.clear();
            int thisLineNumber = 1;
            int lastLineNumber = 0;

            for (int i = 0; i < numberOfLines; i++) {
                lineNumbersMap.put(Integer.valueOf(i), Integer.valueOf(thisLineNumber));
                try {
                    lastLineNumber = thisLineNumber;
                    int linestart = layout.getLineStart(i);
                    int lineend = layout.getLineEnd(i);
                    if (text.toString().substring(linestart, lineend).contains(Constant.CHARACTER_NEWLINE))
                        thisLineNumber++;
                } catch (Exception ex) {
                    // A failure stops the numbering here. Rows after it get no map entry and are
                    // skipped when drawing.
                    break;
                }
            }
            // -----------------------------------------//
            // End numberLines initialization map
            // -----------------------------------------//

            // Draw line numbers
            final int firstVisibleLineNumber = layout.getLineForVertical(top);
            final int lastVisibleLineNumber = layout.getLineForVertical(bottom);
            final float baseOffset = lineFontSizeSp / 4;

            int lastDrawnLine = -1;

            for (int i = firstVisibleLineNumber; i < lastVisibleLineNumber + 1; i++) {
                if (lineNumbersMap.containsKey(Integer.valueOf(i))) {
                    // Get line number
                    final int lineNum = lineNumbersMap.get(Integer.valueOf(i));

                    final String lineNumText = "" + lineNum;
                    String padding = "";

                    // Now logic for padding
                    final String maxNumText = "" + lastLineNumber;

                    for (int j = 0; j < maxNumText.length() - lineNumText.length(); j++) {
                        padding += " ";
                    }

                    // draw line number if not previously drawn. We draw only the first line for
                    // wrapped lines
                    if (lineNum != lastDrawnLine) {
                        final String line = padding + lineNum;
                        final float x = margin4Dip;
                        final float y = layout.getLineBaseline(i) + baseOffset;
                        canvas.drawText(line, x, y, lineNumberPaint);
                    }

                    lastDrawnLine = lineNumbersMap.get(Integer.valueOf(i));
                }
            }

            // -----------------------------------------//
            // Start margin or padding area
            // -----------------------------------------//
            // Calculate width of the line numbers so that we can draw the vertical line
            final String longestLineNumText = lastLineNumber + "|";
            final float longestLineNumTextW = lineNumberPaint.measureText(longestLineNumText);

            // Draw a vertical grey line to separate line numbers from editable text area
            canvas.drawLine(longestLineNumTextW + margin2Dip, top + margin4Dip, longestLineNumTextW + margin2Dip, bottom, lineNumberPaint);

            // If the max line number length has changed, we have to re-calculate the padding
            if (maxLineNumberPrev != lastLineNumber || isUpdatePadding) {
                setPadding((int) (longestLineNumTextW + margin8Dip), (int) margin4Dip, (int) margin4Dip, (int) margin8Dip);
                maxLineNumberPrev = lastLineNumber;
                isUpdatePadding = false;
            }
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // Handle code completion here
        boolean prefEnableCodeCompletion = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefEnableCodeCompletion", true);
        // Completion runs only for the pro build, with the preference on, and never in the dialog
        // editor.
        if (Validator.isVerbTeXPro() && prefEnableCodeCompletion && !isDialogEditor) {
            startCodeCompletion(selStart);
        }
    }

    public void prevSelectionCodeCompletion() {
        setSelectionCodeCompletion(codeCompletionAdapter.getPrevSelectionIndex());
    }

    @Override
    public void scrollViewChanged() {
        hideCodeCompletion();
    }

    public void setDialogEditor() {
        isDialogEditor = true;
    }

    public void setEditorText(String texDocument) {
        this.setText(texDocument);
        this.requestFocus();
        // Moving the cursor to 0 also fires onSelectionChanged, which can try code completion.
        this.setSelection(0);
    }

    public void setShowLineNumbers() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        isShowLineNumbers = sharedPreferences.getBoolean("prefEnableLineNumbers", true);
        if (!isShowLineNumbers) {
            setPadding((int) margin6Dip, (int) margin4Dip, (int) margin4Dip, (int) margin8Dip);
        } else {
            // Before the first layout there is no count. The width of "100|" is used until onDraw
            // sets the padding from the real count.
            int lastLineNumber = getLastLineNumber();

            float lastLineNumberWidth;
            if (lastLineNumber == -1) {
                lastLineNumberWidth = lineNumberPaint.measureText("100|");
            } else {
                lastLineNumberWidth = lineNumberPaint.measureText(lastLineNumber + "|");
            }
            setPadding((int) (lastLineNumberWidth + margin8Dip), (int) margin4Dip, (int) margin4Dip, (int) margin8Dip);
        }

        // trigger calculation of padding on the next draw event
        isUpdatePadding = true;
    }

    public void setSyntaxHighlighting() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        isOnDrawHighlighting = sharedPreferences.getBoolean("prefEnableSyntaxHighlighting", true);
    }

    @Override
    public void setTextSize(int unit, float size) {
        // Line numbers use three quarters of the editor text size. Example: 16 becomes 12.
        lineFontSizeSp = TypedValue.applyDimension(unit, size - size / 4, getResources().getDisplayMetrics());
        lineNumberPaint.setTextSize(lineFontSizeSp);
        isUpdatePadding = true;
        super.setTextSize(unit, size);
    }
}
