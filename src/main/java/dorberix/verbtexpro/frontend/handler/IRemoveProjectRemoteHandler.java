/*
 * Callback interface that receives a StatusResult through handleRemoveRemoteProject.
 */
package dorberix.verbtexpro.frontend.handler;

import dorberix.verbtexpro.backend.model.StatusResult;

public interface IRemoveProjectRemoteHandler {
    public void handleRemoveRemoteProject(StatusResult result);
}
