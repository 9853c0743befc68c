/*
 * Creates a new document file inside a local project and returns it as a loaded Document. doAsync
 * takes exactly one CreateDocumentLocalData and resolves the project path plus the subfolder,
 * creating that folder when it is missing. It then creates the file and, for .tex names, writes a
 * template into it. The template is a user file in the app directory if one exists, else a string
 * resource. Finally it reads the file back into the Document. Most failures come back as a status
 * in CreateDocumentLocalResult rather than as an exception.
 */
package dorberix.verbtex.backend.task.local;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.local.CreateDocumentLocalData;
import dorberix.verbtex.backend.model.local.CreateDocumentLocalResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.local.LocalProject;

/**
 * Add a local document to a local project.
 */
public class AddDocumentLocalTask extends BaseAsyncTask<CreateDocumentLocalData, CreateDocumentLocalResult>
{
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
     * @param context Application context.
     */
    public AddDocumentLocalTask(Context context)
    {
        super();

        // The weak reference does not keep the context from being garbage collected, so doAsync
        // has to check it for null before use.
        contextWeak = new WeakReference<>(context);

        // Set filesystem.
        filesystem = new Filesystem(context);
    }

    @Override
    protected Result<CreateDocumentLocalResult> doAsync(CreateDocumentLocalData[] createDocumentLocalData) throws IOException, ApplicationException
    {
        // Get context from weak reference.
        final Context context = contextWeak.get();
        // The context is needed later to read the default template string resource.
        if(context == null)
            throw new ApplicationException("[doAsync] Context is not set.");

        // Only the first element is used, so any other count is rejected up front.
        if(createDocumentLocalData.length != 1)
            throw new ApplicationException("[doAsync] Please provide exactly 1 document to add.");

        final CreateDocumentLocalData data = createDocumentLocalData[0];
        // The cast throws ClassCastException if the caller passes a project of another type.
        final LocalProject project = (LocalProject) data.project;
        final String name = data.name;
        final String subfolder = data.subfolder;

        // The subfolder is joined by plain string concatenation, e.g. project path /x/Proj and
        // subfolder chapters give /x/Proj/chapters.
        final File projectFolder = new File(project.getPath().getAbsolutePath() + File.separator + subfolder);
        // A plain file already sits where the folder should be, so no document can go under it.
        // This is reported as STATUS_DOCUMENT_EXISTS.
        if(projectFolder.exists() && !projectFolder.isDirectory())
        {
            // Result.
            final CreateDocumentLocalResult localResult = new CreateDocumentLocalResult();
            localResult.status = Constant.STATUS_DOCUMENT_EXISTS;
            return new Result<>(localResult);
        }

        if(!projectFolder.exists())
        {
            // mkdirs also creates missing intermediate folders. If it returns false, the subfolder
            // is treated as an invalid name.
            if(!projectFolder.mkdirs())
            {
                // Result.
                final CreateDocumentLocalResult localResult = new CreateDocumentLocalResult();
                localResult.status = Constant.STATUS_DOCUMENT_INVALID_NAME;
                return new Result<>(localResult);
            }
        }

        // Create document.
        final File toCreate = new File(projectFolder.getAbsolutePath() + File.separator + name);

        // Application directory, holds the template for documents if available.
        final File appFile = AppFile.getAppDir(VerbTexApplication.getAppContext());
        // Thanks to short-circuiting, no file is created when the app directory is unavailable.
        // createNewFile returns false when a file of that name already exists, and both cases give
        // STATUS_DOCUMENT_EXISTS. An IOException from createNewFile propagates out of doAsync.
        if(appFile == null || !toCreate.createNewFile())
        {
            // Cannot create file or document exists.
            // Result.
            final CreateDocumentLocalResult localResult = new CreateDocumentLocalResult();
            localResult.status = Constant.STATUS_DOCUMENT_EXISTS;
            return new Result<>(localResult);
        }
        else
        {
            // Document could be created. Write to file.
            // Check if it is a .tex document. Only then you can add a template.
            if (toCreate.getName().endsWith(Constant.DOCUMENT_TEX))
            {
                // Write template to the file.
                // Get template for document.
                String template = context.getString(R.string.templateNewDocument);

                // The user-defined template lives at appDir/PLACE_LOCAL/DOCUMENT_TEMPLATE. It
                // replaces the resource template only if it exists and is a regular file.
                final File templateFile = new File(appFile.getAbsolutePath() +  File.separator + Constant.PLACE_LOCAL + File.separator + Constant.DOCUMENT_TEMPLATE);

                // Check if there is a user defined template.
                if(templateFile.exists() && templateFile.isFile())
                {
                    // Take this template.
                    template = filesystem.getText(templateFile.getAbsolutePath());
                }

                // The writer is closed in finally, so the handle is released even if append
                // throws. That IOException still propagates, leaving a partly written file on
                // disk.
                final FileWriter fileWriter = new FileWriter(toCreate);
                try
                {
                    fileWriter.append(template);
                }
                finally
                {
                    fileWriter.close();
                }
            }

            // Get type of document.
            final DocumentType type = toCreate.getName().toLowerCase().trim().endsWith(Constant.DOCUMENT_TEX) ? DocumentType.Tex : DocumentType.Bib;

            // Create new document.
            final Document document = new Document(-1L, toCreate.getAbsolutePath(), type);

            // Load text of document.
            String text = filesystem.getText(document.getName());
            // Reading the file back makes the returned text match what is on disk: the template
            // for .tex files, and empty content otherwise. A null read reports an invalid name,
            // but the created file stays on disk.
            if(text != null)
            {
                document.setText(text);

                // Result.
                final CreateDocumentLocalResult localResult = new CreateDocumentLocalResult();
                localResult.status = Constant.STATUS_OK;
                localResult.document = document;
                return new Result<>(localResult);
            }
            else
            {
                // Result.
                final CreateDocumentLocalResult localResult = new CreateDocumentLocalResult();
                localResult.status = Constant.STATUS_DOCUMENT_INVALID_NAME;
                return new Result<>(localResult);
            }
        }
    }
}
