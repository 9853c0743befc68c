/*
 * Editor for projects stored on the device: it adds and removes documents, saves the project and
 * prepares PDF generation through local background tasks. Saves run on a single-thread scheduled
 * executor that exists only between onResume and onPause; while it is null, save() and the save
 * before PDF generation do nothing. Quiet saves repeat at the autosave interval from preferences
 * and give no feedback. Loud saves show a progress dialog and a toast on the UI thread. Both save
 * runnables hold syncObject while gathering data and starting their task, so that step never
 * overlaps between them.
 */
package dorberix.verbtexpro.frontend.fragment.local;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.model.GeneratePdfData;
import dorberix.verbtexpro.backend.model.GeneratePdfResult;
import dorberix.verbtexpro.backend.model.SaveDocumentResult;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.model.local.CreateDocumentLocalData;
import dorberix.verbtexpro.backend.model.local.CreateDocumentLocalResult;
import dorberix.verbtexpro.backend.task.BaseAsyncCallback;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.backend.task.local.AddDocumentLocalTask;
import dorberix.verbtexpro.backend.task.local.GeneratePdfLocalTask;
import dorberix.verbtexpro.backend.task.local.RemoveDocumentLocalTask;
import dorberix.verbtexpro.backend.task.local.SaveProjectLocalTask;
import dorberix.verbtexpro.common.filefilter.ResourceFileFilter;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.domain.Document;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.domain.UploadFileInformation;
import dorberix.verbtexpro.domain.local.LocalProject;
import dorberix.verbtexpro.frontend.fragment.EditorFragment;

/**
 * Represents editor for local projects.
 */
public class EditorLocalFragment extends EditorFragment {
    private static final String TAG = "EditorLocalFragment";

    /**
     * Maximal number of subfolders that program will look for to locate resource files.
     */
    private final int MAX_DEPTH = 10;

    /**
     * Task that performs quiet save. Quiet save means that is executed in the background and has no impact to the user.
     */
    private Runnable threadQuiet = new QuietSaveRunnable();

    /**
     * Task that performs saving with the feedback presented to the user.
     */
    private Runnable threadLoud = new LoudSaveRunnable();

    /**
     * Scheduler that performs execution of tasks that should execute quietly in the background.
     */
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = null;

    /**
     * Create the instance of the {@link EditorLocalFragment}.
     *
     * @return The instance of the object that is created.
     */
    public static EditorLocalFragment createInstance() {
        return new EditorLocalFragment();
    }


