package dorberix.verbtexpro.backend.task.local;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.backend.IRemote;
import dorberix.verbtexpro.backend.Remote;
import dorberix.verbtexpro.backend.Result;
import dorberix.verbtexpro.backend.model.GeneratePdfData;
import dorberix.verbtexpro.backend.model.GeneratePdfResult;
import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.backend.task.BaseAsyncTask;
import dorberix.verbtexpro.common.exception.ApplicationException;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.common.exception.FileTooLargeException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Validator;
import dorberix.verbtexpro.domain.UploadFileInformation;
import dorberix.verbtexpro.synctask.UploadFileTask;

/**
 * Generate PDF.</br>
 * </br>
 * <b>Input:</b>
 * <ol>
 * <li>GeneratePdfData to generate the PDF.
 * </ol>
 * </br>
 * <b>Output:</b>
 * <ol>
 * <li>Generated PDF (may be null).
 * <li>Status value.
 * </ol>
 * <b>Possible Status values:</b>
 * <ul>
 * <li>STATUS_RESOURCE_FILE_TOO_BIG: If a resource file is too large to upload.
 * <li>STATUS_TASK_CANCELED: If the task was cancelled.
 * <li>STATUS_LOCAL_DOCUMENT_LIMIT: If there are too many documents.
 * <li>STATUS_NO_INTERNET_CONNECTION: If there is no Internet connection.
 * <li>The status of the upload or of the remote PDF generation otherwise.
 * </ul>
 */
public class GeneratePdfLocalTask extends BaseAsyncTask<GeneratePdfData, GeneratePdfResult> implements Observer {

    private final String TAG = "GeneratePdfLocalTask";

    /**
     * Remote for communicating with the Internet.
     */
    private IRemote remote;

    /**
     * Upload file task (handling all files into one call).
     */
    private UploadFileTask uploadFileTask;

    /**
     * Context reference.
     */
    private WeakReference<Context> contextWeak;

    /**
     * Overall file size for all resources in Bytes.
     */
    private int overallFileSize = 0;

    /**
     * Uploaded Bytes.
     */
    private int uploadedBytes = 0;

    /**
     * Dialog reference. Dismiss on task end.
     */
    private ProgressDialog dialog = null;

    /**
     * Constructor.
     *
     * @param context                      Apllication context.
     * @param fileInformationUploads       File information data.
     */
    public GeneratePdfLocalTask(Context context, UploadFileInformation[] fileInformationUploads) {
        // Only a weak reference is held, so this task does not keep the context alive. Dialogs are
        // skipped once it is collected.
        contextWeak = new WeakReference<Context>(context);
        remote = Remote.getInstance(context);

        // setup members
        uploadFileTask = new UploadFileTask(fileInformationUploads, context);
        // Registering as observer routes upload byte counts into update() for the progress bar.
        uploadFileTask.addObserver(this);

        // set parameter
        for (UploadFileInformation pcfi : fileInformationUploads) {
            // The += implicitly narrows each long length to int. A total above Integer.MAX_VALUE
            // wraps around.
            overallFileSize += pcfi.file.length();
        }
    }

