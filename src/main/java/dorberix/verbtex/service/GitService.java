/*
 * Wraps JGit commands so callers get a GitStatus or GitResult instead of exceptions. open sets the
 * single repository field, and the synchronized methods afterwards work on it through git(), so
 * open must succeed first; clone and exists only look at folders, are not synchronized and leave
 * the field alone. Caught exceptions go through toStatus, which logs them and walks the cause
 * chain to tell wrong credentials, lost connection and other errors apart. Methods returning a
 * GitResult also report a count, such as changed tracking branches, updated remote branches,
 * conflicting files or staged files.
 */
package dorberix.verbtex.service;

import android.os.Build;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.RefAlreadyExistsException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.UnmergedPathsException;
import org.eclipse.jgit.api.errors.WrongRepositoryStateException;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.util.FS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.domain.BranchModel;
import dorberix.verbtex.domain.RemoteModel;

/**
 * Git operations (JGit) on the repository opened last with open. Shared through the Injector, so
 * the git screen and its dialogs work on the same repository.
 */
public class GitService {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Null until open succeeds, and set back to null when an open fails.
     */
    private Repository repository;

    public synchronized GitStatus addLocalBranch(String name) {
        try {
            // No start point is set, so the branch starts at HEAD; an existing name gives
            // AlreadyExists, and a HEAD that cannot be resolved, as in a repository without
            // commits, gives HeadNotFound.
            git().branchCreate().setName(name).call();
            return GitStatus.Ok;
        } catch (RefAlreadyExistsException e) {
            return GitStatus.AlreadyExists;
        } catch (RefNotFoundException e) {
            return GitStatus.HeadNotFound;
        } catch (Exception e) {
            return toStatus(e);
        }
    }

    public synchronized GitStatus checkout(String branch) {
        try {
            git().checkout().setName(branch).call();
            return GitStatus.Ok;
        } catch (Exception e) {
            return toStatus(e);
        }
    }

    /**
     * Clones into basePath/<name of the repository>.
     */
    public GitStatus clone(String url, File basePath, GitCredentials credentials) {
        // Below Android 8.0 (API 26) nothing is cloned and AndroidVersion is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return GitStatus.AndroidVersion;
        try {
            // The folder name comes from the URL, so a URL ending in /thesis.git clones into
            // basePath/thesis; an existing folder of that name is never overwritten.
            File folder = new File(basePath, new URIish(url).getHumanishName());
            if (folder.exists()) return GitStatus.AlreadyExists;
            // The cloned repository is closed right away, so clone does not change which
            // repository open has set.
            Git.cloneRepository().setURI(url).setDirectory(folder).setCredentialsProvider(provider(credentials)).call().close();
            return GitStatus.Ok;
        } catch (Exception e) {
            return toStatus(e);
        }
    }

    public synchronized GitStatus commit(String message, String author, String email) {
        try {
            git().commit().setMessage(message).setAuthor(author, email).setCommitter(author, email).call();
            return GitStatus.Ok;
        } catch (UnmergedPathsException | WrongRepositoryStateException e) {
            return GitStatus.Conflict;
        } catch (Exception e) {
            return toStatus(e);
        }
    }

    /**
     * Unified diff of the working tree against HEAD.
     */
    public synchronized GitDiffResult diff() {
        try (ObjectReader reader = repository.newObjectReader()) {
            // ^{tree} turns HEAD's commit into its tree; this is null before the first commit,
            // which gives HeadNotFound.
            ObjectId head = repository.resolve(Constants.HEAD + "^{tree}");
            if (head == null) return new GitDiffResult(GitStatus.HeadNotFound);

            CanonicalTreeParser headTree = new CanonicalTreeParser();
            headTree.reset(reader, head);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // With only the old tree set, the diff runs from HEAD's tree to the working tree and
            // is written as text into out.
            git().diff().setOldTree(headTree).setOutputStream(out).call();
            return new GitDiffResult(GitStatus.Ok, out.toString("UTF-8"));
        } catch (Exception e) {
            return new GitDiffResult(toStatus(e));
        }
    }

    /**
     * Pushes the branch to origin and makes origin's branch of the same name its upstream.
     */
    public synchronized GitStatus enableTracking(String localBranch, GitCredentials credentials) {
        try {
            // The push comes first; if it fails, the branch config is left unchanged.
            GitResult result = push(git().push().setRemote("origin").add(localBranch).setCredentialsProvider(provider(credentials)).call());
            if (result.getGitStatus() != GitStatus.Ok) return result.getGitStatus();

            StoredConfig config = repository.getConfig();
            // For a branch named feature this writes branch.feature.remote = origin and
            // branch.feature.merge = refs/heads/feature, which BranchTrackingStatus reads in
            // getLocalBranches.
            config.setString("branch", localBranch, "remote", "origin");
            config.setString("branch", localBranch, "merge", Constants.R_HEADS + localBranch);
            config.save();
            return GitStatus.Ok;
        } catch (Exception e) {
            return toStatus(e);
        }
    }

