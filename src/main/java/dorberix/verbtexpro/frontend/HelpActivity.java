package dorberix.verbtexpro.frontend;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.filefilter.ResourceFileFilter;

/**
 * @brief Help activity.
 *
 * Shows the help text.
 *
 */
public class HelpActivity extends BaseActivity {

    /**
     * Builds the help as one styled text: headings bold, descriptions plain, examples monospace.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        android.support.v7.app.a_2 actionbar = getSupportActionBar();
        actionbar.b(true);
        actionbar.a(true);

        String lblHelp = getString(R.string.lblHelp);
        String lblHelpDesc1 = getString(R.string.lblHelpDesc1);

        // The URL label is bolded like a heading and shown between the two parts of the
        // introduction.
        String lblHelpUrl = getString(R.string.lblHelpUrl);
        String lblHelpDesc2 = getString(R.string.lblHelpDesc2);
        SpannableString s1 = new SpannableString(lblHelp);
        // The span covers the whole heading, from 0 to length. EXCLUSIVE_EXCLUSIVE keeps text
        // joined at either edge unstyled.
        s1.setSpan(new StyleSpan(Typeface.BOLD), 0, s1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString s2 = new SpannableString(lblHelpUrl);
        s2.setSpan(new StyleSpan(Typeface.BOLD), 0, s2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpLocalMode = getString(R.string.lblHelpLocalMode);
        String lblHelpLocalModeDesc = getString(R.string.lblHelpLocalModeDesc);
        SpannableString s3 = new SpannableString(lblHelpLocalMode);
        s3.setSpan(new StyleSpan(Typeface.BOLD), 0, s3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpCloudMode = getString(R.string.lblHelpCloudMode);
        String lblHelpCloudModeDesc = getString(R.string.lblHelpCloudModeDesc);
        SpannableString s4 = new SpannableString(lblHelpCloudMode);
        s4.setSpan(new StyleSpan(Typeface.BOLD), 0, s4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpDeleteProject = getString(R.string.lblHelpDeleteProject);
        String lblHelpDeleteProjectDesc = getString(R.string.lblHelpDeleteProjectDesc);
        SpannableString s5 = new SpannableString(lblHelpDeleteProject);
        s5.setSpan(new StyleSpan(Typeface.BOLD), 0, s5.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpHotkeys = getString(R.string.lblHelpHotkeys);
        String lblHelpHotkeysDesc = getString(R.string.lblHelpHotkeysDesc);
        String lblHelpHotkeysExample = getString(R.string.lblHelpHotkeysExample);
        SpannableString s6 = new SpannableString(lblHelpHotkeys);
        s6.setSpan(new StyleSpan(Typeface.BOLD), 0, s6.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString s7 = new SpannableString(lblHelpHotkeysExample);
        // Examples use a monospace face so code and commands line up.
        s7.setSpan(new TypefaceSpan("monospace"), 0, s7.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpMakeIndex = getString(R.string.lblHelpMakeIndex);
        String lblHelpMakeIndexDesc = getString(R.string.lblHelpMakeIndexDesc);
        String lblHelpMakeIndexExample = getString(R.string.lblHelpMakeIndexExample);
        SpannableString s8 = new SpannableString(lblHelpMakeIndex);
        s8.setSpan(new StyleSpan(Typeface.BOLD), 0, s8.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString s9 = new SpannableString(lblHelpMakeIndexExample);
        s9.setSpan(new TypefaceSpan("monospace"), 0, s9.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpImportProject = getString(R.string.lblHelpImportProject);
        String lblHelpImportProjectDesc = getString(R.string.lblHelpImportProjectDesc);
        SpannableString s10 = new SpannableString(lblHelpImportProject);
        s10.setSpan(new StyleSpan(Typeface.BOLD), 0, s10.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpUploadFiles = getString(R.string.lblHelpUploadFiles);
        // The description is a template filled with the accepted extensions joined by ", ". For
        // two extensions A and B it gets "A, B".
        String lblHelpUploadFilesDesc = getString(R.string.lblHelpUploadFilesDescTemplate, TextUtils.join(", ", ResourceFileFilter.okFileExtensions));
        SpannableString s11 = new SpannableString(lblHelpUploadFiles);
        s11.setSpan(new StyleSpan(Typeface.BOLD), 0, s11.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpCustomTemplate = getString(R.string.lblHelpCustomTemplate);
        String lblHelpCustomTemplateDesc = getString(R.string.lblHelpCustomTemplateDesc);
        SpannableString s12 = new SpannableString(lblHelpCustomTemplate);
        s12.setSpan(new StyleSpan(Typeface.BOLD), 0, s12.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpFont = getString(R.string.lblHelpFont);
        String lblHelpFontDesc = getString(R.string.lblHelpFontDesc);
        String lblHelpFontExample = getString(R.string.lblHelpFontExample);
        SpannableString s13 = new SpannableString(lblHelpFont);
        s13.setSpan(new StyleSpan(Typeface.BOLD), 0, s13.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString s14 = new SpannableString(lblHelpFontExample);
        s14.setSpan(new TypefaceSpan("monospace"), 0, s14.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpChinesePdfTeX = getString(R.string.lblHelpChinesePdfTeX);
        String lblHelpChinesePdfTeXDesc = getString(R.string.lblHelpChinesePdfTeXDesc);
        String lblHelpChinesePdfTeXExample = getString(R.string.lblHelpChinesePdfTeXExample);
        SpannableString s15 = new SpannableString(lblHelpChinesePdfTeX);
        s15.setSpan(new StyleSpan(Typeface.BOLD), 0, s15.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString s16 = new SpannableString(lblHelpChinesePdfTeXExample);
        s16.setSpan(new TypefaceSpan("monospace"), 0, s16.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpChineseXeTeX = getString(R.string.lblHelpChineseXeTeX);
        String lblHelpChineseXeTeXDesc = getString(R.string.lblHelpChineseXeTeXDesc);
        String lblHelpChineseXeTeXExample = getString(R.string.lblHelpChineseXeTeXExample);
        SpannableString s17 = new SpannableString(lblHelpChineseXeTeX);
        s17.setSpan(new StyleSpan(Typeface.BOLD), 0, s17.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString s18 = new SpannableString(lblHelpChineseXeTeXExample);
        s18.setSpan(new TypefaceSpan("monospace"), 0, s18.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpAddCollaborator = getString(R.string.lblHelpAddCollaborator);
        String lblHelpAddCollaboratorDesc = getString(R.string.lblHelpAddCollaboratorDesc);
        SpannableString s19 = new SpannableString(lblHelpAddCollaborator);
        s19.setSpan(new StyleSpan(Typeface.BOLD), 0, s19.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpRemoveCollaborator = getString(R.string.lblHelpRemoveCollaborator);
        String lblHelpRemoveCollaboratorDesc = getString(R.string.lblHelpRemoveCollaboratorDesc);
        SpannableString s20 = new SpannableString(lblHelpRemoveCollaborator);
        s20.setSpan(new StyleSpan(Typeface.BOLD), 0, s20.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpContact = getString(R.string.lblHelpContact);
        String lblHelpContactDesc = getString(R.string.lblHelpContactDesc);
        SpannableString s21 = new SpannableString(lblHelpContact);
        s21.setSpan(new StyleSpan(Typeface.BOLD), 0, s21.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        /* @formatter:off */
        CharSequence styledText = TextUtils.concat(
                s1, lblHelpDesc1, s2, lblHelpDesc2,
                s3, lblHelpLocalModeDesc, s4, lblHelpCloudModeDesc, s5, lblHelpDeleteProjectDesc,
                s6, lblHelpHotkeysDesc, s7,
                s8, lblHelpMakeIndexDesc, s9,
                s10, lblHelpImportProjectDesc,
                s11, lblHelpUploadFilesDesc,
                s12, lblHelpCustomTemplateDesc,
                s13, lblHelpFontDesc, s14,
                s15, lblHelpChinesePdfTeXDesc, s16,
                s17, lblHelpChineseXeTeXDesc, s18,
                s19, lblHelpAddCollaboratorDesc,
                s20, lblHelpRemoveCollaboratorDesc,
                s21, lblHelpContactDesc);
        /* @formatter:on */

        final TextView tvHelp = (TextView) findViewById(R.id.tvHelp);
        // TextUtils.concat keeps each part's spans and adds no separators. Spacing and line breaks
        // must come from the strings, and argument order is display order.
        tvHelp.setText(styledText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored before initSpinner runs, so the inherited field already holds this
        // menu at that point.
        this.menu = menu;

        // The empty menu gives no items of its own beyond what initSpinner adds.
        getMenuInflater().inflate(R.menu.menu_empty, menu);

        initSpinner();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
