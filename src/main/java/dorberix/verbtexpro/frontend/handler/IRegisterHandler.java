/*
 * Callback interface that receives a registration StatusResult through handleRegister.
 */
package dorberix.verbtexpro.frontend.handler;

import dorberix.verbtexpro.backend.model.StatusResult;

public interface IRegisterHandler {
    public void handleRegister(StatusResult status);
}
