/*
 * Lets the user resolve the remote editor's merge conflicts one document at a time. The conflict
 * list and the selected index live on the EditorRemoteFragment in flRoot. The single-choice list
 * writes that index and both buttons read it back. Taking the server version reloads the document
 * through GetDocumentContentRemoteTask and pushes the text into the editor; taking the local
 * version only adopts the conflict's timestamp. Either path removes the resolved entry, dismisses,
 * and either shows a new dialog for the remaining conflicts or saves the fragment once none are
 * left.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.MergeConflictData;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.remote.GetDocumentContentRemoteTask;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.fragment.remote.EditorRemoteFragment;

public class DialogMergeResolve extends DialogFragment {

    /**
     * Returns the fragment in flRoot only if it is an EditorRemoteFragment, and null otherwise.
     */
    private EditorRemoteFragment getEditorFragment() {
        Fragment fragment = getParentFragmentManager().findFragmentById(R.id.flRoot);
        if (fragment instanceof EditorRemoteFragment) {
            return (EditorRemoteFragment) fragment;
        } else {
            return null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setTitle(R.string.resolveMergeConflicts);

        LinearLayout ll = new LinearLayout(builder.getContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        final EditorRemoteFragment fragment = getEditorFragment();

        // build options
        final ArrayList<MergeConflictData> mergeConflictData = fragment.getMergeConflictData();
        // Items are built in list order, so the index the choice list reports matches positions in
        // mergeConflictData.
        CharSequence[] items = new CharSequence[mergeConflictData.size()];
        for (int i = 0; i < mergeConflictData.size(); i++) {
            items[i] = mergeConflictData.get(i).getName();
        }
        // Item 0 is shown as checked, but the fragment's index changes only on a tap. Both
        // resolution paths set the index to 0 before opening the next dialog, so the check mark
        // and the index agree.
        builder.setSingleChoiceItems(items, 0, (dialog, which) -> fragment.setCurrentMergeConflictIndex(which));

        final ProjectBase currentProject = fragment.getCurrentProject();

        // create take server button
        Button takeServer = (Button) getActivity().getLayoutInflater().inflate(R.layout.template_button, null);
        takeServer.setOnClickListener(v -> {
            final MergeConflictData mergeItem = mergeConflictData.get(fragment.getCurrentMergeConflictIndex());
            long documentId = mergeItem.getId();
            final Document mergeDoc = currentProject.getDocumentById(documentId);
            // The local text is kept so it can be put back if loading from the server fails.
            final String localText = mergeDoc != null ? mergeDoc.getText() : null;
            if (mergeDoc != null) {
                mergeDoc.setText(Constant.CHARACTER_EMPTY);
            }
            GetDocumentContentRemoteTask getDocumentContentRemoteTask = new GetDocumentContentRemoteTask(Remote.getInstance(getContext()));
            // The callback carries no value; on success the code reads the loaded text back from
            // mergeDoc.
            getDocumentContentRemoteTask.start(new Document[]{mergeDoc}, new BaseAsyncCallback<Void>() {
                @Override
                public void onResult(Void unused, Exception ex) {
                    // On failure the old text returns, the conflict stays in the list and the
                    // dialog stays open.
                    if (ex != null) {
                        if (mergeDoc != null) {
                            mergeDoc.setText(localText);
                        }
                        Toast.makeText(getContext(), getString(R.string.errorCouldntLoadDocument), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    fragment.setDocumentTextById(mergeDoc.getId(), mergeDoc.getText());
                    // The visible editor text is replaced only when the resolved document is the
                    // one currently shown. Otherwise only the stored text is updated through
                    // setDocumentTextById.
                    if (fragment.getCurrentDocument().getId() == mergeDoc.getId()) {
                        fragment.setText(mergeDoc.getText());
                    }
                    // Removal is by object here and by index in the local path; both remove the
                    // entry just resolved.
                    mergeConflictData.remove(mergeItem);
                    dismiss();
                    // Example: with three conflicts, resolving one leaves two, so the index is
                    // reset to 0 and a new dialog opens. Resolving the last one calls save
                    // instead.
                    if (mergeConflictData.size() > 0) {
                        fragment.setCurrentMergeConflictIndex(0);

                        FragmentManager fragmentManager = getFragmentManager();
                        // Without a fragment manager the next dialog cannot be shown, and this
                        // path does not save either.
                        if (fragmentManager == null) {
                            return;
                        } else {
                            DialogMergeResolve dialogMergeResolve = new DialogMergeResolve();
                            dialogMergeResolve.show(fragmentManager, "DialogMergeResolve");
                        }
                    } else {
                        fragment.save();
                    }
                }
            });
        });
        takeServer.setText(R.string.takeServerVersion);
        // Weight 1 on both buttons splits the row's spare width equally between them.
        takeServer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // create take local button
        Button takeLocal = (Button) getActivity().getLayoutInflater().inflate(R.layout.template_button, null);
        takeLocal.setOnClickListener(v -> {
            MergeConflictData mergeConflictDataItem = mergeConflictData.get(fragment.getCurrentMergeConflictIndex());
            Document mergeDoc = currentProject.getDocumentById(mergeConflictDataItem.getId());
            // Keeping the local version leaves the document text untouched and only takes the
            // timestamp from the conflict data.
            mergeDoc.setTimestamp(mergeConflictDataItem.getTimestamp());
            mergeConflictData.remove(fragment.getCurrentMergeConflictIndex());
            dismiss();
            if (mergeConflictData.size() > 0) {
                fragment.setCurrentMergeConflictIndex(0);
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager == null) {
                    return;
                } else {
                    DialogMergeResolve dialogMergeResolve = new DialogMergeResolve();
                    dialogMergeResolve.show(fragmentManager, "DialogMergeResolve");
                }
            } else {
                fragment.save();
            }
        });
        takeLocal.setText(R.string.takeLocalVersion);
        takeLocal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // create horizontal button layout
        LinearLayout l = new LinearLayout(builder.getContext());
        // Converts 8 dp to pixels for the screen density; for example, density 2.0 gives 16 px.
        // There is no bottom padding.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        l.setPadding(padding, padding, padding, 0);
        l.setOrientation(LinearLayout.HORIZONTAL);

        // add buttons to horizontal layout
        l.addView(takeServer);
        l.addView(takeLocal);

        // add horizontal layout to main layout
        ll.addView(l);

        builder.setView(ll);
        return builder.create();
    }
}
