/*
 * Loads the current project in the background. It reads the project's JSON string through
 * DatabaseManager and deserializes it with Gson into LocalProject or RemoteProject, chosen by the
 * isLocal flag given at construction, then returns it as a ProjectBase.
 */
package dorberix.verbtexpro.backend.task;

import android.content.Context;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;

import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.database.DatabaseManager;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.domain.local.LocalProject;
import dorberix.verbtexpro.domain.remote.RemoteProject;

public class GetProjectFromDatabaseTask extends BaseAsyncTask<Void, ProjectBase> {

    private final String TAG = "GetProjectDatabaseTask";
    private WeakReference<Context> contextWeak;
    private boolean isLocal;

    public GetProjectFromDatabaseTask(final Context context, final boolean isLocal) {
        contextWeak = new WeakReference<Context>(context);
        this.isLocal = isLocal;
    }

    @Override
    protected Result<ProjectBase> doAsync(Void[] params)
            throws ApplicationException {

        Context context = contextWeak.get();
        // The context is held weakly; if it has been collected, the task fails with an
        // ApplicationException, which BaseAsyncTask wraps into the Result.
        if (context == null) {
            throw new ApplicationException("[doAsync] Context not set.");
        }

        DatabaseManager database = new DatabaseManager(context);

        String projectCurrentString = database.getCurrentProject();

        Gson gson = new Gson();

        // For null input Gson returns null, so the Result may hold no project.
        ProjectBase project = gson.fromJson(projectCurrentString, isLocal ? LocalProject.class : RemoteProject.class);

        return new Result<ProjectBase>(project);
    }

}
