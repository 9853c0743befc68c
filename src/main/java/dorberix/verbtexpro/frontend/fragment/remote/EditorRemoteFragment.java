/*
 * Editor for projects stored on a server: adding, removing and saving documents each start a
 * remote task behind a progress dialog and handle the returned status in a callback. Every
 * callback first dismisses the dialog. It then turns an exception or a status string into a toast,
 * except that a not-logged-in status redirects to login instead. On success, local project state
 * changes only after the server confirms. A conflicting-change status on save fills
 * mergeConflictData and opens DialogMergeResolve. That list and currentMergeConflictIndex are
 * exposed through public accessors and survive recreation through the saved-instance bundle. The
 * list is created in onViewCreated, so that must run before a save can record conflicts.
 */
package dorberix.verbtexpro.frontend.fragment.remote;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.model.CreateDocumentData;
import dorberix.verbtexpro.backend.model.CreateDocumentResult;
import dorberix.verbtexpro.backend.model.GeneratePdfData;
import dorberix.verbtexpro.backend.model.GeneratePdfResult;
import dorberix.verbtexpro.backend.model.MergeConflictData;
import dorberix.verbtexpro.backend.model.RemoveDocumentData;
import dorberix.verbtexpro.backend.model.ResourceData;
import dorberix.verbtexpro.backend.model.SaveDocumentResult;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.task.BaseAsyncCallback;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.backend.task.remote.AddDocumentRemoteTask;
import dorberix.verbtexpro.backend.task.remote.GeneratePdfRemoteTask;
import dorberix.verbtexpro.backend.task.remote.GetDocumentContentRemoteTask;
import dorberix.verbtexpro.backend.task.remote.RemoveDocumentRemoteTask;
import dorberix.verbtexpro.backend.task.remote.SaveProjectRemoteTask;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.domain.Document;
import dorberix.verbtexpro.domain.DocumentType;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.frontend.dialog.DialogMergeResolve;
import dorberix.verbtexpro.frontend.fragment.EditorFragment;

public class EditorRemoteFragment extends EditorFragment {

    /**
     * Bundle keys, written in onSaveInstanceState and read back in onViewCreated.
     */
    private static final String
            STATE_MERGE_CONFLICT_DATA = "stateMergeConflictData",
            STATE_MERGE_CONFLICT_INDEX = "stateMergeConflictIndex";
    private static final String TAG = "EditorRemoteFragment";

    @NonNull
    public static EditorRemoteFragment createInstance()
    {
        return new EditorRemoteFragment();
    }

    /**
     * Entries describing server-side changes that conflicted with the last save; null until
     * onViewCreated assigns a list.
     */
    private ArrayList<MergeConflictData> mergeConflictData = null;
    /**
     * Position within mergeConflictData; starts at 0, is saved and restored with the list, and
     * changes here only through the setter.
     */
    private int currentMergeConflictIndex = 0;

