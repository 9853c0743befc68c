package dorberix.verbtexpro.frontend.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.j;
import android.support.v4.app.n;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.VerbTexApplication;
import dorberix.verbtexpro.backend.asynctask.TimeoutTimer;
import dorberix.verbtexpro.backend.model.BibData;
import dorberix.verbtexpro.backend.model.GeneratePdfData;
import dorberix.verbtexpro.backend.model.GeneratePdfResult;
import dorberix.verbtexpro.backend.model.TextData;
import dorberix.verbtexpro.backend.task.BaseAsyncCallback;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.backend.task.DownloadFileTask;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Filesystem;
import dorberix.verbtexpro.common.utility.Global;
import dorberix.verbtexpro.common.utility.IFilesystem;
import dorberix.verbtexpro.common.utility.Network;
import dorberix.verbtexpro.common.utility.ThemeUtility;
import dorberix.verbtexpro.domain.Document;
import dorberix.verbtexpro.domain.DocumentType;
import dorberix.verbtexpro.domain.ProjectBase;
import dorberix.verbtexpro.domain.ProjectState;
import dorberix.verbtexpro.domain.local.LocalProject;
import dorberix.verbtexpro.editor.MeasureScrollView;
import dorberix.verbtexpro.editor.DorberixEditor;
import dorberix.verbtexpro.frontend.BaseActivity;
import dorberix.verbtexpro.frontend.EditorPreferencesActivity;
import dorberix.verbtexpro.frontend.LogActivity;
import dorberix.verbtexpro.frontend.dialog.DialogAddDocument;
import dorberix.verbtexpro.frontend.dialog.DialogAddDocumentNotAllowed;
import dorberix.verbtexpro.frontend.dialog.DialogGeneratePdfNotAllowed;
import dorberix.verbtexpro.frontend.dialog.DialogGotoLine;
import dorberix.verbtexpro.frontend.dialog.DialogInvalidUtf8;
import dorberix.verbtexpro.frontend.dialog.DialogRemoveDocument;
import dorberix.verbtexpro.outline.OutlineElement;
import dorberix.verbtexpro.outline.OutlineManager;
import dorberix.verbtexpro.outline.OutlineType;
import dorberix.verbtexpro.service.CloudSynchronizerFactory;
import dorberix.verbtexpro.service.ISyncer;
import dorberix.verbtexpro.undoredo.ActionType;
import dorberix.verbtexpro.undoredo.EditItem;
import dorberix.verbtexpro.undoredo.UndoRedoManager;

/**
 * Here is the main implementation of the editor functionality.
 */
public abstract class EditorFragment extends BaseEditorFragment {

	/**
	 * The identifier for the current fragment.
	 */
	private static final String TAG = "EditorFragment";

	/**
	 * The lock object to ensure thread-safety for the modifications in the document.
	 */
	protected static final Object syncObject = new Object();

	/**
	 * The maximum number of elements in the history.
	 */
	private static final int MAX_HISTORY_SIZE = 100;

	/**
	 * Created in onViewCreated. It is used to prepare PDF folders and to re-read files as UTF-8.
	 */
	protected IFilesystem filesystem = null;

	/**
	 * The boolean flag to determine if the current fragment_editor is .tex or .bib.
	 * In case of {@link #isTexEditor} = true, we are editing tex fragment_editor.
	 * In case of {@link #isTexEditor} = false, we are editing .bib fragment_editor.
	 */
	protected boolean isTexEditor = true;

	/**
	 * The current document index.
	 */
	protected int currentDocumentIndex = -1;

	/**
	 * The boolean flag to keep track of whether the text is changed or not.
	 */
	protected boolean isTextChanged = false;

	/**
	 * The log of the last PDF generation.
	 */
	protected String lastLog = "";

	/**
	 * The file name of the last generated PDF on the server.
	 */
	protected String lastPDF = "";

	/**
	 * The manager to handle the redo and undo functionality.
	 */
	private UndoRedoManager undoRedoManager = null;

	/**
	 * The textwatcher object to be called whenever text is modified (only if listener is set).
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		/**
		 * The before text.
		 */
		private CharSequence before;

		/**
		 * The text after the modification.
		 */
		private CharSequence after;

		/**
		 * The last action type.
		 */
		private ActionType lastActionType = ActionType.NONE;

		/**
		 * The last time when edit occurred.
		 */
		private long lastEditTime = 0;

		/**
		 * The cursor position right after the last recorded edit.
		 */
		private int lastCursor = -1;

		/**
		 * This method determines the action type of the generated text watcher event.
		 *
		 * @return The action type: delete, insert or paste.
		 */
		private ActionType determineActionType() {
			// Only a pure removal counts as a delete and only a pure addition as an insert. A
			// replacement (both non-empty) or a no-op (both empty) counts as a paste, which always
			// gets its own history item.
			if (!TextUtils.isEmpty(before) && TextUtils.isEmpty(after)) {
				// Deletion occured in this case.
				return ActionType.DELETE;
			} else if (TextUtils.isEmpty(before) && !TextUtils.isEmpty(after)) {
				// Insertion occured in this case.
				return ActionType.INSERT;
			} else {
				// Other case: Paste occured.
				return ActionType.PASTE;
			}
		}

		/**
		 * This method records the edit.
		 *
		 * @param start Start index.
		 */
		private void recordEdit(int start) {
			try {
				ActionType actionType = determineActionType();

				EditItem lastEdit = undoRedoManager.getEditHistory().getCurrent();

				// A new history item starts when the kind of edit changes, on any paste, when more
				// than 1000 ms have passed since the last edit, when the edit does not continue
				// where the last one ended, or when the history has no current item. Otherwise the
				// edit is merged into the current item, so a quick run of typing or deleting undoes
				// as one step.
				boolean contiguous = actionType == ActionType.DELETE ? start + before.length() == lastCursor : start == lastCursor;
				if (lastActionType != actionType || ActionType.PASTE == actionType || System.currentTimeMillis() - lastEditTime > 1000 || lastEdit == null || !contiguous) {
					// Start a new edit item unless the same kind of edit follows within one second.
					undoRedoManager.getEditHistory().add(new EditItem(start, before, after));
				} else {
					// Consecutive deletions such as backspacing move leftwards, so the start moves
					// back and the removed text is prepended. Example: deleting "c" at 2 and then
					// "b" at 1 leaves start 1 and before "bc".
					if (actionType == ActionType.DELETE) {
						lastEdit.setStart(start);
						lastEdit.setBefore(TextUtils.concat(before, lastEdit.getBefore()));
					} else {
						// Consecutive insertions extend the current item by appending the newly
						// typed text to its after text. The start stays where the run began.
						lastEdit.setAfter(TextUtils.concat(lastEdit.getAfter(), after));
					}
				}

				// Both values are updated after every recorded edit, merged or not, so the
				// one-second window always runs from the latest keystroke.
				lastActionType = actionType;
				lastEditTime = System.currentTimeMillis();
				lastCursor = actionType == ActionType.DELETE ? start : start + after.length();
			} catch (Exception e) {
				// A failure while recording is only logged. That edit is then missing from the
				// history, but typing continues.
				Log.e(TAG, "Could not create batch for undo and redo.", e);
			}
		}

		/**
		 * Executed after the text has been changed.
		 *
		 * @param editable The editable object.
		 */
		public void afterTextChanged(Editable editable) {
			// Every change the watcher sees marks the text as changed. setText, undo and redo
			// detach the watcher, so they never set this flag.
			isTextChanged = true;
			if (isSyntaxHighlightingEnabled()) {
				format();
			}
		}