    public boolean exists(File projectFolder) {
        // True only if projectFolder/.git is a git repository; a bare repository in projectFolder
        // itself does not count.
        return RepositoryCache.FileKey.isGitRepository(new File(projectFolder, Constants.DOT_GIT), FS.DETECTED);
    }

    /**
     * The count is the number of remote-tracking branches that changed.
     */
    public synchronized GitResult fetch(GitCredentials credentials, boolean prune) {
        try {
            // No remote is named, so JGit fetches from origin; prune also deletes tracking
            // branches whose remote branch is gone.
            return new GitResult(GitStatus.Ok, git().fetch().setRemoveDeletedRefs(prune)
                    .setCredentialsProvider(provider(credentials)).call().getTrackingRefUpdates().size());
        } catch (Exception e) {
            return new GitResult(toStatus(e));
        }
    }

    public synchronized String getCurrentBranch() {
        try {
            // A detached HEAD gives the commit id instead of a branch name; any failure, including
            // no open repository, gives null.
            return repository.getBranch();
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized List<GitBranchInfo> getLocalBranches() {
        List<GitBranchInfo> branches = new ArrayList<>();
        try {
            for (Ref ref : git().branchList().call()) {
                String name = Repository.shortenRefName(ref.getName());
                // Null when the short name, such as main from refs/heads/main, has no upstream;
                // the branch is then listed as untracked with zero behind and ahead.
                BranchTrackingStatus tracking = BranchTrackingStatus.of(repository, name);
                branches.add(tracking == null ? new GitBranchInfo(name, false, 0, 0)
                        : new GitBranchInfo(name, true, tracking.getBehindCount(), tracking.getAheadCount()));
            }
        } catch (Exception e) {
            // The status is only logged; the branches collected before the failure are still
            // returned.
            toStatus(e);
        }
        return branches;
    }

    public synchronized List<RemoteModel> getRemoteItems() {
        List<RemoteModel> remotes = new ArrayList<>();
        try {
            for (RemoteConfig remote : RemoteConfig.getAllRemoteConfigs(repository.getConfig())) {
                List<String> urls = new ArrayList<>();
                for (URIish uri : remote.getURIs()) urls.add(uri.toString());

                List<BranchModel> branches = new ArrayList<>();
                // For a remote named origin these are the refs under refs/remotes/origin/,
                // shortened to names like origin/main.
                for (Ref ref : repository.getRefDatabase().getRefsByPrefix(Constants.R_REMOTES + remote.getName() + "/"))
                    branches.add(new BranchModel(Repository.shortenRefName(ref.getName())));

                remotes.add(new RemoteModel(remote.getName(), urls, branches));
            }
        } catch (Exception e) {
            toStatus(e);
        }
        return remotes;
    }

    public synchronized Repository getRepository() {
        return repository;
    }

    /**
     * Stages the file, which marks its conflict as resolved. The path is relative to the project.
     */
    public synchronized GitStatus markAsResolved(String file) {
        try {
            // Adding the path also clears its conflict stages in the index, so a later commit no
            // longer sees it as unmerged.
            git().add().addFilepattern(file).call();
            return GitStatus.Ok;
        } catch (Exception e) {
            return toStatus(e);
        }
    }

    /**
     * Merges the branch into the current one. On conflicts the count is the number of files.
     */
    public synchronized GitResult merge(String branch) {
        try {
            // The branch is looked up by short or full name, and the result goes through toResult,
            // so conflicts give Conflict with the file count.
            return toResult(git().merge().include(repository.findRef(branch)).call());
        } catch (Exception e) {
            return new GitResult(toStatus(e));
        }
    }

    /**
     * Opens the project's repository for all later calls and creates it if the project has none.
     */
    public synchronized GitStatus open(File projectFolder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return GitStatus.AndroidVersion;
        try {
            // The previous repository is closed first, and the field is cleared before reopening
            // so a failing open leaves null rather than a closed repository.
            if (repository != null) repository.close();
            repository = null;
            // An existing repository is opened; a folder without one gets a new repository by git
            // init.
            repository = (exists(projectFolder) ? Git.open(projectFolder) : Git.init().setDirectory(projectFolder).call()).getRepository();
            return GitStatus.Ok;
        } catch (Exception e) {
            return toStatus(e);
        }
    }

    /**
     * The count is the number of remote-tracking branches that changed, or on conflicts the
     * number of conflicting files.
     */
    public synchronized GitResult pull(GitCredentials credentials) {
        try {
            PullResult result = git().pull().setCredentialsProvider(provider(credentials)).call();
            // A failed merge goes through toResult, giving Conflict with the file count or Error;
            // other failures, such as a failed rebase, give Error with the fetch count.
            if (result.getMergeResult() != null && !result.isSuccessful()) return toResult(result.getMergeResult());
            // For example, a clean pull that moved origin/main and origin/dev returns Ok with 2.
            int count = result.getFetchResult() == null ? 0 : result.getFetchResult().getTrackingRefUpdates().size();
            return new GitResult(result.isSuccessful() ? GitStatus.Ok : GitStatus.Error, count);
        } catch (Exception e) {
            return new GitResult(toStatus(e));
        }
    }

    /**
     * Pushes the current branch. The count is the number of updated remote branches.
     */
    public synchronized GitResult push(GitCredentials credentials) {
        try {
            // Without refs given, JGit takes the refs to push from origin's config, by default the
            // current branch.
            return push(git().push().setCredentialsProvider(provider(credentials)).call());
        } catch (Exception e) {
            return new GitResult(toStatus(e));
        }
    }

    public synchronized GitStatus removeLocalBranch(String branch) {
        try {
            git().branchDelete().setBranchNames(branch).setForce(true).call();
            return GitStatus.Ok;
        } catch (Exception e) {
            return toStatus(e);
        }
    }

    public synchronized GitStatus removeRemote(String name) {
        try {
            git().remoteRemove().setRemoteName(name).call();
            return GitStatus.Ok;
        } catch (Exception e) {
            return toStatus(e);
        }
    }

    /**
     * Stages new, changed and deleted files. The count is the number of staged files.
     */
    public synchronized GitResult stageAll() {
        try {
            // The first add stages new and changed files but no deletions; the second, with
            // update, stages the removal of tracked files that are gone.
            git().add().addFilepattern(".").call();
            git().add().addFilepattern(".").setUpdate(true).call();
            Status status = git().status().call();
            // The count covers everything staged against HEAD, including files staged earlier: 2
            // new, 1 edited and 1 deleted file give 4.
            return new GitResult(GitStatus.Ok, status.getAdded().size() + status.getChanged().size() + status.getRemoved().size());
        } catch (Exception e) {
            return new GitResult(toStatus(e));
        }
    }

    /**
     * Null if the status cannot be read.
     */
    public synchronized Status status() {
        try {
            return git().status().call();
        } catch (Exception e) {
            toStatus(e);
            return null;
        }
    }

    /**
     * Discards the changes of the file: index and working tree get HEAD's version back.
     */
    public synchronized GitStatus undo(String fileName) {
        try {
            // Only the named path is reset; other files and the current branch stay as they are.
            git().checkout().setStartPoint(Constants.HEAD).addPath(fileName).call();
            return GitStatus.Ok;
        } catch (Exception e) {
            return toStatus(e);
        }
    }

    private Git git() {
        return Git.wrap(repository);
    }

    private CredentialsProvider provider(GitCredentials credentials) {
        // No credentials means no provider, so the command runs without authentication; a null
        // user name becomes the text null and a null password an empty one.
        if (credentials == null) return null;
        return new UsernamePasswordCredentialsProvider(String.valueOf(credentials.getUsername()),
                credentials.getPassword() == null ? "" : credentials.getPassword());
    }

    private GitResult push(Iterable<PushResult> results) {
        int count = 0;
        // OK updates are counted and UP_TO_DATE ones skipped; the first other status, such as a
        // rejected update, is logged and ends with Error and the count so far. For example, OK,
        // UP_TO_DATE, OK gives Ok with 2.
        for (PushResult result : results) {
            for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                if (update.getStatus() == RemoteRefUpdate.Status.OK) {
                    count++;
                } else if (update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                    logger.warn("[push] " + update.getRemoteName() + ": " + update.getStatus());
                    return new GitResult(GitStatus.Error, count);
                }
            }
        }
        return new GitResult(GitStatus.Ok, count);
    }

    private GitResult toResult(MergeResult result) {
        // getConflicts is keyed by file path, so its size is the number of conflicting files.
        if (result.getMergeStatus() == MergeResult.MergeStatus.CONFLICTING)
            return new GitResult(GitStatus.Conflict, result.getConflicts().size());
        // Statuses JGit counts as successful, such as fast-forward or merged, give Ok; any other
        // gives Error without a count.
        return new GitResult(result.getMergeStatus().isSuccessful() ? GitStatus.Ok : GitStatus.Error);
    }

    /**
     * Transport failures mentioning authentication mean wrong credentials, others no connection.
     * JGit wraps some of them, e.g. a remote repository that is not there, in other exceptions.
     */
    private GitStatus toStatus(Exception e) {
        // Every failure is logged here, including those whose status the caller discards.
        logger.error(e, "[GitService] Git operation failed.");
        // The first transport exception in the cause chain decides, of either JGit
        // TransportException class; a message such as "not authorized" gives InvalidCredentials,
        // and a null message, read as the text null, gives NoConnection.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof org.eclipse.jgit.api.errors.TransportException || t instanceof org.eclipse.jgit.errors.TransportException)
                return String.valueOf(t.getMessage()).toLowerCase().contains("auth") ? GitStatus.InvalidCredentials : GitStatus.NoConnection;
        }
        // With no transport exception anywhere in the chain, the result is the generic Error.
        return GitStatus.Error;
    }
}
