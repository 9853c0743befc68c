/*
 * Single-method callback contract that passes a StatusResult to implementers of handleRegister.
 */
package dorberix.verbtex.frontend.handler;

import dorberix.verbtex.backend.model.StatusResult;

public interface IRegisterHandler {
    void handleRegister(StatusResult result);
}
