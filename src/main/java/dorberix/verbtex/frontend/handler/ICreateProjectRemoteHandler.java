/*
 * Single-method callback contract that receives a CreateProjectResult for implementers to handle.
 */
package dorberix.verbtex.frontend.handler;

import dorberix.verbtex.backend.model.CreateProjectResult;

public interface ICreateProjectRemoteHandler {
    void handleCreateRemoteProject(CreateProjectResult result);
}