    /**
     * Recursively collects files whose lowercase name ends with one of
     * ResourceFileFilter.okFileExtensions, recording each file with the relative folder path it
     * was found under. The path grows by the folder name plus CHARACTER_SEPARATOR at each level.
     * For example, starting from CHARACTER_EMPTY, a file img/fig/a.png gets "img" + separator +
     * "fig" + separator. Results are appended to the caller's vector.
     */
    private void getResourceFiles(
            final File folder,
            final String path,
            final Vector<UploadFileInformation> uploadFileInformationVector,
            int level) {
        if (folder == null) {
            return;
        }

        // Levels run from 0 at the project folder, so the project folder and up to MAX_DEPTH (10)
        // nested subfolder levels are scanned; level 11 returns here.
        if (level > MAX_DEPTH) {
            return;
        }

        File[] files = folder.listFiles();

        // listFiles returns null when the folder is not a directory or cannot be read, so such
        // folders are skipped silently.
        if (files == null) {
            return;
        }

        for (final File fileEntry : files) {
            if (fileEntry.isDirectory()) {
                String newPath = path + fileEntry.getName() + Constant.CHARACTER_SEPARATOR;
                // The level is raised only around the recursive call and restored afterwards, so
                // all sibling folders are scanned at the same depth.
                level++;
                getResourceFiles(fileEntry, newPath, uploadFileInformationVector, level);
                level--;
            } else if (fileEntry.isFile()) {
                // The break stops at the first matching extension, so each file is added at most
                // once even if several extensions match its name.
                for (String okFile : ResourceFileFilter.okFileExtensions) {
                    if (fileEntry.getName().toLowerCase().endsWith(okFile)) {
                        UploadFileInformation uploadFileInformation = new UploadFileInformation();
                        uploadFileInformation.path = path;
                        uploadFileInformation.file = fileEntry;
                        uploadFileInformationVector.add(uploadFileInformation);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Starts AddDocumentLocalTask behind a progress dialog. Without a current project it returns
     * before any dialog is shown.
     */
    @Override
    public void addDocument(final String name, final String subFolder) {
        final ProjectBase project = getCurrentProject();

        if (project == null) {
            return;
        }

        CreateDocumentLocalData data = new CreateDocumentLocalData();
        data.project = getCurrentProject();
        data.name = name;
        data.subfolder = subFolder;

        showDialog(R.string.dialogAddingDocument);

        BaseAsyncTask<CreateDocumentLocalData, CreateDocumentLocalResult> task = new AddDocumentLocalTask(getContext());
        task.start(new CreateDocumentLocalData[]{data}, new BaseAsyncCallback() {
            @Override
            public void onResult(Object returnValue, Exception exception) {
                CreateDocumentLocalResult result = (CreateDocumentLocalResult)returnValue;

                // The dialog is dismissed before any branch, so every outcome, including failure,
                // closes it.
                dismissDialog();

                // On an exception the method returns before the result is read.
                if (exception != null) {
                    Toast.makeText(getContext(), getString(R.string.errorCouldntCreateDocument), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A null status gives an error toast. Statuses other than OK, invalid name and
                // already exists produce no feedback.
                if (result.status == null) {
                    Toast toast = Toast.makeText(getContext(), R.string.errorCouldntCreateDocument, Toast.LENGTH_SHORT);
                    toast.show();
                } else if (result.status.equals(Constant.STATUS_OK)) {
                    // Keep the active document selected when the new one is inserted before it.
                    if (project.addDocument(result.document) <= currentDocumentIndex) {
                        currentDocumentIndex++;
                    }

                    handleButtonEnable();
                } else if (result.status.equals(Constant.STATUS_DOCUMENT_INVALID_NAME)) {
                    Toast.makeText(getContext(), getString(R.string.invalidDocumentName, name), Toast.LENGTH_SHORT).show();
                } else if (result.status.equals(Constant.STATUS_DOCUMENT_EXISTS)) {
                    Toast.makeText(getContext(), getString(R.string.documentWithTheNameAlreadyExists, name), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * When autosave is enabled (interval above 0) and the executor exists, an immediate quiet save
     * is queued before PDF generation; otherwise nothing is saved here.
     */
    @Override
    protected void generatePDFPre() {
        // Check if autosave is On
        String interval = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("prefAutosaveInterval", "0");

        if (Integer.parseInt(interval) > 0 && scheduledThreadPoolExecutor != null) {
            scheduledThreadPoolExecutor.schedule(threadQuiet, 0, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    protected String getDocumentsPath() {
        return Constant.SERVER_DOCUMENTS_LOCAL;
    }

    /**
     * Builds GeneratePdfLocalTask from the project's resource files. It returns null when there is
     * no current project or when any step throws.
     */
    @Override
    protected BaseAsyncTask<GeneratePdfData, GeneratePdfResult> getGeneratePdfTask() {
        try {
            ProjectBase currentProject = getCurrentProject();

            if (currentProject == null) {
                return null;
            }

            // Collect the resource files of the project, leaving out the generated PDF.
            LocalProject localProject = (LocalProject)currentProject;

            Vector<UploadFileInformation> uploadFileInformationVector = new Vector<>();

            getResourceFiles(localProject.getPath(), Constant.CHARACTER_EMPTY, uploadFileInformationVector, 0);
            Vector<UploadFileInformation> filteredUploadFileInformationVector = new Vector<>();

            for (UploadFileInformation ufi: uploadFileInformationVector) {
                // Only the file name is compared. For a project named thesis, a file named thesis
                // plus SUFFIX_PDF is dropped from any subfolder, not only from the project root.
                if (!ufi.file.getName().equals(currentProject.getName() + Constant.SUFFIX_PDF)) {
                    filteredUploadFileInformationVector.add(ufi);
                }
            }

            return new GeneratePdfLocalTask(getContext(), filteredUploadFileInformationVector.toArray(new UploadFileInformation[0]));

        } catch (Exception ex) {
            Toast.makeText(getContext(), R.string.pdfCouldNotBeGenerated, Toast.LENGTH_SHORT).show();
            Log.e(TAG, String.format("Could not generate the PDF: %s", ex));
            return null;
        }
    }

    @Override
    protected String getPlace() {
        return Constant.PLACE_LOCAL;
    }

    /**
     * shutdownNow cancels queued saves and attempts to stop a running one. Nulling the field makes
     * save() and generatePDFPre skip scheduling until onResume builds a new executor.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "[onPause]");

        scheduledThreadPoolExecutor.shutdownNow();
        scheduledThreadPoolExecutor = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh executor is needed on each resume because one that has been shut down rejects
        // new tasks.
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);

        String interval = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("prefAutosaveInterval", "0");
        // The preference is read as milliseconds. "60000" gives a first quiet save after 60000 ms
        // and then one every 60000 ms; "0" or below schedules nothing.
        int value = Integer.parseInt(interval);

        if (value > 0) {
            scheduledThreadPoolExecutor.scheduleAtFixedRate(threadQuiet, value, value, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Deletes the current document through RemoveDocumentLocalTask. Only on STATUS_OK is the
     * document removed from the project, after which the editor moves to the next document and
     * refreshes the buttons. Without a project or a current document nothing happens.
     */
    @Override
    public void removeCurrentDocument() {
        final ProjectBase project = getCurrentProject();

        if (project == null) {
            return;
        }

        final Document document = getCurrentDocument();

        if (document == null) {
            return;
        }

        showDialog(R.string.dialogRemovingDocument);

        BaseAsyncTask<Document, StatusResult> task = new RemoveDocumentLocalTask();
        task.start(new Document[]{document}, new BaseAsyncCallback() {
            @Override
            public void onResult(Object returnValue, Exception exception) {
                StatusResult result = (StatusResult)returnValue;

                dismissDialog();

                if (exception != null) {
                    Toast.makeText(getContext(), getString(R.string.errorCouldntRemoveDocument), Toast.LENGTH_SHORT).show();
                    return;
                }

                // A null status shows an error. Any other non-OK status leaves the project
                // unchanged and shows no message.
                if (result.status == null) {
                    Toast.makeText(getContext(), R.string.errorCouldntRemoveDocument, Toast.LENGTH_SHORT).show();
                } else if (result.status.equals(Constant.STATUS_OK)) {
                    project.removeDocument(document);
                    switchToNextDocument(true);
                    handleButtonEnable();
                }
            }
        });
    }

    /**
     * Queues a loud save to run at once on the executor thread. While the fragment is paused the
     * request is dropped without feedback.
     */
    @Override
    public void save() {
        if (scheduledThreadPoolExecutor != null) {
            scheduledThreadPoolExecutor.schedule(threadLoud, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Save project to database with the feedback to the user.
     */
    private class LoudSaveRunnable implements Runnable {
        @Override
        public void run() {
            // This runs on the executor thread, not the UI thread, so every dialog and toast is
            // posted through runOnUiThread.
            Log.d(TAG, "[run] Saving (loud).");

            synchronized (syncObject) {
                // cumulateData and reading the project happen while syncObject is held, so a quiet
                // save and a loud save cannot interleave here.
                cumulateData();

                final ProjectBase project = getCurrentProject();

                if (project == null) {
                    return;
                }

                // The activity is captured once, so the later callback posts to this same
                // activity. Without an activity the save is skipped and no dialog appears.
                final Activity activity = getActivity();

                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(R.string.dialogSavingProject);
                    }
                });

                BaseAsyncTask<ProjectBase, SaveDocumentResult> task = new SaveProjectLocalTask(getContext());
                task.start(new ProjectBase[]{project}, new BaseAsyncCallback() {
                    @Override
                    public void onResult(Object returnValue, final Exception exception) {
                        final SaveDocumentResult result = (SaveDocumentResult)returnValue;

                        // The result is handled on the UI thread. The dialog is always dismissed;
                        // an exception or null result gives an error toast, and isTextChanged is
                        // cleared only on STATUS_OK.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog();

                                if (exception != null || result == null) {
                                    Toast.makeText(activity, activity.getString(R.string.errorCouldntSaveProject), Toast.LENGTH_SHORT).show();
                                } else {
                                    final String message;

                                    if (result.status.equals(Constant.STATUS_OK)) {
                                        isTextChanged = false;
                                        message = activity.getString(R.string.successSaveProject, project.getName());
                                    } else {
                                        message = activity.getString(R.string.errorCouldntSaveProject);
                                    }

                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Save project to database without the feedback.
     */
    private class QuietSaveRunnable implements Runnable {
        @Override
        public void run() {
            // Saves the same way as the loud variant but shows no dialog or toast. Failures are
            // ignored and leave isTextChanged unchanged.
            Log.d(TAG, "[run] Saving (quiet).");

            synchronized (syncObject) {
                cumulateData();

                ProjectBase project = getCurrentProject();

                if (project == null) {
                    return;
                }

                BaseAsyncTask<ProjectBase, SaveDocumentResult> task = new SaveProjectLocalTask(getContext());
                task.start(new ProjectBase[]{project}, new BaseAsyncCallback() {
                    @Override
                    public void onResult(Object returnValue, Exception exception) {
                        SaveDocumentResult result = (SaveDocumentResult)returnValue;

                        if (exception == null && result != null && result.status.equals(Constant.STATUS_OK)) {
                            isTextChanged = false;
                        }
                    }
                });
            }
        }
    }
}
