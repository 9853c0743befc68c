/*
 * Single-method callback contract that passes a StatusResult to implementers of
 * handleRemoveRemoteProject.
 */
package dorberix.verbtex.frontend.handler;

import dorberix.verbtex.backend.model.StatusResult;

public interface IRemoveProjectRemoteHandler {
    void handleRemoveRemoteProject(StatusResult result);
}
