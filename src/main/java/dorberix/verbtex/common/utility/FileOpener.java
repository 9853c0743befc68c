package dorberix.verbtex.common.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.service.CloudSynchronizerFactory;
import dorberix.verbtex.service.ISyncer;

/**
 * Helper class to open a PDF on the local device.
 */
public class FileOpener {

    private final static ILogger logger = LogManager.getLogger();

    /**
     * The status of the PDF opening process.
     */
    public enum Status {
        Error, Ok, NoPdfAppFound
    }

    /**
     * Opens a file and ensures the working state of the cloud synchronizer.
     * @param context   the activity
     * @param file      the file to open
     * @return the status of the operation
     */
    public static Status openPdf(Context context, File file) {
        // Without a context no toast can be shown, so Error is returned silently.
        if (context == null)
            return Status.Error;

        // A missing, non-regular or zero-length file is not opened; a zero-length regular file is
        // also deleted.
        if (file == null || !file.exists() || !file.isFile() || file.length() <= 0l) {
            Toast.makeText(context, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
            if (file != null && file.exists() && file.isFile() && !file.delete())
                logger.error("Could not delete file.");
        } else {
            ISyncer synchronizer = CloudSynchronizerFactory.getSynchronizer(context);
            File appdir = AppFile.getAppDir(VerbTexApplication.getAppContext());
            if (appdir != null && synchronizer != null) {
                // Mark the file, relative to the local folder, as modified for the cloud synchronizer
                File local = new File(appdir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                try {
                    // The file must lie under appdir/Local. The +1 skips the separator, so
                    // ".../Local/p/a.pdf" becomes "p/a.pdf"; a shorter path throws and ends in the
                    // toast below.
                    synchronizer.setModified(
                            file.getAbsolutePath().substring(local.getAbsolutePath().length()+1));
                } catch(Exception ex) {
                    Toast.makeText(
                            context, R.string.errorCloudSyncStatePleaseContact, Toast.LENGTH_SHORT).show();
                }
            }
            try {
                // Needs to open a ContentUri for the file
                Uri fileUri = FileProvider.getUriForFile(
                        context,
                        "dorberix.verbtexpro.provider",
                        file);
                Intent intent = new Intent();
                // These grants let the viewing app open the content URI, which it could not access
                // otherwise.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, Constant.MIME_TYPE_PDF);
                context.startActivity(intent);
            } catch(ActivityNotFoundException ex) {
                // No app installed that can display PDF files
                logger.info("No app found that displays PDF files.");
                return Status.NoPdfAppFound;
            } catch(Exception ex) {
                logger.error(ex, "Could not get file path.");
                Toast.makeText(
                        context, R.string.errorPathNotAvailable, Toast.LENGTH_SHORT).show();
            }
        }
        return Status.Ok;
    }
}
