package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.TexTextData;
import dorberix.verbtex.backend.model.TextResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.Document;

/*
 * Loads the content of a document from the remote backend.
 */
public class GetDocumentContentRemoteTask extends BaseAsyncTask<Document, Void> {
    private final IRemote remote;

    public GetDocumentContentRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    /**
     * Exactly one Document is required. On success its text and timestamp are overwritten in place
     * with the remote's copy, and the task returns no value. A missing or non-OK status throws and
     * leaves the document unchanged.
     */
    @Override
    protected Result<Void> doAsync(Document[] resources) throws ApplicationException, ConnectException {
        if (resources.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to load.");
        }
        Document resource = resources[0];

        // Request the text of this document
        TexTextData textData = new TexTextData();
        // The remote expects the id as its decimal string.
        textData.document = ""+resource.getId();

        // Call the remote
        TextResult textResult = this.remote.loadText(textData);

        String status = textResult.status;
        if (status == null) {
            // No status returned by the remote
            throw new ApplicationException("[doAsync] Could not load text.");
        } else if (!status.equals(Constant.STATUS_OK)) {
            // Remote returned status which indicates a failure
            throw new ApplicationException("[doAsync] Could not load text.", textResult.status);
        } else {
            // Store the loaded content in the document
            resource.setText(textResult.text);
            resource.setTimestamp(textResult.timestamp);
        }

        return new Result<>(null);
    }


}
