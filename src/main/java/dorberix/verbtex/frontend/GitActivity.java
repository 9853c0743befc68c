package dorberix.verbtex.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.eclipse.jgit.api.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.backend.task.DataHolder;
import dorberix.verbtex.backend.task.local.LocalProjectManager;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.RemoteModel;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.frontend.dialog.DialogGitAddBranch;
import dorberix.verbtex.frontend.dialog.DialogGitAddRemote;
import dorberix.verbtex.frontend.dialog.DialogGitCommit;
import dorberix.verbtex.frontend.dialog.DialogGitDiff;
import dorberix.verbtex.frontend.dialog.DialogGitMerge;
import dorberix.verbtex.frontend.dialog.DialogGitRemoveBranch;
import dorberix.verbtex.frontend.dialog.DialogGitRemoveRemote;
import dorberix.verbtex.frontend.dialog.DialogGitTrackBranch;
import dorberix.verbtex.frontend.dialog.DialogGitUndo;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitBranchInfo;
import dorberix.verbtex.service.GitResult;
import dorberix.verbtex.service.GitService;
import dorberix.verbtex.service.GitStatus;
import dorberix.verbtex.service.GitUtility;

/**
 * Git screen of the local project in DataHolder: changed files, branches and remotes. The git
 * dialogs report through the "update" broadcast; after a change the screen answers 1550 so the
 * editor reloads the project.
 */
public class GitActivity extends BaseActivity {

