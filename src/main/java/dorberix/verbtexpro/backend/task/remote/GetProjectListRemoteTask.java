/*
 * Builds the list of projects the user can open, in the background. doAsync first reads the user's
 * own projects, then those shared with the user. It turns each entry into a RemoteProject with a
 * state, a permission and localized label strings from the weakly held Context. It then sorts the
 * combined Vector with ProjectNameComparator. A non-OK status on either list raises
 * ApplicationException, so no partial list is returned.
 */
package dorberix.verbtexpro.backend.task.remote;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Vector;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.ShareableResourceData;
import dorberix.verbtexpro.backend.model.ShareableResourceListResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.ProjectNameComparator;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.domain.ProjectPermission;
import dorberix.verbtexpro.domain.ProjectState;
import dorberix.verbtexpro.domain.remote.RemoteProject;

public class GetProjectListRemoteTask
        extends BaseAsyncTask<Void, Vector<ProjectBase>> {
    /**
     * Weak so the task does not pin the Context; doAsync needs it for string resources and aborts
     * with ApplicationException once it has been collected.
     */
    private WeakReference<Context> contextWeak;

    private IRemote remote;

    public GetProjectListRemoteTask(Context context) {
        super();
        this.contextWeak = new WeakReference<>(context);
        remote = Remote.getInstance(context);
    }

    @Override
    protected Result<Vector<ProjectBase>> doAsync(Void[] paramsArray) throws ApplicationException, ConnectException {
        Context context = contextWeak.get();
        if(context == null){
            throw new ApplicationException("[doAsync] Context is not set.");
        }

        Vector<ProjectBase> projects = new Vector<>();
        /**
         * Add owned projects
         */
        ShareableResourceListResult result = remote.getProjectList();
        String status = result.status;
        if(status.equals(Constant.STATUS_OK)){
            // continue
        } else {
            throw new ApplicationException("[doAsync] Could not load projects.", status);
        }
        for (ShareableResourceData resource : result.resources) {
            long projectId = resource.getId();
            ProjectState state;
            // An owned project is Shared only when it is flagged shared and has no ownedBy value;
            // all other owned entries become NotShared, and every owned project is Writable.
            if(resource.isShared && resource.ownedBy == null){
                state = ProjectState.Shared;
            } else {
                state = ProjectState.NotShared;
            }
            RemoteProject project = new RemoteProject(projectId, resource.getName(), state, ProjectPermission.Writable);
            // Each project gets the same three localized labels, read from the Context again for
            // every entry.
            project.setStrings(context.getString(R.string.sharedInBraces), context.getString(R.string.byReadOnlyInBraces), context.getString(R.string.byInBraces));
            projects.add(project);
        }
        /**
         * Add projects shared with me
         */
        ShareableResourceListResult result2 = remote.loadSharedProjectList();
        String status2 = result2.status;
        if(status2.equals(Constant.STATUS_OK)){
            // continue
        } else {
            throw new ApplicationException("[doAsync] Could not load shared projects.", status2);
        }
        for (ShareableResourceData resource : result2.resources) {
            // Projects shared with the user are always Collaborated; isReadOnly alone chooses
            // ReadOnly over Writable.
            ProjectPermission permission = resource.isReadOnly ? ProjectPermission.ReadOnly : ProjectPermission.Writable;
            RemoteProject project = new RemoteProject(resource.getId(), resource.getName(),
                    ProjectState.Collaborated, permission);
            project.setStrings(context.getString(R.string.sharedInBraces), context.getString(R.string.byReadOnlyInBraces), context.getString(R.string.byInBraces));
            // The owner is set only when the server names one.
            if(resource.ownedBy != null) {
                project.setOwner(resource.ownedBy);
            }
            projects.add(project);
        }

        // Both groups are sorted together, so owned and shared projects end up interleaved in the
        // comparator's order rather than kept in two blocks.
        Collections.sort(projects, new ProjectNameComparator());
        return new Result<>(projects);
    }
}
