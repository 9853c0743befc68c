/*
 * Zips a local-mode project folder and uploads it to the server's import-project command as a
 * multipart request, all inside doAsync. The project folder is appDir/PLACE_LOCAL/projectName, and
 * the archive is written beside it. The server's StatusResult comes back wrapped in a Result. A
 * missing app dir yields STATUS_NOK, any thrown exception yields STATUS_NO_INTERNET_CONNECTION,
 * and the temporary archive is removed once its path has been set.
 */
package dorberix.verbtex.backend.asynctask;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;

import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Zipper;
import dorberix.verbtex.synctask.HttpMultipartClient;

public class CopyToCloudModeTask extends BaseAsyncTask<Void, StatusResult> {

    private static final ILogger logger = LogManager.getLogger();
    private final IRemote remote;
    private final Zipper zipper = new Zipper();
    private final String projectName;

    public CopyToCloudModeTask(@NonNull final IRemote remote, @NonNull final String projectName) {
        this.remote = remote;
        this.projectName = projectName;
    }

    @Override
    protected Result<StatusResult> doAsync(final Void... voids) {
        // Declared outside the try so the finally block can delete the archive even when zipping
        // or uploading throws.
        File zipFile = null;
        try {
            logger.info("[doAsync] Import Local Mode project: " + this.projectName);
            final File appDir = AppFile.getAppDir(VerbTexApplication.getAppContext());
            if (appDir == null) {
                logger.error("[doAsync] No app dir found.");
                final StatusResult statusResult = new StatusResult();
                statusResult.status = Constant.STATUS_NOK;
                return new Result<>(statusResult);
            }
            final File file = new File(appDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL + File.separator + this.projectName);
            // The archive sits next to the folder: a folder named thesis gives thesis plus
            // SUFFIX_ZIP in the same parent directory.
            zipFile = new File(file.getParent() + File.separator + file.getName() + Constant.SUFFIX_ZIP);
            zipper.createZipFile(file, zipFile);
            // The request carries the cookie held by the remote, together with the host, port and
            // import-project action from Constant.
            HttpMultipartClient client = new HttpMultipartClient(Constant.SERVER_HOST, Constant.SERVER_ACTION + Constant.SERVER_CMD_IMPORTPROJECT, Constant.SERVER_PORT, this.remote.getCookie());
            FileInputStream fileInputStream = new FileInputStream(zipFile);
            client.addFile(zipFile.getName(), fileInputStream, fileInputStream.available());
            return new Result<>(client.send());
        } catch (final Exception e) {
            logger.error(String.format("[doAsync] Could not upload file: %s", e.getMessage()));
            final StatusResult statusResult = new StatusResult();
            statusResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
            return new Result<>(statusResult);
        } finally {
            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }
        }
    }
}
