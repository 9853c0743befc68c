package dorberix.verbtex.backend.task.local;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.GeneratePdfResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.exception.FileTooLargeException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.domain.UploadFileInformation;
import dorberix.verbtex.synctask.UploadFileTask;

/**
 * Upload local files and generate a PDF stateless.
 */
public class GeneratePdfLocalTask extends BaseAsyncTask<GeneratePdfData, GeneratePdfResult> implements Observer
{
    /**
     * Logger to log relevant information and issues.
     */
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Remote interface to push GeneratePdf-Requests against.
     */
    private IRemote remote;

    /**
     * Weak reference to global context of the application.
     */
    private WeakReference<Context> contextWeak;

    /**
     * Overall file size of local files in project.
     */
    private int overallFileSize = 0;

    /**
     * Uploaded bytes.
     */
    private int uploadedBytes = 0;

    /**
     * Progress dialog.
     */
    private Dialog dialog = null;

    /**
     * Upload files task.
     */
    private UploadFileTask uploadFileTask;

    /**
     * Constructor.
     * @param context Global context of the application.
     * @param files Files to upload before compilation.
     */
    public GeneratePdfLocalTask(Context context, UploadFileInformation files[])
    {
        super();

        contextWeak = new WeakReference<>(context);
        remote = Remote.getInstance(context);

        // The upload task reports bytes to update() while uploading, so it must be observed before
        // doAsync starts.
        this.uploadFileTask = new UploadFileTask(files, context);
        this.uploadFileTask.addObserver(this);

        // Calculate the overall size of the files to upload.
        for(UploadFileInformation uploadFileInformation : files)
        {
            // Each long length is narrowed to int by +=. The sum is the denominator for the upload
            // percentage.
            overallFileSize += uploadFileInformation.file.length();
        }
    }

    /**
     * Upload the files and generate the PDF.
     *
     * @param generatePdfDatas Parameters, needs to be exactly one.
     * @return Result of the compilation process.
     * @throws ApplicationException Bad request. Not exactly one parameter.
     */
    @Override
    protected Result<GeneratePdfResult> doAsync(GeneratePdfData[] generatePdfDatas) throws ApplicationException
    {
        // Uploads the given files and then compiles statelessly. Every expected failure comes back
        // as a status in GeneratePdfResult rather than an exception.
        if(generatePdfDatas.length != 1)
            throw new ApplicationException("[doAsync] Please provide exactly 1 data to generate.");

        final GeneratePdfData generatePdfData = generatePdfDatas[0];

        // With no files, or only empty ones, the upload and its progress stage are skipped, and
        // the dialog goes straight to the compile stage.
        if(overallFileSize > 0)
        {
            // Update the progress bar.
            publishProgress(0);

            try
            {
                // Upload all files.
                final StatusResult status = uploadFileTask.execute();

                // Any non-OK upload status aborts before compiling and is passed through
                // unchanged.
                if (!status.status.equals(Constant.STATUS_OK))
                {
                    // There is a network error or cloud-error so that the file could not be uploaded.
                    final GeneratePdfResult generatePdfResult = new GeneratePdfResult();
                    generatePdfResult.status = status.status;
                    return new Result<>(generatePdfResult);
                }
            }
            catch (FileTooLargeException e)
            {
                // The exception message is returned in the file field for the caller to show.
                final GeneratePdfResult generatePdfResult = new GeneratePdfResult();
                generatePdfResult.status = Constant.STATUS_RESOURCE_FILE_TOO_BIG;
                generatePdfResult.file = e.getMessage();
                return new Result<>(generatePdfResult);
            }
        }

        // Cancellation is only checked here, between upload and compilation. A cancel during
        // either step is not noticed until that step returns.
        if(isCancelled())
        {
            // Task cancelled. Do not perform rest and return a cancelled status.
            final GeneratePdfResult generatePdfResult = new GeneratePdfResult();
            generatePdfResult.status = Constant.STATUS_TASK_CANCELED;
            return new Result<>(generatePdfResult);
        }

        // Update the progress bar.
        publishProgress(1);

        // Generate.
        try
        {
            // Check the limits for the number of files.
            if(Validator.isVerbTeXPro() && generatePdfData.tex.size() > 250 ||
               !Validator.isVerbTeXPro() && generatePdfData.tex.size() > 2)
            {
                // Send back that this limit is reached.
                final GeneratePdfResult statusResult = new GeneratePdfResult();
                // Reached with more than 250 tex entries on Pro or more than 2 otherwise. && binds
                // tighter than ||, so each limit applies only to its own edition.
                statusResult.status = Constant.STATUS_LOCAL_DOCUMENT_LIMIT;
                return new Result<>(statusResult);
            }
            else
            {
                // Limit not reached, cloud compilation is proceeded.
                final GeneratePdfResult generated = remote.generatePdfStateless(generatePdfData);
                return new Result<>(generated);
            }
        }
        catch (ConnectException e)
        {
            // A ConnectException from the Pro check or from the remote call both map to no
            // internet.
            final GeneratePdfResult statusResult = new GeneratePdfResult();
            statusResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
            return new Result<>(statusResult);
        }
    }

