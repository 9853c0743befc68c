/*
 * Remote editor screen that plugs server behaviour into the shared editor: a remote PDF generation
 * task, the server documents path and the remote place. Adding, removing and saving each show a
 * progress dialog, start an async remote task and, in its callback, dismiss the dialog and branch
 * on the returned status string. An OK status updates the current project and redraws the outline,
 * a not-logged-in status redirects to login, and other statuses show a toast. A save that reports
 * conflicting changes fills the merge-conflict list and opens a DialogMergeResolve. That list and
 * its current index are written to the instance state as JSON and restored in onViewCreated.
 */
package dorberix.verbtex.frontend.fragment.remote;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.CreateDocumentData;
import dorberix.verbtex.backend.model.CreateDocumentResult;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.GeneratePdfResult;
import dorberix.verbtex.backend.model.MergeConflictData;
import dorberix.verbtex.backend.model.RemoveDocumentData;
import dorberix.verbtex.backend.model.ResourceData;
import dorberix.verbtex.backend.model.SaveResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.remote.AddDocumentRemoteTask;
import dorberix.verbtex.backend.task.remote.GeneratePdfRemoteTask;
import dorberix.verbtex.backend.task.remote.GetDocumentContentRemoteTask;
import dorberix.verbtex.backend.task.remote.RemoveDocumentRemoteTask;
import dorberix.verbtex.backend.task.remote.SaveProjectRemoteTask;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.frontend.dialog.DialogMergeResolve;
import dorberix.verbtex.frontend.fragment.EditorFragment;

/**
 * Holds the conflict list and cursor that save fills in; the rest of the editor state is inherited
 * from EditorFragment.
 */
public class EditorRemoteFragment extends EditorFragment {
    private final static ILogger logger = LogManager.getLogger();

    // keys for the saved instance state
    private final static String STATE_MERGE_CONFLICT_DATA = "stateMergeConflictData";
    /**
     * Bundle keys, written in onSaveInstanceState and read back in onViewCreated.
     */
    private final static String STATE_MERGE_CONFLICT_INDEX = "stateMergeConflictIndex";

    /**
     * Stays null until onViewCreated assigns a list; save clears and refills it whenever the
     * server reports conflicting changes.
     */
    private ArrayList<MergeConflictData> mergeConflictData = null;
    /**
     * Position within mergeConflictData, reset to 0 only when a new instance is created; it is
     * read and written through the public accessors.
     */
    private int currentMergeConflictIndex = 0;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment EditorRemoteFragment.
     */
    public static EditorRemoteFragment createInstance() {
        // No arguments bundle is set, so all state comes from onViewCreated and the inherited
        // editor.
        EditorRemoteFragment fragment = new EditorRemoteFragment();
        return fragment;
    }

    /**
     * Each call builds a new remote task from the current context.
     */
    protected BaseAsyncTask<GeneratePdfData, GeneratePdfResult> getGeneratePdfTask() { return new GeneratePdfRemoteTask(getContext()); }
    protected String getDocumentsPath() { return Constant.SERVER_DOCUMENTS; }
    protected String getPlace() { return Constant.PLACE_REMOTE; }
    /**
     * Selecting a file by URI and the pre-PDF step both do nothing in the remote editor.
     */
    protected void handleFileSelect(Uri uri) { }
    protected void generatePDFPre() { }

    /**
     * Exposes the inherited currentDocument so other components can read the active document.
     */
    public Document getCurrentDocument() { return currentDocument; }

    public void setCurrentMergeConflictIndex(int currentMergeConflictIndex) {
        this.currentMergeConflictIndex = currentMergeConflictIndex;
    }

    public int getCurrentMergeConflictIndex() {
        return currentMergeConflictIndex;
    }

    /**
     * Silently does nothing when there is no current project or no document with that name; only
     * the document's text changes, not the project.
     */
    public void setDocumentTextByName(String name, String text) {
        // resolve the project
        ProjectBase project = getCurrentProject();
        if(project == null) return;

        // resolve the document
        Document document = project.getDocumentByName(name);
        if(document == null) return;

        // set the text
        document.setText(text);
    }

