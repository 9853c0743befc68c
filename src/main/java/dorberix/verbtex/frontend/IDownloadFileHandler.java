/*
 * Callback whose single method is passed a File and a ConnectException to handle.
 */
package dorberix.verbtex.frontend;

import java.io.File;

import dorberix.verbtex.common.exception.ConnectException;

public interface IDownloadFileHandler {

    // handle the result
    void handle(File downloadedFile, ConnectException exception);

}
