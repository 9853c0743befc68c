/*
 * Loads the text of one document from disk into that same Document object. doAsync uses the
 * document's name as the file path, reads it through Filesystem and stores the text with setText.
 * The result carries no value, so callers read the text from the document they passed in.
 */
package dorberix.verbtex.backend.task.local;

import android.content.Context;

import java.lang.ref.WeakReference;

import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.domain.Document;

/**
 * Load the text of a local document.
 */
public class GetDocumentContentLocalTask extends BaseAsyncTask<Document, Void>
{
    /**
     * TAG for logging.
     */
    private final String TAG = "GetDocumentLocalTask";

    /**
     * Weak reference to the application context to read files.
     */
    private WeakReference<Context> contextWeak;

    /**
     * File system.
     */
    private IFilesystem filesystem;

    /**
     * Constructor.
     * @param context Context to read files.
     */
    public GetDocumentContentLocalTask(Context context)
    {
        super();

        contextWeak = new WeakReference<>(context);
        filesystem = new Filesystem(context);
    }

    @Override
    protected Result<Void> doAsync(Document[] documents) throws ApplicationException
    {
        if(documents.length != 1)
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to load.");

        final Document document = documents[0];

        // The document name holds the full file path, which is why it can be passed straight to
        // getText.
        final String text = filesystem.getText(document.getName());
        // On a null read the document is left unchanged and the task fails with an exception
        // instead of a status.
        if(text == null)
            throw new ApplicationException("[doAsync] Could not load text.");

        document.setText(text);
        return new Result<>(null);
    }
}
