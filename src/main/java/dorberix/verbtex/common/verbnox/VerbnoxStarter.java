/*
 * Runs a Verbnox job on a background thread while a modal progress dialog is shown, then either
 * opens the log screen or runs the caller's completion. execute shows the dialog on the calling
 * thread and submits the work to a single-thread executor. The state callback posts each progress
 * update through a Handler on the main looper, because the views may only be changed there. After
 * VerbnoxWrapper.execute returns, the collected messages are scanned and the outcome is posted
 * back to the main thread, where the dialog is dismissed before the next step.
 */
package dorberix.verbtex.common.verbnox;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbnox.ICallbackState;
import dorberix.verbnox.VerbnoxMessage;
import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.frontend.LogVerbnoxActivity;

public class VerbnoxStarter
{
    private static final ILogger sLogger = LogManager.getLogger();

    public interface IVerbnoxStarterCompletion
    {
        void execute();
    }

    /**
     * One worker per starter instance, so jobs started on the same instance run one after another
     * in submit order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void execute(final Context activityOrFragment, final ActivityResultLauncher<Intent> activityResultLauncher, GeneratePdfData generatePdfData, File inputDirectory, File outputDirectory, final IVerbnoxStarterCompletion action)
    {
        // With no context nothing runs and the completion action is never called.
        if (activityOrFragment == null)
            return;

        LayoutInflater inflater = LayoutInflater.from(activityOrFragment);
        View layout = inflater.inflate(R.layout.dialog_progress, null);

        final ProgressBar pbProgress = layout.findViewById(R.id.pbProgress);
        final TextView tvProgress = layout.findViewById(R.id.tvProgress);

        final Dialog dialog = new Dialog(activityOrFragment);
        dialog.setContentView(layout);
        // Not cancelable, so the dialog only goes away through the dismiss posted at the end of
        // the job.
        dialog.setCancelable(false);
        dialog.show();

        executor.execute(() -> {
            VerbnoxWrapper.getInstance().execute(activityOrFragment, generatePdfData, new ICallbackState()
            {
                @Override
                public void execute(int state)
                {
                    // Callbacks arrive on the worker thread; posting moves the view changes to the
                    // main thread.
                    handler.post(() -> {
                        int id = 0;
                        // State 1 clears the text and the bar, and states 2 to 6 set a step text
                        // and a rising value from 15 to 80. Any other state leaves the views as
                        // they are; for example, state 4 shows the structure string at 50.
                        if (state == 1)
                        {
                            tvProgress.setText("");
                            pbProgress.setProgress(0);
                            return;
                        } else if (state == 2)
                        {
                            id = R.string.verbnox_tokenize;
                            pbProgress.setProgress(15);
                        } else if (state == 3)
                        {
                            id = R.string.verbnox_parse;
                            pbProgress.setProgress(30);
                        } else if (state == 4)
                        {
                            id = R.string.verbnox_structure;
                            pbProgress.setProgress(50);
                        } else if (state == 5)
                        {
                            id = R.string.verbnox_reference;
                            pbProgress.setProgress(65);
                        } else if (state == 6)
                        {
                            id = R.string.verbnox_pdf;
                            pbProgress.setProgress(80);
                        } else
                        {
                            return;
                        }
                        tvProgress.setText(activityOrFragment.getString(id));
                    });

                }
            }, inputDirectory, outputDirectory);

            boolean errors = false;
            // Read on the worker thread after execute has returned, from the shared wrapper
            // instance.
            List<VerbnoxMessage> verbnoxMessages = VerbnoxWrapper.getInstance().getVerbnoxMessages();
            for (VerbnoxMessage verbnoxMessage : verbnoxMessages)
            {
                // One message with level 2 is enough to count the run as having errors, so the
                // loop stops at the first one.
                if (verbnoxMessage.level == 2)
                {
                    errors = true;
                    break;
                }
            }

            // The lambda below needs an effectively final copy of the flag.
            final boolean finalErrors = errors;
            handler.post(() -> {
                dialog.dismiss();

                if (finalErrors)
                {
                    // On errors the completion action is not run; the log activity is started
                    // through the caller's launcher instead, so its result returns to that caller.
                    Intent intent = new Intent(activityOrFragment, LogVerbnoxActivity.class);
                    activityResultLauncher.launch(intent);
                } else
                {
                    action.execute();
                }
            });
        });
    }
}
