/*
 * Edits a project stored on the device. Documents are added and removed through background tasks
 * whose callbacks update the project model and redraw the outline. Imported files are copied into
 * the project folder. A single-thread scheduled executor runs two save runnables: a quiet one on
 * the autosave interval and before PDF generation, and a loud one for explicit saves that shows a
 * dialog and reports failures. The executor is created in onResume and shut down in onPause, and
 * both runnables hold syncObject while they gather editor data and start the save.
 */
package dorberix.verbtex.frontend.fragment.local;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.GeneratePdfResult;
import dorberix.verbtex.backend.model.SaveResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.model.local.CreateDocumentLocalData;
import dorberix.verbtex.backend.model.local.CreateDocumentLocalResult;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.local.AddDocumentLocalTask;
import dorberix.verbtex.backend.task.local.GeneratePdfLocalTask;
import dorberix.verbtex.backend.task.local.RemoveDocumentLocalTask;
import dorberix.verbtex.backend.task.local.SaveProjectLocalTask;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.FileUtility;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.SelectedFile;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.UploadFileInformation;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.frontend.fragment.EditorFragment;

public class EditorLocalFragment extends EditorFragment {

	private static final ILogger logger = LogManager.getLogger();

	/**
	 * Returns a new instance of a {@link EditorLocalFragment}.
	 * @return new {@link EditorLocalFragment}
	 */
	public static EditorLocalFragment createInstance() {

		return new EditorLocalFragment();

	}

	/**
	 * Quiet save, shared by the fixed-rate autosave schedule and generatePDFPre; it shows nothing
	 * and ignores failures.
	 */
	private final Runnable threadQuiet = new SaveThreadQuiet();

	/**
	 * Loud save, scheduled only by save(); it shows a saving dialog and toasts on failure.
	 */
	private final Runnable threadLoud = new SaveThreadLoud();

	/**
	 * Non-null only between onResume and onPause, which is why every method that schedules on it
	 * checks for null first.
	 */
	@Nullable
	private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = null;

	/**
	 * Walks folder recursively and appends a file to resourceFiles unless it is a .tex or .bib
	 * source or one of the project's own PDF outputs. Each entry's path is the folder path
	 * relative to the project root, built by appending each folder name plus CHARACTER_SEPARATOR,
	 * so root files get an empty path. Depths 0 to 10 are read, so a folder eleven levels below
	 * the root is skipped, as are folders named in IGNORE_FOLDERS.
	 */
	private void getResourceFiles(File folder, String relPath, Vector<UploadFileInformation> resourceFiles, int depth) {

		if ((folder == null) || (depth > 10)) {
			return;
		}

		File[] files = folder.listFiles();

		// listFiles returns null when the path is not a directory or cannot be read, and such a
		// folder contributes nothing.
		if (files == null) {
			return;
		}

		for (File file : files) {

			if (file.isDirectory() && !Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(file.getName())) {

				this.getResourceFiles(file, relPath + file.getName() + Constant.CHARACTER_SEPARATOR, resourceFiles, depth + 1);

			} else if (file.isFile()) {

				// For a project named thesis, thesis + SUFFIX_PDF and thesis_draft + SUFFIX_PDF
				// count as generated output and are left out, while other + SUFFIX_PDF is kept as
				// a resource.
				boolean isPdfFile = (file.getName().startsWith(this.getCurrentProject().getName() + "_") && file.getName().endsWith(Constant.SUFFIX_PDF));
				isPdfFile = isPdfFile || file.getName().equals(this.getCurrentProject().getName() + Constant.SUFFIX_PDF);

				// The name is lowercased before it is compared with DOCUMENT_TEX and DOCUMENT_BIB.
				if (!file.getName().toLowerCase().endsWith(Constant.DOCUMENT_TEX)
					&& !file.getName().toLowerCase().endsWith(Constant.DOCUMENT_BIB)
					&& !isPdfFile) {

					UploadFileInformation ufi = new UploadFileInformation();
					ufi.path = relPath;
					ufi.file = file;
					resourceFiles.add(ufi);

				}

			}

		}

	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. The appended separator keeps a sibling such as project2 from matching project, and it
	 * also makes the folder itself count as outside. Any failure to resolve a path returns false.
	 */
	private static boolean isInsideFolder(File folder, File file) {

		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(folderPath + File.separator);
		} catch (IOException exception) {
			return false;
		}

	}

