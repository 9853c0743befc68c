/*
 * Edits the repository's remote setup: the URL field is prefilled from the existing remotes, and
 * Add replaces those remotes with a single remote named origin that points to the entered URL.
 * When GitService returns no repository, the view is returned before any button gets a listener.
 * After a successful change the caller is told through DialogHelper to fetch, and the dialog
 * closes.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RemoteAddCommand;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.URIish;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.domain.RemoteModel;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;

public class DialogGitAddRemote extends DialogFragment {

    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_git_add_remote, container);

        EditText remoteUrlInput = view.findViewById(R.id.etRemoteUrl);

        Repository repository = Injector.inject(GitService.class).getRepository();
        // On this early return no click listeners are attached, so neither Cancel nor Add does
        // anything.
        if (repository == null) {
            logger.error("No repository found.");
            return view;
        }

        GitService gitService = Injector.inject(GitService.class);

        List<RemoteModel> remoteItems = gitService.getRemoteItems();
        // Each remote overwrites the field, so the last remote in the list decides the prefilled
        // text: its only URL, the "multiple" label when it has several URLs, or "n/a" when it has
        // none.
        for (RemoteModel remoteModel : remoteItems) {
            String remote;
            if (remoteModel.getUrls().size() == 1) {
                remote = remoteModel.getUrls().get(0);
            } else if (remoteModel.getUrls().size() > 1) {
                remote = getString(R.string.git_remote_multiple);
            } else {
                remote = "n/a";
            }

            remoteUrlInput.setText(remote);
        }

        try {

            // Click handler Cancel.
            Button cancelButton = view.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(v -> {
                dismiss();
            });

            // Click handler Add.
            Button addButton = view.findViewById(R.id.btnAdd);
            addButton.setOnClickListener(v -> {
                // length counts the characters currently in the field, so an empty field is only
                // logged and the dialog stays open.
                if (remoteUrlInput.length() == 0) {
                    logger.info("No remote information given.");
                    return;
                }

                // try-with-resources closes the Git wrapper when the block ends, whether it
                // succeeds or throws.
                try (Git git = new Git(repository)) {
                    String remoteUrl = remoteUrlInput.getText().toString();
                    // URIish rejects unparseable input with an exception, which the catch below
                    // logs before any remote is removed.
                    URIish remoteUri = new URIish(remoteUrl);
                    // Every remote from the list read when the view was built is removed before
                    // origin is added, so origin replaces all of them.
                    for (RemoteModel remoteModel : remoteItems) {
                        gitService.removeRemote(remoteModel.getName());
                    }

                    // call throws when the remote cannot be added; the catch below logs it and
                    // returns, so no fetch is requested and the dialog stays open.
                    RemoteAddCommand remoteCommand = git.remoteAdd();
                    remoteCommand.setName("origin");
                    remoteCommand.setUri(remoteUri);
                    remoteCommand.call();
                } catch (Exception e) {
                    logger.error(e, "Could not add remote.");
                    return;
                }

                // The catch returns, so the fetch is requested and the dialog closes only when
                // adding the remote succeeded.
                DialogHelper.notifyCaller(getContext(), GitAction.DoFetch);
                dismiss();
            });

        } catch (Exception e) {
            logger.error(e, "Could not handle dialog.");
        }

        return view;
    }

}
