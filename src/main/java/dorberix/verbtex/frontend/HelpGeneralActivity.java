/*
 * Builds the general help screen as one styled block of text. Each topic heading is read from a
 * string resource and wrapped in a bold span, code examples get a monospace span, and descriptions
 * stay plain. All the pieces are then joined in one fixed order with TextUtils.concat, which keeps
 * each piece's spans, and the result is set on the tvHelp TextView. onCreateView only inflates the
 * layout and onViewCreated does all the filling, so the text is rebuilt whenever the fragment's
 * view is recreated.
 */
package dorberix.verbtex.frontend;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import dorberix.verbtex.R;

/**
 * Extends Fragment, so it supplies a view to whatever hosts it and has no window of its own.
 */
public class HelpGeneralActivity extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; attaching it here as well would give the view a parent too early.
        return inflater.inflate(R.layout.help_general, container, false);
    }

    /**
     * Runs after onCreateView has returned, so the fragment is attached to a context that
     * getString can use and the inflated view already contains tvHelp.
     */
    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The intro comes in four pieces so that the URL in the middle can be bolded on its own
        // while the two description parts around it stay plain.
        String lblHelp = getString(R.string.lblHelp);
        String lblHelpDesc1 = getString(R.string.lblHelpDesc1);
        String lblHelpUrl = getString(R.string.lblHelpUrl);
        String lblHelpDesc2 = getString(R.string.lblHelpDesc2);
        Spannable bold = new SpannableString(lblHelp);
        // The span runs from 0 to the full length, so the whole heading is bold; an empty resource
        // string yields a zero-length span, which is allowed.
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable boldHelpUrl = new SpannableString(lblHelpUrl);
        boldHelpUrl.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpUrl.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpLocalMode = getString(R.string.lblHelpLocalMode);
        String lblHelpLocalModeDesc = getString(R.string.lblHelpLocalModeDesc);
        Spannable boldLocalMode = new SpannableString(lblHelpLocalMode);
        boldLocalMode.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpLocalMode.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpCloudMode = getString(R.string.lblHelpCloudMode);
        String lblHelpCloudModeDesc = getString(R.string.lblHelpCloudModeDesc);
        Spannable boldCloudMode = new SpannableString(lblHelpCloudMode);
        boldCloudMode.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpCloudMode.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpDeleteProject = getString(R.string.lblHelpDeleteProject);
        String lblHelpDeleteProjectDesc = getString(R.string.lblHelpDeleteProjectDesc);
        Spannable boldDeleteProject = new SpannableString(lblHelpDeleteProject);
        boldDeleteProject.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpDeleteProject.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Sections that have an Example resource get a third piece in monospace, placed after the
        // description in the final concat.
        String lblHelpHotkeys = getString(R.string.lblHelpHotkeys);
        String lblHelpHotkeysDesc = getString(R.string.lblHelpHotkeysDesc);
        String lblHelpHotkeysExample = getString(R.string.lblHelpHotkeysExample);
        Spannable boldHotkeys = new SpannableString(lblHelpHotkeys);
        boldHotkeys.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpHotkeys.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // TypefaceSpan with the family name "monospace" picks the system fixed-width font, so the
        // characters in the example line up in columns.
        Spannable monoHotkeysExample = new SpannableString(lblHelpHotkeysExample);
        monoHotkeysExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpHotkeysExample.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpMakeIndex = getString(R.string.lblHelpMakeIndex);
        String lblHelpMakeIndexDesc = getString(R.string.lblHelpMakeIndexDesc);
        String lblHelpMakeIndexExample = getString(R.string.lblHelpMakeIndexExample);
        Spannable boldMakeIndex = new SpannableString(lblHelpMakeIndex);
        boldMakeIndex.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpMakeIndex.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable monoMakeIndexExample = new SpannableString(lblHelpMakeIndexExample);
        monoMakeIndexExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpMakeIndexExample.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpImportProject = getString(R.string.lblHelpImportProject);
        String lblHelpImportProjectDesc = getString(R.string.lblHelpImportProjectDesc);
        Spannable boldImportProject = new SpannableString(lblHelpImportProject);
        boldImportProject.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpImportProject.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpUploadFiles = getString(R.string.lblHelpUploadFiles);
        // This description is appended exactly as retrieved, with no format arguments filled in;
        // only the version string below is formatted.
        String lblHelpUploadFilesDescTemplate = getString(R.string.lblHelpUploadFilesDescTemplate);
        Spannable boldUploadFiles = new SpannableString(lblHelpUploadFiles);
        boldUploadFiles.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpUploadFiles.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpCustomProjectTemplate = getString(R.string.lblHelpCustomProjectTemplate);
        String lblHelpCustomProjectTemplateDesc = getString(R.string.lblHelpCustomProjectTemplateDesc);
        Spannable boldCustomProjectTemplate = new SpannableString(lblHelpCustomProjectTemplate);
        boldCustomProjectTemplate.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpCustomProjectTemplate.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpCustomTemplate = getString(R.string.lblHelpCustomTemplate);
        String lblHelpCustomTemplateDesc = getString(R.string.lblHelpCustomTemplateDesc);
        Spannable boldCustomTemplate = new SpannableString(lblHelpCustomTemplate);
        boldCustomTemplate.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpCustomTemplate.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpFont = getString(R.string.lblHelpFont);
        String lblHelpFontDesc = getString(R.string.lblHelpFontDesc);
        String lblHelpFontExample = getString(R.string.lblHelpFontExample);
        Spannable boldFont = new SpannableString(lblHelpFont);
        boldFont.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpFont.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable monoFontExample = new SpannableString(lblHelpFontExample);
        monoFontExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpFontExample.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpChinesePdfTex = getString(R.string.lblHelpChinesePdfTeX);
        String lblHelpChinesePdfTexDesc = getString(R.string.lblHelpChinesePdfTeXDesc);
        String lblHelpChinesePdfTexExample = getString(R.string.lblHelpChinesePdfTeXExample);
        Spannable boldChinesePdfTex = new SpannableString(lblHelpChinesePdfTex);
        // The end index comes from the spannable rather than the string, but the two lengths are
        // equal because the SpannableString holds the same characters, so the whole heading is
        // bold, as in the other sections.
        boldChinesePdfTex.setSpan(new StyleSpan(Typeface.BOLD), 0, boldChinesePdfTex.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable monoChinesePdfTexExample = new SpannableString(lblHelpChinesePdfTexExample);
        monoChinesePdfTexExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpChinesePdfTexExample.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpChineseXeTeX = getString(R.string.lblHelpChineseXeTeX);
        String lblHelpChineseXeTeXDesc = getString(R.string.lblHelpChineseXeTeXDesc);
        String lblHelpChineseXeTeXExample = getString(R.string.lblHelpChineseXeTeXExample);
        Spannable boldChineseXeTeX = new SpannableString(lblHelpChineseXeTeX);
        boldChineseXeTeX.setSpan(new StyleSpan(Typeface.BOLD), 0, boldChineseXeTeX.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Spannable monoChineseXeTeXExample = new SpannableString(lblHelpChineseXeTeXExample);
        monoChineseXeTeXExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpChineseXeTeXExample.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpAddCollaborator = getString(R.string.lblHelpAddCollaborator);
        String lblHelpAddCollaboratorDesc = getString(R.string.lblHelpAddCollaboratorDesc);
        Spannable boldAddCollaborator = new SpannableString(lblHelpAddCollaborator);
        boldAddCollaborator.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpAddCollaborator.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpRemoveCollaborator = getString(R.string.lblHelpRemoveCollaborator);
        String lblHelpRemoveCollaboratorDesc = getString(R.string.lblHelpRemoveCollaboratorDesc);
        Spannable boldRemoveCollaborator = new SpannableString(lblHelpRemoveCollaborator);
        boldRemoveCollaborator.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpRemoveCollaborator.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lblHelpContact = getString(R.string.lblHelpContact);
        String lblHelpContactDesc = getString(R.string.lblHelpContactDesc);
        Spannable boldContact = new SpannableString(lblHelpContact);
        boldContact.setSpan(new StyleSpan(Typeface.BOLD), 0, lblHelpContact.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The two-argument getString substitutes the given literal into the resource's format
        // placeholder; the result closes the text with no style applied.
        String lblHelpVersion = getString(R.string.lblHelpVersion, "4.7.6");

        // The argument order sets the display order. concat inserts no separators, so any spacing
        // or line breaks between a heading and its description must come from the resource strings
        // themselves.
        CharSequence cstHelp =
            TextUtils.concat(bold, lblHelpDesc1, boldHelpUrl, lblHelpDesc2, boldLocalMode, lblHelpLocalModeDesc,
                boldCloudMode, lblHelpCloudModeDesc, boldDeleteProject, lblHelpDeleteProjectDesc, boldHotkeys,
                lblHelpHotkeysDesc, monoHotkeysExample, boldMakeIndex, lblHelpMakeIndexDesc, monoMakeIndexExample,
                boldImportProject, lblHelpImportProjectDesc, boldUploadFiles, lblHelpUploadFilesDescTemplate,
                boldCustomProjectTemplate, lblHelpCustomProjectTemplateDesc, boldCustomTemplate,
                lblHelpCustomTemplateDesc, boldFont, lblHelpFontDesc, monoFontExample, boldChinesePdfTex,
                lblHelpChinesePdfTexDesc, monoChinesePdfTexExample, boldChineseXeTeX, lblHelpChineseXeTeXDesc,
                monoChineseXeTeXExample, boldAddCollaborator, lblHelpAddCollaboratorDesc, boldRemoveCollaborator,
                lblHelpRemoveCollaboratorDesc, boldContact, lblHelpContactDesc, lblHelpVersion);

        ((TextView) view.findViewById(R.id.tvHelp)).setText(cstHelp);
    }
}