	/**
	 * Shows a dialog, then starts AddDocumentLocalTask; the callback dismisses the dialog. Only an
	 * OK status adds the returned document to the project captured at call time and refreshes the
	 * outline. The invalid-name and already-exists statuses toast with the name, and any other
	 * status is ignored silently.
	 */
	@Override
	public void addDocument(String name, String subfolder) {

		final ProjectBase currentProject = this.getCurrentProject();

		// With no open project, no dialog is shown and no task is started.
		if (currentProject == null) {
			return;
		}

		CreateDocumentLocalData data = new CreateDocumentLocalData();
		data.project = this.getCurrentProject();
		data.name = name;
		data.subfolder = subfolder;

		this.showDialog(R.string.dialogAddingDocument);
		new AddDocumentLocalTask(this.getContext()).start(new CreateDocumentLocalData[]{data}, new BaseAsyncCallback<CreateDocumentLocalResult>() {
			@Override
			public void onResult(CreateDocumentLocalResult result, Exception exception) {

				dismissDialog();

				if (exception != null) {
					Toast.makeText(EditorLocalFragment.this.getContext(), getString(R.string.errorCouldntCreateDocument), Toast.LENGTH_SHORT).show();
					return;
				}

				if (result.status == null) {
					Toast.makeText(EditorLocalFragment.this.getContext(), R.string.errorCouldntCreateDocument, Toast.LENGTH_SHORT).show();
				} else if (result.status.equals(Constant.STATUS_OK)) {
					currentProject.addDocument(result.document);
					updateOutline(currentProject);
				} else if (result.status.equals(Constant.STATUS_DOCUMENT_INVALID_NAME)) {
					Toast.makeText(EditorLocalFragment.this.getContext(), getString(R.string.invalidDocumentName, name), Toast.LENGTH_SHORT).show();
				} else if (result.status.equals(Constant.STATUS_DOCUMENT_EXISTS)) {
					Toast.makeText(EditorLocalFragment.this.getContext(), getString(R.string.documentWithTheNameAlreadyExists, name), Toast.LENGTH_SHORT).show();
				}

			}
		});

	}

	/**
	 * Before a PDF is built, queues the quiet save to run at once, but only when autosave is
	 * enabled (interval above zero) and the fragment is resumed so that the executor exists.
	 */
	@Override
	protected void generatePDFPre() {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		// The preference holds milliseconds as a string; the default "0" means autosave is off.
		int autosaveInterval = Integer.parseInt(preferences.getString("prefAutosaveInterval", "0"));

		if (autosaveInterval > 0) {
			if (this.scheduledThreadPoolExecutor != null) {
				this.scheduledThreadPoolExecutor.schedule(this.threadQuiet, 0, TimeUnit.MILLISECONDS);
			}
		}

	}

	@Override
	protected String getDocumentsPath() {

		return Constant.SERVER_DOCUMENTS_LOCAL;

	}

