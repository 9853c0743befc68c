/*
 * Pairs a file with a path string, both public and freely settable.
 */
package dorberix.verbtexpro.domain;

import java.io.File;

public class UploadFileInformation {
    public File file;

    public String path;
}
