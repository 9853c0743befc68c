/*
 * Holds the settings for rolling file logs: whether to write files, the target directory, a file
 * name template, a size limit per file and how many files to keep. The file flag is final and no
 * setters exist, so the values stay as constructed.
 */
package dorberix.verbtex.common.logger;

import java.io.File;

public class LogConfig
{
    private File appDir;
    private final boolean isFileLogEnabled;
    /**
     * Format pattern with one %s slot that Logger fills with a file index or with the word lock.
     */
    private String fileNameTemplate;
    private int maxSizeInBytes;
    private int maxFileCount;

    /**
     * Only the flag is set, so the directory and template stay null and both limits stay zero;
     * Logger starts with this constructor and false.
     */
    public LogConfig(boolean isFileLogEnabled)
    {
        this.isFileLogEnabled = isFileLogEnabled;
    }

    public LogConfig(boolean isFileLogEnabled, File appDir, String fileNameTemplate, int maxSizeInBytes, int maxFileCount)
    {
        this.isFileLogEnabled = isFileLogEnabled;
        this.appDir = appDir;
        this.fileNameTemplate = fileNameTemplate;
        this.maxSizeInBytes = maxSizeInBytes;
        this.maxFileCount = maxFileCount;
    }

    public File getAppDir()
    {
        return appDir;
    }

    public String getFileNameTemplate()
    {
        return fileNameTemplate;
    }

    public int getMaxFileCount()
    {
        return maxFileCount;
    }

    public int getMaxSizeInBytes()
    {
        return maxSizeInBytes;
    }

    public boolean isFileLogEnabled()
    {
        return isFileLogEnabled;
    }
}
