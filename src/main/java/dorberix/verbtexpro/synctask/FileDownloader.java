/*
 * Fetches a URL and streams the body into a local file, reporting progress to registered
 * observers. Each chunk read is written at once, then observers receive that chunk's byte count.
 * Every failure is logged and rethrown as ConnectException with a localized message, and both
 * streams are closed in finally whatever happens.
 */
package dorberix.verbtexpro.synctask;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;

import javax.net.ssl.SSLException;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.exception.ConnectException;
import dorberix.verbtexpro.common.utility.Constant;

/**
 * Downloads files via HTTP
 */
public class FileDownloader extends Observable {

    private final String TAG = "FileDownloader";

    private Context context = null;

    public FileDownloader(Context context) {
        super();
        this.context = context;
    }

    public void download(String sUrl, File saveToTmpFile) throws ConnectException {
        OutputStream output = null;
        InputStream input = null;

        try {

            // Replace spaces in the URL
            sUrl = sUrl.replace(" ", "%20");
            // Only spaces are escaped, so "a b.tex" becomes "a%20b.tex"; other reserved characters
            // pass through unchanged.
            URL url = new URL(sUrl);
            URLConnection connection;
            connection = url.openConnection();
            connection.setConnectTimeout(Constant.SERVER_TIMEOUT_CONNECT);
            // Uses the long read timeout so large files with slow transfers are not cut off.
            connection.setReadTimeout(Constant.SERVER_TIMEOUT_READ_LONG);
            connection.connect();

            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(saveToTmpFile);

            // A 64 KiB buffer; each read returns up to that many bytes, or -1 at end of stream.
            byte[] buffer = new byte[65536];
            int size = input.read(buffer);
            while (size != -1) {
                output.write(buffer, 0, size);
                // Observable skips notifyObservers unless setChanged was called first.
                setChanged();
                // The value is this chunk's size, not a running total, so observers must sum it
                // themselves.
                notifyObservers(size);
                size = input.read(buffer);
            }
        } catch (SSLException e) {
            Log.e(TAG, "SSL exception [getBinaryFile]: Could not validate SSL certificate: " + e.getMessage(), e);
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not store file", e);
            throw new ConnectException(context.getString(R.string.errorStorageNotWritable), e);
        } catch (Exception e) {
            Log.e(TAG, "Could not download file", e);
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection), e);
        } finally {
            // Close failures are only printed, so they never replace the exception already being
            // thrown; a partially written file remains on disk.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
