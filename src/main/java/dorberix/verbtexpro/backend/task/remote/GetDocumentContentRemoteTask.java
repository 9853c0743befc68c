/*
 * Fills one Document with its text and timestamp from the remote in the background. A Bib document
 * is read through getBibliographyText, every other type through getTexText keyed by the document
 * id. A null or non-OK status raises ApplicationException. The result carries no value, because
 * the passed document itself is updated.
 */
package dorberix.verbtexpro.backend.task.remote;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.TexTextData;
import dorberix.verbtexpro.backend.model.TextResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.domain.Document;
import dorberix.verbtexpro.domain.DocumentType;

public class GetDocumentContentRemoteTask
        extends BaseAsyncTask<Document, Void> {
    private IRemote remote;

    public GetDocumentContentRemoteTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected Result<Void> doAsync(Document[] paramsArray) throws ApplicationException, ConnectException {
        if(paramsArray.length != 1){
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to load.");
        }
        Document document = paramsArray[0];
        TextResult result;
        if(document.getDocumentType() == DocumentType.Bib) {
            result = remote.getBibliographyText();
        } else {
            TexTextData texTextData = new TexTextData();
            // The id is sent as a string built by concatenation, e.g. id 42 becomes "42".
            texTextData.document = "" + document.getId();
            result = remote.getTexText(texTextData);
        }
        // A null status is rejected first so the equals check below never runs on null; the non-OK
        // branch passes the status on inside the exception.
        if(result.status == null){
            throw new ApplicationException("[doAsync] Could not load text.");
        }
        if(!result.status.equals(Constant.STATUS_OK)){
            throw new ApplicationException("[doAsync] Could not load text.", result.status);
        }
        // The document is changed only after both checks pass, so a failed load leaves its old
        // text and timestamp.
        document.setText(result.text);
        document.setTimestamp(result.timestamp);
        return new Result<>((Void) null);
    }
}
