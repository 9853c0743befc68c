/*
 * Sends one feedback form through the given IRemote in the background and returns the server's
 * StatusResult to the callback passed to start.
 */
package dorberix.verbtex.backend.task;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.SendFeedbackData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

public class SendFeedbackTask extends BaseAsyncTask<SendFeedbackData, StatusResult> {

    private final IRemote remote;

    public SendFeedbackTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected Result<StatusResult> doAsync(SendFeedbackData[] datas) throws ApplicationException, ConnectException {
        // Rejects zero or several inputs without sending anything; doInBackground wraps the
        // exception, and it reaches the callback as an error.
        if (datas.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to send feedback.");
        }

        SendFeedbackData data = datas[0];

        StatusResult result = this.remote.sendFeedback(data);

        return new Result<>(result);
    }

}