    @Override
    protected void onCancelled(Result<GeneratePdfResult> generatePdfResultResult)
    {
        // dismiss can throw when the window is already gone. The field is reset in any case so
        // later callbacks do not touch a dead dialog.
        if(dialog != null)
        {
            try
            {
                dialog.dismiss();
            }
            catch(Exception e)
            {
                logger.error(e, "[onCancelled] Could not close dialog");
            }
            finally
            {
                // Make sure to reset the dialog.
                dialog = null;
            }
        }

        super.onCancelled(generatePdfResultResult);
    }

    @Override
    protected void onPostExecute(Result<GeneratePdfResult> generatePdfDataResult)
    {
        // Same teardown as onCancelled. Exactly one of the two runs at the end of the task.
        if(dialog != null)
        {
            try
            {
                dialog.dismiss();
            }
            catch(Exception e)
            {
                logger.error(e, "[onPostExecute] Could not close dialog");
            }
            finally
            {
                // Make sure to reset the dialog.
                dialog = null;
            }
        }

        super.onPostExecute(generatePdfDataResult);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        // 0 means uploading, with a determinate bar fed by update(). 1 means compiling, with an
        // indeterminate bar. Other values show the dialog unchanged.
        final int updateStatus = values[0];

        // Close dialog.
        if(dialog != null)
        {
            try
            {
                dialog.dismiss();
            }
            catch(Exception e)
            {
                logger.error(e, "Could not dismiss dialog.");
            }
        }

        final Context context = contextWeak.get();
        // Without a context no new dialog is created. The previous one has already been dismissed.
        if(context == null) return;

        // Create the dialog again.
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null);
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.pbProgress);
        final TextView textLabel = (TextView) dialogView.findViewById(R.id.tvProgress);
        // update() runs on the upload thread and reads the bar through the field, so the dialog is
        // published there only once its content is set.
        final Dialog newDialog = new Dialog(context);
        newDialog.setContentView(dialogView);
        dialog = newDialog;
        // The user cannot dismiss it. Only onPostExecute or onCancelled close it.
        dialog.setCancelable(false);

        switch (updateStatus)
        {
            case 0:
                progressBar.setIndeterminate(false);
                textLabel.setText(context.getString(R.string.uploadingFilesPleaseWait));
                break;

            case 1:
                progressBar.setIndeterminate(true);
                textLabel.setText(context.getString(R.string.generatePdfPleaseWait));
                break;

            default:
                break;
        }

        dialog.show();
    }

    @Override
    public void update(Observable observable, Object object)
    {
        // The observed object's string form must parse as an int count of bytes uploaded in this
        // step. Otherwise NumberFormatException is thrown.
        uploadedBytes += Integer.parseInt(object.toString());

        // Percentage of bytes uploaded, truncated: 512 of 2048 bytes gives 25. The size check
        // keeps the division away from zero.
        if(overallFileSize > 0 && dialog != null)
            ((ProgressBar) dialog.findViewById(R.id.pbProgress)).setProgress((int) ((double) uploadedBytes / (double) overallFileSize * 100.0));
    }
}
