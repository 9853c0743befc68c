/*
 * Declares one callback that takes a File together with a ConnectException.
 */
package dorberix.verbtexpro.frontend;

import java.io.File;

import dorberix.verbtexpro.common.exception.ConnectException;

public interface IDownloadFileHandler {

    public void handle(File file, ConnectException exception);

}
