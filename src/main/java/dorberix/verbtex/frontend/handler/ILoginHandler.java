/*
 * Single-method callback contract that receives a LoginResult for implementers to handle.
 */
package dorberix.verbtex.frontend.handler;

import dorberix.verbtex.backend.model.LoginResult;

public interface ILoginHandler {
    void handleLogin(LoginResult result);
}