    /**
     * Same as setDocumentTextByName but looks the document up by id; it also returns quietly when
     * either lookup fails.
     */
    public void setDocumentTextById(long id, String text) {
        // resolve the project
        ProjectBase project = getCurrentProject();
        if(project == null) return;

        // resolve the document
        Document document = project.getDocumentById(id);
        if(document == null) return;

        // set the text
        document.setText(text);
    }

    /**
     * Returns the field itself rather than a copy, so changes made by the caller show up in save's
     * conflict handling and in the saved instance state.
     */
    public ArrayList<MergeConflictData> getMergeConflictData() {
        return mergeConflictData;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any exception while restoring closes the activity, so the fragment never runs with a
        // partly restored conflict state.
        try {
            if(savedInstanceState != null) {
                // restore from the previously saved instance
                logger.info("[onViewCreated] Restore from previously saved instance");
                // The JSON is decoded as an array and copied into a new ArrayList, because the
                // fixed-size list from Arrays.asList would reject the clear and add calls that
                // save makes.
                mergeConflictData = new ArrayList<>(Arrays.asList(SERIALIZER.fromJson(savedInstanceState.getString(STATE_MERGE_CONFLICT_DATA), MergeConflictData[].class)));
                currentMergeConflictIndex = savedInstanceState.getInt(STATE_MERGE_CONFLICT_INDEX);
            } else {
                // creating a new instance
                logger.info("[onViewCreated] Created a new instance");
                // An empty list rather than null, so a conflicting save can call clear and add on
                // it straight away.
                mergeConflictData = new ArrayList<>();
                currentMergeConflictIndex = 0;
            }
        } catch (Exception ex) {
            closeActivity();
        }
    }

