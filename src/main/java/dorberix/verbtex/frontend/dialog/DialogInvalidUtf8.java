/*
 * Tells the user which documents contain invalid UTF-8 and passes their choice to the editor
 * fragment in the flRoot container. The names come from the "invalidUtf8DocumentNames" argument
 * list and are joined into the message template. The convert button calls convertInvalidUtf8 and
 * the cancel button calls ignoreInvalidUtf8 on that fragment. An exception from either call is
 * logged, and the dialog is then dismissed.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.frontend.fragment.EditorFragment;

public class DialogInvalidUtf8 extends DialogFragment {
    private final static ILogger logger = LogManager.getLogger();

    /**
     * Takes whatever fragment currently sits in flRoot of the parent fragment manager and returns
     * null unless it is an EditorFragment.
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
        View view = inflater.inflate(R.layout.dialog_invalid_utf8, container);
        Bundle bundle = getArguments();
        // The list falls back to empty both when there are no arguments and when the key is
        // missing, so join never receives null. For example, names "a.tex" and "b.tex" are joined
        // as "a.tex, b.tex".
        ArrayList<String> invalidUtf8DocumentNames = new ArrayList<>();
        if(bundle != null) {
            invalidUtf8DocumentNames = bundle.getStringArrayList("invalidUtf8DocumentNames");
        }
        if (invalidUtf8DocumentNames == null) {
            invalidUtf8DocumentNames = new ArrayList<>();
        }
        ((TextView)view.findViewById(R.id.tvMessage)).setText(getString(R.string.invalidUtf8Template, TextUtils.join(", ", invalidUtf8DocumentNames)));
        view.findViewById(R.id.btnConvert).setOnClickListener(v -> {
            try {
                EditorFragment fragment = getEditorFragment();
                // Returning here also skips the dismiss call below, so the dialog stays shown when
                // no editor is in flRoot.
                if (fragment == null) {
                    return;
                }
                fragment.convertInvalidUtf8();
            } catch (Exception ex) {
                logger.error("Could not convert invalid UTF-8 characters: " + ex.getMessage());
            }
            dismiss();
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            try {
                EditorFragment fragment = getEditorFragment();
                if (fragment == null) {
                    return;
                }
                fragment.ignoreInvalidUtf8();
            } catch (Exception ex) {
                logger.error("Could not ignore invalid UTF-8 characters: " + ex.getMessage());
            }
            dismiss();
        });
        return view;
    }
}
