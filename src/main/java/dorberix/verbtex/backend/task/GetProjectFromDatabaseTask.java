/*
 * Loads the current project in the background. It reads the stored JSON string from
 * DatabaseManager and deserializes it with Gson as a LocalProject or a RemoteProject, as chosen by
 * the constructor's isLocal flag, then returns the project as the task result.
 */
package dorberix.verbtex.backend.task;

import android.content.Context;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;

import dorberix.verbtex.backend.Result;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.domain.remote.RemoteProject;

public class GetProjectFromDatabaseTask extends BaseAsyncTask<Void, ProjectBase> {

    private final String TAG = "GetProjectDatabaseTask";

    /**
     * Held weakly so a pending task does not keep the Context alive; doAsync fails if it has been
     * collected.
     */
    private WeakReference<Context> contextWeak;
    private boolean isLocal;

    public GetProjectFromDatabaseTask(Context context, boolean isLocal) {
        super();
        this.contextWeak = new WeakReference<Context>(context);
        this.isLocal = isLocal;
    }

    @Override
    protected Result<ProjectBase> doAsync(Void[] params) throws ApplicationException {
        Context context = this.contextWeak.get();
        if (context == null) {
            // doInBackground wraps this exception, so the callback receives an error rather than a
            // null project.
            throw new ApplicationException("[doAsync] Context not set.");
        }

        DatabaseManager db = new DatabaseManager(context);

        String currentProject = db.getCurrentProject();

        // The flag only picks the concrete type; a null stored string makes Gson return null, so
        // the callback can get a null project without an error.
        ProjectBase project = new Gson().fromJson(currentProject, this.isLocal ? LocalProject.class : RemoteProject.class);

        return new Result<>(project);
    }
}
