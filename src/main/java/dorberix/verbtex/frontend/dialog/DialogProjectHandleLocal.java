/*
 * Shows three actions for a local project: share, rename and remove. Sharing zips the project
 * folder named by the "project-name" argument into the app cache and passes the archive to the
 * system share chooser through a FileProvider URI. Rename and remove open their own dialogs on the
 * parent fragment manager.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Zipper;

public class DialogProjectHandleLocal extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    public DialogProjectHandleLocal() {
    }

    /**
     * Builds the project path as the app dir, then Constant.PLACE_LOCAL, then the project name; if
     * there is no app dir it logs an error and returns without sharing anything.
     */
    private void shareProject() {
        Bundle bundle = this.getArguments();
        String projectName = null;

        if (bundle != null) {
            projectName = bundle.getString("project-name");
        }

        File rootPathFile = AppFile.getAppDir(VerbTexApplication.getAppContext());

        if (rootPathFile == null) {
            logger.error("[shareProject] No app dir found. Do nothing.");
            return;
        }

        File projectPathFile = new File(rootPathFile.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + projectName);

        // The archive is named after the project folder, so project "thesis" gives the cache dir
        // plus "thesis" followed by Constant.SUFFIX_ZIP.
        File zipPathFile = new File(VerbTexApplication.getAppContext().getCacheDir().getAbsolutePath() + File.separator + projectPathFile.getName() + Constant.SUFFIX_ZIP);

        Zipper zipper = Injector.inject(Zipper.class);

        // A failed zip is only logged; the user sees no message and no chooser opens.
        if (!zipper.createZipFile(projectPathFile, zipPathFile)) {
            logger.error("[shareProject] Error while generating .zip file.");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this authority, so that provider must cover the cache directory.
        Uri uri = FileProvider.getUriForFile(VerbTexApplication.getAppContext(), "dorberix.verbtexpro.provider", zipPathFile);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The clip data carries the same URI so that the read and write grants reach the app
        // picked in the chooser.
        intent.setClipData(ClipData.newRawUri("", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Create intent to show chooser
        Intent chooser = Intent.createChooser(intent, getString(R.string.shareProject));

        startActivity(chooser);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Labels are compared in the handler below, so these entries and its branches must stay in
        // step.
        String[] actions = new String[]{getString(R.string.shareProject), getString(R.string.renameProject), getString(R.string.removeProject)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(actions, (dialog, which) -> {
            // The list closes before any branch runs. Share calls shareProject directly and
            // returns, while the other two set up a dialog to show.
            dismiss();

            FragmentManager fragmentManager = getParentFragmentManager();
            DialogFragment dialogFragment = null;
            String dialogFragmentTag = "";

            if (actions[which].equals(getString(R.string.shareProject))) {
                shareProject();
                return;
            } else if (actions[which].equals(getString(R.string.renameProject))) {
                dialogFragment = new DialogRenameProject();
                dialogFragmentTag = "DialogRenameProject";
            } else if (actions[which].equals(getString(R.string.removeProject))) {
                dialogFragment = new DialogRemoveProject();
                dialogFragmentTag = "DialogRemoveProject";
            } else {
                return;
            }

            // Reached only for rename or remove, so dialogFragment is never null here.
            dialogFragment.show(fragmentManager, dialogFragmentTag);
        });

        return builder.create();
    }
}
