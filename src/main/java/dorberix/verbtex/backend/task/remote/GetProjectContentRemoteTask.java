package dorberix.verbtex.backend.task.remote;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.ChangeProjectData;
import dorberix.verbtex.backend.model.ResourceData;
import dorberix.verbtex.backend.model.ResourceListResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.model.TexTextData;
import dorberix.verbtex.backend.model.TextResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.ProjectBase;

/*
 * Loads a specific project from the remote backend.
 */
public class GetProjectContentRemoteTask extends BaseAsyncTask<ProjectBase, Void> {
    private final IRemote remote;

    public GetProjectContentRemoteTask(IRemote remote) {
        this.remote = remote;
    }

    /**
     * Fills the given ProjectBase in place. It first switches the remote to the project, then
     * rebuilds the document list, then fetches the text of every tex and bib document. Any failure
     * throws, which can leave the base partly filled.
     */
    @Override
    protected Result<Void> doAsync(ProjectBase[] resources) throws ApplicationException, ConnectException {
        if (resources.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 project to load.");
        }
        ProjectBase resource = resources[0];

        // Tell the remote to switch to this project
        ChangeProjectData changeProjectData = new ChangeProjectData();
        changeProjectData.project = ""+resource.getId();
        // getResources takes no project id, so the switch must happen first.
        // STATUS_PROJECT_CHANGE_IS_THE_SAME is also accepted, so reloading the project that is
        // already active still succeeds.
        StatusResult statusResult = this.remote.switchProject(changeProjectData);
        if (statusResult == null || statusResult.status == null) {
            // No result or no status returned by the remote
            throw new ApplicationException("[doAsync] Could not change project.");
        } else if (!statusResult.status.equals(Constant.STATUS_OK) && !statusResult.status.equals(Constant.STATUS_PROJECT_CHANGE_IS_THE_SAME)) {
            // Remote returned status which indicates a failure
            throw new ApplicationException("[doAsync] Could not change project.", statusResult.status);
        }

        // Delete all previous documents in the base
        resource.clear();

        // Load names of documents from the remote backend
        ResourceListResult listResult = this.remote.getResources();
        // The base was already cleared above, so a failed list request here leaves it with no
        // documents.
        String status = listResult.status;
        if (status == null) {
            // No status returned by the remote
            throw new ApplicationException("[doAsync] Could not load documents.");
        } else if (!status.equals(Constant.STATUS_OK)) {
            // Remote returned status which indicates a failure
            throw new ApplicationException("[doAsync] Could not load resources.", listResult.status);
        } else {
            // Remote returned status which indicates success
            for (ResourceData remote : listResult.resources) {
                // Guess the document type
                String name = remote.getName();
                Document doc;
                // The name is lowercased and trimmed before matching, so letter case and
                // surrounding whitespace do not affect the type. Names matching neither suffix
                // become Resource documents.
                if (name.toLowerCase().trim().endsWith(Constant.DOCUMENT_TEX)) {
                    doc = new Document(remote.getId(), name, DocumentType.Tex);
                } else if (name.toLowerCase().trim().endsWith(Constant.DOCUMENT_BIB)) {
                    doc = new Document(remote.getId(), name, DocumentType.Bib);
                } else {
                    doc = new Document(remote.getId(), name, DocumentType.Resource);
                }
                resource.addDocument(doc);
            }
        }

        // Load the text of each tex and bib document one by one.
        for (Document doc : resource.getDocuments()) {
            // Resource documents have no text to load. Each tex and bib document costs one
            // request, and the first failure stops the loop.
            if (doc.getDocumentType() != DocumentType.Tex && doc.getDocumentType() != DocumentType.Bib) {
                continue;
            }
            TexTextData textData = new TexTextData();
            textData.document = ""+doc.getId();

            // Call the remote
            TextResult textResult = this.remote.loadText(textData);

            status = textResult.status;
            if (status == null) {
                // No status returned by the remote
                throw new ApplicationException("[doAsync] Could not load text.");
            } else if (!status.equals(Constant.STATUS_OK)) {
                // Remote returned status which indicates a failure
                throw new ApplicationException("[doAsync] Could not change project.", textResult.status);
            } else {
                // Store the loaded content in the document
                doc.setText(textResult.text);
                // The timestamp is kept so that SaveProjectRemoteTask can send it back together
                // with the text.
                doc.setTimestamp(textResult.timestamp);
            }
        }
        return new Result<>(null);
    }
}
