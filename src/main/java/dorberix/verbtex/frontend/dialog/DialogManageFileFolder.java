/*
 * The editor fragment is looked up once when the view is created, while the host activity is
 * checked only at click time, so either host can receive the result. The text field is filled from
 * the stored preference unless the stored value is the bare separator. On confirm, the typed name
 * is normalized and the dialog is dismissed. The name is then either saved and followed by the
 * host's file dialog, or rejected with a toast.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.frontend.fragment.EditorFragment;
import dorberix.verbtex.frontend.local.LocalManageFilesActivity;

/**
 * Asks for a subfolder, stores it in "prefManageFilesFolder" and then opens the system file dialog
 * of the editor fragment, or of the LocalManageFilesActivity that shows it.
 */
public class DialogManageFileFolder extends DialogFragment {
    /**
     * Returns the fragment in flRoot of the parent fragment manager only if it is an
     * EditorFragment, and null otherwise.
     */
    private EditorFragment getEditorFragment() {
        Fragment fragment = getParentFragmentManager().findFragmentById(R.id.flRoot);
        if (fragment instanceof EditorFragment) {
            return (EditorFragment) fragment;
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_manage_file_folder, container);
        // Looked up once when the view is created; the click handler only dismisses if it was
        // null and no LocalManageFilesActivity shows the dialog.
        final EditorFragment fragment = getEditorFragment();
        final EditText etSubfolder = view.findViewById(R.id.etSubfolder);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        // restore last selected
        String storedSubfolderName = settings.getString("prefManageFilesFolder", null);
        // A stored bare separator is not copied into the field, so the field stays as inflated in
        // that case.
        if (storedSubfolderName != null && !storedSubfolderName.equals(Constant.CHARACTER_SEPARATOR)) {
            etSubfolder.setText(storedSubfolderName);
        }

        view.findViewById(R.id.btnChooseFile).setOnClickListener(v -> {
            // Passing this check guarantees that when fragment is null the activity is a
            // LocalManageFilesActivity, which makes the cast in the else branch below hold.
            if (fragment == null && !(getActivity() instanceof LocalManageFilesActivity)) {
                dismiss();
                return;
            }
            String subfolderName = etSubfolder.getText().toString().trim();
            // Backslashes become the separator so that both slash styles are accepted. The second
            // trim removes spaces that the replacement may have left at the ends.
            subfolderName = subfolderName.replace(Constant.CHARACTER_BACKSLASH, Constant.CHARACTER_SEPARATOR).trim();
            subfolderName = StringUtility.trimSlash(subfolderName);
            // Whatever trimSlash returns, the value ends with the separator before validation,
            // which is also the form that gets stored.
            if (!subfolderName.endsWith(Constant.CHARACTER_SEPARATOR)) {
                subfolderName += Constant.CHARACTER_SEPARATOR;
            }
            // The dialog closes before validation, so for an invalid name the toast is the only
            // feedback.
            dismiss();
            if (Validator.isValidFolderName(subfolderName)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("prefManageFilesFolder", subfolderName);
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                editor.apply();
                if (fragment != null) fragment.showSystemFileDialog();
                else ((LocalManageFilesActivity) getActivity()).showSystemFileDialog();
            } else {
                Toast.makeText(getActivity(), getString(R.string.invalidSubfolderName), Toast.LENGTH_LONG).show();
            }
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
        return view;
    }
}
