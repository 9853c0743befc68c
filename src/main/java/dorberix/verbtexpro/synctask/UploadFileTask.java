/*
 * Uploads a batch of files one at a time, each through its own HttpMultipartClient, and passes the
 * clients' progress notifications on to its own observers. Unless Validator reports the pro
 * edition, more than four files are refused before any network use. The loop stops at the first
 * missing status, exception or too-large file. Otherwise it returns the last file's StatusResult.
 */
package dorberix.verbtexpro.synctask;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

import dorberix.verbtexpro.backend.model.StatusResult;
import dorberix.verbtexpro.common.exception.FileTooLargeException;
import dorberix.verbtexpro.common.utility.Constant;
import dorberix.verbtexpro.common.utility.Validator;
import dorberix.verbtexpro.domain.UploadFileInformation;

public class UploadFileTask extends Observable implements Observer {

    private final String TAG = "UploadFileTask";

    private UploadFileInformation[] files = null;
    private Context context = null;

    public UploadFileTask(UploadFileInformation[] files, Context context) {
        super();
        this.files = files;
        this.context = context;
    }

    public StatusResult execute() throws FileTooLargeException {

        // Starts as NOK, so an empty file array returns NOK without uploading anything.
        StatusResult result = new StatusResult();
        result.status = Constant.STATUS_NOK;

        // Example: five files without the pro edition yield STATUS_LOCAL_UPLOAD_LIMIT at once;
        // four or fewer proceed.
        if (!Validator.isVerbTeXPro() && files.length > 4) {
            Log.w(TAG, String.format("User tries to upload %s files (allowed: %s)", files.length, 4));
            result.status = Constant.STATUS_LOCAL_UPLOAD_LIMIT;
            return result;
        }

        for (UploadFileInformation fileinfo : files) {
            HttpMultipartClient httpMultipartClient = null;
            try {
                // A new client per file keeps each upload's request and observer registration
                // separate.
                httpMultipartClient = new HttpMultipartClient(Constant.SERVER_HOST,
                        Constant.SERVER_ACTION + Constant.SERVER_CMD_UPLOADSTATELESS, Constant.SERVER_PORT, null, context);
                InputStream inputStream = new FileInputStream(fileinfo.file);
                // The remote name is path plus file name, so path must end with its own separator,
                // e.g. "docs/" + "a.tex" gives "docs/a.tex"; available() is passed as the length.
                httpMultipartClient.addFile(fileinfo.path + fileinfo.file.getName(), inputStream, inputStream.available());
                // Registered so the client's progress reaches update and is relayed outward.
                httpMultipartClient.addObserver(this);
                result = httpMultipartClient.send();
                // Any non-null status other than too-big, error codes included, lets the loop
                // continue to the next file.
                if (result != null && result.status != null) {
                    if (result.status.equals(Constant.STATUS_RESOURCE_FILE_TOO_BIG)) {
                        throw new FileTooLargeException(fileinfo.file.getName());
                    }
                } else {
                    Log.e(TAG, String.format("result.status is not available"));
                    // A null result is replaced so a status can still be returned.
                    if (result == null) {
                        result = new StatusResult();
                    }
                    result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
                    return result;
                }
            } catch (FileTooLargeException e) {
                // The caller names the file to the user.
                throw e;
            } catch (Exception e) {
                // The status of the last result (the previous file's or the initial NOK) is
                // overwritten and the batch stops.
                Log.e(TAG, String.format("Could not upload file: %s", e.getMessage()));
                result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
                return result;
            } finally {
                // Runs on every exit path, including early returns and the rethrow, so this task
                // is never left registered on a client.
                if (httpMultipartClient != null) {
                    // perform cleanup for next round
                    httpMultipartClient.deleteObserver(this);
                }
            }
        }
        // Only the final file's result is returned; earlier successful statuses are not kept.
        return result;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Marks this Observable changed so the forwarded data, such as a byte count, actually
        // reaches observers.
        setChanged();
        notifyObservers(data);
    }

}
