/*
 * Callback whose single method receives a StatusResult to act on.
 */
package dorberix.verbtex.frontend;

import dorberix.verbtex.backend.model.StatusResult;

public interface ICopyToLocalModeHandler {

    void handleCopyToLocalMode(StatusResult result);
}