    // stores the state so it can be restored later
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        logger.info("[onSaveInstanceState] Save the state");
        // The list is stored as a JSON string under the same key that onViewCreated decodes,
        // together with the index.
        outState.putString(STATE_MERGE_CONFLICT_DATA, SERIALIZER.toJson(mergeConflictData));
        outState.putInt(STATE_MERGE_CONFLICT_INDEX, currentMergeConflictIndex);
    }

    /**
     * Returns early, before any dialog is shown, when there is no context or no project. The new
     * name is path and name joined with File.separator; for example, path "chapters" and name
     * "intro.tex" give "chapters/intro.tex".
     */
    public void addDocument(final String name, final String path) {
        final Context context = getContext(); if(context == null) return;

        // resolve the project
        final ProjectBase project = getCurrentProject(); if(project == null) { return; }

        // create the arguments
        CreateDocumentData[] args = new CreateDocumentData[1];
        args[0] = new CreateDocumentData();
        args[0].name = path + File.separator + name;
        // The request carries the language returned by Global.getLanguage for this context.
        args[0].lang = Global.getLanguage(context);

        // start the async task to add the document
        showDialog(R.string.dialogAddingDocument);
        // The callback runs once the request ends, and it dismisses the dialog first so that no
        // branch leaves it open.
        AddDocumentRemoteTask task = new AddDocumentRemoteTask(Remote.getInstance(getContext()));
        task.start(args, new BaseAsyncCallback<CreateDocumentResult>() {
            public void onResult(CreateDocumentResult data, Exception ex) {
                dismissDialog();

                // something went wrong
                if(ex != null) {
                    // On failure only a toast is shown; the project and outline stay unchanged.
                    Toast.makeText(getContext(), getString(R.string.errorCouldntCreateDocument), Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast toast;
                String status = data.status;
                if(status != null) {
                    if(status.equals(Constant.STATUS_OK)) {
                        // resolve documentType
                        DocumentType documentType = DocumentType.Tex;
                        // The type comes from the name the server returned, lower-cased and
                        // trimmed, so only a name ending in DOCUMENT_BIB becomes Bib and every
                        // other name stays Tex.
                        String documentName = data.newDocumentName.toLowerCase().trim();
                        if(documentName.endsWith(Constant.DOCUMENT_BIB)) { documentType = DocumentType.Bib; }

                        // successfully created the document
                        final Document[] documents = new Document[] { new Document(Integer.parseInt(data.newDocumentId), data.newDocumentName, documentType) };
                        // Stores the server's timestamp on the new document; the id is parsed from
                        // the server's decimal string.
                        documents[0].setTimestamp(data.timestamp);

                        // update and redraw the outline
                        project.addDocument(documents[0]);
                        // The outline is redrawn before the content loads, so the document appears
                        // even if loading its text later fails.
                        updateOutline(project);

                        // load the document contents
                        GetDocumentContentRemoteTask task = new GetDocumentContentRemoteTask(Remote.getInstance(getContext()));
                        // The content task is given the same Document instance that was added to
                        // the project, which is why the array is final and can be reached from the
                        // inner callback.
                        task.start(documents, new BaseAsyncCallback<Void>() {
                            public void onResult(Void data, Exception ex) {
                                if(ex != null) {
                                    // A load failure only shows a toast; the document stays in the
                                    // project and the outline.
                                    Toast.makeText(getContext(), getString(R.string.errorCouldntLoadDocument), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // assign the text
                                documents[0].setText(documents[0].getText());
                            }
                        });
                        // Returning here skips toast.show, since toast is never assigned in the
                        // success branch.
                        return;
                    } else if(status.equals(Constant.STATUS_DOCUMENT_INVALID_NAME)) {
                        // couldn't create a new document because it's name is invalid
                        toast = Toast.makeText(getContext(), getString(R.string.invalidDocumentName, name), Toast.LENGTH_SHORT);
                    } else if(status.equals(Constant.STATUS_DOCUMENT_EXISTS)) {
                        // couldn't create a new document because it's name exists
                        toast = Toast.makeText(getContext(), getString(R.string.documentWithTheNameAlreadyExists, name), Toast.LENGTH_SHORT);
                    } else if(status.equals(Constant.STATUS_SHARE_NOT_WRITABLE)) {
                        // the user doesn't have writting permissions
                        toast = Toast.makeText(getContext(), R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT);
                    } else if(status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                        // A lapsed session leads to the login screen with no toast.
                        logger.warn("[onResult] Session timed out.");
                        redirectToLogin();
                        return;
                    } else {
                        // Any status not handled above gets the generic creation error.
                        toast = Toast.makeText(getContext(), R.string.errorCouldntCreateDocument, Toast.LENGTH_SHORT);
                    }
                } else {
                    // A missing status is treated like an unknown one.
                    toast = Toast.makeText(getContext(), R.string.errorCouldntCreateDocument, Toast.LENGTH_SHORT);
                }
                // Each branch that reaches this line has assigned toast, and the compiler requires
                // that before it can be used.
                toast.show();
            }
        });
    }

    /**
     * Looks the document up by name and returns quietly when the project or the document is
     * missing, so no request is sent.
     */
    public void removeDocument(String documentName) {
        // resolve the project
        final ProjectBase project = getCurrentProject();
        if(project == null) return;

        // resolve the document
        final Document document = project.getDocumentByName(documentName);
        if(document == null) return;

        // create the arguments
        RemoveDocumentData[] args = new RemoveDocumentData[1];
        args[0] = new RemoveDocumentData();
        // The id is sent as its decimal string; id 42 becomes "42".
        args[0].document = "" + document.getId();

        // start the async task to remove the document
        showDialog(R.string.dialogRemovingDocument);
        // The dialog is dismissed at the start of the callback, whatever the outcome.
        RemoveDocumentRemoteTask task = new RemoveDocumentRemoteTask(Remote.getInstance(getContext()));
        task.start(args, new BaseAsyncCallback<StatusResult>() {
            public void onResult(StatusResult data, Exception ex) {
                dismissDialog();

                // something went wrong
                if(ex != null) {
                    // On failure the document stays in the project.
                    Toast.makeText(getContext(), getString(R.string.errorCouldntRemoveDocument), Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast toast;
                String status = data.status;
                if(status != null) {
                    if(status.equals(Constant.STATUS_OK)) {
                        // successfully removed the document
                        boolean isCurrentDocument = currentDocument == document;

                        // remove the document from the project
                        project.removeDocument(document);
                        // isCurrentDocument is an identity check made before the project changes;
                        // the editor moves to another document only after the removal, and only
                        // when the removed one was open.
                        if(isCurrentDocument) {
                            // since we removed the active document, switch to the next one
                            switchToNextDocument();
                        }

                        // update and redraw the outline
                        updateOutline(project);
                        // Returning skips the toast, which is unassigned in this branch.
                        return;
                    } else if(status.equals(Constant.STATUS_SHARE_NOT_WRITABLE)) {
                        // the user doesn't have writting permissions
                        toast = Toast.makeText(getContext(), R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT);
                    } else if(status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                        // A lapsed session leads to the login screen with no toast.
                        logger.warn("[onResult] Session timed out.");
                        redirectToLogin();
                        return;
                    } else {
                        toast = Toast.makeText(getContext(), R.string.errorCouldntRemoveDocument, Toast.LENGTH_SHORT);
                    }
                } else {
                    // A missing status gets the same generic removal error as an unknown status.
                    toast = Toast.makeText(getContext(), R.string.errorCouldntRemoveDocument, Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        });
    }

    public void save() {
        // cumulateData runs before the project lookup, so it runs even when there is no project
        // and nothing is saved.
        cumulateData();

        final ProjectBase project = getCurrentProject(); if(project == null) { return; }
        // The dialog is shown only once a project exists, so the early return above never leaves a
        // dialog open.
        showDialog(R.string.dialogSavingProject);

        SaveProjectRemoteTask task = new SaveProjectRemoteTask(Remote.getInstance(getContext()));
        // The task takes an array of projects; here it always holds exactly this one.
        task.start(new ProjectBase[] { project }, new BaseAsyncCallback<SaveResult>() {
            public void onResult(SaveResult data, Exception ex) {
                dismissDialog();

                // something went wrong
                if(ex != null) {
                    Toast.makeText(getContext(), getString(R.string.errorCouldntSaveProject), Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast toast;
                // Unlike the add and remove callbacks, this one also handles a null result, which
                // gets the generic save error.
                if(data != null) {
                    String status = data.status;
                    if(status != null) {
                        if (status.equals(Constant.STATUS_OK)) {
                            // the project was successfully saved
                            for(ResourceData file : data.files) {
                                // Each returned file's timestamp is copied onto the project
                                // document with the same id.
                                project.getDocumentById(file.getId()).setTimestamp(file.getTimestamp());
                            }

                            // unset the modified flag on everything
                            isTextChanged = false;
                            // Modified flags and isTextChanged are cleared only on success, so a
                            // failed or conflicting save keeps every change marked.
                            for(Document document : project.getDocuments()) document.setModified(false);

                            // update and redraw the outline
                            updateOutline(project);
                            return;
                        } else if(data.status.equals(Constant.STATUS_SHARE_CONFLICTING_CHANGE)) {
                            // we have a conflicting change
                            FragmentManager fragmentManager = getParentFragmentManager();

                            // store the existing merge conflicts
                            mergeConflictData.clear();
                            // Earlier conflicts are discarded, then each entry in fileChanges
                            // becomes one MergeConflictData holding its id, name and timestamp.
                            for(ResourceData conflictData : data.fileChanges) {
                                MergeConflictData mergeConflictData = new MergeConflictData(conflictData.getId(), conflictData.getName(), conflictData.getTimestamp());
                                // The qualified field name is needed because the local variable
                                // declared just above shadows the field.
                                EditorRemoteFragment.this.mergeConflictData.add(mergeConflictData);
                            }

                            // handle the merging process
                            DialogMergeResolve dialog = new DialogMergeResolve();
                            // The dialog is shown through the parent fragment manager under a
                            // fixed tag, and the method returns without a toast.
                            dialog.show(fragmentManager, "DialogMergeResolve");
                            return;
                        } else if(data.status.equals(Constant.STATUS_SHARE_NOT_WRITABLE)) {
                            toast = Toast.makeText(getContext(), R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT);
                        } else if(data.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
                            // A lapsed session leads to the login screen with no toast.
                            logger.warn("[onResult] Session timed out.");
                            redirectToLogin();
                            return;
                        } else {
                            // Any other status gets the generic save error.
                            toast = Toast.makeText(getContext(), R.string.errorCouldntSaveProject, Toast.LENGTH_SHORT);
                        }
                    } else {
                        // A result with no status is reported the same way as an unknown status.
                        toast = Toast.makeText(getContext(), R.string.errorCouldntSaveProject, Toast.LENGTH_SHORT);
                    }
                } else {
                    toast = Toast.makeText(getContext(), R.string.errorCouldntSaveProject, Toast.LENGTH_SHORT);
                }
                // Reached only from the error branches, each of which has assigned toast.
                toast.show();
            }
        });
    }
}
