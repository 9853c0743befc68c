/*
 * Mutable pair of a File and a path string, with public fields and no checks.
 */
package dorberix.verbtex.domain;

import java.io.File;

public class UploadFileInformation {
    public File file;
    public String path;
}
