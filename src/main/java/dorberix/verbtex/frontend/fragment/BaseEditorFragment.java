package dorberix.verbtex.frontend.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.EditorActivity;
import dorberix.verbtex.frontend.remote.RemoteLoginRegisterActivity;

/**
 * Superclass for all editors fragments.
 */
public abstract class BaseEditorFragment extends Fragment {
    /**
     * The one wait dialog owned by this fragment. showDialog replaces it and dismissDialog clears
     * it.
     */
    private Dialog dialog = null;

    private static final ILogger logger = LogManager.getLogger();

    protected Menu menu;

    protected static final Gson SERIALIZER = new Gson();

    /**
     * Tries to close the {@link androidx.fragment.app.FragmentActivity} hosting the fragment.
     */
    protected void closeActivity() {
        Activity activity = getActivity();

        if (activity != null)
            activity.finish();
        else
            logger.error("[closeActivity] Can't close activity. Activity is not available.");
    }

    /**
     * Tries to close the current dialog.
     */
    protected void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                logger.error(e, "Could not close dialog");
            } finally {
                // Cleared in finally, so even a dismiss that throws leaves no stale reference for
                // the next showDialog.
                dialog = null;
            }
        }
    }

    /**
     * Returns the currently loaded {@link dorberix.verbtex.domain.ProjectBase}.
     *
     * @return The currently loaded project.
     */
    public ProjectBase getCurrentProject() {
        // Assumes the host is an EditorActivity, since any other host fails the cast. Returns null
        // while detached.
        if (getActivity() != null)
            return ((EditorActivity) getActivity()).getCurrentProject();
        else
            logger.error("[getCurrentProject] Can't get current project. Activity is not available.");

        return null;
    }

    /**
     * Returns the maximum number opened documents.
     *
     * @return The maximum number opened documents.
     */
    protected int getLimitDocument() {
        if (getActivity() != null)
            return ((EditorActivity) getActivity()).getLimitDocument();
        else
            logger.error("[getLimitDocument] Can't get limit document. Activity is not available.");

        // Zero when no activity is attached.
        return 0;
    }

    /**
     * Redirects the user to the login.
     */
    protected void redirectToLogin() {
        Intent intent = new Intent(VerbTexApplication.getAppContext(), RemoteLoginRegisterActivity.class);
        // If the login activity is already in the task, the activities above it are finished
        // instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Sets the reference to the currently loaded {@link dorberix.verbtex.domain.ProjectBase}.
     *
     * @param currentProject The currently loaded project.
     */
    public void setCurrentProject(ProjectBase currentProject) {
        if (getActivity() != null)
            ((EditorActivity) getActivity()).setCurrentProject(currentProject);
        else
            logger.error("[setCurrentProject] Can't set current project. Activity is not available.");
    }

    /**
     * Shows the dialog.
     *
     * @param idDialogText Resource id for the text to show in dialog.
     */
    protected void showDialog(int idDialogText) {
        // Dismisses the previous wait dialog first so only one is open. Its reference is
        // overwritten below.
        if (dialog != null) {
            dialog.dismiss();
        }

        Context context = getContext();

        if (context == null)
            return;

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Inflated without a parent because the dialog takes the view as its content.
        View dialogView = layoutInflater.inflate(R.layout.dialog_wait, null);

        TextView tvDialogText = dialogView.findViewById(R.id.tvProgress);
        tvDialogText.setText(idDialogText);

        dialog = new Dialog(context);

        dialog.setContentView(dialogView);

        // Back and outside touches cannot close it. Only dismissDialog or a later showDialog
        // removes it.
        dialog.setCancelable(false);

        dialog.show();
    }

    /**
     * Shows the {@link Fragment} with the specified {@link Bundle}.
     *
     * @param fragment The {@link Fragment} to show.
     * @param transferData The {@link Bundle} with transfer data.
     * @param tag The tag of the {@link Fragment}.
     */
    protected void showFragment(BaseEditorFragment fragment, Bundle transferData, String tag) {
        // Arguments are attached before the transaction so the new fragment can read them once
        // added.
        fragment.setArguments(transferData);

        FragmentManager manager = getFragmentManager();

        if (manager != null) {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            // Replaces whatever occupies flRoot. commit throws IllegalStateException once the host
            // state is saved, and callers catch this.
            fragmentTransaction.replace(R.id.flRoot, fragment, tag);
            fragmentTransaction.commit();
        } else {
            logger.error("Can't load fragment manager.");
        }
    }

    /**
     * Shows a {@link android.widget.Toast} with a message from a resource.
     *
     * @param resourceId The resource id of the text to show in {@link android.widget.Toast}.
     */
    protected void showToast(int resourceId) {
        // Prefers the application context so a toast still shows while the fragment is detached.
        // Nothing is shown if both contexts are null.
        Context context = VerbTexApplication.getAppContext();

        if (context == null)
            context = getContext();

        if (context == null)
            return;

        Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a {@link android.widget.Toast} with the specified text.
     *
     * @param toastText The text to show in {@link android.widget.Toast}.
     */
    protected void showToast(String toastText) {
        Context context = VerbTexApplication.getAppContext();

        if (context == null)
            context = getContext();

        if (context == null)
            return;

        Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tries to show a dialog with the specified {@link DialogFragment}.
     *
     * @param dialogFragment The {@link DialogFragment} to be shown.
     * @param tag The tag of the {@link DialogFragment}.
     */
    protected void tryShowDialog(DialogFragment dialogFragment, String tag) {
        try {
            // show throws IllegalStateException after the manager's state is saved. The dialog is
            // then skipped and only logged.
            dialogFragment.show(getParentFragmentManager(), tag);
        } catch (IllegalStateException e) {
            logger.error(e, "[tryShowDialog] Could not show dialog.");
        }
    }
}
