/*
 * Shows a dialog that reads a document name and an optional subfolder, normalizes and validates
 * both, and hands them to the editor fragment in the root container. That editor fragment is
 * looked up once, when the view is built, and is captured by the add button's listener, so a
 * fragment swapped in later is not seen. Every path through the add handler dismisses the dialog
 * before validation, so an invalid name or folder is reported only by a toast.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.frontend.fragment.EditorFragment;

/**
 * This dialog handles the addition of a new document, asking for a name of the
 * new file.
 *
 */
public class DialogAddDocument extends DialogFragment {

    /**
     * Returns the fragment currently in the R.id.flRoot container only when it is an
     * EditorFragment, otherwise null; a null result makes the add button just close the dialog.
     */
    private EditorFragment getEditorFragment() {
        Fragment fragment = getParentFragmentManager().findFragmentById(R.id.flRoot);
        return (fragment instanceof EditorFragment) ? (EditorFragment) fragment : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_document, container);

        EditorFragment editorFragment = getEditorFragment();

        Button okButton = view.findViewById(R.id.btnAdd);
        okButton.setOnClickListener(v -> {
            // Reason: dialog might not be visible anymore.
            View currentView = getView();
            if (currentView == null) {
                dismiss();
                return;
            }

            Toast toast;

            if (editorFragment == null) {
                dismiss();
                return;
            }

            EditText editText = currentView.findViewById(R.id.etAddDocument);
            String filename = editText.getText().toString().trim();

            EditText editTextSubfolder = currentView.findViewById(R.id.etAddSubfolder);
            // Backslashes are turned into the separator character, so a folder typed with either
            // kind of slash is handled in the same form before the trailing separator is ensured
            // below.
            String subfolder = editTextSubfolder.getText().toString().trim().replace(Constant.CHARACTER_BACKSLASH, Constant.CHARACTER_SEPARATOR).trim();
            // Ensure the subfolder is seperated with a slash from the document.
            subfolder = subfolder.endsWith(Constant.CHARACTER_SEPARATOR) ? subfolder : subfolder + Constant.CHARACTER_SEPARATOR;
            subfolder = StringUtility.trimSlash(subfolder);

            // Dismissing here, before validation, means a rejected name also closes the dialog;
            // the user sees only the toast and has to open the dialog again.
            dismiss();

            if (Validator.isValidFileName(filename)) {
                if (Validator.isValidFolderName(subfolder)) {
                    // Names already ending in Constant.DOCUMENT_TEX or Constant.DOCUMENT_BIB are
                    // kept as they are; any other name, such as "chapter1", gets DOCUMENT_TEX
                    // appended.
                    boolean appendExtension = !(filename.endsWith(Constant.DOCUMENT_TEX) || filename.endsWith(Constant.DOCUMENT_BIB));
                    filename = appendExtension ? filename + Constant.DOCUMENT_TEX : filename;
                    editorFragment.addDocument(filename, subfolder);
                    return;
                } else {
                    // The folder is checked only after the file name has passed, so when both are
                    // invalid the user sees just the name message.
                    toast = Toast.makeText(getActivity(), R.string.invalidSubfolderName, Toast.LENGTH_LONG);
                }
            } else {
                // The minimum length the validator checks fills the format argument of the message.
                toast = Toast.makeText(getActivity(), getString(R.string.invalidDocumentNameTheProjectMustBeAtLeastCharactersLong, Constant.MIN_DOCUMENTNAME_LENGTH), Toast.LENGTH_LONG);
            }

            toast.show();
        });

        Button cancelButton = view.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(v -> dismiss());

        return view;
    }

}
