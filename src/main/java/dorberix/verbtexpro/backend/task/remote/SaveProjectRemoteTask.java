/*
 * Saves a whole project to the remote in one request, in the background. doAsync gathers each Tex
 * document's id, text and timestamp into the tex list. It takes the text and timestamp of the
 * project's bibliography document separately, then sends the combined SaveDocumentData through
 * IRemote.save and returns its SaveDocumentResult.
 */
package dorberix.verbtexpro.backend.task.remote;

import java.util.ArrayList;

import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.SaveDocumentData;
import dorberix.verbtexpro.backend.model.SaveDocumentResult;
import dorberix.verbtexpro.backend.model.TextData;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.domain.Document;
import dorberix.verbtexpro.domain.DocumentType;
import dorberix.verbtexpro.domain.ProjectBase;

public class SaveProjectRemoteTask
        extends BaseAsyncTask<ProjectBase, SaveDocumentResult> {
    private IRemote remote;

    public SaveProjectRemoteTask(IRemote remote) {
        super();
        this.remote = remote;
    }

    @Override
    protected Result<SaveDocumentResult> doAsync(ProjectBase[] paramsArray) throws ApplicationException, ConnectException {
        if(paramsArray.length != 1){
            throw new ApplicationException("[doAsync] Please provide exactly 1 project to save.");
        }
        ProjectBase project = paramsArray[0];
        SaveDocumentData params = new SaveDocumentData();
        // Created before the loop, so a project with no Tex documents still sends an empty list.
        params.tex = new ArrayList<>();
        for (Document document : project.getDocumentList()){
            // Bib and any other non-Tex documents are skipped here; the bibliography travels in
            // the separate bib and timestamp fields set below.
            if(document.getDocumentType() != DocumentType.Tex){
                continue;
            }
            TextData textData = new TextData();
            // Ids travel as strings, e.g. 7 becomes "7".
            textData.id = "" + document.getId();
            textData.text = document.getText();
            // Each text carries its own timestamp.
            textData.timestamp = document.getTimestamp();
            params.tex.add(textData);
        }
        params.bib = project.getBibliographyDocument().getText();
        params.timestamp = project.getBibliographyDocument().getTimestamp();
        SaveDocumentResult result = remote.save(params);
        return new Result<>(result);
    }
}
