/*
 * Provides a text editing view that draws logical line numbers in a left gutter, re-runs syntax
 * formatting on the visible text, and shows a popup list of backslash commands to complete the
 * word at the cursor. onDraw asks TextFormatter to format the visible character range only when
 * the visible lines change or SetDirtyByUserInput was called. It then maps each display line to a
 * logical line number, draws the numbers and widens the left padding to fit the largest one.
 * Selection changes call startCodeCompletion, which fills and places the activity's completion
 * panel and stores the adapter that next, prev and accept then use. Display settings come from the
 * default shared preferences.
 */
package dorberix.verbtexpro.editor;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v7.widget.n;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.formatter.TextFormatter;
import dorberix.verbtexpro.common.formatter.TextIndexInformation;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.ThemeUtility;
import dorberix.verbtexpro.common.utility.Validator;

/**
 * Implements the scroll observer so that scrolling the surrounding view hides the completion
 * panel. The panel, its list and the scroll view are found by id in the hosting activity, so the
 * context chain must hold an Activity whose layout contains those views.
 */
public class DorberixEditor extends n implements IMesaureScrollViewChangeObserver {
    /**
     * Static, so every editor instance shares this one rect; onDraw only touches it inside a
     * synchronized block.
     */
    private static Rect syncRect = new Rect();
    private String TAG = DorberixEditor.class.getSimpleName();
    /**
     * Draws the gutter numbers and the separator line in a fixed grey. It is monospace so that
     * space-padded numbers line up.
     */
    private final Paint lineNumberPaint;
    /**
     * Read from preferences by setSyntaxHighlighting; when false, onDraw skips calling the
     * formatter.
     */
    private boolean isOnDrawHighlighting = true;
    /**
     * First and last visible display lines at the last formatter run; onDraw compares against them
     * to skip repeated formatting.
     */
    private int lastLinePrev = 0;
    private int firstLinePrev = 0;
    /**
     * Forces the next onDraw to reformat even if the visible lines are unchanged; it is reset
     * after each formatter run.
     */
    private boolean isDirtyByUserInput = false;
    private TextFormatter formatter = new TextFormatter();
    /**
     * Largest logical line number used for the last padding update; a new maximum means the gutter
     * width may differ.
     */
    private int maxLineNumberPrev = 0;
    /**
     * Set by setShowLineNumbers and setTextSize so the next onDraw recomputes the left padding
     * even if the maximum is unchanged.
     */
    private boolean isUpdatePadding = false;
    private boolean isShowLineNumbers = true;
    /**
     * Maps display line index to logical line number, rebuilt on every draw that shows line
     * numbers.
     */
    private Hashtable<Integer, Integer> lineNumbersMap = new Hashtable<>();

