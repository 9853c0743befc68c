/*
 * Lists TeX command suggestions for code completion and keeps a selection cursor over them.
 * getNextSelectionIndex and getPrevSelectionIndex move the cursor within the list bounds, and
 * getTexCommand returns the command under it. getView paints the row at the cursor with a stronger
 * background. setPartialTexCommand records the typed prefix so that each row colours that many
 * leading characters. The cursor indexes the list passed to the constructor.
 */
package dorberix.verbtexpro.editor;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.ThemeUtility;

public class CodeCompletionAdapter extends ArrayAdapter<TexCommand> {

    List<TexCommand> items      = null;
    String           partialCmd = null;

    private int selectionIndex = 0;

    public CodeCompletionAdapter(Context context, int textViewResourceId,
                                 List<TexCommand> objects) {
        super(context, textViewResourceId, objects);
        items = objects;
    }

    /**
     * Stops at the last index, so with 3 items calls from 0 give 1, 2, 2. An empty list returns 0
     * without moving.
     */
    public int getNextSelectionIndex() {
        if (items == null)
            return 0;
        if (selectionIndex < (items.size() - 1))
            selectionIndex++;

        return selectionIndex;
    }

    /**
     * Stops at 0, so calls from index 2 give 1, 0, 0.
     */
    public int getPrevSelectionIndex() {
        if (items == null)
            return 0;
        if (selectionIndex > 0)
            selectionIndex--;
        return selectionIndex;
    }

    public TexCommand getTexCommand() {
        if (items != null) {
            return items.get(selectionIndex);
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.list_item_code, null);
        }
        TexCommand texCommand = getItem(position);

        // Colours for any theme other than AppThemeLight, which swaps in paler backgrounds and a
        // darker prefix colour.
        int selColor = Color.parseColor("#5c6bc0");
        int itemColor = Color.parseColor("#303f9f");
        int partialColor = Color.parseColor("#9fa8da");

        int theme = ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(getContext()));
        if(theme == R.style.AppThemeLight) {
            selColor = Color.parseColor("#c5cae9");
            itemColor = Color.parseColor("#e8eaf6");
            partialColor = Color.parseColor("#5c6bc0");;
        }

        if (texCommand != null) {
            TextView tt = (TextView) v.findViewById(R.id.li_code);
            if (tt != null) {
                // get command
                String cmd = texCommand.getCommand();
                Spannable sbt = new SpannableString(cmd);

                // Colours the first partialCmd.length() characters. The command must start with
                // the typed prefix and be at least as long as it.
                if (partialCmd != null) {
                    sbt.setSpan(new ForegroundColorSpan(partialColor), 0, partialCmd.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
                tt.setText(sbt);
            }
        }
        // Sets the background on every row because recycled views keep their previous colour.
        if (position == this.selectionIndex) {
            v.setBackgroundColor(selColor);
        } else {
            v.setBackgroundColor(itemColor);
        }
        return v;
    }

    public void setPartialTexCommand(String s) {
        this.partialCmd = s;
    }

    /**
     * No range check is made here, so getTexCommand depends on the caller passing an index inside
     * the list.
     */
    public void setSelection(int index) {
        selectionIndex = index;
    }

}
