/*
 * Fills a local project with its editable files and its bibliography file, then loads each file's
 * text and UTF-8 validity from disk into the project's documents. The input must be exactly one
 * project, it must be a LocalProject, and the context must still be reachable. If the project
 * folder has no bibliography, one is created under the default name and looked up again; if it
 * cannot be created, the load fails. A document whose text cannot be read stops the whole load,
 * and documents before it keep the text already set.
 */
package dorberix.verbtexpro.backend.task.local;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Filesystem;
import dorberix.verbtexpro.common.utility.IFilesystem;
import dorberix.verbtexpro.domain.Document;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.domain.local.LocalProject;

/**
 * Fill-up all documents with all text.<br/>
 * <br/>
 * <b>Input:</b>
 * <ol>
 * <li>Project to load.
 * </ol>
 * <br/>
 * <b>Output:</b>
 * <ol>
 * <li>Nothing.
 * </ol>
 */
public class GetProjectContentLocalTask extends BaseAsyncTask<ProjectBase, Void> {

    private final String TAG = "GetProjectLocalTask";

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
     * @param context    Context.
     */
    public GetProjectContentLocalTask(Context context) {
        contextWeak = new WeakReference<>(context);

        // setup members
        filesystem = new Filesystem(context);
    }

    @Override
    protected Result<Void> doAsync(ProjectBase[] projects) throws IOException, ApplicationException {
        // check context
        Context context = contextWeak.get();
        if (context == null) {
            throw new ApplicationException("[doAsync] Context not set.");
        }

        if (projects.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 project to load.");
        }

        // cast
        if (!(projects[0] instanceof LocalProject)) {
            throw new ApplicationException("[doAsync] Project is not a local project.");
        }

        LocalProject localProject = (LocalProject) projects[0];

        File file = localProject.getPath();
        LinkedList<Document> documents = filesystem.getEditableFiles(file);
        // Null here means the project folder has no bibliography file, which leads to the creation
        // step below.
        Document bibFile = filesystem.getBibFile(file);

        if (bibFile == null) {
            Log.w(TAG, "[doAsync] Bibliography is not available when opening project. Create a new one.");
            File bibliographyFile = new File(file.getAbsolutePath() + File.separator + Constant.DOCUMENT_BIB_DEFAULT_FILENAME);
            // createNewFile also returns false when a file with that name already exists, so an
            // existing file that getBibFile did not report ends in the exception too.
            if (bibliographyFile.createNewFile()) {
                // The lookup is repeated so the project gets the Document built by the filesystem
                // helper rather than a bare File.
                bibFile = filesystem.getBibFile(file);

            } else {
                Log.e(TAG, "[doAsync] Could not create project (can't create .bib file).");
                throw new ApplicationException("[doAsync] Could not create or load .bib file.");
            }
        }

        // set list of all text files in that directory
        localProject.setDocuments(documents);

        // append bib-file to project
        localProject.addDocument(bibFile);

        // load text for each document
        for (Document document : localProject.getDocumentList()) {
            // load text from file system
            String text = filesystem.getText(document.getName());
            if (text != null) {
                document.setText(text);
                // Validity is checked separately from reading, so a file that is not valid UTF-8
                // still gets its text and is only flagged.
                document.setValidUtf8(filesystem.isValidUTF8(new File(document.getName())));

            }
            // invalid path
            else {
                throw new ApplicationException("[doAsync] Could not load text.");
            }
        }

        // The Result carries no value; the caller reads the loaded text from the project object it
        // passed in.
        return new Result<Void>((Void) null);
    }
}