    // Fontsize
    private float fontSize = 12f;
    /**
     * A pixel value despite its name, used as the gutter font size and for the baseline offset;
     * the constructor recomputes it from the stored font size.
     */
    float lineFontSizeSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources().getDisplayMetrics());

    // Margins and paddings
    float margin2Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics());
    /**
     * Pixel equivalents of fixed dip margins, used for the gutter offset and for the padding set
     * around the text.
     */
    float margin4Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics());
    float margin6Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, getResources().getDisplayMetrics());
    float margin8Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());

    // Code completion
    private List<TexCommand> commands = new ArrayList<>();
    /**
     * Adapter of the list currently shown; it stays null until startCodeCompletion fills the list,
     * and next, prev and accept call it directly.
     */
    private CodeCompletionAdapter codeCompletionAdapter = null;
    /**
     * Caps in dp for the completion panel; startCodeCompletion converts them to pixels before
     * measuring.
     */
    private final int MAX_CODE_COMPLETION_HEIGHT_DP = 145;
    private final int MAX_CODE_COMPLETION_WIDTH_DP = 200;

    /**
     * Reads font size (default 16) and font family (0 gives the default face, anything else
     * monospace) from preferences, then sets up the gutter paint. After that it loads the display
     * toggles and sorts the command list.
     */
    public DorberixEditor(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        fontSize = shPref.getFloat("prefFontSize", 16f);
        lineFontSizeSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSize, getResources().getDisplayMetrics());
        Typeface fontFamily = shPref.getInt("prefFontFamily", 1) == 0 ? Typeface.DEFAULT : Typeface.MONOSPACE;
        setTypeface(fontFamily);
        lineNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        lineNumberPaint.setTextSize(lineFontSizeSp);
        lineNumberPaint.setTypeface(Typeface.MONOSPACE);
        lineNumberPaint.setStrokeWidth(1f);
        lineNumberPaint.setColor(Color.rgb(170, 170, 170));
        setSyntaxHighlighting();
        setShowLineNumbers();
        // Arrays.asList returns a fixed-size list backed by the array, so the sort below reorders
        // TexCommands.commands itself. The sort is case-insensitive, while startCodeCompletion's
        // prefix filter is case-sensitive.
        commands = Arrays.asList(TexCommands.commands);
        Collections.sort(commands, new Comparator() {
            public int compare(Object arg0, Object arg1) {
                return compareByCommand((TexCommand) arg0, (TexCommand) arg1);
            }

            public int compareByCommand(TexCommand f1, TexCommand f2) {
                return f1.getCommand().compareToIgnoreCase(f2.getCommand());
            }
        });
    }

    /**
     * Unwraps ContextWrapper base contexts recursively until an Activity is found, returning null
     * if the chain ends without one.
     */
    private Activity getActivity(Context context) {
        if (context instanceof Activity) return (Activity) context;
        if (context instanceof ContextWrapper) return getActivity(((ContextWrapper) context).getBaseContext());
        return null;
    }

    /**
     * Walks backwards from the cursor to the nearest backslash on the same display line and
     * returns that text only if it is a backslash followed by ASCII letters. For line "see \sec"
     * with the cursor at the end it returns "\sec". With "\sec 1" the space breaks the pattern and
     * it returns null, as it does when no backslash precedes the cursor.
     */
    private String getCommandPrefixInLine(Layout layout, int lineNumber, int currentPosInText) {
        int lineStartPos = layout.getLineStart(lineNumber);
        int lineEndPos = layout.getLineEnd(lineNumber);

        // A cursor outside the given display line has no prefix on it.
        if (currentPosInText < lineStartPos || currentPosInText > lineEndPos) return null;

        String snippet = getText().subSequence(lineStartPos, currentPosInText).toString();
        if (snippet.contains("\\")) {
            StringBuilder sbLine = new StringBuilder();
            for (int backIdx = snippet.length() - 1; backIdx >= 0; backIdx--) {
                sbLine.insert(0, snippet.charAt(backIdx));
                // The backslash itself is kept, so the prefix always starts with it when returned.
                if (snippet.charAt(backIdx) == '\\') break;
            }
            String prefix = sbLine.toString();
            if (prefix.matches("^\\\\[a-zA-Z]*$")) {
                return sbLine.toString();
            }
        }

        return null;
    }

    /**
     * Collects the run of characters accepted by Validator.isLetter directly after the cursor, up
     * to the line end. For "\sec|tion}" with the cursor at "|" it returns "tion"; it returns null
     * when the next character is not a letter.
     */
    private String getCommandSuffixInLine(Layout layout, int lineNumber, int currentPosInText) {
        StringBuilder sb = new StringBuilder();
        int lineStartPos = layout.getLineStart(lineNumber);
        int lineEndPos = layout.getLineEnd(lineNumber);

        if (currentPosInText < lineStartPos || currentPosInText > lineEndPos) return null;

        String snippet = getText().subSequence(currentPosInText, lineEndPos).toString();
        for (int i = 0; i < snippet.length(); i++) {
            char ch = snippet.charAt(i);
            if (Validator.isLetter(ch)) {
                sb.append(ch);
            } else {
                break;
            }
        }

        return (sb.toString().length() == 0) ? null : sb.toString();
    }

    /**
     * Counts logical lines by walking display lines and incrementing whenever one contains the
     * newline constant. It returns the number given to the last display line. For "a\nb\n" the
     * display lines "a\n", "b\n" and "" are numbered 1, 2 and 3, so it returns 3. It returns -1
     * when no layout exists yet.
     */
    private int getLastLineNumber() {
        int curLineNumber = 1;
        int prevLineNumber = 0;

        String text = getText().toString();
        Layout layout = getLayout();
        if (layout == null) return -1;
        int lineCnt = layout.getLineCount();

        try {
            for (int line = 0; line < lineCnt; line++) {
                String subText = text.substring(layout.getLineStart(line), layout.getLineEnd(line));
                prevLineNumber = curLineNumber;
                if (subText.contains(Constant.CHARACTER_NEWLINE)) {
                    curLineNumber++;
                }
            }
        } catch (Exception e) {
            prevLineNumber = curLineNumber;
        }

        return prevLineNumber;
    }

    /**
     * Visible rows are returned from the ListView's children. Positions outside the visible window
     * get a fresh view from the adapter that is not attached to the list.
     */
    private View getViewByPosition(int pos, ListView lv) {
        int firstListItemPosition = lv.getFirstVisiblePosition();
        // The visible window spans the first visible position plus the current child count minus
        // one.
        int lastListItemPosition = firstListItemPosition + lv.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return lv.getAdapter().getView(pos, null, lv);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return lv.getChildAt(childIndex);
        }
    }

    /**
     * Moves the list and the adapter to the new index, then recolours every row: the selected one
     * with the selection colour and the others with the item colour. The light theme swaps in a
     * lighter pair of colours.
     */
    private void setSelectionCodeCompletion(int newSelectedIdx) {
        // Get the selected list item, compared to current (the selected is highlighted)
        Activity activity = getActivity(getContext());
        ListView listView = (ListView) activity.findViewById(R.id.lvCodeCompletion);
        Log.i(TAG, "New select item: " + newSelectedIdx);
        listView.setSelection(newSelectedIdx);
        codeCompletionAdapter.setSelection(newSelectedIdx);

        int selectionColor = Color.parseColor("#5c6bc0");
        int listItemColor = Color.parseColor("#303f9f");

        SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int appTheme = ThemeUtility.getAppTheme(shPrefs);
        if (appTheme == R.style.AppThemeLight) {
            selectionColor = Color.parseColor("#c5cae9");
            listItemColor = Color.parseColor("#e8eaf6");
        }

        for (int i = 0; i < listView.getCount(); i++) {
            if (newSelectedIdx == i) {
                getViewByPosition(i, listView).setBackgroundColor(selectionColor);
            } else {
                getViewByPosition(i, listView).setBackgroundColor(listItemColor);
            }
        }
    }

    /**
     * Hides the panel first, so every early return below leaves it hidden. It then finds the
     * command prefix before the cursor, filters the commands by it, and fills the list. Finally it
     * sizes the panel within the dp caps and places it just below the cursor line, or above the
     * line when there is no room below.
     */
    private void startCodeCompletion(int currentCursorPosition) {
        Layout layout = getLayout();
        if (layout == null) return;

        Activity activity = getActivity(getContext());
        LinearLayout codeCompletionLayout = (LinearLayout) activity.findViewById(R.id.llCodeCompletion);
        codeCompletionLayout.setVisibility(View.GONE);

        try {
            // Get the prefix of the command that is being written
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Both caps are converted to pixels here, for example 145 dp becomes 290 px at a
            // density of 2.
            int codeCompletion_Height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_CODE_COMPLETION_HEIGHT_DP, metrics);
            int codeCompletion_Width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_CODE_COMPLETION_WIDTH_DP, getResources().getDisplayMetrics());
            int selectionStart = getSelectionStart();
            int currentLine = layout.getLineForOffset(selectionStart);
            int selectionEndY = layout.getLineBottom(currentLine);
            int lineTop = layout.getLineTop(currentLine);
            String commandPrefix = getCommandPrefixInLine(layout, currentLine, currentCursorPosition);
            if (commandPrefix == null) return;
            // The panel's left edge is aligned with the backslash, not with the cursor.
            int commandStartPos = selectionStart - commandPrefix.length();
            int selectionEndX = (int) layout.getPrimaryHorizontal(commandStartPos);

            // Get the selected possible commands
            List<TexCommand> filteredCommands = new ArrayList<TexCommand>();
            for (TexCommand command : commands) {
                if (command.getCommand().startsWith(commandPrefix)) {
                    filteredCommands.add(command);
                }
            }

            // Nothing matches, so hide code completion
            if (filteredCommands.size() == 0) return;

            // If only one command matches and this equal to the prefix, than no code completion
            if (filteredCommands.size() == 1 && filteredCommands.get(0).getCommand().equals(commandPrefix)) return;

            // Create an adapter to fill the list
            ListView listView = (ListView) getActivity(getContext()).findViewById(R.id.lvCodeCompletion);
            final CodeCompletionAdapter adapter = new CodeCompletionAdapter(getContext(), R.layout.list_item_code, filteredCommands);
            codeCompletionAdapter = adapter;
            codeCompletionAdapter.setPartialTexCommand(commandPrefix);
            // The adapter is kept in the field as well, because next, prev and accept act on it
            // after this method returns.
            listView.setAdapter(adapter);

            // Add a click listener, that selected for real the selected command and closes the dialog
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adapter.setSelection(position);
                    acceptSelectionCodeCompletion();
                }
            });

            // Layout params
            FrameLayout.LayoutParams codeCompletionParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            codeCompletionLayout.setLayoutParams(codeCompletionParams);
            // Measures the panel with AT_MOST specs, so a measured size equal to a cap means the
            // content reached that limit.
            codeCompletionLayout.measure(View.MeasureSpec.makeMeasureSpec(codeCompletion_Width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(codeCompletion_Height, View.MeasureSpec.AT_MOST));
            int newThickness_Width = codeCompletionLayout.getMeasuredWidth();
            int newThickness_Height = codeCompletionLayout.getMeasuredHeight();

            // Limit the popup to the maximum size in the directions where the content reaches it
            boolean isHeightTooBig = codeCompletion_Height <= newThickness_Height;
            boolean isWidthTooBig = codeCompletion_Width <= newThickness_Width;
            if (isWidthTooBig || isHeightTooBig) {
                int newWidth = isWidthTooBig ? codeCompletion_Width : FrameLayout.LayoutParams.WRAP_CONTENT;
                int newHeight = isHeightTooBig ? codeCompletion_Height : FrameLayout.LayoutParams.WRAP_CONTENT;
                codeCompletionParams = new FrameLayout.LayoutParams(newWidth, newHeight);
                codeCompletionLayout.setLayoutParams(codeCompletionParams);
            }

            ScrollView scrollView = (ScrollView) getActivity(getContext()).findViewById(R.id.mainScrollView);
            LinearLayout.LayoutParams scrollViewParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();

            int marginTop = scrollViewParams.topMargin;
            int marginLeft = scrollViewParams.leftMargin;
            int scrollY = scrollView.getScrollY();
            int paddingTop = getPaddingTop();
            // Converts layout coordinates to the panel's parent by adding the scroll view's
            // margins and this view's padding. The vertical positions also subtract the current
            // scroll offset.
            int x_coordinate = marginLeft + getPaddingLeft() + selectionEndX;
            int y_coordinate_up = marginTop + paddingTop + lineTop - scrollY;
            int y_coordinate_down = marginTop + paddingTop + selectionEndY - scrollY;

            // Check for the edges: left, right, top and bottom
            if (y_coordinate_down + newThickness_Height >= scrollView.getHeight()) {
                int newY = y_coordinate_up;
                newY -= newThickness_Height;
                y_coordinate_down = newY > 0 ? newY : 0;
            }

            // Shifts the panel left by exactly the overflow, so its right edge meets the scroll
            // view's right edge.
            if (x_coordinate + newThickness_Width >= scrollView.getWidth()) {
                x_coordinate -= (x_coordinate + newThickness_Width - scrollView.getWidth());
            }

            // The panel is shown only when both coordinates are positive, so a position clamped to
            // 0 above keeps it hidden.
            if (x_coordinate > 0 && y_coordinate_down > 0) {
                codeCompletionParams.setMargins(x_coordinate, y_coordinate_down, 0, 0);
                codeCompletionLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not handle code completion", ex);
            codeCompletionLayout.setVisibility(View.GONE);
        }
    }

    public void SetDirtyByUserInput() {
        isDirtyByUserInput = true;
    }

    /**
     * Replaces the prefix at the cursor, plus any letters right after it, with the adapter's
     * selected command and puts the cursor after the inserted text. The finally block hides the
     * panel whether the insert succeeds, returns early or fails.
     */
    public void acceptSelectionCodeCompletion() {
        Layout layout = getLayout();
        if (layout == null) return;

        try {
            int cursorPos = getSelectionStart();
            int currentLine = layout.getLineForOffset(cursorPos);
            String commandPrefix = getCommandPrefixInLine(layout, currentLine, cursorPos);
            String commandSuffix = getCommandSuffixInLine(layout, currentLine, cursorPos);
            if (commandPrefix == null) return;

            TexCommand texCommand = codeCompletionAdapter.getTexCommand();

            // For "\sec|tion" with "\section" selected, prefix plus suffix already equals the
            // command, so only the cursor moves 4 characters forward.
            if (commandSuffix != null && texCommand.getCommand().equals(commandPrefix + commandSuffix)) {
                // Command is already complete, only move the cursor behind it
                setSelection(cursorPos + commandSuffix.length());
            } else if (commandSuffix != null) {
                // Replace current word with selected tex command
                getText().replace((cursorPos - commandPrefix.length()), (cursorPos + commandSuffix.length()), texCommand.getCommand());
                setSelection((cursorPos - commandPrefix.length()) + texCommand.getCommand().length());
            } else {
                // With no letters after the cursor, only the prefix span is replaced, for example
                // "\sec" becomes "\section" and the cursor ends after its last character.
                getText().replace((cursorPos - commandPrefix.length()), cursorPos, texCommand.getCommand());
                setSelection((cursorPos - commandPrefix.length()) + texCommand.getCommand().length());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not accept code completion", ex);
        } finally {
            hideCodeCompletion();
        }
    }

    public void hideCodeCompletion() {
        Activity editorActivity = getActivity(getContext());
        editorActivity.findViewById(R.id.llCodeCompletion).setVisibility(View.GONE);
    }

    /**
     * The panel's visibility is the only record of whether completion is active.
     */
    public boolean isCodeCompletionActive() {
        Activity editorActivity = getActivity(getContext());
        return (editorActivity.findViewById(R.id.llCodeCompletion).getVisibility() == View.VISIBLE);
    }

    /**
     * Delegates index wrapping or clamping to the adapter, then applies the returned index to the
     * list.
     */
    public void nextSelectionCodeCompletion() {
        setSelectionCodeCompletion(codeCompletionAdapter.getNextSelectionIndex());
    }

    /**
     * Lets the superclass draw the text first, then formats the visible range and draws the gutter
     * over it. It assumes the direct parent is a ScrollView.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isShowLineNumbers && !isOnDrawHighlighting) return;

        // Get the layout from the editor
        final Layout layout = getLayout();
        if (layout == null) return;

        // Set syntax highlighting if necessary
        if (isOnDrawHighlighting) {
            // Get the first and last line that wil be shown in the scrollview
            ScrollView sv = (ScrollView) getParent();
            int scrollY = sv.getScrollY();
            int scrollBottom = sv.getScrollY() + sv.getHeight();
            int first = layout.getLineForVertical(scrollY);
            // Starts one line above the first visible one, so a partly hidden line at the top is
            // formatted too.
            if (first > 0) first--;
            int last = layout.getLineForVertical(scrollBottom);

            // Do the syntax formatting of the code, only if the dimensions are changed (first or last visible line has changed)
            // or user has typed a character.
            if (firstLinePrev != first || lastLinePrev != last || isDirtyByUserInput) {
                firstLinePrev = first;
                lastLinePrev = last;
                int startIdx = layout.getLineStart(first);
                // For empty text, getLineEnd is 0, so the end index would be -1; both indices are
                // clamped to 0.
                if (startIdx < 0) startIdx = 0;
                int lastIdx = layout.getLineEnd(last) - 1;
                if (lastIdx < 0) lastIdx = 0;
                TextIndexInformation textInfo = new TextIndexInformation(startIdx, lastIdx);
                formatter.formatText(this, textInfo, false);
                isDirtyByUserInput = false;
            }
        }

        if (isShowLineNumbers) {
            // Get the full view of this editor, of which some part is seen actually (top<x<bottom)
            // According to this, we can calculate the correct first and last visible line
            int topPos, bottomPos;
            // We copy/paste the Rect into our free object, since you can only get
            // a reference to Rect, by calling getClipBounds() on the canvas object!!!
            synchronized (syncRect) {
                if (!canvas.getClipBounds(syncRect)) {
                    return; // Make sure we have something
                }
                // Keep local copy, so any change in structure is allowed
                topPos = syncRect.top;
                bottomPos = syncRect.bottom;
            }

            // Make sure, all line numbers can be displayed (1<x<total line number of text)
            int line_count = layout.getLineCount();
            int lineTop = layout.getLineTop(line_count);
            // Clamps the drawn range to the text's own height, so numbers are not drawn below the
            // last line.
            if (topPos <= 0) {
                topPos = 0;
            }
            if (bottomPos >= lineTop) {
                bottomPos = lineTop;
            }

            String text = getText().toString();
            lineNumbersMap.clear();
            int curLineNumber = 1;
            int prevLineNumber = 0;
            // Scans the whole text on every draw. It gives each display line the current logical
            // number and increments the number after a line holding a newline, so wrapped
            // continuation lines share their parent's number. prevLineNumber ends as the largest
            // number.
            for (int line = 0; line < line_count; ++line) {
                lineNumbersMap.put(line, curLineNumber);
                try {
                    String t = text.substring(layout.getLineStart(line), layout.getLineEnd(line));
                    prevLineNumber = curLineNumber;
                    if (t.contains(Constant.CHARACTER_NEWLINE)) {
                        curLineNumber++;
                    }
                } catch (Exception e) {
                    prevLineNumber = curLineNumber;
                    break;
                }
            }

            // Loop over lines, and render each line number in the display
            int first = layout.getLineForVertical(topPos);
            // The +1 makes the last visible display line part of the drawing loop.
            int last = layout.getLineForVertical(bottomPos) + 1;
            int prevNum = -1;
            for (int line = first; line < last; ++line) {
                // Pick up current line number, according to the last character of the current line
                if (lineNumbersMap.containsKey(line)) {
                    int curNum = lineNumbersMap.get(line);
                    String strCurNum = "" + curNum;

                    // Format the line number to a fixed format for certain length, such that the text aligned
                    String lineNum = "";
                    // Left-pads with spaces to the digit count of the largest number; with the
                    // monospace paint the numbers line up, for example 7 becomes "  7" when the
                    // largest is 120.
                    for (int l = 0; l < ("" + prevLineNumber).length() - strCurNum.length(); l++) {
                        lineNum += " ";
                    }
                    lineNum += curNum;
                    // Since each line in the text view can consist of multiple display lines,
                    // the number is only drawn on the first of them

                    if (curNum != prevNum) {
                        // Draw line nr to field left
                        float fX = margin4Dip;
                        // Shifts the baseline down by a quarter of the gutter font size.
                        float fY = layout.getLineBaseline(line) + lineFontSizeSp / 4;
                        canvas.drawText(lineNum, fX, fY, lineNumberPaint);
                    }
                    prevNum = lineNumbersMap.get(line);
                }
            }

            // Draw the separator line right of the line numbers
            float width = lineNumberPaint.measureText(prevLineNumber + "|");
            canvas.drawLine(margin2Dip + width, topPos + margin4Dip, margin2Dip + width, bottomPos, lineNumberPaint);

            // The padding should be changed correctly for the left most
            // Otherwise text is interfered with line numbers
            if (maxLineNumberPrev != prevLineNumber || isUpdatePadding) {
                this.setPadding((int) (width + margin8Dip), (int) margin4Dip, (int) margin4Dip, (int) margin8Dip);
                maxLineNumberPrev = prevLineNumber;
                isUpdatePadding = false;
            }
        }
    }

    /**
     * Re-reads the completion preference on every cursor move and starts completion only when
     * Validator.isVerbTeXPro also returns true. Without that call, a panel already showing stays
     * open.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean enableCodeCompletion = shPref.getBoolean("prefEnableCodeCompletion", true);

        boolean isVerbTeXPro = Validator.isVerbTeXPro();
        if (isVerbTeXPro && enableCodeCompletion) startCodeCompletion(selStart);
    }

    /**
     * Mirror of nextSelectionCodeCompletion using the adapter's previous index.
     */
    public void prevSelectionCodeCompletion() {
        setSelectionCodeCompletion(codeCompletionAdapter.getPrevSelectionIndex());
    }

    @Override
    public void scrollViewChanged() {
        // Hide code completion when the scroll view changes
        hideCodeCompletion();
    }

    /**
     * Replaces the whole text, takes focus and puts the cursor at the start.
     */
    public void setEditorText(String s) {
        setText(s);
        this.requestFocus();
        setSelection(0);
    }

    /**
     * Reads the line number preference and sets the left padding: 6 dip without numbers, or 8 dip
     * plus the width of the last line number and a bar. Before a layout exists it uses the width
     * of "100|" instead. It also flags onDraw to recompute the padding.
     */
    public void setShowLineNumbers() {
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        isShowLineNumbers = shPref.getBoolean("prefEnableLineNumbers", true);

        float paddingLeft = margin6Dip;

        if(isShowLineNumbers){
            int lastLineNumber = getLastLineNumber();
            paddingLeft = (lastLineNumber != -1) ? margin8Dip + lineNumberPaint.measureText(lastLineNumber + "|") : margin8Dip + lineNumberPaint.measureText("100|");
        }

        setPadding((int) paddingLeft, (int) margin4Dip, (int) margin4Dip, (int) margin8Dip);
        isUpdatePadding = true;
    }

    /**
     * Only stores the flag; onDraw reads it on each draw.
     */
    public void setSyntaxHighlighting() {
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        isOnDrawHighlighting = shPref.getBoolean("prefEnableSyntaxHighlighting", true);
    }

    /**
     * Sizes the gutter font at three quarters of the text size in the same unit, for example 16 sp
     * text gives 12 sp numbers. It then flags a padding update, since digit widths change.
     */
    @Override
    public void setTextSize(int unit, float size) {
        // Line numbers are drawn a quarter smaller than the text
        float adaptableFootsize = (size / 4);
        float lineSize = size - adaptableFootsize;

        float lineNumberSize = TypedValue.applyDimension(unit, lineSize, getResources().getDisplayMetrics());
        lineFontSizeSp = lineNumberSize;
        lineNumberPaint.setTextSize(lineNumberSize);
        isUpdatePadding = true;

        // Default input
        super.setTextSize(unit, size);
    }
}
