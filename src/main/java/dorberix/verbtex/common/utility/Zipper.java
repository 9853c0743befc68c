/*
 * Packs the files beneath a directory into a zip archive. createZipFile checks the input, replaces
 * any existing target file, opens one ZipOutputStream and hands it to processZipFiles. That method
 * walks the tree recursively and writes each regular file as an entry named by its path relative
 * to the input directory. A size check inside the copy loop throws ApplicationException, which
 * unwinds the whole recursion and makes createZipFile delete the partial archive and return false.
 */
package dorberix.verbtex.common.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class Zipper
{
    private static final ILogger sLogger = LogManager.getLogger();

    private void processZipFiles(File inputDirectory, String internalDirectoryPath, int recursionCount, ZipOutputStream zos) throws ApplicationException
    {
        // listFiles returns null when the path cannot be listed; in that case nothing is added for
        // this directory.
        File[] files = inputDirectory.listFiles();
        if (files == null)
            return;

        // size is local to one call, so it sums the bytes of all files directly in this directory
        // and starts again at zero in each subdirectory.
        int size = 0;
        // The limit evaluates to 41,943,040 and is compared with size, which counts bytes read.
        long maxSizeInKilobyte = 40 * 1024 * 1024;

        for (File f : files)
        {
            if (f.isFile())
            {
                FileInputStream fis = null;
                final int BUFFER = 1024;
                byte[] buffer = new byte[BUFFER];

                try
                {
                    fis = new FileInputStream(f);

                    // A null internal path means the root, so a file a.tex directly in the input
                    // directory becomes entry a.tex, and one in subdirectory img becomes img, the
                    // separator, then a.tex.
                    zos.putNextEntry(new ZipEntry(internalDirectoryPath == null ? f.getName() : internalDirectoryPath + File.separator + f.getName()));

                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) > 0)
                    {
                        zos.write(buffer, 0, bytesRead);
                        size += bytesRead;

                        // The exception passes through every recursive call up to createZipFile,
                        // which discards the archive.
                        if (size > maxSizeInKilobyte)
                        {
                            String message = "Length of input file '".concat(f.getName().concat("' exceeds ").concat(String.valueOf(maxSizeInKilobyte)).concat("KB. Canceling process."));
                            sLogger.error(message);
                            throw new ApplicationException("Zip size too big.", Constant.STATUS_ZIP_PROCESSING);
                        }
                        // Once size passes half the limit, every further buffer read logs another
                        // warning.
                        if (size > maxSizeInKilobyte / 2)
                        {
                            sLogger.warn("Length of input file '".concat(f.getName().concat("' exceeds ").concat(String.valueOf(maxSizeInKilobyte / 2)).concat(" KB. Continue.")));
                        }
                    }
                    zos.closeEntry();
                }
                catch (IOException e)
                {
                    // An I/O failure only ends this file; the loop goes on with the next one and
                    // the archive can still be reported as created.
                    sLogger.error("Could not create zip file.");
                }
                finally
                {
                    if (fis != null)
                    {
                        try
                        {
                            fis.close();
                        }
                        catch (IOException e)
                        {
                            sLogger.error("Could not close stream.");
                        }
                    }
                }
            }
            else
            {
                sLogger.info("The input for the .zip is a directory: " + f.getAbsolutePath() + ".");
                String dirPath = internalDirectoryPath == null ? f.getName() : internalDirectoryPath + File.separator + f.getName();
                // The child path becomes the entry prefix for everything below that directory.
                processZipFiles(f, dirPath, recursionCount + 1, zos);
            }
        }
    }

    public boolean createZipFile(File inputDirectory, File zipFile)
    {
        if (!inputDirectory.isDirectory())
            return false;

        ZipOutputStream zos = null;

        try
        {
            if (zipFile.exists())
            {
                zipFile.delete();
                zipFile.createNewFile();
            }

            // One stream is shared by the whole recursion; the finally block closes it, which also
            // finishes the zip.
            zos = new ZipOutputStream(new FileOutputStream(zipFile.getAbsolutePath()));

            processZipFiles(inputDirectory, null, 0, zos);

            // The finally block still runs before this value is returned, so the stream is closed
            // on success too.
            return true;
        }
        catch (ApplicationException e)
        {
            sLogger.warn("[createZipFile] Could no create zip file.");

            // Only the size-limit path removes the file; after an IOException a partial file may
            // remain.
            if (zipFile.exists())
                zipFile.delete();
        }
        catch (IOException e)
        {
            sLogger.error("[createZipFile] Could no create zip file.");
        }
        finally
        {
            if (zos != null)
            {
                try
                {
                    zos.close();
                }
                catch (IOException e)
                {
                    sLogger.error("Could not close stream.");
                }
            }
        }

        // Reached after either exception has been handled.
        return false;
    }
}
