package dorberix.verbtexpro.backend.task.local;

import android.content.Context;

import java.lang.ref.WeakReference;

import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.utility.Filesystem;
import dorberix.verbtexpro.common.utility.IFilesystem;
import dorberix.verbtexpro.domain.Document;

/**
 * Get the plain text of the project's document.</br>
 * </br>
 * <b>Input:</b>
 * <ol>
 * <li>{@link Document} to load.
 * </ol>
 * </br>
 * <b>Output:</b>
 * <ol>
 * <li>Nothing.
 * </ol>
 */
public class GetDocumentContentLocalTask extends BaseAsyncTask<Document, Void> {

    private final String TAG = "GetDocumentLocalTask";

    /**
     * Context reference.
     */
    private WeakReference<Context> contextWeak;

    /**
     * Filesystem reference.
     */
    private IFilesystem filesystem;

    /**
     * Constructor.
     *
     * @param p_context    Context.
     */
    public GetDocumentContentLocalTask(Context p_context) {
        contextWeak = new WeakReference<Context>(p_context);

        // setup members
        filesystem = new Filesystem(p_context);
    }

    @Override
    protected Result<Void> doAsync(Document[] p_document) throws ApplicationException {
        // precondition
        if (p_document.length != 1) {
            // An empty array or several documents are rejected.
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to load.");
        }

        // cast
        Document documentModel = p_document[0];

        // load text from file system
        String text = filesystem.getText(documentModel.getName());
        // getName() is used as the file path. Null means the file could not be read, which aborts
        // the load.
        if (text != null) {
            documentModel.setText(text);
        }
        // invalid path
        else {
            throw new ApplicationException("[doAsync] Could not load text.");
        }

        // There is no payload. The text is set on the passed-in document itself.
        return new Result<Void>((Void) null);
    }
}
