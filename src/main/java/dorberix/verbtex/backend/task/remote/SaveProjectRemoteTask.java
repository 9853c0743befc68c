/*
 * Collects the text of every Tex and Bib document in one project into a SaveData and sends it in a
 * single remote save call. The SaveResult is returned unchanged. Documents of other types are
 * skipped.
 */
package dorberix.verbtex.backend.task.remote;

import java.util.ArrayList;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.SaveData;
import dorberix.verbtex.backend.model.SaveResult;
import dorberix.verbtex.backend.model.TextData;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.ProjectBase;

/*
 * Saves a specific project to the remote backend.
 */
public class SaveProjectRemoteTask extends BaseAsyncTask<ProjectBase, SaveResult> {
    /**
     * Backend client supplied by the caller.
     */
    private final IRemote remote;

    public SaveProjectRemoteTask(IRemote remote){
        this.remote = remote;
    }


    @Override
    protected Result<SaveResult> doAsync(ProjectBase[] bases) throws ApplicationException, ConnectException {
        if (bases.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 project to save.");
        }
        ProjectBase base = bases[0];

        SaveData saveData = new SaveData();
        // The list starts empty, so a project with no Tex or Bib documents still sends a save with
        // an empty file list.
        saveData.files = new ArrayList<>();
        for (Document d : base.getDocuments()) {
            // For example, a project with main.tex, refs.bib and logo.png yields two entries.
            if (d.getDocumentType() != DocumentType.Tex && d.getDocumentType() != DocumentType.Bib) {
                // Only tex and bib documents have text to save.
                continue;
            }
            TextData textData = new TextData();
            // The numeric id is sent as a decimal string.
            textData.id = ""+d.getId();
            textData.text = d.getText();
            // The document's stored timestamp is sent along with its text.
            textData.timestamp = d.getTimestamp();
            saveData.files.add(textData);
        }
        SaveResult saveResult = this.remote.save(saveData);
        return new Result<>(saveResult);
    }

}