    private static final ILogger logger = LogManager.getLogger();

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private final GitService gitService = Injector.inject(GitService.class);
    private final TreeMap<String, String> changes = new TreeMap<>();
    private List<GitBranchInfo> branches = new ArrayList<>();
    private List<RemoteModel> remotes = new ArrayList<>();
    private LocalProject project;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            execute(GitAction.valueOf(intent.getIntExtra("action", GitAction.Default.value)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_git);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        ProjectBase projectBase = Injector.inject(DataHolder.class).getProject();
        GitStatus status = projectBase instanceof LocalProject ? gitService.open(((LocalProject) projectBase).getPath()) : GitStatus.Error;
        if (status != GitStatus.Ok) {
            showResult(this, new GitResult(status));
            finish();
            return;
        }
        project = (LocalProject) projectBase;
        setTitle(project.getName());

        ((ListView) findViewById(R.id.lvGitChanges)).setOnItemClickListener((parent, view, pos, id) -> {
            String file = new ArrayList<>(changes.keySet()).get(pos);
            if ("U".equals(changes.get(file))) {
                showDialog(new DialogGitMerge(), "file", file, "project", project.getName());
            } else {
                showDialog(new DialogGitUndo(), "file-name", file);
            }
        });

        ((ListView) findViewById(R.id.lvGitBranches)).setOnItemClickListener((parent, view, pos, id) -> {
            String branch = branches.get(pos).getBranchName();
            String[] options = {getString(R.string.git_checkout), getString(R.string.git_merge), getString(R.string.git_track), getString(R.string.remove)};
            new AlertDialog.Builder(this).setTitle(branch).setItems(options, (dialog, which) -> {
                if (which == 0) {
                    execute(() -> new GitResult(gitService.checkout(branch)));
                } else if (which == 1) {
                    execute(() -> gitService.merge(branch));
                } else if (which == 2) {
                    showDialog(new DialogGitTrackBranch(), "local-branch", branch, "remote-branch", "origin/" + branch);
                } else {
                    showDialog(new DialogGitRemoveBranch(), "branch", branch);
                }
            }).show();
        });

        ((ListView) findViewById(R.id.lvGitRemotes)).setOnItemClickListener((parent, view, pos, id) ->
                showDialog(new DialogGitRemoveRemote(), "remote-name", remotes.get(pos).getName()));

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(Constant.ACTION_UPDATE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (project != null) refresh();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        executorService.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_git, menu);
        initSpinner();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menuItemGitCommit) {
            tryShowDialog(new DialogGitCommit(), "dialogGitCommit");
        } else if (id == R.id.menuItemGitDiff) {
            tryShowDialog(new DialogGitDiff(), "dialogGitDiff");
        } else if (id == R.id.menuItemGitStageAll) {
            execute(GitAction.StageAllChanges);
        } else if (id == R.id.menuItemGitFetch) {
            execute(GitAction.DoFetch);
        } else if (id == R.id.menuItemGitFetchPrune) {
            execute(GitAction.DoFetchAndPrune);
        } else if (id == R.id.menuItemGitPull) {
            execute(() -> gitService.pull(GitUtility.getCredentials(this)));
        } else if (id == R.id.menuItemGitPush) {
            execute(() -> gitService.push(GitUtility.getCredentials(this)));
        } else if (id == R.id.menuItemGitAddBranch) {
            tryShowDialog(new DialogGitAddBranch(), "dialogGitAddBranch");
        } else if (id == R.id.menuItemGitAddRemote) {
            tryShowDialog(new DialogGitAddRemote(), "dialogGitAddRemote");
        } else if (id == R.id.menuItemGitSettings) {
            startActivity(new Intent(this, GitSettingsActivity.class).putExtra("project", project.getName()));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void execute(GitAction action) {
        if (action == GitAction.Default) {
            reloadProject();
            refresh();
        } else if (action == GitAction.StageAllChanges) {
            execute(gitService::stageAll);
        } else if (action == GitAction.DoFetch || action == GitAction.DoFetchAndPrune) {
            execute(() -> gitService.fetch(GitUtility.getCredentials(this), action == GitAction.DoFetchAndPrune));
        }
    }

    /**
     * Runs the git call off the UI thread behind the wait dialog, then shows its result.
     */
    private void execute(Supplier<GitResult> call) {
        showWait(R.string.git_please_wait);
        executorService.execute(() -> {
            GitResult result = call.get();
            runOnUiThread(() -> {
                dismissWait();
                showResult(this, result);
                reloadProject();
                refresh();
            });
        });
    }

    /**
     * Git may have changed the project's files: reloads the project in DataHolder from disk and
     * answers 1550, so the editor takes it over when this screen closes.
     */
    private void reloadProject() {
        try {
            Injector.inject(LocalProjectManager.class).fillProject(project);
            setResult(1550, new Intent());
        } catch (Exception e) {
            logger.error(e, "[reloadProject] Could not reload project.");
        }
    }

    private void refresh() {
        // The repository was removed in the git settings.
        if (!gitService.exists(project.getPath())) {
            finish();
            return;
        }

        String current = gitService.getCurrentBranch();
        ((TextView) findViewById(R.id.tvGitBranch)).setText(getString(R.string.git_current_branch, current));

        changes.clear();
        Status status = gitService.status();
        if (status != null) {
            put(status.getUntracked(), "?");
            put(status.getAdded(), "A");
            put(status.getChanged(), "M");
            put(status.getModified(), "M");
            put(status.getRemoved(), "D");
            put(status.getMissing(), "D");
            put(status.getConflicting(), "U");
        }
        List<String> lines = new ArrayList<>();
        for (String file : changes.keySet()) lines.add(changes.get(file) + "  " + file);
        show(R.id.lvGitChanges, lines);

        branches = gitService.getLocalBranches();
        lines = new ArrayList<>();
        for (GitBranchInfo branch : branches) {
            lines.add((branch.getBranchName().equals(current) ? "* " : "  ") + branch.getBranchName()
                    + (branch.hasUpstream() ? "  \u2191" + branch.getAhead() + " \u2193" + branch.getBehind() : ""));
        }
        show(R.id.lvGitBranches, lines);

        remotes = gitService.getRemoteItems();
        lines = new ArrayList<>();
        for (RemoteModel remote : remotes) lines.add(remote.getName() + "  " + String.join(", ", remote.getUrls()));
        show(R.id.lvGitRemotes, lines);
    }

    private void put(Set<String> files, String code) {
        for (String file : files) changes.put(file, code);
    }

    private void show(int listId, List<String> lines) {
        ((ListView) findViewById(listId)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
    }

    /**
     * Arguments are given as key, value, key, value...
     */
    private void showDialog(DialogFragment dialog, String... arguments) {
        Bundle bundle = new Bundle();
        for (int i = 0; i + 1 < arguments.length; i += 2) bundle.putString(arguments[i], arguments[i + 1]);
        dialog.setArguments(bundle);
        tryShowDialog(dialog, dialog.getClass().getSimpleName());
    }

    /**
     * Also tells the outcome of a clone from the local project list.
     */
    public static void showResult(Context context, GitResult result) {
        String text;
        switch (result.getGitStatus()) {
            case Ok: text = context.getString(R.string.git_success, result.getCount()); break;
            case Conflict: text = context.getString(R.string.git_error_conflict, result.getCount()); break;
            case AlreadyExists: text = context.getString(R.string.projectWithNameAlreadyExists); break;
            case InvalidCredentials: text = context.getString(R.string.git_error_credentials); break;
            case NoConnection: text = context.getString(R.string.git_error_connection); break;
            case AndroidVersion: text = context.getString(R.string.git_error_android_version); break;
            default: text = context.getString(R.string.git_error);
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
