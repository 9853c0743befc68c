/*
 * Loads a project's documents and their texts in the background. doAsync first makes the project
 * current on the remote through changeProject and then lists its resources. It next rebuilds the
 * project's document list from the matching resources plus one bibliography entry. Finally it
 * fetches text and timestamp for each document in turn. A null or unexpected status at any step
 * stops the sequence with ApplicationException. The Void result means the passed ProjectBase
 * itself is the output.
 */
package dorberix.verbtexpro.backend.task.remote;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.ChangeProjectData;
import dorberix.verbtexpro.backend.model.ResourceData;
import dorberix.verbtexpro.backend.model.ResourceListData;
import dorberix.verbtexpro.backend.model.ResourceListResult;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.model.TexTextData;
import dorberix.verbtexpro.backend.model.TextResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.domain.Document;
import dorberix.verbtexpro.domain.DocumentType;
import dorberix.verbtexpro.domain.ProjectBase;

public class GetProjectContentRemoteTask
        extends BaseAsyncTask<ProjectBase, Void> {
    private IRemote remote;

    public GetProjectContentRemoteTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected Result<Void> doAsync(ProjectBase[] paramsArray) throws ApplicationException, ConnectException {
        if(paramsArray.length != 1){
            throw new ApplicationException("[doAsync] Please provide exactly 1 project to load.");
        }
        ProjectBase project = paramsArray[0];
        ChangeProjectData params = new ChangeProjectData();
        params.project = "" + project.getId();
        // Runs first; if the switch fails, nothing on the project object has been touched yet.
        StatusResult changeStatus = remote.changeProject(params);
        if(changeStatus == null || changeStatus.status == null){
            throw new ApplicationException("[doAsync] Could not change project.");
        }
        // STATUS_PROJECT_CHANGE_IS_THE_SAME counts as success, so reloading the project that is
        // already current is not an error.
        if(changeStatus.status.equals(Constant.STATUS_OK) || changeStatus.status.equals(Constant.STATUS_PROJECT_CHANGE_IS_THE_SAME)) {
            // continue
        } else {
            throw new ApplicationException("[doAsync] Could not change project.", changeStatus.status);
        }
        ResourceListData resourceListParams = new ResourceListData();
        resourceListParams.project = "" + project.getId();
        resourceListParams.type = "0";
        ResourceListResult result = remote.getResourceList(resourceListParams);
        if(result.status == null){
            throw new ApplicationException("[doAsync] Could not load documents.");
        }
        if(result.status.equals(Constant.STATUS_OK)) {
            // continue
        } else {
            throw new ApplicationException("[doAsync] Could not load resources.", result.status);
        }

        // Cleared only after both remote checks pass, so a failed switch or listing leaves the old
        // document list in place.
        project.clearDocuments();
        for (ResourceData resource : result.resources) {
            String filename = resource.getName();
            Document document = null;
            // The name is lower-cased and trimmed before the suffix test; resources without the
            // DOCUMENT_TEX suffix produce no Document and are dropped.
            if(filename.toLowerCase().trim().endsWith(Constant.DOCUMENT_TEX)) {
                document = new Document(resource.getId(), filename, DocumentType.Tex);
            }
            if(document != null) {
                project.addDocument(document);
            }
        }
        // the bibliography is loaded separately, not as a project resource
        project.addDocument(new Document(-2L, Constant.DOCUMENT_BIB_DEFAULT_FILENAME, DocumentType.Bib));

        // One request per document in list order; the first null or non-OK status aborts the loop,
        // and documents handled before it keep their newly loaded text.
        for (Document document : project.getDocumentList()){
            TextResult textResult;
            if(document.getDocumentType() == DocumentType.Bib) {
                textResult = remote.getBibliographyText();
            } else {
                TexTextData texTextData = new TexTextData();
                texTextData.document = "" + document.getId();
                textResult = remote.getTexText(texTextData);
            }
            if(textResult.status == null){
                throw new ApplicationException("[doAsync] Could not load text.");
            } else if(!textResult.status.equals(Constant.STATUS_OK)){
                throw new ApplicationException("[doAsync] Could not change project.", textResult.status);
            }
            document.setText(textResult.text);
            document.setTimestamp(textResult.timestamp);
        }
        return new Result<>((Void) null);
    }
}
