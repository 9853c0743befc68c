/*
 * Declares one callback that takes the StatusResult of a copy to local mode.
 */
package dorberix.verbtexpro.frontend;

import dorberix.verbtexpro.backend.model.StatusResult;

public interface ICopyToLocalModeHandler {

    public void handleCopyToLocalMode(StatusResult statusResult);

}
