/*
 * Packs the regular files of one directory, or a given array of files, into a single flat ZIP
 * archive and returns it, or returns null on failure or when the data is too large. The directory
 * overload only lists the directory and hands the listing to the array overload. The array
 * overload streams each file through one shared 64 kB buffer and keeps a running total of
 * uncompressed bytes across all files. When that total passes the hard limit, the finished archive
 * is deleted and null is returned.
 */
package dorberix.verbtexpro.common.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper {

    /**
     * Returns null without touching zipPath when dir is not a directory; otherwise the result is
     * that of the array overload on the directory's direct children.
     */
    public File createZipFile(File dir, File zipPath) {
        if (dir.isDirectory()) {
            File[] dirFiles = dir.listFiles();
            return createZipFile(dirFiles, zipPath);
        }
        return null;
    }

    @SuppressWarnings("resource")
    public File createZipFile(File[] files, File zipPath) {
        int BUFFER = 1024 * 64; // Buffer 64 kB

        // LIMIT is 20,971,520 bytes and OVERLIMIT 41,943,040; with three 15 MB files, the warning
        // flag is set during the second and the hard limit is crossed during the third.
        int LIMIT = 1024 * 1024 * 20; // Warning at 20 mB
        int OVERLIMIT = LIMIT * 2; // Limit at 40 mB
        boolean isLimitExceeded = false;
        boolean isLimitExceeded5 = false;

        ZipOutputStream out = null;
        try {
            byte data[] = new byte[BUFFER];

            if (zipPath.exists())
                zipPath.delete();

            out = new ZipOutputStream(new FileOutputStream(zipPath.getAbsolutePath()));

            int size = 0;
            for (int i = 0; i < files.length; i++) {
                // Subdirectories and other non-regular entries are skipped, so nothing nested is
                // archived.
                if (files[i].isFile()) {
                    try (FileInputStream fi = new FileInputStream(files[i])) {
                        // Entries are named by bare file name, so two files with the same name
                        // make putNextEntry throw a ZipException, which ends in the catch block
                        // and a null result.
                        ZipEntry entry = new ZipEntry(files[i].getName());
                        out.putNextEntry(entry);
                        int count;
                        while ((count = fi.read(data)) > 0) {
                            out.write(data, 0, count);
                            size += count;

                            if (size > OVERLIMIT) {
                                isLimitExceeded = true;
                                // The break leaves only this file's read loop: the entry is still
                                // closed and later files are still written, but the archive is
                                // deleted below.
                                break;
                            } else if (size > LIMIT && isLimitExceeded5 == false) {
                                // is Limit exceeded
                                isLimitExceeded5 = true;
                            }
                        }
                        out.closeEntry();
                    }
                }
            }
            out.close();

            if (isLimitExceeded) {
                // delete
                if (zipPath.exists()) {
                    zipPath.delete();
                }

                return null;
            }

            return zipPath;
        } catch (IOException e) {
            e.printStackTrace();
            // out is null only when opening the output file failed, and then zipPath is not
            // deleted here.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                zipPath.delete();
            }
            return null;
        }
    }
}