		/**
		 * Executed before the text has been changed.
		 *
		 * @param charSequence The character sequence object.
		 * @param start        The start value.
		 * @param count        The length of text that is removed.
		 * @param after        The after value. Not used.
		 */
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			// Captures the text that is about to be removed while it is still in the buffer.
			// onTextChanged relies on this having been set for the same change before it records
			// the edit.
			before = charSequence.subSequence(start, start + count);
		}

		/**
		 * Executed on the text has been changed.
		 *
		 * @param charSequence The character sequence object.
		 * @param start        The start value.
		 * @param before       The before value. Not used.
		 * @param count        The length of the text that is added.
		 */
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			// The inserted range can only be read after the change, so the edit is recorded here,
			// where before and after both describe the same change.
			after = charSequence.subSequence(start, start + count);
			recordEdit(start);
		}
	};

	/**
	 * This method adds an outline element to the outline view.
	 *
	 * @param outlineElement The outline element to add.
	 */
	private void addOutlineElement(OutlineElement outlineElement) {

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		View view = getView();
		if (view == null) {
			return;
		}

		// Elements of type None and elements without text get no row. displayOutline still visits
		// their children.
		if (outlineElement.getType() == OutlineType.None || outlineElement.getText() == null) {
			return;
		}

		if (outlineElement.getText().length() == 0) {
			return;
		}

		LinearLayout llo = activity.findViewById(R.id.outline);
		llo.addView(createOutlineElementNode(outlineElement, view, activity));
	}

	/**
	 * This method adds a node to the outline view (a node relates to an outline element).
	 *
	 * @param outlineElement the element to display
	 * @param view the fragment view that contains the text area
	 * @param activity the activity that contains the drawer
	 * @return inflated layout with the provided elements
	 */
	private LinearLayout createOutlineElementNode(OutlineElement outlineElement, View view, final Activity activity) {
		LinearLayout row_llo = (LinearLayout) getLayoutInflater().inflate(R.layout.outline_element, null);
		row_llo.setTag(outlineElement);
		row_llo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() == null || !(v.getTag() instanceof OutlineElement)) {
					Log.i(TAG, String.format("Tag of view is not valid: '%s'", v.getTag()));
					return;
				} else {
					OutlineElement outlineElement = (OutlineElement) v.getTag();

					Log.i(TAG, String.format("Jump to line: %d in file %s", outlineElement.getLineNumber(), outlineElement.getFile()));

					EditText mainTextArea = view.findViewById(R.id.mainTextArea);
					// The target document is loaded first, so the split below works on its text
					// and not on the text that was shown before.
					switchToDocument(outlineElement.getFile());
					String[] lines = mainTextArea.getText().toString().split(Constant.CHARACTER_NEWLINE);
					int curIndex = 0;
					for (int idx = 0; idx < lines.length; idx++) {
						if (outlineElement.getLineNumber() == idx + 1) {
							break;
						}
						curIndex += lines[idx].length() + 1;
					}

					mainTextArea.setSelection(curIndex);

					DrawerLayout dlo = activity.findViewById(R.id.drawer_layout);
					dlo.b();
				}
			}
		});

		TextView tvo = (TextView) row_llo.getChildAt(0);
		tvo.setText(outlineElement.getText());

		tvo = (TextView) row_llo.getChildAt(1);
		tvo.setText(outlineElement.getType().toString().toLowerCase());

		int nPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

		// The row is indented by 8 dp per outline level. At density 2.0 a level-2 element gets 2 ×
		// 16 = 32 px of left padding.
		row_llo.setPadding(outlineElement.getLevel() * nPixels, row_llo.getPaddingTop(), row_llo.getPaddingRight(), row_llo.getPaddingBottom());

		return row_llo;
	}

	/**
	 * This method adds the header for the outline view.
	 */
	private void addOutlineHeader() {

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		ProjectBase project = getCurrentProject();
		if (project == null) {
			return;
		}

		LinearLayout llo = activity.findViewById(R.id.outline);
		LinearLayout row_llo = (LinearLayout) getLayoutInflater().inflate(R.layout.outline_header, null);

		TextView tvo = (TextView) row_llo.getChildAt(0);
		tvo.setText(String.format(getString(R.string.outlineHeaderTemplate), project.getName()));

		if (llo != null) {
			llo.addView(row_llo);
		}
	}

	/**
	 * Clear all the data from the outline view.
	 */
	private void clearOutlineElements() {

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		View view = activity.findViewById(R.id.outline);
		if (view != null) {
			LinearLayout llo = (LinearLayout) view;
			llo.removeAllViews();
		}
	}

	/**
	 * This method displays an outline.
	 *
	 * @param outlineElement The outline element to generate the outline view.
	 */
	private void displayOutline(OutlineElement outlineElement) {
		// Each element is added before its children, so children appear below their parent in the
		// outline.
		addOutlineElement(outlineElement);

		for (OutlineElement child : outlineElement.getChildren()) {
			displayOutline(child);
		}
	}

	/**
	 * This method starts the PDF generation on the server.
	 *
	 * @param input The data of the documents to generate the PDF from.
	 */
	private void executeGenerateCommand(GeneratePdfData input) {
		BaseAsyncTask<GeneratePdfData, GeneratePdfResult> generatePdfTask = getGeneratePdfTask();
		// Without a task no request is made and nothing is shown.
		if (generatePdfTask == null) {
			return;
		}

		// A timer for the same task is started right after the task begins.
		generatePdfTask.start(new GeneratePdfData[]{input}, new HandleGenerateResultAsyncCallback());
		new TimeoutTimer(generatePdfTask).start();
	}

	/**
	 * A callback that handles the result of the PDF generation.
	 */
	private class HandleGenerateResultAsyncCallback extends BaseAsyncCallback {

		@Override
		public void onResult(Object result, Exception exception) {
			handleGenerateResult((GeneratePdfResult) result, exception);
		}

		protected void handleGenerateResult(GeneratePdfResult result, Exception exception) {
			// A failed request shows a toast and then closes the editor activity.
			if (exception != null) {
				showToast(getString(R.string.errorNoInternetConnection));
				closeActivity();
			} else {
				// Retrieve the PDF file from the server and transfer it to this mobile device.
				try {
					ProjectBase project = getCurrentProject();
					// The log is stored before the status is examined, so showLog can display it
					// even after a failed generation.
					lastLog = result != null ? result.log : Constant.CHARACTER_EMPTY;

					// A missing result, a missing status or a missing project are all reported as
					// a connection problem.
					if (result == null || result.status == null || result.status.equals(Constant.STATUS_NO_INTERNET_CONNECTION) || project == null) {
						showToast(getString(R.string.errorNoInternetConnection));
					} else if (result.status.equals(Constant.STATUS_OK)) {
						lastPDF = result.file;
						String projectFolder = project.getName();
						String pdfFile = project.getName();
						// All collaborated projects share the "_collaborated_" folder, but the PDF
						// file is still named after the project.
						if (project.getProjectState() == ProjectState.Collaborated) {
							projectFolder = "_collaborated_";
						}

						boolean isProjectFolderPrepared;
						File destinationFile;

						// Id -1 marks a local project. Its PDF is written into the project's own
						// folder instead of below the root folder and place.
						if (project.getId() == -1) {
							LocalProject localProject = (LocalProject) project;
							isProjectFolderPrepared = filesystem.prepareProjectFolder(localProject.getPath());
							destinationFile = new File(localProject.getPath() + File.separator + pdfFile + Constant.SUFFIX_PDF);
						} else {
							File root = Global.getRootFolder(PreferenceManager.getDefaultSharedPreferences(getContext()));
							isProjectFolderPrepared = filesystem.prepareProjectFolder(new File(root.getAbsolutePath() + File.separator + getPlace() + File.separator + projectFolder));
							destinationFile = new File(root.getAbsolutePath() + File.separator + getPlace() + File.separator + projectFolder + File.separator + pdfFile + Constant.SUFFIX_PDF);
						}

						// The download only starts when all four permissions are granted. The
						// folder may already have been prepared at this point.
						if (!hasRequiredPermissions()) {
							showToast(R.string.errorNotGranted);
							return;
						}

						if (isProjectFolderPrepared) {
							// The server file name from this result forms the download URL.
							// result.size is passed on to the download task.
							DownloadFileTask downloadFileTask = new DownloadFileTask(getContext(), Constant.SERVER_ADDRESS + getDocumentsPath() + File.separator + lastPDF, destinationFile, result.size);
							downloadFileTask.start(null, new BaseAsyncCallback() {

								@Override
								public void onResult(Object result, Exception exception) {
									handleDownloadResult((File) result, exception);
								}

								protected void handleDownloadResult(File result, Exception exception) {
									if (exception != null) {
										showToast(getString(R.string.errorNoInternetConnection));
										closeActivity();
									} else {
										handleDownload(result);
									}
								}
							});
						} else {
							showToast(R.string.errRootNotAvailable);
						}
					} else if (result.status.equals(Constant.STATUS_PREVIEWER_TOO_SHORT_INTERVAL)) {
						showToast(R.string.pleaseWait3Seconds);
					} else if (result.status.equals(Constant.STATUS_PREVIEWER_MAX_DOCUMENTS_EXCEEDED)) {
						showToast(R.string.youHaveReachedMaximumNumberOfDocuments);
					} else if (result.status.equals(Constant.STATUS_PREVIEWER_MAX_UPLOAD_SIZE_REACHED)) {
						showToast(R.string.youHaveReachedMaximumUploadSize);
					} else if (result.status.equals(Constant.STATUS_RESOURCE_FILE_TOO_BIG)) {
						showToast(getString(R.string.theFileMayBeAtMostLarge, result.file));
					} else if (result.status.equals(Constant.STATUS_TASK_CANCELED)) {
						showToast(R.string.taskCanceledTookTooLong);
					} else if (result.status.equals(Constant.STATUS_LOCAL_UPLOAD_LIMIT)) {
						DialogGeneratePdfNotAllowed myDialogFragment = new DialogGeneratePdfNotAllowed();
						Bundle args = new Bundle();
						args.putString("message", getString(R.string.errorMaximumLocalUploadResourcesReached, 4));
						myDialogFragment.setArguments(args);

						n fm = EditorFragment.this.getFragmentManager();
						if (fm != null) {
							myDialogFragment.show(fm, "DialogGeneratePdfNotAllowed");
						} else {
							Log.e(TAG, "Can't load fragment manager.");
						}
					} else if (result.status.equals(Constant.STATUS_LOCAL_DOCUMENT_LIMIT)) {
						DialogGeneratePdfNotAllowed myDialogFragment = new DialogGeneratePdfNotAllowed();
						Bundle args = new Bundle();
						args.putString("message", getString(R.string.errorMaximumLocalDocumentsReached, 2));
						myDialogFragment.setArguments(args);

						n fm = EditorFragment.this.getFragmentManager();
						if (fm != null) {
							myDialogFragment.show(fm, "DialogGeneratePdfNotAllowed");
						} else {
							Log.e(TAG, "Can't load fragment manager.");
						}
					} else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
						redirectToLogin();
					} else {
						showToast(R.string.couldNotGeneratePdf);
					}
				} catch (Exception e) {
					Log.e(TAG, "Could not handle PDF generation.", e);
					showToast(R.string.couldNotGeneratePdfHandle);
				}
			}
		}
	}

	/**
	 * This method format the text in the database.
	 */
	private void format() {
		View view = getView();
		if (view == null) {
			return;
		}

		EditText mainTextArea = view.findViewById(R.id.mainTextArea);
		DorberixEditor dorberixEditor = (DorberixEditor) mainTextArea;
		dorberixEditor.SetDirtyByUserInput();
	}

	/**
	 * This method generates the PDF for the current project.
	 */
	private void generatePDF() {
		ProjectBase project = getCurrentProject();
		if (project == null) {
			return;
		}

		// The editor text is written to the model first, so the request contains unsaved edits.
		cumulateData();
		generatePDFPre();

		GeneratePdfData input = new GeneratePdfData();
		ProjectBase currentProject = getCurrentProject();
		if (currentProject == null) {
			Log.e(TAG, "[generatePDF] Project could not be loaded.");
			return;
		}

		for (Document document : currentProject.getDocumentList()) {
			// Only Tex documents are sent. Editable and Bib documents are not part of the request.
			if (document.getDocumentType() != DocumentType.Tex) {
				continue;
			}

			TextData texData = new TextData();
			if (document.getId() == -1) {
				try {
					LocalProject localProject = (LocalProject) project;
					// Local documents (id -1) are identified by their path relative to the project
					// folder, and the +1 skips the separator. Example: project "/s/p" and document
					// "/s/p/ch/a.tex" give "ch/a.tex". If this throws, the full name is used.
					texData.id = new File(document.getName()).getAbsolutePath().substring(localProject.getPath().getAbsolutePath().length() + 1);
				} catch (Exception e) {
					texData.id = document.getName();
				}
			} else {
				texData.id = document.getId() + "";
			}

			texData.text = document.getText();

			// The current document is placed first in the request. The others keep their list
			// order.
			if (getCurrentDocument().getName().equals(document.getName())) {
				input.tex.add(0, texData);
			} else {
				input.tex.add(texData);
			}
		}

		BibData bibData = new BibData();
		Document bibliography = getCurrentBibliography();

		// This follows the same relative-path rule as for documents. A failure falls back to the
		// default bibliography filename instead of the full name.
		if (bibliography.getId() == -1) {
			try {
				LocalProject localProject = (LocalProject) project;
				bibData.id = new File(bibliography.getName()).getAbsolutePath().substring(localProject.getPath().getAbsolutePath().length() + 1);
			} catch (Exception e) {
				bibData.id = Constant.DOCUMENT_BIB_DEFAULT_FILENAME;
			}
		} else {
			// Non-local bibliographies are identified by name, whereas non-local documents use
			// their numeric id.
			bibData.id = bibliography.getName();
		}

		Log.d(TAG, "Id of the bibliography: " + bibData.id);
		bibData.text = bibliography.getText();
		input.bib = bibData;

		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The engine preference is stored as a string, so it is parsed here. "1" is used when it
		// is unset.
		int engine = Integer.parseInt(shared_preferences.getString("prefEngine", "1"));
		input.type = engine;

		executeGenerateCommand(input);
	}

	/**
	 * This method fetches font size from the user preferences ({@link SharedPreferences}).
	 *
	 * @return Returns the font size.
	 */
	private float getFontSize() {
		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The size is read in sp and defaults to 16.
		float correction = shared_preferences.getFloat("prefFontSize", 16.0f);
		return correction;
	}

	/**
	 * This method fetches font style from the user preferences ({@link SharedPreferences}).
	 *
	 * @return Returns the font style.
	 */
	private int getFontStyle() {
		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		int correction = shared_preferences.getInt("prefFontFamily", 1);

		return correction;
	}

	/**
	 * This method returns the screen width of the current mobile device in dip.
	 * The dip means density-independent pixel.
	 *
	 * @return The screen width.
	 */
	private float getScreenWidthInDip() {
		Activity activity = getActivity();

		if (activity == null) {
			return 0.0f;
		}

		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density  = getResources().getDisplayMetrics().density;
		// Example: 1080 px at density 3.0 gives 360 dp. A detached fragment returns 0, which hides
		// the previous button.
		return outMetrics.widthPixels / density;
	}

	/**
	 * This method returns the special document count from the project that is loaded into this fragment_editor.
	 *
	 * @return The special document count.
	 */
	private int getSpecialDocumentCount() {
		ProjectBase project = getCurrentProject();
		if (project == null) {
			return 0;
		}

		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean enabled = shared_preferences.getBoolean("prefEnableSpecialEditing", false);

		// Editable documents only count while special editing is on.
		if (!enabled) {
			return 0;
		}

		int count = 0;

		for (Document document : project.getDocumentList()) {
			if (document.getDocumentType() == DocumentType.Editable) {
				count++;
			}
		}

		return count;
	}

	/**
	 * This method returns the .tex document count from the project that is loaded into this fragment_editor.
	 *
	 * @return The .tex document count.
	 */
	private int getTexDocumentCount() {
		ProjectBase project = getCurrentProject();
		if (project == null) {
			return 0;
		}

		int count = 0;

		for (Document document : project.getDocumentList()) {
			if (document.getDocumentType() == DocumentType.Tex) {
				count++;
			}
		}

		return count;
	}

	/**
	 * This method opens the PDF that has been downloaded from the server to this mobile device.
	 *
	 * @param result The file that contains the generated PDF.
	 */
	private void handleDownload(File result) {
		// A missing, non-file or empty result counts as a failed download. A leftover file is
		// deleted so it is not opened later.
		if (result == null || !result.exists() || !result.isFile() || result.length() <= 0) {
			// Access error - no internet connection anymore?
			showToast(R.string.errorNoInternetConnection);
			if (result != null && result.exists() && result.isFile()) {
				// The partially downloaded file exists and should be deleted.
				if (!result.delete()) {
					Log.e(TAG, "Could not delete file.");
				}
			}
		} else {
			Context context = getContext();
			if (context == null) {
				return;
			}

			ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(context);
			if (syncer != null) {
				File rootFolder = Global.getRootFolder(PreferenceManager.getDefaultSharedPreferences(context));
				File localFolder = new File(rootFolder.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);

				try {
					// If computing or recording the relative path throws, a toast is shown and the
					// PDF is still opened.
					syncer.setModified(result.getAbsolutePath().substring(localFolder.getAbsolutePath().length() + 1));
				} catch (Exception e) {
					showToast(R.string.errorCloudSyncStatePleaseContact);
				}
			}

			try {
				Uri filePath = FileProvider.a(context, "dorberix.verbtexpro.provider", result);
				Intent intent = new Intent();
				// These flags grant the viewer app access to the file behind the content URI.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(filePath, Constant.MIME_TYPE_PDF);
				startActivity(intent);
			} catch (ActivityNotFoundException activityException) {
				showToast(R.string.errorNoProgramThatDisplaysPdf);
			} catch (Exception e) {
				Log.e(TAG, "Could not get file path.", e);
				showToast(R.string.errorPathNotAvailable);
			}
		}
	}

	/**
	 * This method checks whether the application has the required permissions.
	 *
	 * @return True if the mobile device has the required permissions, else returns false.
	 */
	private boolean hasRequiredPermissions() {
		int hasInternetPermission = android.support.v4.content.a_2.b(VerbTexApplication.getAppContext(), Manifest.permission.INTERNET);
		int hasNetworkPermission = android.support.v4.content.a_2.b(VerbTexApplication.getAppContext(), Manifest.permission.ACCESS_NETWORK_STATE);
		int hasReadExternal = android.support.v4.content.a_2.b(VerbTexApplication.getAppContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
		int hasWriteExternal = android.support.v4.content.a_2.b(VerbTexApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		boolean result = hasInternetPermission == PackageManager.PERMISSION_GRANTED &&
			hasNetworkPermission == PackageManager.PERMISSION_GRANTED &&
			hasReadExternal == PackageManager.PERMISSION_GRANTED &&
			hasWriteExternal == PackageManager.PERMISSION_GRANTED;

		return result;
	}

	/**
	 * This method hides the document bar.
	 */
	private void hideDocumentbar() {
		View view = getView();
		if (view == null) {
			return;
		}

		RelativeLayout documentbar = view.findViewById(R.id.documentbar);
		documentbar.setVisibility(View.GONE);
	}

	/**
	 * This method hides the toolbar actions.
	 */
	private void hideToolbarActions() {
		View view = getView();
		if (view == null) {
			return;
		}

		TableLayout llo = view.findViewById(R.id.toolbarActions);
		llo.setVisibility(View.GONE);
	}

	/**
	 * This method hides the toolbar custom keys.
	 */
	private void hideToolbarCustomKeys() {
		View view = getView();
		if (view == null) {
			return;
		}

		LinearLayout llo = view.findViewById(R.id.toolbarCustomKeys);
		llo.setVisibility(View.GONE);
	}

	/**
	 * This method inserts a string into the text area.
	 *
	 * @param insertString The string which is inserted into the text area.
	 */
	private void insertString(String insertString) {
		View view = getView();
		if (view == null) {
			return;
		}

		EditText mainTextArea = view.findViewById(R.id.mainTextArea);

		int selectionStart = mainTextArea.getSelectionStart();
		int selectionEnd = mainTextArea.getSelectionEnd();

		// -1 means the editor has no selection.
		if (selectionStart == -1 || selectionEnd == -1) {
			return;
		}

		// The selection bounds are reversed when selecting backwards, so min and max put them in
		// order. An empty selection inserts at the cursor.
		mainTextArea.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), insertString, 0, insertString.length());
	}

	/**
	 * This method reads the preference whether the document bar should be shown.
	 *
	 * @return True if document bar should be displayed, false otherwise.
	 */
	private boolean isDocumentbarShown() {
		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean correction = shared_preferences.getBoolean("prefIsDocumentbarShown", true);
		return correction;
	}

	/**
	 * This method checks if the file is editable by the user.
	 * This should be determined by the settings that are activated by the user,
	 * e.g. whether special editing should be enabled.
	 *
	 * @param document The document to check.
	 * @return True if document is editable, false otherwise.
	 */
	private boolean isFileEditable(Document document) {
		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean isSpecialEditingEnabled = shared_preferences.getBoolean("prefEnableSpecialEditing", false);

		if (isSpecialEditingEnabled) {
			// Bib documents are never editable here. Editable documents only count while special
			// editing is on.
			if (document.getDocumentType() == DocumentType.Tex || document.getDocumentType() == DocumentType.Editable) {
				return true;
			}
		} else {
			if (document.getDocumentType() == DocumentType.Tex) {
				return true;
			}
		}

		return false;
	}

	/**
	 * This method checks if the syntax highlighting is enabled.
	 *
	 * @return True if syntax highlighting should be displayed, false otherwise.
	 */
	private boolean isSyntaxHighlightingEnabled() {
		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean correction = shared_preferences.getBoolean("prefEnableSyntaxHighlighting", true);
		return correction;
	}

	/**
	 * This method checks if the toolbar with actions should be shown, e.g. Save, Generate PDF etc.
	 *
	 * @return True if the toolbar with actions is visible, false otherwise.
	 */
	private boolean isToolbarActionsShown() {
		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean correction = shared_preferences.getBoolean("prefIsToolbarActionsShown", false);
		return correction;
	}

	/**
	 * This method checks if the toolbar with custom keys shortcuts should be shown.
	 *
	 * @return True if the toolbar with custom keys is visible, false otherwise.
	 */
	private boolean isToolbarCustomKeysShown() {
		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean correction = shared_preferences.getBoolean("prefIsToolbarCustomKeysShown", false);
		return correction;
	}

	/**
	 * This method performs a redo operation.
	 */
	private void redo() {
		View view = getView();
		if (view == null) {
			return;
		}

		DorberixEditor textArea = view.findViewById(R.id.mainTextArea);
		textArea.removeTextChangedListener(textWatcher);
		// Same detach, replay and reattach order as in undo, for the same reason.
		undoRedoManager.redo();
		textArea.addTextChangedListener(textWatcher);
		format();
	}

	/**
	 * This method searches for the next position where the input string has been found.
	 * The search starts from the current cursor position.
	 */
	private void searchNext() {
		View view = getView();
		if (view == null) {
			return;
		}

		EditText etSearchNext = view.findViewById(R.id.etSearchNext);

		if (etSearchNext.getText().toString().length() <= 0) {
			// Nothing to search.
			return;
		}

		EditText mainTextArea = view.findViewById(R.id.mainTextArea);
		int selectionStart = mainTextArea.getSelectionStart();

		if (selectionStart == -1) {
			return;
		}

		int selectionEnd = mainTextArea.getSelectionEnd();

		if (selectionEnd != -1) {
			selectionStart++;
		}

		String searchString = etSearchNext.getText().toString().toLowerCase();
		// The search is case-insensitive and starts one character after the selection start, so
		// repeated presses move past the current match. Example: in "abab", searching "ab" from
		// position 0 finds 2. The next press starts at 3, finds nothing and wraps to 0.
		int position = mainTextArea.getText().toString().toLowerCase().indexOf(searchString, selectionStart);

		if (position == -1) {
			// When nothing follows the cursor, the search wraps to the beginning of the text.
			position = mainTextArea.getText().toString().toLowerCase().indexOf(searchString);

			if (position == -1) {
				// The string is not in the text.
				return;
			}
		}

		mainTextArea.requestFocus();
		mainTextArea.setSelection(position, position + searchString.length());
	}

	/**
	 * This method sets the shown state for the document bar.
	 *
	 * @param isDocumentbarShown Determine if the document bar should be displayed.
	 */
	private void setDocumentbarShown(boolean isDocumentbarShown) {
		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = shared_preferences.edit();
		editor.putBoolean("prefIsDocumentbarShown", isDocumentbarShown);
		editor.apply();
	}

	/**
	 * This method sets the shown state for the toolbar actions.
	 *
	 * @param isToolbarActionsShown Determine if the toolbar actions should be displayed.
	 */
	private void setToolbarActionsShown(boolean isToolbarActionsShown) {
		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = shared_preferences.edit();
		editor.putBoolean("prefIsToolbarActionsShown", isToolbarActionsShown);
		editor.apply();
	}

	/**
	 * This method sets the shown state for the toolbar custom keys.
	 *
	 * @param isToolbarCustomKeysShown Set it to true if custom keys toolbar should be shown.
	 */
	private void setToolbarCustomKeysShown(boolean isToolbarCustomKeysShown) {
		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor editor = shared_preferences.edit();
		editor.putBoolean("prefIsToolbarCustomKeysShown", isToolbarCustomKeysShown);
		editor.apply();
	}

	/**
	 * This method sets the listeners for the custom keys, the search, undo and redo buttons and the document bar buttons.
	 */
	private void setupButtonListener() {
		View view = getView();
		if (view == null) {
			return;
		}

		LinearLayout llo = view.findViewById(R.id.llCustomKeys);
		for (int idx = 0, cnt = llo.getChildCount(); idx < cnt; idx++) {
			llo.getChildAt(idx).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v instanceof TextView) {
						TextView textView = (TextView) v;
						insertString(textView.getText().toString());
					}
				}
			});
		}

		ImageButton btnSearchNext = view.findViewById(R.id.btnSearchNext);
		btnSearchNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchNext();
			}
		});

		ImageButton btnUndo = view.findViewById(R.id.btnUndo);
		btnUndo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undo();
			}
		});

		ImageButton btnRedo = view.findViewById(R.id.btnRedo);
		btnRedo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redo();
			}
		});

		ImageButton btnDocumentRemove = view.findViewById(R.id.btnDocumentRemove);
		btnDocumentRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRemoveDocumentDialog();
			}
		});

		ImageButton btnDocumentAdd = view.findViewById(R.id.btnDocumentAdd);
		btnDocumentAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDocumentDialog();
			}
		});

		ImageButton btnDocumentPrevious = view.findViewById(R.id.btnDocumentPrevious);
		btnDocumentPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cumulateData();
				switchToPreviousDocument();
			}
		});

		ImageButton btnDocumentNext = view.findViewById(R.id.btnDocumentNext);
		btnDocumentNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cumulateData();
				switchToNextDocument(true);
			}
		});
	}

	/**
	 * This method allows to create the document set for this project.
	 */
	private void setupDocuments() {

		ProjectBase project = getCurrentProject();
		if (project == null) {
			closeActivity();
			return;
		}

		LinkedList<Document> documentList = project.getDocumentList();
		ArrayList<String> invalidUtf8Documents = new ArrayList<>();
		boolean hasTexDocument = false;
		boolean isFirstValidFileFound = false;
		for (int documentIndex = 0; documentIndex < documentList.size(); documentIndex++) {
			Document document = documentList.get(documentIndex);

			if (!document.isValidUtf8()) {
				if (document.getId() == -1) {
					try {
						LocalProject localProject = (LocalProject) project;
						// For local documents the dialog lists the name relative to the project
						// folder, and the +1 drops the separator. If this throws, the full name is
						// used.
						invalidUtf8Documents.add(document.getName().substring(localProject.getPath().getAbsolutePath().length() + 1));
					} catch (Exception e) {
						invalidUtf8Documents.add(document.getName());
					}
				} else {
					invalidUtf8Documents.add(document.getName());
				}
			}

			if (isFileEditable(document)) {
				// Any editable document counts here, including Editable documents while special
				// editing is on.
				hasTexDocument = true;
				// Only one document is loaded. That is the first editable one, or, when an index
				// is already set, only the document at that index.
				if (isFirstValidFileFound || (currentDocumentIndex != -1 && currentDocumentIndex != documentIndex)) {
					continue;
				}

				isFirstValidFileFound = true;
				currentDocumentIndex = documentIndex;
				if (isTexEditor) {
					setText(document.getText());
					updateDocumentLabel();
				}
			}
		}

		if (!hasTexDocument) {
			Log.e(TAG, "[setupDocuments] No .tex document was found. Close the fragment_editor.");
			closeActivity();
			return;
		}

		Document bibDocument = project.getBibliographyDocument();
		// In bibliography mode the bibliography replaces the text loaded above.
		// currentDocumentIndex still points at the chosen editable document.
		if (!isTexEditor) {
			// Switch to the bib fragment_editor.
			setText(bibDocument.getText());
			updateDocumentLabel();
		}

		setupTextChangeListener();
		setupButtonListener();
		setupDrawerListeners();
		setupEditorListeners();
		handleButtonEnable();

		if (invalidUtf8Documents.size() > 0) {
			Log.w(TAG, "Some documents contain invalid UTF-8 characters.");
			showInvalidUtf8Dialog(invalidUtf8Documents);
		}
	}

	/**
	 * This method sets up the drawer sections, e.g. add a listener when the drawer is opened which loads the outline.
	 */
	private void setupDrawerListeners() {

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		final android.support.v7.app.b_2 mDrawerToggle = new android.support.v7.app.b_2(activity, drawerLayout, R.string.openOutline, R.string.closeOutline) {

			@Override
			public void a(int drawerState) {
				final ProjectBase project = getCurrentProject();
				if (project == null) {
					return;
				}

				if (drawerState == 2) {
					if (!drawerLayout.g(8388611)) {
						// Drawer is being opened. Load the outline.

						cumulateData();
						// The outline is built from the model, which the line above has just
						// updated from the editor. Old rows are removed before the header and
						// elements are added again.
						clearOutlineElements();
						addOutlineHeader();

						OutlineManager outlineManager = new OutlineManager(project);
						OutlineElement outlineDocument = outlineManager.createDocument();
						// Without an outline document only the header remains, and the options
						// menu is not refreshed.
						if (outlineDocument == null) {
							return;
						}
						outlineManager.createOutline(outlineDocument, new ArrayList<>());
						displayOutline(outlineDocument);
					}

					Activity activity = getActivity();
					if (activity == null) {
						return;
					}

					activity.invalidateOptionsMenu();
				}
			}
		};

		drawerLayout.a(mDrawerToggle);
		mDrawerToggle.a();
	}

	/**
	 * This method sets up listeners that are attached with the text area.
	 */
	private void setupEditorListeners() {
		View view = getView();
		if (view == null) {
			return;
		}

		final DorberixEditor editor = view.findViewById(R.id.mainTextArea);

		final MeasureScrollView measureScrollView = (MeasureScrollView) view.findViewById(R.id.mainScrollView);
		measureScrollView.registerObserver(editor);
	}

	/**
	 * This method modifies the text change listener so important actions are performed when the text is modified.
	 * The key listeners are added here that should be handled in the main text area.
	 */
	private void setupTextChangeListener() {
		View view = getView();
		if (view == null) {
			return;
		}

		final DorberixEditor editor = view.findViewById(R.id.mainTextArea);
		// Removing the watcher first keeps it from being attached twice if this runs again.
		editor.removeTextChangedListener(textWatcher);
		editor.addTextChangedListener(textWatcher);

		editor.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// While code completion is showing, the arrow keys, escape and enter are handled
				// on key down by the completion list and consumed.
				if (event.getAction() == KeyEvent.ACTION_DOWN && editor.isCodeCompletionActive()) {
					if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						editor.nextSelectionCodeCompletion();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						editor.prevSelectionCodeCompletion();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
						editor.hideCodeCompletion();
						return true;
					} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
						DorberixEditor editor = view.findViewById(R.id.mainTextArea);
						editor.acceptSelectionCodeCompletion();
						return true;
					}
				}

				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Tab inserts four spaces instead of a tab character.
					if (keyCode == KeyEvent.KEYCODE_TAB) {
						insertString("    ");
						return true;
					}
				}

				// Control shortcuts trigger on key up.
				if (event.getAction() == KeyEvent.ACTION_UP && event.isCtrlPressed()) {
					if (keyCode == KeyEvent.KEYCODE_S) {
						// Saves the content, CTRL + S
						save();
						return true;
					}

					if (keyCode == KeyEvent.KEYCODE_G) {
						// Generates the PDF, CTRL + G
						generatePDF();
						return true;
					}

					if (keyCode == KeyEvent.KEYCODE_N) {
						// Add a new tex document, CTRL + N
						showAddDocumentDialog();
						return true;
					}

					if (keyCode == KeyEvent.KEYCODE_D) {
						// Deletes the current tex document, CTRL + D
						showRemoveDocumentDialog();
						return true;
					}

					if (keyCode == KeyEvent.KEYCODE_PERIOD) {
						// Switch to next document, CTRL + .
						cumulateData();
						switchToNextDocument(true);
						return true;
					}

					if (keyCode == KeyEvent.KEYCODE_COMMA) {
						// Switch to previous document, CTRL + ,
						cumulateData();
						switchToPreviousDocument();
						return true;
					}
				}

				// Other keys are not consumed, so the editor handles them normally.
				return false;
			}
		});
	}

	/**
	 * This method shows the "Add document dialog" which allows to enter the filename of the new document to be created.
	 */
	private void showAddDocumentDialog() {
		int allowedTexCount = getLimitDocument();

		// A limit of zero or less means the number of documents is unlimited.
		if (allowedTexCount > 0 && getTexDocumentCount() >= allowedTexCount) {
			DialogAddDocumentNotAllowed myDialogFragment = new DialogAddDocumentNotAllowed();
			Bundle args = new Bundle();
			args.putInt("limitDocument", allowedTexCount);
			args.putString("place", getPlace());
			myDialogFragment.setArguments(args);

			n fm = EditorFragment.this.getFragmentManager();
			if (fm != null) {
				myDialogFragment.show(fm, "dialog_add_document_not_allowed");
			} else {
				Log.e(TAG, "Can't load fragment manager.");
			}
		} else {
			DialogAddDocument myDialogFragment = new DialogAddDocument();
			Bundle args = new Bundle();
			args.putString("place", getPlace());
			myDialogFragment.setArguments(args);

			n fm = EditorFragment.this.getFragmentManager();
			if (fm != null) {
				myDialogFragment.show(fm, "dialog_add_document");
			} else {
				Log.e(TAG, "Can't load fragment manager.");
			}
		}
	}

	/**
	 * This method shows the document bar. The document bar allows to switch between documents and
	 * displays the name of the current document.
	 */
	private void showDocumentbar() {
		View view = getView();
		if (view == null) {
			return;
		}

		RelativeLayout documentbar = view.findViewById(R.id.documentbar);
		documentbar.setVisibility(View.VISIBLE);
	}

	/**
	 * This method shows the "Goto Line" dialog.
	 */
	private void showGotoLineDialog() {
		final n fm = getFragmentManager();
		if (fm == null) {
			Log.e(TAG, "Can't load fragment manager.");
		} else {
			DialogGotoLine myDialogFragment = new DialogGotoLine();
			myDialogFragment.show(fm, "dialog_goto_line");
		}
	}

	/**
	 * This method displays the dialog that contains the names of all the invalid UTF-8 documents.
	 *
	 * @param invalidUtf8Documents The invalid documents.
	 */
	private void showInvalidUtf8Dialog(ArrayList<String> invalidUtf8Documents) {
		n fm = getFragmentManager();
		if (fm == null) {
			Log.e(TAG, "Can't load fragment manager.");
			return;
		}

		DialogInvalidUtf8 myDialogFragment = new DialogInvalidUtf8();
		Bundle args = new Bundle();
		args.putStringArrayList("invalidUtf8DocumentNames", invalidUtf8Documents);
		myDialogFragment.setArguments(args);

		myDialogFragment.show(fm, "dialog_invalid_utf8");
	}

	/**
	 * This method displays the log output of the last PDF generation.
	 */
	private void showLog() {

		j activity = getActivity();

		if (activity == null) {
			return;
		}

		Bundle bundle = new Bundle();
		// lastLog is empty until a generation result has arrived.
		bundle.putSerializable("log", lastLog);
		Intent intent = new Intent(activity, LogActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * This method shows the preferences for the project that is opened in this fragment_editor.
	 */
	private void showPreferences() {

		j activity = getActivity();

		if (activity == null) {
			return;
		}

		// Start Editor Preferences activity
		Intent intent = new Intent(activity, EditorPreferencesActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("place", getPlace());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * This method shows the "Remove Document" dialog.
	 */
	private void showRemoveDocumentDialog() {
		// Otherwise nothing happens. At least two Tex documents must exist and a Tex document must
		// be on screen.
		if (getTexDocumentCount() <= 1 || getCurrentDocument().getDocumentType() != DocumentType.Tex) {
			return;
		}

		n fm = getFragmentManager();
		if (fm == null) {
			Log.e(TAG, "Can't load fragment manager.");
			return;
		}

		DialogRemoveDocument myDialogFragment = new DialogRemoveDocument();

		try {
			// show can throw IllegalStateException, for example after the instance state has been
			// saved. The exception is logged instead of propagating.
			myDialogFragment.show(fm, "dialog_remove_document");
		} catch (IllegalStateException exception) {
			Log.e(TAG, "[showRemoveDocumentDialog] Could not show dialog due to invalid state.");
		}
	}

	/**
	 * This method shows the toolbar actions.
	 */
	private void showToolbarActions() {
		View view = getView();
		if (view == null) {
			return;
		}

		TableLayout llo = view.findViewById(R.id.toolbarActions);
		llo.setVisibility(View.VISIBLE);
	}

	/**
	 * This method shows the toolbar with custom keys.
	 */
	private void showToolbarCustomKeys() {
		View view = getView();
		if (view == null) {
			return;
		}

		LinearLayout llo = view.findViewById(R.id.toolbarCustomKeys);
		llo.setVisibility(View.VISIBLE);
	}

	/**
	 * This method switches from the .bib fragment_editor to the .tex fragment_editor.
	 * It stores the text of the bibliography in order to retain all modifications.
	 */
	private void switchFromBibToTex() {
		View view = getView();
		if (view == null) {
			return;
		}

		EditText mainTextArea = view.findViewById(R.id.mainTextArea);
		// The flag flips before updateDocumentLabel, which reads it. The bibliography text is
		// stored before the document replaces it in the editor.
		isTexEditor = !isTexEditor;
		getCurrentBibliography().setText(mainTextArea.getText().toString());
		setText(getCurrentDocument().getText());
		menu.findItem(R.id.menuItemToggleTexBib).setTitle(R.string.menuTexToggleTexBib);
		updateDocumentLabel();
	}

	/**
	 * This method switches from the .tex fragment_editor to the .bib fragment_editor.
	 * It stores the text of the current document in order to retain all modifications.
	 */
	private void switchFromTexToBib() {
		View view = getView();
		if (view == null) {
			return;
		}

		EditText mainTextArea = view.findViewById(R.id.mainTextArea);
		// The flag flips before updateDocumentLabel, which reads it to choose the label. The
		// document's text is stored before the bibliography replaces it in the editor.
		isTexEditor = !isTexEditor;
		getCurrentDocument().setText(mainTextArea.getText().toString());
		setText(getCurrentBibliography().getText());
		menu.findItem(R.id.menuItemToggleTexBib).setTitle(R.string.menuBibToggleTexBib);
		updateDocumentLabel();
	}

	/**
	 * This method switches to the previous document depending on the current document index.
	 * Documents that are not editable are skipped.
	 */
	private void switchToPreviousDocument() {
		synchronized (syncObject) {
			ProjectBase project = getCurrentProject();
			if (project == null) {
				return;
			}

			if (!isTexEditor) {
				// Do not perform document switch when the bibliography file is shown. Operation is not allowed.
				return;
			}

			// With a single document the index stays as it is.
			if (project.getDocumentList().size() > 1) {
				// Wraps backwards. When the index would drop below zero it is first set to the
				// list size, so the decrement lands on the last document. Example: with 3
				// documents, index 0 becomes 3 and then 2.
				currentDocumentIndex = (currentDocumentIndex - 1 >= 0) ? currentDocumentIndex : project.getDocumentList().size();
				currentDocumentIndex--;
				Document nextDocument = project.getDocumentList().get(currentDocumentIndex);

				int sentinel = 0;
				while (true) {
					// Bibliographies are skipped, and so are documents that are not editable under
					// the current preferences.
					if (nextDocument.getDocumentType() != DocumentType.Bib && isFileEditable(nextDocument)) {
						// We found the next document, load and stop.
						setText(nextDocument.getText());
						updateDocumentLabel();
						break;
					}

					// Searching for next document.
					currentDocumentIndex = (currentDocumentIndex - 1 >= 0) ? currentDocumentIndex : project.getDocumentList().size();
					currentDocumentIndex--;
					nextDocument = project.getDocumentList().get(currentDocumentIndex);

					// Safety for the while loop to avoid endless loops.
					sentinel++;
					// The search stops after 512 further steps if no document qualifies.
					if (sentinel > 512) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Toggle the documentbar.
	 *
	 * @param documentbarItem The menu item to change.
	 */
	private void toggleDocumentbar(MenuItem documentbarItem) {
		View view = getView();
		if (view == null) {
			return;
		}

		RelativeLayout documentbar = view.findViewById(R.id.documentbar);
		boolean isDocumentbarShown = isDocumentbarShown();
		// The stored preference decides the current state. The view is set to the opposite state,
		// the title names the next action and the negated value is stored.
		documentbar.setVisibility(isDocumentbarShown ? View.GONE : View.VISIBLE);
		documentbarItem.setTitle(isDocumentbarShown ? R.string.menuDocumentbarShow : R.string.menuDocumentbarHide);
		setDocumentbarShown(!isDocumentbarShown);
	}

	/**
	 * This method toggles the fragment_editor mode from .tex to .bib and the other way around.
	 */
	private void toggleTexBib() {
		synchronized (syncObject) {
			if (isTexEditor) {
				switchFromTexToBib();
			} else {
				switchFromBibToTex();
			}
		}
	}

	/**
	 * Toggles the toolbar shortcuts.
	 *
	 * @param toolbarActionsItem The menu item to change.
	 */
	private void toggleToolbarActions(MenuItem toolbarActionsItem) {
		View view = getView();
		if (view == null) {
			return;
		}

		TableLayout toolbarActions = view.findViewById(R.id.toolbarActions);
		boolean isToolbarActionsShown = isToolbarActionsShown();
		toolbarActions.setVisibility(isToolbarActionsShown ? View.GONE : View.VISIBLE);
		toolbarActionsItem.setTitle(isToolbarActionsShown ? R.string.menuToolbarActionsShow : R.string.menuToolbarActionsHide);
		setToolbarActionsShown(!isToolbarActionsShown);
	}

	/**
	 * Toggles the custom keys toolbar.
	 *
	 * @param toolbarCustomKeysItem The menu item to change.
	 */
	private void toggleToolbarCustomKeys(MenuItem toolbarCustomKeysItem) {
		View view = getView();
		if (view == null) {
			return;
		}

		LinearLayout toolbarCustomKeys = view.findViewById(R.id.toolbarCustomKeys);
		boolean isToolbarCustomKeysShown = isToolbarCustomKeysShown();
		toolbarCustomKeys.setVisibility(isToolbarCustomKeysShown ? View.GONE : View.VISIBLE);
		toolbarCustomKeysItem.setTitle(isToolbarCustomKeysShown ? R.string.menuToolbarCustomKeysShow : R.string.menuToolbarCustomKeysHide);
		setToolbarCustomKeysShown(!isToolbarCustomKeysShown);
	}

	/**
	 * This method performs an undo operation.
	 */
	private void undo() {
		View view = getView();
		if (view == null) {
			return;
		}

		DorberixEditor textArea = view.findViewById(R.id.mainTextArea);
		// The watcher is detached while the history replays a change. This keeps the replay from
		// being recorded as a new edit and from marking the text as changed.
		textArea.removeTextChangedListener(textWatcher);
		undoRedoManager.undo();
		textArea.addTextChangedListener(textWatcher);
		// The editor is marked for re-highlighting here, because the watcher that normally does
		// this was detached during the replay.
		format();
	}

	/**
	 * This method updates the document label. The label is displayed in the document bar which is used to switch between documents.
	 */
	private void updateDocumentLabel() {
		View view = getView();
		if (view == null) {
			return;
		}

		ProjectBase project = getCurrentProject();
		if (project == null) {
			return;
		}

		TextView lblDocument = view.findViewById(R.id.lblDocument);

		if (isTexEditor) {
			if (getCurrentDocument().getId() == -1) {
				try {
					String relativeName;
					LocalProject localProject = (LocalProject) project;
					relativeName = new File(getCurrentDocument().getName()).getAbsolutePath().substring(localProject.getPath().getAbsolutePath().length() + 1);
					lblDocument.setText(relativeName);
				} catch (Exception e) {
					lblDocument.setText(new File(getCurrentDocument().getName()).getName());
				}
			} else {
				lblDocument.setText(getCurrentDocument().getName());
			}
		} else {
			if (getCurrentBibliography().getId() == -1) {
				try {
					String relativeName;
					LocalProject localProject = (LocalProject) project;
					relativeName = new File(getCurrentBibliography().getName()).getAbsolutePath().substring(localProject.getPath().getAbsolutePath().length() + 1);
					lblDocument.setText(relativeName);
				} catch (Exception e) {
					lblDocument.setText(new File(getCurrentBibliography().getName()).getName());
				}
			} else {
				lblDocument.setText(getCurrentBibliography().getName());
			}
		}
		handleButtonEnable();
	}

	/**
	 * This method updates the line numbers depending on the set settings.
	 */
	private void updateLineNumbers() {
		View view = getView();
		if (view == null) {
			return;
		}

		DorberixEditor mainTextArea = view.findViewById(R.id.mainTextArea);
		// The cursor position is saved before the text is reloaded and restored afterwards, so
		// reapplying settings keeps the cursor in place.
		int position = mainTextArea.getSelectionStart();
		setText(mainTextArea.getText().toString());

		if (position != -1) {
			mainTextArea.setSelection(position);
		}

		mainTextArea.setShowLineNumbers();
	}

	/**
	 * This method updates the syntax highlighting depending on the set settings.
	 */
	private void updateSyntaxHighlighting() {
		View view = getView();
		if (view == null) {
			return;
		}

		DorberixEditor mainTextArea = view.findViewById(R.id.mainTextArea);
		// Same save and restore of the cursor as in updateLineNumbers.
		int position = mainTextArea.getSelectionStart();
		setText(mainTextArea.getText().toString());

		if (position != -1) {
			mainTextArea.setSelection(position);
		}

		mainTextArea.setSyntaxHighlighting();
	}

	/**
	 * This method adds a new document.
	 *
	 * @param projectName  The project name.
	 * @param documentName The document name.
	 */
	public abstract void addDocument(String projectName, String documentName);

	/**
	 * Convert invalid UTF-8 encoding to the valid UTF-8 encoding.
	 */
	public void convertInvalidUtf8() {
		try {
			ProjectBase project = getCurrentProject();
			if (project == null) {
				closeActivity();
				return;
			}

			LinkedList<Document> documentList = project.getDocumentList();
			for (int idx = 0; idx < documentList.size(); idx++) {
				Document document = documentList.get(idx);

				// Only local documents (id -1) are re-read from disk. Other documents keep their
				// text and their flag.
				if (!document.isValidUtf8() && document.getId() == -1) {
					Log.i(TAG, "[convertInvalidUtf8] Convert " + document.getName() + " to valid UTF-8 encoding.");

					String utf8 = filesystem.readFileAsUtf8(new File(document.getName()));
					if (utf8 != null) {
						document.setText(utf8);
						document.setValidUtf8(true);

						// The editor is refreshed only when the converted document is the one
						// currently on screen.
						if (document.getDocumentType() == DocumentType.Bib && !isTexEditor) {
							setText(document.getText());
						} else {
							Document currentDocument = getCurrentDocument();
							if (currentDocument != null && currentDocument.getName().equals(document.getName()) && isTexEditor) {
								setText(document.getText());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "[convertInvalidUtf8] Could not convert to valid UTF-8 encoding.", e);
			VerbTexApplication.logException(e);
		}
	}

	/**
	 * This method should be called in order to cumulate all the data that is stored in the view to the
	 * internal representation.
	 * This allows to get all changes from the text view.
	 */
	protected void cumulateData() {
		// The lock is static, so every EditorFragment instance serializes model writes and
		// document switches on the same object.
		synchronized (syncObject) {
			View view = getView();
			if (view == null) {
				return;
			}

			try {
				EditText mainTextArea = view.findViewById(R.id.mainTextArea);

				// The editor text goes to the document or the bibliography, depending on the mode.
				// Callers run this before switching documents or reading the model, so unsaved
				// edits are not lost.
				if (isTexEditor) {
					if (getCurrentDocument() == null) {
						Log.w(TAG, "[cumulateData] This should not happen: Document is not available when saving.");
					} else {
						getCurrentDocument().setText(mainTextArea.getText().toString());
					}
				} else {
					if (getCurrentBibliography() == null) {
						Log.w(TAG, "[cumulateData] This should not happen: Bibliography is not available when saving.");
					} else {
						getCurrentBibliography().setText(mainTextArea.getText().toString());
					}
				}
			} catch (Exception e) {
				Toast.makeText(getContext(), getString(R.string.errorErrorWhileCumulatingData), Toast.LENGTH_SHORT).show();
				Log.e(TAG, "Could not cumulate data", e);
			}
		}
	}

	/**
	 * This method is called before the PDF generation request is built.
	 */
	protected abstract void generatePDFPre();

	/**
	 * This method returns the current bibliography.
	 *
	 * @return Returns the current bibliography.
	 */
	public Document getCurrentBibliography() {
		ProjectBase project = getCurrentProject();
		if (project == null) {
			return null;
		}
		return project.getBibliographyDocument();
	}

	/**
	 * This method returns the current document.
	 *
	 * @return The current document.
	 */
	public Document getCurrentDocument() {
		ProjectBase project = getCurrentProject();
		if (project == null) {
			return null;
		}
		// currentDocumentIndex must be a valid index here. It is -1 until setupDocuments selects a
		// document.
		return project.getDocumentList().get(currentDocumentIndex);
	}

	/**
	 * This method returns the name of the documents path directory.
	 *
	 * @return The path to be used in the server request.
	 */
	protected abstract String getDocumentsPath();

	/**
	 * This method returns the generate task to be used to call the server.
	 *
	 * @return The generate task.
	 */
	protected abstract BaseAsyncTask<GeneratePdfData, GeneratePdfResult> getGeneratePdfTask();

	/**
	 * This method returns the place, e.g. local, where the project is located.
	 *
	 * @return The place, e.g. local.
	 */
	protected abstract String getPlace();

	/**
	 * This method returns the content of the edit text.
	 * It can be used for external consumers in order to figure out what the current text area contains.
	 *
	 * @return The text from the edit text. Returns null if the view is not available.
	 */
	public String getText() {
		View view = getView();
		if (view == null) {
			return null;
		}

		EditText mainTextArea = view.findViewById(R.id.mainTextArea);
		return mainTextArea.getText().toString();
	}

	/**
	 * This method modifies the button states depending on the current editor mode, document count and screen width.
	 */
	public void handleButtonEnable() {
		View view = getView();
		if (view == null) {
			return;
		}

		ImageButton btnDocumentAdd = view.findViewById(R.id.btnDocumentAdd);
		ImageButton btnDocumentRemove = view.findViewById(R.id.btnDocumentRemove);
		ImageButton btnDocumentNext = view.findViewById(R.id.btnDocumentNext);
		ImageButton btnDocumentPrevious = view.findViewById(R.id.btnDocumentPrevious);

		// Document actions do not apply while the bibliography is shown.
		if (!isTexEditor) {
			btnDocumentAdd.setVisibility(View.GONE);
			btnDocumentRemove.setVisibility(View.GONE);
			btnDocumentNext.setVisibility(View.GONE);
			btnDocumentPrevious.setVisibility(View.GONE);
		} else {
			// Editable documents only count while special editing is on, because
			// getSpecialDocumentCount returns 0 otherwise.
			if (getTexDocumentCount() + getSpecialDocumentCount() > 1) {
				btnDocumentNext.setVisibility(View.VISIBLE);

				// The previous button is only shown on wide screens.
				if (getScreenWidthInDip() >= 590.0) {
					btnDocumentPrevious.setVisibility(View.VISIBLE);
				} else {
					btnDocumentPrevious.setVisibility(View.GONE);
				}
			} else {
				btnDocumentNext.setVisibility(View.GONE);
				btnDocumentPrevious.setVisibility(View.GONE);
			}

			btnDocumentAdd.setVisibility(View.VISIBLE);

			// This matches the guard in showRemoveDocumentDialog. Removal needs at least two Tex
			// documents and a Tex document on screen.
			if (getTexDocumentCount() > 1 && getCurrentDocument().getDocumentType() == DocumentType.Tex) {
				btnDocumentRemove.setVisibility(View.VISIBLE);
			} else {
				btnDocumentRemove.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Ignore invalid UTF-8 encoding and continue with marking the document as valid UTF-8.
	 */
	public void ignoreInvalidUtf8() {
		try {
			ProjectBase project = getCurrentProject();
			if (project == null) {
				closeActivity();
				return;
			}

			LinkedList<Document> documentList = project.getDocumentList();
			for (int idx = 0; idx < documentList.size(); idx++) {
				Document document = documentList.get(idx);

				// Every document is marked valid without any change to its text.
				if (!document.isValidUtf8()) {
					document.setValidUtf8(true);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "[ignoreInvalidUtf8] Could not ignore UTF-8 encoding.", e);
			VerbTexApplication.logException(e);
		}
	}

	/**
	 * This method returns true if the text is changed, otherwise false.
	 *
	 * @return True if the text is changed.
	 */
	public boolean isTextChanged() {
		return isTextChanged;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		handleButtonEnable();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
		// The menu is kept so the bibliography toggle can change its title later.
		menu = optionsMenu;

		SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		inflater.inflate(ThemeUtility.getAppTheme(shared_preferences) == R.style.AppThemeLight ? R.menu.menu_editor_theme_light : R.menu.menu_editor_theme_dark, optionsMenu);
		// Each title names the action the item will perform in the current state.
		menu.findItem(R.id.menuItemToggleTexBib).setTitle(isTexEditor ? R.string.menuTexToggleTexBib : R.string.menuBibToggleTexBib);
		menu.findItem(R.id.menuItemToolbarActions).setTitle(isToolbarActionsShown() ? R.string.menuToolbarActionsHide : R.string.menuToolbarActionsShow);
		menu.findItem(R.id.menuItemToolbarCustomKeys).setTitle(isToolbarCustomKeysShown() ? R.string.menuToolbarCustomKeysHide : R.string.menuToolbarCustomKeysShow);
		menu.findItem(R.id.menuItemDocumentbar).setTitle(isDocumentbarShown() ? R.string.menuDocumentbarHide : R.string.menuDocumentbarShow);

		j activity = getActivity();
		if (activity != null && activity instanceof BaseActivity) {
			((BaseActivity) activity).setMenu(menu);
		}

		super.onCreateOptionsMenu(optionsMenu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "[onCreateView]");

		return inflater.inflate(R.layout.fragment_editor, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Activity activity = getActivity();

		if (activity == null) {
			return false;
		}

		switch (item.getItemId()) {
			case android.R.id.home:
				DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
				if (drawerLayout.g(8388611)) {
					drawerLayout.b();
				} else {
					drawerLayout.e(8388611);
				}
				return true;
			case R.id.menuItemDocumentbar:
				toggleDocumentbar(item);
				return true;
			case R.id.menuItemGenerateAndShowPDF:
				if (!Network.isConnectionAvailable(getContext())) {
					Toast.makeText(getContext(), R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
					return true;
				}

				generatePDF();
				return true;
			case R.id.menuItemGoToLine:
				showGotoLineDialog();
				return true;
			case R.id.menuItemPreferences:
				showPreferences();
				return true;
			case R.id.menuItemSave:
				save();
				return true;
			case R.id.menuItemShowLog:
				showLog();
				return true;
			case R.id.menuItemToggleTexBib:
				toggleTexBib();
				return true;
			case R.id.menuItemToolbarActions:
				toggleToolbarActions(item);
				return true;
			case R.id.menuItemToolbarCustomKeys:
				toggleToolbarCustomKeys(item);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		Log.d(TAG, "[onPause] Pausing application.");
		// Keep-screen-on is cleared on pause. onResume sets it again only if the preference is on.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i(TAG, "[onResume]");

		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		if (prefs.getBoolean("prefKeepScreenOn", false)) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		if (isToolbarActionsShown()) {
			showToolbarActions();
		} else {
			hideToolbarActions();
		}

		if (isToolbarCustomKeysShown()) {
			showToolbarCustomKeys();
		} else {
			hideToolbarCustomKeys();
		}

		if (isDocumentbarShown()) {
			showDocumentbar();
		} else {
			hideDocumentbar();
		}

		// Each of the first two re-sets the editor text to apply the current settings. Because
		// setText clears the edit history, the undo history is also cleared on every resume.
		updateLineNumbers();
		updateSyntaxHighlighting();
		updateFontSize();
		updateFontStyle();

		// -1 here means setupDocuments found no editable document to load.
		if (currentDocumentIndex == -1) {
			showToast(R.string.errorCurrentDocumentNotSetPleaseContact);
			closeActivity();
			return;
		}

		// Without special editing, Editable documents must not stay current, so the index is
		// advanced, at most once per document, until a non-Editable document is current. In bibliography mode false is passed,
		// which moves the index without replacing the displayed bibliography.
		if (!prefs.getBoolean("prefEnableSpecialEditing", false)) {
			// Skip documents that are only editable with special editing by switching to the next editable document.
			int remaining = getCurrentProject().getDocumentList().size();
			while (getCurrentDocument().getDocumentType() == DocumentType.Editable && remaining-- > 0) {
				if (isTexEditor) {
					switchToNextDocument(true);
				} else {
					switchToNextDocument(false);
				}
			}
		}

		handleButtonEnable();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(TAG, "[onSaveInstanceState] Save the state");

		// This writes the editor text into the model, so the model holds the current edits when
		// the state is saved.
		cumulateData();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Log.i(TAG, "[onViewCreated]");

		filesystem = new Filesystem(getContext());

		Log.i(TAG, "[onViewCreated] Created a new instance");

		// Init variables and set up the fragment_editor.
		isTexEditor = true;
		// Both are reset before setupDocuments, which picks the first editable document only while
		// the index is -1.
		currentDocumentIndex = -1;
		// The undo manager must exist before setupDocuments, because setText clears its history.
		undoRedoManager = new UndoRedoManager((EditText) view.findViewById(R.id.mainTextArea), MAX_HISTORY_SIZE);
		setupDocuments();
	}

	/**
	 * This method removes the current document.
	 */
	public abstract void removeCurrentDocument();

	/**
	 * This is the main save operation.
	 */
	protected abstract void save();

	/**
	 * This method sets the new text to the editor.
	 * Hint: It removes the previous text completely and replaces it with the new text.
	 *
	 * @param text The new text to set.
	 */
	public void setText(String text) {
		// Null leaves both the editor and the edit history untouched.
		if (text == null) {
			return;
		}

		View view = getView();
		if (view == null) {
			return;
		}

		if (text.contains("\r\n")) {
			Log.w(TAG, "This document contains unexpected line endings. The " + "fragment_editor" + " will automatically convert \\r\\n to \\n." + " Please contact us if you have any questions.");
		}

		DorberixEditor mainTextArea = view.findViewById(R.id.mainTextArea);
		// Loading text must not be recorded as an edit or flag the text as changed, so the watcher
		// stays detached until the end of this method.
		mainTextArea.removeTextChangedListener(textWatcher);
		mainTextArea.setEditorText(text);
		mainTextArea.setShowLineNumbers();

		if (isSyntaxHighlightingEnabled()) {
			mainTextArea.SetDirtyByUserInput();
		}

		// After loading new text, the edit history is reset so undo and redo do not cross documents.
		undoRedoManager.getEditHistory().clear();

		mainTextArea.addTextChangedListener(textWatcher);
	}

	/**
	 * Switch to the document provided in the filename. If {@link #isTexEditor} is false, this method stores
	 * the data of the bibliography and then switches to the filename provided as document.
	 *
	 * @param filename The filename of the document to be shown in the project.
	 */
	protected void switchToDocument(String filename) {
		synchronized (syncObject) {
			ProjectBase project = getCurrentProject();
			if (project == null) {
				return;
			}

			// Leaving bibliography mode first stores the bibliography text, so jumping from the
			// outline keeps bibliography edits.
			if (!isTexEditor) {
				// Switch to .tex file. In case of .bib we cumulate data automatically.
				switchFromBibToTex();
			}

			if (project.getDocumentList().size() > 1) {
				// The search starts after the current document, so the current one is compared
				// last.
				if (currentDocumentIndex + 1 < project.getDocumentList().size()) {
					++currentDocumentIndex;
				} else {
					currentDocumentIndex = 0;
				}

				Document nextDocument = project.getDocumentList().get(currentDocumentIndex);

				int sentinel = 0;
				while (true) {
					if (nextDocument.getDocumentType() != DocumentType.Bib && isFileEditable(nextDocument)) {
						// Names are matched case-insensitively, ignoring surrounding whitespace.
						if (nextDocument.getName().toLowerCase().trim().equals(filename.toLowerCase().trim())) {
							// We found the next document, load and stop.
							setText(nextDocument.getText());
							updateDocumentLabel();
							break;
						}
					}

					// Searching for next document.
					if (currentDocumentIndex + 1 < project.getDocumentList().size()) {
						++currentDocumentIndex;
					} else {
						currentDocumentIndex = 0;
					}
					nextDocument = project.getDocumentList().get(currentDocumentIndex);

					// Safety for the while loop to avoid endless loops.
					sentinel++;
					if (sentinel > 512) {
						break;
					}
				}
			}
		}
	}

	/**
	 * This method switches to the next document depending on the current document index.
	 * Documents that are not editable are skipped.
	 *
	 * @param cumulate If set to true, the found document is loaded into the editor and switching is not
	 *                 allowed while the bibliography is shown.
	 */
	protected void switchToNextDocument(boolean cumulate) {
		synchronized (syncObject) {
			ProjectBase project = getCurrentProject();
			if (project == null) {
				return;
			}

			// With cumulate false the index moves even in bibliography mode, but the editor keeps
			// showing the bibliography.
			if (!isTexEditor && cumulate) {
				// Do not perform document switch when the bibliography file is shown. Operation is not allowed.
				return;
			}

			if (project.getDocumentList().size() > 1) {
				// After the last document the index wraps to the first.
				if (currentDocumentIndex + 1 < project.getDocumentList().size()) {
					++currentDocumentIndex;
				} else {
					currentDocumentIndex = 0;
				}

				Document nextDocument = project.getDocumentList().get(currentDocumentIndex);

				int sentinel = 0;
				while (true) {
					if (nextDocument.getDocumentType() != DocumentType.Bib && isFileEditable(nextDocument)) {
						// Only with cumulate true is the found document loaded and the label
						// updated. Otherwise only currentDocumentIndex changes.
						if (cumulate) {
							// We found the next document, load and stop.
							setText(getCurrentDocument().getText());
							updateDocumentLabel();
						}
						break;
					}

					// Searching for next document.
					if (currentDocumentIndex + 1 < project.getDocumentList().size()) {
						++currentDocumentIndex;
					} else {
						currentDocumentIndex = 0;
					}
					nextDocument = project.getDocumentList().get(currentDocumentIndex);

					// Safety for the while loop to avoid endless loops.
					sentinel++;
					if (sentinel > 512) {
						break;
					}
				}
			}
		}
	}

	/**
	 * This method updates the font size any time a change is desired.
	 */
	public void updateFontSize() {
		View view = getView();
		if (view == null) {
			return;
		}

		EditText editText = view.findViewById(R.id.mainTextArea);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSize());
	}

	/**
	 * This method updates the font style any time a font style change is desired.
	 */
	public void updateFontStyle() {
		View view = getView();
		if (view == null) {
			return;
		}

		EditText editText = view.findViewById(R.id.mainTextArea);
		// 0 selects the default typeface and any other value selects monospace. The unset default
		// of 1 gives monospace.
		editText.setTypeface(getFontStyle() == 0 ? Typeface.DEFAULT : Typeface.MONOSPACE);
	}
}