    @Override
    protected Result<GeneratePdfResult> doAsync(GeneratePdfData[] p_data) throws ApplicationException {
        // precondition
        if (p_data.length != 1) {
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to generate.");
        }

        // cast
        GeneratePdfData generatePdfData = p_data[0];

        // upload all resource files and don't continue without it
        if (overallFileSize > 0) {
            // Progress value 0 shows the horizontal upload bar. Nothing is uploaded when the total
            // size is 0.
            publishProgress(0);

            try {
                // The upload runs synchronously on this background thread. Any non-OK status
                // aborts before generation and is passed on unchanged.
                StatusResult statusResult = uploadFileTask.execute();
                if (!statusResult.status.equals(Constant.STATUS_OK)) {
                    GeneratePdfResult generatePdfResult = new GeneratePdfResult();
                    generatePdfResult.status = statusResult.status;
                    return new Result<GeneratePdfResult>(generatePdfResult);
                }
            } catch (FileTooLargeException e) {
                GeneratePdfResult generatePdfResult = new GeneratePdfResult();
                generatePdfResult.status = Constant.STATUS_RESOURCE_FILE_TOO_BIG;
                // The exception message is returned in the file field instead of a PDF.
                generatePdfResult.file = e.getMessage();
                return new Result<GeneratePdfResult>(generatePdfResult);
            }
        }

        // cancelled
        if (isCancelled()) {
            // Cancellation is checked only here, between upload and generation. A cancel during
            // the remote call does not stop it.
            GeneratePdfResult generatePdfResult = new GeneratePdfResult();
            generatePdfResult.status = Constant.STATUS_TASK_CANCELED;
            return new Result<GeneratePdfResult>(generatePdfResult);
        }

        // Progress value 1 replaces the upload bar with a spinner for the remote generation.
        publishProgress(1);

        // generate PDF
        try {

            // limit the number of documents depending on the edition
            if ((Validator.isVerbTeXPro() && generatePdfData.tex.size() > 250) ||
                    (!Validator.isVerbTeXPro() && generatePdfData.tex.size() > 2)) {
                // The limit is more than 250 documents in the Pro edition and more than 2
                // otherwise, so 3 documents fail outside Pro. The check runs after the upload.
                GeneratePdfResult generatePdfResult = new GeneratePdfResult();
                generatePdfResult.status = Constant.STATUS_LOCAL_DOCUMENT_LIMIT;
                return new Result<GeneratePdfResult>(generatePdfResult);
            }

            // Only ConnectException is mapped to a status. Other exceptions propagate.
            GeneratePdfResult generatePdfResult = remote.generatePdfStateless(generatePdfData);
            return new Result<GeneratePdfResult>(generatePdfResult);
        } catch (ConnectException e) {
            GeneratePdfResult generatePdfResult = new GeneratePdfResult();
            generatePdfResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
            return new Result<GeneratePdfResult>(generatePdfResult);
        }
    }

    @Override
    protected void onCancelled(Result<GeneratePdfResult> res) {
        // dialog
        if (dialog != null) {
            try {
                // Any exception from dismiss is logged, so super.onCancelled still runs.
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                Log.e(TAG, "[onCancelled] Could not close dialog", e);
            }
        }

        super.onCancelled(res);
    }

    @Override
    protected void onPostExecute(Result<GeneratePdfResult> res) {
        // dialog
        if (dialog != null) {
            try {
                // Any exception from dismiss is logged, so the result still reaches
                // super.onPostExecute.
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                Log.e(TAG, "[onPostExecute] Could not close dialog", e);
            }
        }

        super.onPostExecute(res);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int current = values[0];

        // dialog
        if (dialog != null) {
            try {
                // Each progress step replaces the previous dialog with a new one instead of
                // reconfiguring it.
                dialog.dismiss();
            } catch (Exception e) {
                Log.e(TAG, "Could not dismiss dialog.", e);
            }
        }

        Context context = contextWeak.get();
        // Without a context no new dialog is shown. The field still refers to the dismissed one.
        if (context == null) {
            return;
        }

        // create dialog
        dialog = new ProgressDialog(context);
        // The user cannot dismiss the dialog while the task runs.
        dialog.setCancelable(false);

        // Values other than 0 and 1 show a dialog with the default style and no message.
        switch (current) {
            // upload resources
            case 0:
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setMessage(context.getString(R.string.uploadingFilesPleaseWait));
                break;

            // generate PDF
            case 1:
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage(context.getString(R.string.generatePdfPleaseWait));
                break;
        }

        // show new dialog
        dialog.show();
    }

    @Override
    public void update(Observable observable, Object data) {
        // data is the string form of a byte increment and must parse as an int. Increments are
        // summed.
        int currentlyUploadedBytes = Integer.parseInt(data.toString());
        uploadedBytes += currentlyUploadedBytes;

        // update progress bar
        if (overallFileSize > 0 && dialog != null) {
            // The ratio is computed in double so it does not truncate to 0, e.g. 512 of 2048 bytes
            // gives 25. The guard skips a zero total.
            int progress = (int) (((double) uploadedBytes / (double) overallFileSize) * 100.0);
            dialog.setProgress(progress);
        }
    }
}
