/*
 * Shows the diff returned by GitService in a dialog and colours each line by its role in unified
 * diff format. The diff is fetched on the UI thread while the view is built. A failed status or a
 * null diff shows a toast and dismisses the dialog when a context is attached. Any exception
 * during setup is logged, and the view is still returned.
 */
package dorberix.verbtex.frontend.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.service.GitDiffResult;
import dorberix.verbtex.service.GitService;
import dorberix.verbtex.service.GitStatus;

public class DialogGitDiff extends DialogFragment {

	private static final ILogger logger = LogManager.getLogger();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		var view = inflater.inflate(R.layout.dialog_git_diff, container);

		TextView tvDiff = (TextView) view.findViewById(R.id.tvDiff);

		try {
			view.findViewById(R.id.btnCancel).setOnClickListener(v -> { dismiss(); });

			GitService gitService = Injector.inject(GitService.class);
			// Runs during view creation on the UI thread, so the dialog's content appears only
			// after the diff returns.
			GitDiffResult result = gitService.diff();

			if(result.getGitStatus() != GitStatus.Ok || result.getDiff() == null) {
				var context = getContext();
				if(context != null) {
					Toast toast;
					// HeadNotFound gets its own message; every other failure, including Ok with a
					// null diff, gets the general one.
					if(result.getGitStatus() == GitStatus.HeadNotFound) {
						toast = Toast.makeText(context, R.string.git_diff_no_head_error, Toast.LENGTH_SHORT);
					} else {
						toast = Toast.makeText(context, R.string.git_diff_general_error, Toast.LENGTH_SHORT);
					}
					toast.show();
					dismiss();
					return view;
				}
			}

			// color removed lines red, added lines green and headers gray
			SpannableStringBuilder builder = new SpannableStringBuilder();
			String[] lines = result.getDiff().split("\n");
			// True from a line starting with "@@" until the next line starting with "diff ";
			// inside a hunk, lines starting with "---" or "+++" count as removed or added lines,
			// not as file headers.
			boolean inHunk = false;
			for(int i = 0; i < lines.length; i++) {
				var line = lines[i];
				SpannableString span;
				if(line.startsWith("diff ")) {
					inHunk = false;
				} else if(line.startsWith("@@")) {
					inHunk = true;
				}
				// Context lines start with a space and stay uncoloured. File headers "---" and
				// "+++" before a file's first hunk are kept out of red and green and fall through
				// to gray, as do hunk headers starting with "@@".
				if(line.startsWith(" ")) {
					span = new SpannableString(line);
				} else if(line.startsWith("-") && (inHunk || !line.startsWith("---"))) {
					span = new SpannableString(line);
					span.setSpan(new ForegroundColorSpan(Color.RED), 0, span.length(), 0);
				} else if(line.startsWith("+") && (inHunk || !line.startsWith("+++"))) {
					span = new SpannableString(line);
					span.setSpan(new ForegroundColorSpan(Color.parseColor("#00a67d")), 0, span.length(), 0);
				} else {
					span = new SpannableString(line);
					span.setSpan(new ForegroundColorSpan(Color.GRAY), 0, span.length(), 0);
				}
				builder.append(span);
				// Newlines go only between lines, so the text has no trailing newline; split also
				// drops trailing empty strings, so a diff ending in "\n" shows no extra blank
				// line.
				if(i < lines.length-1) {
					builder.append(Constant.CHARACTER_NEWLINE);
				}
			}
			tvDiff.setText(builder);



		} catch(Exception e) {
			logger.error(e, "Could not handle dialog.");
		}

		return view;
	}

}
