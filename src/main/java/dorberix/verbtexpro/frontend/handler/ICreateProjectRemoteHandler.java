/*
 * Callback interface that receives a CreateProjectResult through handleCreateRemoteProject.
 */
package dorberix.verbtexpro.frontend.handler;

import dorberix.verbtexpro.backend.model.CreateProjectResult;

public interface ICreateProjectRemoteHandler {
    public void handleCreateRemoteProject(CreateProjectResult result);
}
