package dorberix.verbtex.backend.task.local;

import java.io.File;
import java.util.AbstractCollection;

import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.local.LocalProject;

/**
 * This class fills local projects with their documents and resources.
 */
public class LocalProjectManager
{
    /**
     * Filesystem reader.
     */
    private final Filesystem filesystem;

    /**
     * Logger to log relevant information and issues.
     */
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Constructor.
     * @param filesystem Filesystem reader.
     */
    public LocalProjectManager(Filesystem filesystem)
    {
        // Fills projects from disk through this reader; holds no per-project state.
        this.filesystem = filesystem;
    }

    /**
     * Fill project with documents and resources recursively and load the text of the documents.
     * @param localProject Local project to fill.
     * @throws ApplicationException Could not load the text of a document.
     */
    public void fillProject(LocalProject localProject) throws ApplicationException
    {
        // Reset values of the project.
        localProject.clear();

        // Local root directory.
        final File root = localProject.getPath();

        // Search recursively for all documents.
        final AbstractCollection<Document> documents = filesystem.getDocuments(root);
        // Both sets are searched recursively from the project root. Documents are added first,
        // then resources, so the text loop below sees both.
        final AbstractCollection<Document> resources = filesystem.getResources(root);

        // Add all documents to the project.
        for(Document document : documents)
        {
            localProject.addDocument(document);

            if(document.getDocumentType() == DocumentType.Tex)
            {
            }
        }

        // Add all resources to the project.
        for(Document resource : resources)
        {
            // The resource name is a path; File gives its last segment for the PDF check.
            final File file = new File(resource.getName());

            // Do not add the PDF to the project.
            if (!(file.getName().startsWith(localProject.getName() + "_") && file.getName().endsWith(Constant.SUFFIX_PDF)) && !file.getName().equals(localProject.getName() + Constant.SUFFIX_PDF))
                localProject.addDocument(resource);
        }

        // Load text into documents.
        for(Document document : localProject.getDocuments())
        {
            if(document.getName().endsWith(Constant.DOCUMENT_TEX) || document.getName().endsWith(Constant.DOCUMENT_BIB) ||
               document.getName().endsWith(Constant.SUFFIX_CLS) || document.getName().endsWith(Constant.SUFFIX_STY))
            {
                final String text = filesystem.getText(document.getName());
                // One unreadable file aborts the fill, leaving the project cleared and only partly
                // refilled.
                if(text == null)
                    throw new ApplicationException("[doAsync] Could not load text.");

                // Text is loaded only for tex, bib, cls and sty by case-sensitive suffix. Other
                // entries keep no text.
                document.setText(text);

                // Check for valid character encoding.
                document.setValidUtf8(filesystem.isValidUTF8(new File(document.getName())));
            }
        }
    }
}
