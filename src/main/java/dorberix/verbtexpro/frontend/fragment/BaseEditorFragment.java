/*
 * Shared base for the editor fragments. It gives subclasses access to the host EditorActivity's
 * current project and document limit, one blocking progress dialog, fragment replacement inside
 * the flRoot container, toasts, a login redirect and closing the activity. Methods that reach the
 * host check getActivity() first; when the fragment is detached they log an error and fall back to
 * null, 0 or no action instead of failing. showDialog and dismissDialog share the dialog field, so
 * only one progress dialog is tracked at a time.
 */
package dorberix.verbtexpro.frontend.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.c.a.e;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.VerbTexApplication;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.frontend.EditorActivity;
import dorberix.verbtexpro.frontend.remote.RemoteLoginRegisterActivity;

/**
 * Provides utility methods shared by the editor fragments.
 */
public abstract class BaseEditorFragment extends Fragment {
    private static final String TAG = "BaseEditorFragment";

    /**
     * Serializer used to map between JSON and object.
     */
    protected static final e SERIALIZER = new e();

    /**
     * Task dialog.
     */
    private ProgressDialog dialog = null;

    /**
     * Menu that is placed on the top of the fragment.
     */
    protected Menu menu;

    /**
     * Close activity from edit page.
     */
    protected void closeActivity() {
        Activity activity = getActivity();

        if (activity != null) {
            // Without an attached activity nothing is closed; the error is only logged.
            activity.finish();
        } else {
            Log.e(TAG, "[closeActivity] Can't close activity. Activity is not available.");
        }
    }

    /**
     * Dismiss dialog.
     */
    protected void dismissDialog() {
        if (dialog != null) {
            try {
                // The field is cleared only after dismiss succeeds, so if dismiss throws, the
                // dialog stays referenced and a later call tries again.
                dialog.dismiss();
                dialog = null;
            } catch (Exception ex) {
                Log.e(TAG, "Could not close dialog", ex);
            }
        }
    }

    /**
     * Get current project.
     */
    public ProjectBase getCurrentProject() {
        if (getActivity() != null) {
            // The host must be an EditorActivity; any other host makes this cast throw
            // ClassCastException.
            return ((EditorActivity)getActivity()).getCurrentProject();
        } else {
            Log.e(TAG, "[getCurrentProject] Can't get current project. Activity is not available.");
        }

        return null;
    }

    protected int getLimitDocument() {
        if (getActivity() != null) {
            return ((EditorActivity)getActivity()).getLimitDocument();
        } else {
            Log.e(TAG, "[getLimitDocument] Can't get limit document. Activity is not available.");
        }

        // 0 is returned both when the fragment is detached and when the host reports 0, so callers
        // cannot tell these cases apart.
        return 0;
    }

    /**
     * Redirect to login.
     */
    protected void redirectToLogin() {
        Intent intentLogin = new Intent(VerbTexApplication.getAppContext(), RemoteLoginRegisterActivity.class);

        // Clean up activity stack.
        intentLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentLogin);
    }

    /**
     * Set current project.
     */
    public void setCurrentProject(ProjectBase project) {
        if (getActivity() != null) {
            ((EditorActivity)getActivity()).setCurrentProject(project);
        } else {
            Log.e(TAG, "[setCurrentProject] Can't set current project. Activity is not available.");
        }
    }

    /**
     * Show dialog.
     */
    protected void showDialog(int titleResourceId) {
        // Any dialog still showing is replaced, so two showDialog calls in a row leave one visible
        // dialog. Because it is not cancelable, only dismissDialog closes it.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new ProgressDialog(getContext());
        dialog.setMessage(getString(titleResourceId));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Show other fragment and pass arguments to the other fragment.
     */
    protected void showFragment(BaseEditorFragment fragment, Bundle args, String fragmentTag) {
        // Arguments are attached even when no fragment manager is found and nothing is shown.
        fragment.setArguments(args);

        final FragmentManager fragmentManager = getFragmentManager();

        if (fragmentManager == null) {
            Log.e(TAG, "Can't load fragment manager.");
        } else {
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.flRoot, fragment, fragmentTag);
            // The new fragment takes the place of whatever fragment currently occupies flRoot. The
            // waiting fragment catches IllegalStateException from this commit.
            fragmentTransaction.commit();
        }
    }

    /**
     * Show toast with the given message.
     */
    protected void showToast(int messageCode) {
        // The application context is preferred and the fragment context is the fallback. If
        // neither is available, no toast is shown.
        Context context =  VerbTexApplication.getAppContext();

        if (context == null) {
            context = getContext();
        }

        if (context == null) {
            return;
        }

        Toast toast = Toast.makeText(context, messageCode, Toast.LENGTH_SHORT);

        toast.show();
    }

    /**
     * Show toast with the given message.
     */
    protected void showToast(String message) {
        Context context =  VerbTexApplication.getAppContext();

        if (context == null) {
            context = getContext();
        }

        if (context == null) {
            return;
        }

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

        toast.show();
    }
}
