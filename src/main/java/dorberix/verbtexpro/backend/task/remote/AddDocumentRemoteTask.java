/*
 * Adds one document on the remote in the background: doAsync takes the single CreateDocumentData
 * given to the task, forwards it to the injected IRemote and wraps the CreateDocumentResult in a
 * Result.
 */
package dorberix.verbtexpro.backend.task.remote;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.CreateDocumentData;
import dorberix.verbtexpro.backend.model.CreateDocumentResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;

public class AddDocumentRemoteTask
        extends BaseAsyncTask<CreateDocumentData, CreateDocumentResult> {
    /**
     * Supplied by the caller through the constructor, unlike tasks in this package that build
     * their own remote from a Context.
     */
    private IRemote remote;

    public AddDocumentRemoteTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected Result<CreateDocumentResult> doAsync(CreateDocumentData[] paramsArray) throws ApplicationException, ConnectException {
        // Zero or several arguments end in ApplicationException before any remote call is made.
        if(paramsArray.length != 1){
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to add.");
        }
        CreateDocumentData params = paramsArray[0];
        // ConnectException from the remote is declared, not caught, so it leaves doAsync
        // unchanged.
        CreateDocumentResult createDocumentResult = remote.addDocument(params);
        return new Result<>(createDocumentResult);
    }
}
