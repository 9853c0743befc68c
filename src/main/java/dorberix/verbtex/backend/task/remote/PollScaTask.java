/*
 * Forwards exactly one PollScaData to the remote's pollSca call and wraps the returned
 * PollScaResult unchanged. A wrong argument count raises an ApplicationException, and a
 * ConnectException passes through.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.PollScaData;
import dorberix.verbtex.backend.model.PollScaResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/*
 * Polls the remote backend with SCA data.
 */
public class PollScaTask extends BaseAsyncTask<PollScaData, PollScaResult> {
    /**
     * Final backend client supplied by the caller.
     */
    private final IRemote remote;

    public PollScaTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<PollScaResult> doAsync(PollScaData[] resources) throws ApplicationException, ConnectException {
        if (resources.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 poll sca data.");
        }

        PollScaData resource = resources[0];
        PollScaResult result = this.remote.pollSca(resource);
        // Evaluating the result's status is left to the caller.
        return new Result<>(result);
    }
}
