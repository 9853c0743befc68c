/*
 * Builds a sorted list of the projects the user can see from two remote calls: first the user's
 * own projects, then the projects others share with the user. Each entry becomes a RemoteProject
 * with a state, a permission and localized label strings taken from the Context. A failure status
 * from either call throws, so a partial list is never returned. The Context is held weakly and
 * must still exist when doAsync runs.
 */
package dorberix.verbtex.backend.task.remote;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Vector;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.ShareableResourceData;
import dorberix.verbtex.backend.model.ShareableResourceListResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.ProjectNameComparator;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.ProjectPermission;
import dorberix.verbtex.domain.ProjectState;
import dorberix.verbtex.domain.remote.RemoteProject;

/*
 * Get all projects from the remote backend.
 */
public class GetProjectListRemoteTask extends BaseAsyncTask<Void, Vector<ProjectBase>> {
    /**
     * Weak so the task does not keep the Context alive; doAsync needs it for string resources.
     */
    private WeakReference<Context> contextWeak;
    private IRemote remote;

    public GetProjectListRemoteTask(Context context){
        this.contextWeak = new WeakReference<>(context);
        // Backend client taken from the Remote singleton for this context.
        this.remote = Remote.getInstance(context);
    }

    @Override
    protected Result<Vector<ProjectBase>> doAsync(Void[] data) throws ApplicationException, ConnectException {
        Context context = contextWeak.get();
        if (context == null){
            // Without a Context the labels cannot be resolved, so the task fails before any remote
            // call.
            throw new ApplicationException("[doAsync] Context is not set.");
        }

        Vector<ProjectBase> bases = new Vector<>();

        // Load own shared and own not shared projects from the backend.
        ShareableResourceListResult listResult = this.remote.getProjectList();
        String status = listResult.status;
        if (status.equals(Constant.STATUS_OK)) {
            // Remote returned status which indicates success
            for (ShareableResourceData resource : listResult.resources) {
                // Create base from this resource
                long id = resource.getId();
                // Own projects start as NotShared and become Shared only when they are flagged as
                // shared and have no owner; for example, isShared true with ownedBy "x" stays
                // NotShared.
                ProjectState projectState = ProjectState.NotShared;
                if (resource.isShared && resource.ownedBy == null){
                    projectState = ProjectState.Shared;
                }
                // Projects from the user's own list are always writable.
                RemoteProject base = new RemoteProject(id, resource.getName(), projectState, ProjectPermission.Writable);
                // Every project gets the same three localized label strings from the Context.
                base.setStrings(context.getString(R.string.sharedInBraces), context.getString(R.string.byReadOnlyInBraces), context.getString(R.string.byInBraces));

                bases.add(base);
            }
        } else {
            // Remote returned status which indicates a failure
            throw new ApplicationException("[doAsync] Could not load projects.", status);
        }

        // Load collaborated shared projects from the backend.
        ShareableResourceListResult sharedListResult = this.remote.loadSharedProjectList();
        String sharedProjectStatus = sharedListResult.status;
        if (sharedProjectStatus.equals(Constant.STATUS_OK)) {
            // Remote returned status which indicates success
            for (ShareableResourceData resource : sharedListResult.resources) {
                // Create base from this resource
                ProjectPermission permission = resource.isReadOnly ? ProjectPermission.ReadOnly : ProjectPermission.Writable;
                RemoteProject base = new RemoteProject(resource.getId(), resource.getName(), ProjectState.Collaborated, permission);
                base.setStrings(context.getString(R.string.sharedInBraces), context.getString(R.string.byReadOnlyInBraces), context.getString(R.string.byInBraces));
                final String ownedBy = resource.ownedBy;
                // The owner is set only when the remote names one; otherwise the RemoteProject
                // keeps its default.
                if (ownedBy != null) {
                    base.setOwner(ownedBy);
                }

                bases.add(base);
            }
        } else {
            // Remote returned status which indicates a failure
            throw new ApplicationException("[doAsync] Could not load shared projects.", sharedProjectStatus);
        }

        // Sort the list by name of project.
        Collections.sort(bases, new ProjectNameComparator());

        // Holds the projects from both calls, ordered by ProjectNameComparator.
        return new Result<>(bases);
    }
}
