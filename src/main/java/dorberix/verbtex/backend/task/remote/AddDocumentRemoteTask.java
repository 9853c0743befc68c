/*
 * Checks that exactly one CreateDocumentData was passed and forwards it to the remote's
 * addDocument call. The returned CreateDocumentResult is wrapped in a Result, and connection
 * failures leave doAsync as a ConnectException.
 */
package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.CreateDocumentData;
import dorberix.verbtex.backend.model.CreateDocumentResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;

/*
 * Adds a document to a project on the remote backend.
 */
public class AddDocumentRemoteTask extends BaseAsyncTask<CreateDocumentData, CreateDocumentResult> {
    /**
     * Backend client supplied by the caller; this task makes its only remote call through it.
     */
    private IRemote remote;

    public AddDocumentRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    @Override
    protected Result<CreateDocumentResult> doAsync(CreateDocumentData[] resources) throws ApplicationException, ConnectException {
        // An empty or multi-entry array fails here, before any remote call is made.
        if (resources.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to add.");
        }

        CreateDocumentData resource = resources[0];
        CreateDocumentResult result = this.remote.addDocument(resource);
        // The result is wrapped unchanged; its content is not checked here.
        return new Result<>(result);
    }
}
