/*
 * Downloads a URL into a given file by opening a connection with the connect and long read
 * timeouts from Constant, then copying the response body in fixed-size chunks while observers
 * receive each chunk's length. Any failure is logged and rethrown as ConnectException carrying a
 * localized message, chosen by the exception type. Both streams are closed in the finally block
 * whether or not the copy succeeded.
 */
package dorberix.verbtex.synctask;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;

import javax.net.ssl.SSLException;

import dorberix.verbtex.R;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

/**
 * Streams a URL into a local file. Observers get the byte count of each chunk read.
 */
public class FileDownloader extends Observable {

    private static final ILogger logger = LogManager.getLogger();
    /**
     * Used only to look up the localized error strings placed in ConnectException.
     */
    private Context context;

    public FileDownloader(Context context) {
        this.context = context;
    }

    public void download(String url, File destinationFile) throws ConnectException {
        FileOutputStream outStream = null;
        BufferedInputStream inStream = null;
        try {
            // Only spaces are escaped: "a b.pdf" becomes "a%20b.pdf", and every other character is
            // passed to URL unchanged.
            String escapedUrl = url.replace(" ", "%20");
            URL u = new URL(escapedUrl);
            URLConnection uc = u.openConnection();
            uc.setConnectTimeout(Constant.SERVER_TIMEOUT_CONNECT);
            uc.setReadTimeout(Constant.SERVER_TIMEOUT_READ_LONG);
            uc.connect();

            inStream = new BufferedInputStream(uc.getInputStream());
            outStream = new FileOutputStream(destinationFile);

            // 64 * 1024 = 65536 bytes per read, and a read may fill less, so the write uses the
            // returned length rather than the buffer size.
            byte[] bytes = new byte[64*1024];
            // read returns -1 at end of stream, so an empty body writes nothing and sends no
            // notifications.
            int length = inStream.read(bytes);
            while (length != -1) {
                outStream.write(bytes, 0, length);
                // Report the size of each chunk to the observers. Observable ignores
                // notifyObservers unless the changed flag is set first.
                setChanged();
                notifyObservers(length);
                length = inStream.read(bytes);
            }

        } catch (SSLException e) {
            // SSLException is an IOException, so this catch must stay ahead of the general
            // Exception catch or it would never be reached.
            logger.error(e, "SSL exception [getBinaryFile]: Could not validate SSL certificate: "+e.getMessage());
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
        } catch (FileNotFoundException e) {
            // FileOutputStream throws FileNotFoundException when the destination cannot be created
            // or opened, which maps to the storage message instead of the connection one.
            logger.error(e, "Could not store file");
            throw new ConnectException(context.getString(R.string.errorStorageNotWritable), e);
        }
        catch (Exception e) {
            // Everything else, including malformed URLs and socket timeouts, is reported as a
            // missing internet connection.
            logger.error(e, "Could not download file");
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
        } finally {
            // Either stream is still null if the failure came before it was opened; close errors
            // are only printed so they cannot replace the exception already being thrown.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