	/**
	 * Gathers the project folder's resource files and passes them to GeneratePdfLocalTask. Returns
	 * null when no project is open, or after a toast and a log entry if any exception is thrown.
	 */
	@Nullable
	@Override
	protected BaseAsyncTask<GeneratePdfData, GeneratePdfResult> getGeneratePdfTask() {

		try {

			ProjectBase project = this.getCurrentProject();

			if (project == null) {
				return null;
			}

			// The cast assumes a local project; any other ProjectBase throws ClassCastException,
			// which the catch below turns into a toast and a null result.
			LocalProject localProject = (LocalProject)project;
			Vector<UploadFileInformation> fileInfo = new Vector<>();
			File projectPath = localProject.getPath();
			this.getResourceFiles(projectPath, Constant.CHARACTER_EMPTY, fileInfo, 0);

			Vector<UploadFileInformation> fileInfoForPdf = new Vector<>();

			for (UploadFileInformation info : fileInfo) {

				boolean isPdfFile = info.file.getName().startsWith(project.getName() + "_") && info.file.getName().endsWith(Constant.SUFFIX_PDF);
				isPdfFile = isPdfFile || info.file.getName().equals(project.getName() + Constant.SUFFIX_PDF);

				if (!isPdfFile) {
					fileInfoForPdf.add(info);
				}

			}

			UploadFileInformation[] fileInfoForPdfArray = fileInfoForPdf.toArray(new UploadFileInformation[0]);
			return new GeneratePdfLocalTask(this.getContext(), fileInfoForPdfArray);

		} catch (Exception exception) {

			Toast.makeText(this.getContext(), R.string.pdfCouldNotBeGenerated, Toast.LENGTH_SHORT).show();
			logger.error(String.format("Could not generate the PDF: %s", exception));
			return null;

		}

	}

	@Override
	protected String getPlace() {

		return Constant.PLACE_LOCAL;

	}

	/**
	 * Imports a picked file. It reads the whole file into memory, writes it under the project
	 * folder (inside the prefManageFilesFolder prefix when that is set), then adds it to the
	 * project and redraws the outline. It stops with a toast when nothing was read, when the name
	 * leads outside the project folder, or when a file of that name already exists.
	 */
	@Override
	protected void handleFileSelect(Uri uri) {

		if (uri == null) {

			logger.error("[handleFileSelect] Could not load uri.");
			return;

		}

		SelectedFile selectedFile = new SelectedFile(uri);
		Context context = this.getContext();
		ProjectBase project = this.getCurrentProject();

		if ((project == null) || (context == null)) {
			return;
		}

		// The buffer is sized from the reported length, so a zero-length file gives an empty array
		// and is rejected below.
		byte[] data = new byte[(int)selectedFile.length(context)];

		try {

			try (@Nullable InputStream is = context.getContentResolver().openInputStream(selectedFile.getUri())) {

				if (is != null) {
					int bytesRead = Filesystem.readFully(is, data);
					logger.info("[handleFileSelect] Read " + bytesRead + " bytes.");
				}

			}

		} catch (Exception exception) {
			logger.error(exception, "[handleFileSelect] Can't read file.");
			// Null marks the failed read for the empty-data check that follows.
			data = null;
		}

		String name = selectedFile.getName(context);

		if ((data == null) || (data.length == 0)) {

			logger.error("[handleFileSelect] Didn't read data from file.");
			Toast.makeText(context, this.getString(R.string.couldNotReadFile, name), Toast.LENGTH_SHORT).show();
			return;

		}

		File appDir = AppFile.getAppDir(context);

		if (appDir == null) {
			return;
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String manageFilesFolder = preferences.getString("prefManageFilesFolder", null);

		if ((manageFilesFolder != null) && (manageFilesFolder.length() > 0)) {
			// The prefix is prepended exactly as stored, with no separator added. A value of img/
			// with photo.png gives img/photo.png, while img gives imgphoto.png in the project
			// root.
			name = manageFilesFolder + name;
		}

		File projectDir = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + project.getName());
		File file = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + project.getName() + File.separator + name);

		// Names containing ".." or similar segments, whether from the picked file or the
		// preference, can resolve outside projectDir. For example, ../other/x.tex resolves to a
		// sibling folder and is refused.
		if (!isInsideFolder(projectDir, file)) {

			logger.error("[handleFileSelect] File name points outside of the project folder.");
			Toast.makeText(context, this.getString(R.string.couldNotReadFile, name), Toast.LENGTH_SHORT).show();
			return;

		}

