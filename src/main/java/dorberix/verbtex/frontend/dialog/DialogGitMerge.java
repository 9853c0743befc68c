/*
 * Lets the user resolve git conflict markers in one project file inside an embedded editor. The
 * path comes from the app directory, the local place, and the project and file names passed as
 * arguments. If any of these is missing, the dialog dismisses. Yours and Theirs rewrite the
 * conflict block that starts at the caret, and Next Conflict moves the caret between start
 * markers. Accept saves the text, marks the file resolved and broadcasts the default action.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import java.io.File;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.editor.DorberixEditor;
import dorberix.verbtex.service.GitAction;
import dorberix.verbtex.service.GitService;

public class DialogGitMerge extends DialogFragment {

	private static final ILogger logger = LogManager.getLogger();
	/**
	 * Offset of the start marker last jumped to; the next search begins one past it so the same
	 * marker is not found again.
	 */
	private int currentIndex = 0;
	private String MARKER_START = "<<<<<<< ";
	private String MARKER_SPLIT = "=======";
	private String MARKER_END = ">>>>>>> ";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		var view = inflater.inflate(R.layout.dialog_git_merge, container);

		String fileName = null;
		String projectName = null;

		Bundle bundle = getArguments();
		if(bundle != null) {
			fileName = bundle.getString("file");
			projectName = bundle.getString("project");
		}

		var context = VerbTexApplication.getAppContext();
		var dir = AppFile.getAppDir(context);
		if(fileName == null || projectName == null || context == null || dir == null) {
			dismiss();
			return view;
		}

		Filesystem filesystem = new Filesystem(context);

		DorberixEditor editor = view.findViewById(R.id.mainTextArea);
		editor.setDialogEditor();
		// The same file is read into the editor here and overwritten on Accept.
		File file = new File(dir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + projectName + File.separator + fileName);

		editor.setEditorText(filesystem.getText(file.getAbsolutePath()));

		view.findViewById(R.id.btnYours).setOnClickListener(v -> {
			try {
				merge(editor, true);
			} catch (Exception e1) {
				logger.error(e1, "[Yours] Could not take change.");
				dismiss();
			}
		});
		view.findViewById(R.id.btnTheirs).setOnClickListener(v -> {
			try {
				merge(editor, false);
			} catch (Exception e1) {
				logger.error(e1, "[Theirs] Could not take change.");
				dismiss();
			}
		});

		view.findViewById(R.id.btnNextConflict).setOnClickListener(v -> {
			Editable txt = editor.getText();
			if(txt == null) return;
			// Searching from currentIndex+1 skips the marker already selected; e.g. with markers
			// at 10 and 80, 10 leads to 80, then 80 finds nothing and wraps to 10. On the first
			// press currentIndex is 0, so a marker at offset 0 is reached only through the wrap.
			currentIndex = txt.toString().indexOf(MARKER_START, currentIndex+1);
			if(currentIndex == -1) {
				currentIndex = 0;
				currentIndex = txt.toString().indexOf(MARKER_START, currentIndex);
				// With no markers at all, the caret stays where it is.
				if(currentIndex == -1) return;
			}

			// jump to this position
			editor.setSelection(currentIndex);
		});

		view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
		view.findViewById(R.id.btnAccept).setOnClickListener(v -> {
			Editable txt = editor.getText();
			if(txt == null) return;
			// Only a successful save marks the file resolved and notifies listeners; the dialog
			// closes either way.
			if(filesystem.saveText(file.getAbsolutePath(), txt.toString())) {
				var gitService = Injector.inject(GitService.class);
				gitService.markAsResolved(bundle.getString("file"));
				DialogHelper.notifyCaller(context, GitAction.Default);
			}
			dismiss();
		});

		return view;
	}

	/**
	 * Resolves the conflict block whose start marker sits exactly at the caret. It keeps the first
	 * section for yours or the second for theirs. Nothing changes unless the start, split and end
	 * markers follow in that order from the caret.
	 */
	private void merge(DorberixEditor editor, boolean yours) {
		Editable txt = editor.getText();
		if(txt == null) return;
		int selection = editor.getSelectionStart();
		int startIndex = txt.toString().indexOf(MARKER_START, selection);
		int splitIndex = txt.toString().indexOf(MARKER_SPLIT, selection);
		int endIndex = txt.toString().indexOf(MARKER_END, selection);
		if(startIndex == -1 || splitIndex == -1 || endIndex == -1 || selection != startIndex || selection >= splitIndex || splitIndex >= endIndex) {
			// TODO show info dialog?
		}
		else {
			int startNewLineIndex = txt.toString().indexOf("\n", selection);
			int splitNewLineIndex = txt.toString().indexOf("\n", splitIndex);
			int endNewLineIndex = txt.toString().indexOf("\n", endIndex);
			// Each marker line is deleted up to and including its newline; an end marker on the
			// final line without a newline uses the last character index instead.
			if(endNewLineIndex == -1) endNewLineIndex = txt.toString().length()-1;
			if(yours) {
				// of yours: remove 2nd and 3rd part (including marker)
				editor.getText().replace(splitIndex, endNewLineIndex+1, "");
				editor.getText().replace(selection, startNewLineIndex+1, "");
			} else {
				// of theirs: remove 1st and 2nd part (including marker)
				editor.getText().replace(endIndex, endNewLineIndex+1, "");
				// With the same sample, the end line goes first, then everything from the start
				// marker through the split line's newline (0 to 20), leaving "Y\n".
				editor.getText().replace(selection, splitNewLineIndex+1, "");
			}
		}
	}

}
