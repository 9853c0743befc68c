/*
 * Declares one callback that takes the StatusResult of a copy to remote mode.
 */
package dorberix.verbtexpro.frontend;

import dorberix.verbtexpro.backend.model.StatusResult;

public interface ICopyToRemoteModeHandler {

    public void handleCopyToRemoteMode(StatusResult statusResult);

}