		// An existing file is never overwritten; the user gets the already-exists toast instead.
		if (file.exists()) {

			Toast.makeText(context, this.getString(R.string.documentWithTheNameAlreadyExists, name), Toast.LENGTH_SHORT).show();
			return;

		}

		// Creates any subfolders that the prefix or name adds; the result of mkdirs is not
		// checked.
		File fileParent = file.getParentFile();

		if (fileParent != null) {
			//noinspection ResultOfMethodCallIgnored
			fileParent.mkdirs();
		}

		logger.info("[handleFileSelect] Write file data to " + file.getAbsolutePath());
		FileUtility.write(file, data);
		Document document;

		// The document type is chosen from the lowercased name. .tex and .bib files get their
		// bytes decoded as UTF-8 text. All other files become resources, and only those ending in
		// SUFFIX_CLS or SUFFIX_STY also receive text.
		if (name.toLowerCase().endsWith(Constant.DOCUMENT_TEX)) {
			document = new Document(-1, file.getAbsolutePath(), DocumentType.Tex);
			String content = new String(data, StandardCharsets.UTF_8);
			document.setText(content);
		} else if (name.toLowerCase().endsWith(Constant.DOCUMENT_BIB)) {
			document = new Document(-1, file.getAbsolutePath(), DocumentType.Bib);
			String content = new String(data, StandardCharsets.UTF_8);
			document.setText(content);
		} else {
			document = new Document(-1, file.getAbsolutePath(), DocumentType.Resource);
			if (document.getName().endsWith(Constant.SUFFIX_CLS) || document.getName().endsWith(Constant.SUFFIX_STY)) {
				String content = new String(data, StandardCharsets.UTF_8);
				document.setText(content);
			}
		}

