/*
 * Callback interface that receives the StatusResult of a login through handleLogin.
 */
package dorberix.verbtexpro.frontend.handler;

import dorberix.verbtexpro.backend.model.StatusResult;

public interface ILoginHandler {
    public void handleLogin(StatusResult status);
}
