package dorberix.verbtexpro.backend.task.local;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.local.CreateDocumentLocalData;
import dorberix.verbtexpro.backend.model.local.CreateDocumentLocalResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Filesystem;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.common.utility.IFilesystem;
import dorberix.verbtexpro.domain.Document;
import dorberix.verbtexpro.domain.DocumentType;
import dorberix.verbtexpro.domain.local.LocalProject;

/**
 * Create a new document and save it in the local storage. The subfolder represents the folder the new
 * document has to be created in. If it does not exist, then it has to be created.</br>
 * </br>
 * <b>Input:</b>
 * <ol>
 * <li>Filename
 * <li>Project
 * <li>Subfolder
 * </ol>
 * </br>
 * <b>Output:</b>
 * <ol>
 * <li>{@link Document} instance to work with, if status is ok.
 * <li>Status value.
 * </ol>
 * <b>Invalid state:</b>
 * <ul>
 * <li>Null context, data is not 1.
 * </ul>
 */
public class AddDocumentLocalTask extends BaseAsyncTask<CreateDocumentLocalData, CreateDocumentLocalResult> {

    /**
     * Filesystem reference.
     */
    private IFilesystem filesystem;

    /**
     * Context reference.
     */
    private WeakReference<Context> contextWeak;

    /**
     * Constructor.
     *
     * @param pContext    Context.
     */
    public AddDocumentLocalTask(Context pContext) {
        // Only a weak reference is held, so this task does not keep the context alive. doAsync
        // therefore has to check it again.
        contextWeak = new WeakReference<Context>(pContext);

        // setup members
        filesystem = new Filesystem(pContext);
    }

    @Override
    protected Result<CreateDocumentLocalResult> doAsync(CreateDocumentLocalData[] p_project) throws IOException, ApplicationException {
        // preparation
        Context context = contextWeak.get();
        // The context is needed below for the template string and the root folder preferences. It
        // may already be collected when the background work runs.
        if (context == null) {
            throw new ApplicationException("[doAsync] Context is not set.");
        }

        // An empty array or several entries are rejected, not silently reduced to the first.
        if (p_project.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to add.");
        }

        // data transformation
        CreateDocumentLocalData createDocumentLocalData = p_project[0];
        // The project must be a LocalProject. Any other ProjectBase throws ClassCastException
        // here.
        LocalProject localProject = (LocalProject) createDocumentLocalData.project;

        String document = createDocumentLocalData.name;
        String folder = createDocumentLocalData.subfolder;

        // local target dir
        File targetDir = new File(localProject.getPath().getAbsolutePath() + File.separator + folder);

        // exists but file?
        if (targetDir.exists() && !targetDir.isDirectory()) {
            // A plain file already sits at the subfolder path, so no document can be placed
            // beneath it. This is reported as an existing document.
            CreateDocumentLocalResult createDocumentLocalResult = new CreateDocumentLocalResult();
            createDocumentLocalResult.status = Constant.STATUS_DOCUMENT_EXISTS;
            return new Result<CreateDocumentLocalResult>(createDocumentLocalResult);
        }
        // directory does not exist and could not be created
        else if (!targetDir.exists() && !targetDir.mkdirs()) {
            // mkdirs also creates missing parent folders. If it still fails, the subfolder name is
            // treated as invalid.
            CreateDocumentLocalResult createDocumentLocalResult = new CreateDocumentLocalResult();
            createDocumentLocalResult.status = Constant.STATUS_DOCUMENT_INVALID_NAME;
            return new Result<CreateDocumentLocalResult>(createDocumentLocalResult);
        }

        // local target file
        File file = new File(targetDir.getAbsolutePath() + File.separator + document);

        // create file, if no document exists yet
        if (file.createNewFile()) {
            // default template text
            String localText = context.getString(R.string.templateNewDocument);

            // user-defined template in the local root folder
            File template = new File(Global.getRootFolder(PreferenceManager.getDefaultSharedPreferences(context)).getAbsolutePath() + File.separator +
                    Constant.PLACE_LOCAL + File.separator + Constant.DOCUMENT_TEMPLATE);

            // A template file in the local root replaces the built-in text. A directory of that
            // name is ignored.
            if (template.exists() && template.isFile()) {
                localText = filesystem.getText(template.getAbsolutePath());
            }

            // ... then write template text to local file ...
            FileWriter fileWriter = new FileWriter(file);
            // The file is written only after createNewFile succeeded, so an existing document is
            // never overwritten.
            try {
                fileWriter.append(localText);
            } finally {
                fileWriter.close();
            }

            // init document
            Document documentModel = new Document(-1L, file.getAbsolutePath(), DocumentType.Tex);

            // load text from file system
            String text = filesystem.getText(documentModel.getName());
            // The returned document carries the text read back from the new file. A null read is
            // reported as an invalid name.
            if (text != null) {
                documentModel.setText(text);

                CreateDocumentLocalResult createDocumentLocalResult = new CreateDocumentLocalResult();
                createDocumentLocalResult.status = Constant.STATUS_OK;
                createDocumentLocalResult.document = documentModel;
                return new Result<CreateDocumentLocalResult>(createDocumentLocalResult);
            }
            // invalid path
            else {
                CreateDocumentLocalResult createDocumentLocalResult = new CreateDocumentLocalResult();
                createDocumentLocalResult.status = Constant.STATUS_DOCUMENT_INVALID_NAME;
                return new Result<CreateDocumentLocalResult>(createDocumentLocalResult);
            }
        } else {
            // createNewFile returned false, so a file of that name already exists. It is left
            // untouched.
            CreateDocumentLocalResult createDocumentLocalResult = new CreateDocumentLocalResult();
            createDocumentLocalResult.status = Constant.STATUS_DOCUMENT_EXISTS;
            return new Result<CreateDocumentLocalResult>(createDocumentLocalResult);
        }
    }
}