		project.addDocument(document);
		this.updateOutline(project);

	}

	/**
	 * shutdownNow discards queued saves and interrupts a running one. Clearing the field makes
	 * save() and generatePDFPre() do nothing until the next onResume.
	 */
	@Override
	public void onPause() {

		super.onPause();
		logger.debug("[onPause]");
		//noinspection ConstantConditions
		this.scheduledThreadPoolExecutor.shutdownNow();
		this.scheduledThreadPoolExecutor = null;

	}

	/**
	 * A new executor is created on every resume because a shut-down executor cannot take new
	 * tasks. With an interval of 30000, the quiet save first runs 30 s after resume and then every
	 * 30 s; runs never overlap on the single thread.
	 */
	@Override
	public void onResume() {

		super.onResume();
		this.scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		int autosaveInterval = Integer.parseInt(preferences.getString("prefAutosaveInterval", "0"));

		if (autosaveInterval > 0) {
			this.scheduledThreadPoolExecutor.scheduleAtFixedRate(this.threadQuiet, autosaveInterval, autosaveInterval, TimeUnit.MILLISECONDS);
		}

	}

	/**
	 * Runs RemoveDocumentLocalTask for the named document. On OK status the callback removes it
	 * from the project, switches the editor away if it was the open document, and redraws the
	 * outline; other statuses change nothing.
	 */
	@Override
	public void removeDocument(String documentName) {

		this.showDialog(R.string.dialogRemovingDocument);
		ProjectBase currentProject = this.getCurrentProject();

		if (currentProject == null) {
			return;
		}

		Document documentToBeDeleted = currentProject.getDocumentByName(documentName);
		RemoveDocumentLocalTask removeDocumentLocalTask = new RemoveDocumentLocalTask();
		removeDocumentLocalTask.start(new Document[]{documentToBeDeleted}, new BaseAsyncCallback<StatusResult>() {
			@Override
			public void onResult(StatusResult data, Exception exception) {

				dismissDialog();

				if (exception != null) {
					Toast.makeText(EditorLocalFragment.this.getContext(), getString(R.string.errorCouldntRemoveDocument), Toast.LENGTH_SHORT).show();
					return;
				}

				if (data.status == null) {
					Toast.makeText(EditorLocalFragment.this.getContext(), R.string.errorCouldntRemoveDocument, Toast.LENGTH_SHORT).show();
				} else if (data.status.equals(Constant.STATUS_OK)) {

					// Checked before removal, while currentDocument can still be compared with the
					// removed document.
					boolean isDocumentSelected = (currentDocument == documentToBeDeleted);
					currentProject.removeDocument(documentToBeDeleted);

					if (isDocumentSelected) {
						switchToNextDocument();
					}

					updateOutline(currentProject);

				}

			}
		});

	}

	/**
	 * Queues the loud save to run immediately on the executor thread; while paused, the call does
	 * nothing.
	 */
	@Override
	public void save() {

		if (this.scheduledThreadPoolExecutor != null) {
			this.scheduledThreadPoolExecutor.schedule(this.threadLoud, 0, TimeUnit.MILLISECONDS);
		}

	}

	/**
	 * On success it clears isTextChanged and every document's modified flag, then redraws the
	 * outline on the UI thread if the fragment still has an activity.
	 */
	private class SaveThreadQuiet implements Runnable {

		@Override
		public void run() {

			logger.debug("[run] Saving (quiet).");

			// Holding syncObject while cumulateData gathers the editor text keeps this step from
			// overlapping any other code that locks the same object.
			synchronized (syncObject) {

				EditorLocalFragment.this.cumulateData();
				final ProjectBase currentProject = EditorLocalFragment.this.getCurrentProject();

				if (currentProject != null) {

					new SaveProjectLocalTask(EditorLocalFragment.this.getContext()).start(new ProjectBase[]{currentProject}, new BaseAsyncCallback<SaveResult>() {
						@Override
						public void onResult(SaveResult data, Exception exception) {

							// A failed or non-OK save leaves isTextChanged and the modified flags
							// untouched.
							if ((exception != null) || (data == null) || !data.status.equals(Constant.STATUS_OK)) {
								return;
							}

							isTextChanged = false;

							for (Document document : currentProject.getDocuments()) {
								document.setModified(false);
							}

							Activity activity = getActivity();

							if (activity == null) {
								return;
							}

							activity.runOnUiThread(() -> updateOutline(currentProject));

						}
					});

				}

			}

		}

	}

	/**
	 * Unlike the quiet save, it returns without saving when the fragment has no activity, because
	 * it needs one to show the dialog and toasts.
	 */
	private class SaveThreadLoud implements Runnable {

		@Override
		public void run() {

			logger.debug("[run] Saving (loud).");

			synchronized (syncObject) {

				EditorLocalFragment.this.cumulateData();
				final ProjectBase currentProject = EditorLocalFragment.this.getCurrentProject();

				if (currentProject != null) {

					Activity activity = getActivity();

					if (activity == null) {
						return;
					}

					activity.runOnUiThread(() -> showDialog(R.string.dialogSavingProject));

					new SaveProjectLocalTask(EditorLocalFragment.this.getContext()).start(new ProjectBase[]{currentProject}, new BaseAsyncCallback<SaveResult>() {
						@Override
						public void onResult(SaveResult data, Exception exception) {
							// All result handling runs on the UI thread because it touches the
							// dialog and toasts. The activity captured before the task lets toasts
							// still show if the fragment has since detached.
							activity.runOnUiThread(() -> {

								dismissDialog();

								if ((exception != null) || (data == null)) {
									Toast.makeText(activity, activity.getString(R.string.errorCouldntSaveProject), Toast.LENGTH_SHORT).show();
								} else {

									if (data.status.equals(Constant.STATUS_OK)) {

										isTextChanged = false;

										for (Document document : currentProject.getDocuments()) {
											document.setModified(false);
										}

										// The outline needs the fragment's context, which is gone once
										// the editor was left during the save.
										if (getContext() != null)
											updateOutline(currentProject);

									} else {
										Toast.makeText(activity, activity.getString(R.string.errorCouldntSaveProject), Toast.LENGTH_SHORT).show();
									}

								}

							});
						}
					});

				}

			}

		}

	}

}
