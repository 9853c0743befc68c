/*
 * Confirms removal of a document whose path arrives in the "name" argument. On yes it passes that
 * path to the EditorFragment in the R.id.flRoot container; build the dialog through createInstance
 * so the argument is set.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.fragment.EditorFragment;

public class DialogRemoveDocument extends DialogFragment {
    public static DialogRemoveDocument createInstance(String filePath) {
        Bundle bundle = new Bundle();
        bundle.putString("name", filePath);

        DialogRemoveDocument instance = new DialogRemoveDocument();
        instance.setArguments(bundle);

        return instance;
    }

    /**
     * Returns null when the container holds no fragment or holds a fragment of another type.
     */
    private EditorFragment getEditorFragment() {
        // Retrieve 'document' fragment
        Fragment fragment = getParentFragmentManager().findFragmentById(R.id.flRoot);

        if (fragment instanceof EditorFragment) {
            return (EditorFragment) fragment;
        }

        return null;
    }

    public View onCreateView (LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_remove_document, container);

        // The editor is looked up once, when the view is built, and the yes handler keeps using
        // that reference.
        final EditorFragment editorFragment = this.getEditorFragment();

        // If the editor or the arguments are missing, the dialog still closes but nothing is
        // removed.
        view.findViewById(R.id.btnYes).setOnClickListener(v -> {
            if (editorFragment != null) {
                Bundle bundle = getArguments();

                if (bundle != null) {
                    editorFragment.removeDocument(bundle.getString("name", null));
                }
            }

            dismiss();
        });

        view.findViewById(R.id.btnNo).setOnClickListener(v -> dismiss());

        return view;
    }
}