    /**
     * Creates a document named name on the server in the current UI language; on success inserts
     * it locally and fetches its content. It returns without feedback when there is no context or
     * no project.
     */
    @Override
    public void addDocument(@NonNull final String name, @NonNull final String fileName)
    {
        final Context context = getContext();
        if(context == null)
        {
            return;
        }

        final ProjectBase project = getCurrentProject();
        if(project == null)
        {
            return;
        }

        final CreateDocumentData data = new CreateDocumentData();
        data.name = name;
        data.lang = Global.getLanguage(context);

        showDialog(R.string.dialogAddingDocument);
        new AddDocumentRemoteTask(Remote.getInstance(getContext())).start(new CreateDocumentData[]{data}, new BaseAsyncCallback<CreateDocumentResult>() {
            @Override
            public void onResult(CreateDocumentResult result, Exception ex) {
                processResult(result, ex);
            }

            @MainThread
            public void processResult(CreateDocumentResult result, Exception ex)
            {
                // Dismissing first ensures every branch below, including the early error return,
                // closes the dialog.
                dismissDialog();
                if(ex != null)
                {
                    Toast.makeText(getContext(), getString(R.string.errorCouldntCreateDocument), Toast.LENGTH_SHORT).show();
                    return;
                }

                final Toast toast;
                final String status = result.status;
                if(status != null)
                {
                    if(status.equals(Constant.STATUS_OK))
                    {
                        // The server sends the new id as a string, so it is parsed to an int;
                        // remote-created documents are always of type Tex.
                        final Document document = new Document(Integer.parseInt(result.newDocumentId), result.newDocumentName, DocumentType.Tex);
                        final String newDocumentName = result.newDocumentName;
                        // The returned index is where the document was inserted. If it lands at or
                        // before the open document, that document shifts right by one, so the
                        // current index follows it. For example, with current 2 and insertion at
                        // 1, current becomes 3.
                        final int index = project.addDocument(document);

                        if(index <= currentDocumentIndex)
                            currentDocumentIndex++;

                        // Content is loaded in a second task whose callback shows no dialog, since
                        // the first dialog is already dismissed.
                        new GetDocumentContentRemoteTask(Remote.getInstance(getContext())).start(new Document[]{document}, new BaseAsyncCallback<Void>() {
                            @Override
                            public void onResult(Void result, Exception ex) {
                                processResult(result, ex);
                            }

                            public void processResult(Void result, Exception ex) {
                                if(ex != null)
                                {
                                    Toast.makeText(getContext(), getString(R.string.errorCouldntLoadDocument), Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                final String text = document.getText();
                                // The fetched text is copied onto the project's document looked up
                                // by the name the server returned.
                                project.getDocumentByName(newDocumentName).setText(text);
                                handleButtonEnable();
                            }
                        });
                        // Returning here skips toast.show, because no toast is built on success.
                        return;
                    }
                    else
                    {
                        // Each known failure status gets its own message, and unknown statuses
                        // fall through to the generic create error.
                        if(status.equals(Constant.STATUS_DOCUMENT_INVALID_NAME))
                        {
                            toast = Toast.makeText(getContext(), getString(R.string.invalidDocumentName, name), Toast.LENGTH_SHORT);
                        }
                        else if(status.equals(Constant.STATUS_DOCUMENT_EXISTS))
                        {
                            toast = Toast.makeText(getContext(), getString(R.string.documentWithTheNameAlreadyExists, name), Toast.LENGTH_SHORT);
                        }
                        else if(status.equals(Constant.STATUS_SHARE_NOT_WRITABLE))
                        {
                            toast = Toast.makeText(getContext(), R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT);
                        }
                        else if(status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN))
                        {
                            // An expired session sends the user to login and shows no toast.
                            Log.w(TAG, "[onResult] Session timed out.");
                            redirectToLogin();
                            return;
                        }
                        else
                        {
                            toast = Toast.makeText(getContext(), R.string.errorCouldntCreateDocument, Toast.LENGTH_SHORT);
                        }
                    }
                }
                else
                {
                    // A result without a status is treated as a generic failure.
                    toast = Toast.makeText(getContext(), R.string.errorCouldntCreateDocument, Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        });
    }

    /**
     * No step is needed before PDF generation for remote projects.
     */
    @Override
    protected void generatePDFPre() {
    }

    public int getCurrentMergeConflictIndex() {
        return currentMergeConflictIndex;
    }

    /**
     * Remote variants of the base class hooks return the server-side constants.
     */
    @Override
    protected String getDocumentsPath()
    {
        return Constant.SERVER_DOCUMENTS;
    }

    @NonNull
    @Override
    protected BaseAsyncTask<GeneratePdfData, GeneratePdfResult> getGeneratePdfTask() {
        // A fresh task is built on each call.
        return new GeneratePdfRemoteTask(getContext());
    }

    public ArrayList<MergeConflictData> getMergeConflictData()
    {
        return mergeConflictData;
    }

    @Override
    protected String getPlace() {
        return Constant.PLACE_REMOTE;
    }

    public boolean isTexEditor()
    {
        return isTexEditor;
    }
    /**
     * Super is called first, then the conflict list is stored as a string through SERIALIZER and
     * the index as an int; onViewCreated reads both back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        Log.i(TAG, "[onSaveInstanceState] Save the state");
        bundle.putString(STATE_MERGE_CONFLICT_DATA, SERIALIZER.a(mergeConflictData));
        bundle.putInt(STATE_MERGE_CONFLICT_INDEX, currentMergeConflictIndex);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstance)
    {
        super.onViewCreated(v, savedInstance);

        // Any exception while restoring closes the activity rather than leaving the fragment with
        // partial conflict state.
        try
        {
            if(savedInstance != null)
            {
                Log.i(TAG, "[onViewCreated] Restore from previously saved instance");
                // Arrays.asList is fixed-size, so it is wrapped in an ArrayList, which lets save
                // clear and add to it later.
                mergeConflictData = new ArrayList<>(Arrays.asList(SERIALIZER.a(savedInstance.getString(STATE_MERGE_CONFLICT_DATA), MergeConflictData[].class)));
                currentMergeConflictIndex = savedInstance.getInt(STATE_MERGE_CONFLICT_INDEX);
            }
            else
            {
                Log.i(TAG, "[onViewCreated] Created a new instance");
                // A new instance starts with an empty list and index 0.
                mergeConflictData = new ArrayList<>();
                currentMergeConflictIndex = 0;
            }
        }
        catch(Exception e)
        {
            closeActivity();
        }
    }

    /**
     * Removes the open document on the server by id, and only after an OK status from the local
     * project. It returns without a dialog when there is no current document or project.
     */
    @Override
    public void removeCurrentDocument() {
        final Document document = getCurrentDocument();
        if(document == null)
        {
            return;
        }

        final ProjectBase project = getCurrentProject();
        if(project == null)
        {
            return;
        }

        final RemoveDocumentData data = new RemoveDocumentData();
        // The numeric id is sent as its decimal string.
        data.document = document.getId() + "";

        showDialog(R.string.dialogRemovingDocument);
        new RemoveDocumentRemoteTask(Remote.getInstance(getContext())).start(new RemoveDocumentData[]{data}, new BaseAsyncCallback<StatusResult>() {
            @Override
            public void onResult(StatusResult result, Exception ex) {
                processResult(result, ex);
            }

            public void processResult(StatusResult result, Exception ex)
            {
                dismissDialog();
                if(ex != null)
                {
                    Toast.makeText(getContext(), getString(R.string.errorCouldntRemoveDocument), Toast.LENGTH_SHORT).show();
                    return;
                }

                final Toast toast;
                final String status = result.status;
                if(status != null)
                {
                    if(status.equals(Constant.STATUS_OK))
                    {
                        // Local removal happens only after confirmation, so any failure leaves the
                        // project unchanged and just shows a toast.
                        project.removeDocument(document);
                        switchToNextDocument(true);
                        handleButtonEnable();
                        return;
                    }
                    else if(status.equals(Constant.STATUS_SHARE_NOT_WRITABLE))
                    {
                        toast = Toast.makeText(getContext(), R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT);
                    }
                    else if(status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN))
                    {
                        // An expired session redirects to login without a toast.
                        Log.w(TAG, "[onResult] Session timed out.");
                        redirectToLogin();
                        return;
                    }
                    else
                    {
                        toast = Toast.makeText(getContext(), R.string.errorCouldntRemoveDocument, Toast.LENGTH_SHORT);
                    }
                }
                else
                {
                    toast = Toast.makeText(getContext(), R.string.errorCouldntRemoveDocument, Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        });
    }

    /**
     * Sends the whole current project to the server, then updates timestamps on success or
     * collects conflicts when the server reports conflicting changes.
     */
    @Override
    public void save()
    {
        // cumulateData runs before the project is fetched and sent, and even when there is no
        // project.
        cumulateData();

        final ProjectBase project = getCurrentProject();
        if(project == null)
        {
            return;
        }

        showDialog(R.string.dialogSavingProject);
        new SaveProjectRemoteTask(Remote.getInstance(getContext())).start(new ProjectBase[]{project}, new BaseAsyncCallback<SaveDocumentResult>() {
            @Override
            public void onResult(SaveDocumentResult result, Exception ex) {
                processResult(result, ex);
            }

            public void processResult(@Nullable SaveDocumentResult result, @Nullable Exception e)
            {
                dismissDialog();
                if(e != null)
                {
                    Toast.makeText(getContext(), getString(R.string.errorCouldntSaveProject), Toast.LENGTH_SHORT).show();
                    return;
                }

                final Toast toast;
                // Here the result itself may be null; a null result or status gives the generic
                // save error.
                if(result != null && result.status != null)
                {
                    if(result.status.equals(Constant.STATUS_OK))
                    {
                        // A timestamp of 0 or less leaves the bibliography timestamp untouched.
                        if(result.timestamp > 0)
                        {
                            project.getBibliographyDocument().setTimestamp(result.timestamp);
                        }

                        // Each returned tex resource updates the timestamp of the local document
                        // with the same name.
                        for(final ResourceData data : result.tex)
                        {
                            project.getDocumentByName(data.getName()).setTimestamp(data.getTimestamp());
                        }

                        // The unsaved-changes flag is cleared only on OK; every other outcome
                        // leaves it set.
                        isTextChanged = false;
                        toast = Toast.makeText(getContext(), getString(R.string.successSaveProject, project.getName()), Toast.LENGTH_SHORT);
                    }
                    else if(result.status.equals(Constant.STATUS_SHARE_CONFLICTING_CHANGE))
                    {
                        final FragmentManager fragmentManager = getFragmentManager();
                        // Without a fragment manager the dialog can't be shown, so it returns
                        // before touching the conflict list and shows no toast.
                        if(fragmentManager == null)
                        {
                            return;
                        }

                        // Cleared so the list holds only the conflicts from this save.
                        mergeConflictData.clear();

                        // A bibliography conflict is added first, with id -2L, the localized
                        // bibliography label and result.timestamp. For example, a bibliography
                        // change plus two tex changes gives three entries, with the bibliography
                        // at index 0.
                        if(result.isBibChange)
                        {
                            final MergeConflictData d = new MergeConflictData(-2L, getString(R.string.bibliography), result.timestamp);
                            mergeConflictData.add(d);
                        }

                        // One entry is added per changed tex resource, carrying its id, name and
                        // server timestamp.
                        for(final ResourceData data : result.texChanges)
                        {
                            final MergeConflictData d = new MergeConflictData(data.getId(), data.getName(), data.getTimestamp());
                            mergeConflictData.add(d);
                        }

                        final DialogMergeResolve dialogMergeResolve = new DialogMergeResolve();
                        // Returns without a toast, since the dialog takes over from here.
                        dialogMergeResolve.show(fragmentManager, "DialogMergeResolve");
                        return;
                    }
                    else if(result.status.equals(Constant.STATUS_SHARE_NOT_WRITABLE))
                    {
                        toast = Toast.makeText(getContext(), R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT);
                    }
                    else if(result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN))
                    {
                        Log.w(TAG, "[onResult] Session timed out.");
                        redirectToLogin();
                        return;
                    }
                    else
                    {
                        toast = Toast.makeText(getContext(), R.string.errorCouldntSaveProject, Toast.LENGTH_SHORT);
                    }
                }
                else
                {
                    toast = Toast.makeText(getContext(), R.string.errorCouldntSaveProject, Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        });
    }

    public void setCurrentMergeConflictIndex(int currentMergeConflictIndex) {
        this.currentMergeConflictIndex = currentMergeConflictIndex;
    }

    /**
     * Replaces the text of the project document whose name equals fileName, doing nothing if there
     * is no project or no such document.
     */
    public void setTexDocumentByName(@NonNull final String fileName, @NonNull final String text)
    {
        final ProjectBase project = getCurrentProject();
        if(project == null)
        {
            return;
        }

        final Document document = project.getDocumentByName(fileName);
        if(document == null)
        {
            return;
        }

        document.setText(text);
    }
}
