/*
 * List adapter for code completion suggestions that tracks one selected row and paints it
 * differently. Navigation calls getNextSelectionIndex and getPrevSelectionIndex, which keep the
 * index within the list, and getTexCommand returns the command at that index. getView colors the
 * prefix set through setPartialTexCommand. It also picks the selected and unselected background
 * colors by the app theme.
 */
package dorberix.verbtex.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.util.List;

import dorberix.verbnox.TexCommand;
import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.ThemeUtility;

@SuppressWarnings("ALL")
public class CodeCompletionAdapter extends ArrayAdapter<TexCommand> {
    /**
     * Same list object given to ArrayAdapter, so the selection index refers to the adapter's own
     * items.
     */
    List<TexCommand> items;
    String partialCmd = null;
    private int selectionIndex = 0;

    public CodeCompletionAdapter(@NonNull Context context,
                                 int resource,
                                 @NonNull List<TexCommand> objects) {
        super(context, resource, objects);
        items = objects;
    }

    public int getNextSelectionIndex() {
        if (items == null)
            return 0;
        // Stops at the last index: with 3 items, index 2 stays 2. An empty list leaves the index
        // unchanged.
        if (selectionIndex < items
                .size() - 1)
            selectionIndex++;
        return selectionIndex;
    }

    public int getPrevSelectionIndex() {
        if (items == null)
            return 0;
        // Stops at 0, so repeated calls at the top keep returning 0.
        if (selectionIndex > 0)
            selectionIndex--;
        return selectionIndex;
    }

    public TexCommand getTexCommand() {
        // Requires selectionIndex to be within the list; an empty list makes get throw
        // IndexOutOfBoundsException.
        return (this.items != null) ? this.items.get(selectionIndex) : null;
    }

    @SuppressLint("RestrictedApi")
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the row layout's root layout parameters are not
            // resolved against the list.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_code, null);
        }
        TexCommand texCommand = getItem(position);

        // Dark-theme defaults: the first color is the selected row's background, the second the
        // other rows', and the third the typed-prefix color.
        @ColorInt int classColor1 = Color.parseColor("#5c6bc0");
        @ColorInt int classColor2 = Color.parseColor("#303f9f");
        @ColorInt int parameterColor = Color.parseColor("#9fa8da");

        // The light theme swaps in paler backgrounds and a darker prefix color.
        if (ThemeUtility.getAppTheme(PreferenceManager.
                getDefaultSharedPreferences(getContext())) == R.style.AppThemeLight) {
            classColor1 = Color.parseColor("#c5cae9");
            classColor2 = Color.parseColor("#e8eaf6");
            parameterColor = Color.parseColor("#5c6bc0");
        }

        if (texCommand != null) {
            TextView textView = convertView.findViewById(R.id.li_code);
            if (textView != null) {
                Spannable textCommand = new SpannableString(texCommand.getCommand());
                if (this.partialCmd != null) {
                    // Colors the first partialCmd.length() characters, assuming the command starts
                    // with the typed text. For example, "\sec" colors 4 characters of "\section".
                    // A prefix longer than the command makes setSpan throw.
                    textCommand.setSpan(new ForegroundColorSpan(parameterColor), 0, this.partialCmd.length(), 33);
                }
                textView.setText(textCommand);
            }
        }


        // Sets the background on every row, recycled ones included, so a reused view never keeps a
        // stale highlight.
        if (position == this.selectionIndex) {
            convertView.setBackgroundColor(classColor1);
        } else {
            convertView.setBackgroundColor(classColor2);
        }
        return convertView;
    }

    /**
     * Null turns prefix coloring off.
     */
    public void setPartialTexCommand(String partialCmd) {
        this.partialCmd = partialCmd;
    }

    /**
     * No range check here; the caller must keep the index valid before calling getTexCommand.
     */
    public void setSelection(int index) {
        this.selectionIndex = index;
    }
}
