/*
 * Sends each message to Android Logcat under the caller's simple class name and, when the static
 * config allows it, appends a timestamped line to one of a set of numbered files. A level method
 * builds the line and passes it to write(String, String), which reads the current file index from
 * a lock file, appends to the file with that index, raises the index once that file outgrows the
 * size limit, and deletes the file that falls outside the kept count. The config and the lock
 * object are static and so shared by all instances; until LogManager.setConfig replaces the
 * default config, only Logcat gets messages. Each public logging method catches its own
 * exceptions, so a failed log never reaches the code that called it.
 */
package dorberix.verbtex.common.logger;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;

public class Logger implements ILogger
{
    private final static String TAG = "Logger";
    /**
     * Static, so reading the index, appending and rolling over form one step across every instance
     * and thread.
     */
    private final static Object syncObject = new Object();
    /**
     * Replaced through LogManager.setConfig; the default turns file logging off and leaves the
     * directory null.
     */
    public static LogConfig logConfig = new LogConfig(false);
    private final boolean isEnabled;

    public Logger()
    {
        isEnabled = true;
    }

    private String getCallingClass()
    {
        String name = "n/a";

        try
        {
            // Takes the class name of the fifth stack frame and keeps what follows the last dot,
            // so a.b.MainActivity becomes MainActivity and a name without a dot stays whole; with
            // fewer than five frames or on any exception the result is n/a.
            name = Thread.currentThread().getStackTrace().length > 4 ? Thread.currentThread().getStackTrace()[4].getClassName().substring(Thread.currentThread().getStackTrace()[4].getClassName().lastIndexOf(".") + 1) : "n/a";
        }
        catch (Exception ex)
        {
            // Ignored.
        }

        return name;
    }

    /**
     * Returns the current file index stored as text in the lock file, whose name is the template
     * filled with lock, so log_%s.txt gives log_lock.txt. A missing lock file is created holding
     * 0; an unreadable or unparsable one yields 0 and is left unchanged.
     */
    private int getLockContent(File rootPath, String logFileName)
    {
        int lockContent = 0;

        String lockFilePath = rootPath.getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String.format(logFileName, "lock");
        File lockFile = new File(lockFilePath);
        if (lockFile.exists())
        {
            byte[] lockData = read(lockFile);
            if (lockData != null)
            {
                try
                {
                    lockContent = Integer.parseInt(new String(lockData, StandardCharsets.UTF_8));
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "[writeRollingFile] Could not parse lock file.");
                }
            }
        }
        else
        {
            String lockContentText = lockContent + "";
            write(lockFile, lockContentText, false);
        }

        return lockContent;
    }

    private static byte[] read(File file)
    {
        if (file == null)
            return null;

        // The buffer is sized to the file length and filled by a single read call; a null file or
        // any failure returns null.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file);)
        {
            in.read(bytes);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[read] Can't read file " + file.getAbsolutePath());
            return null;
        }

        return bytes;
    }

    /**
     * With append false the file is truncated before writing; errors are logged to Logcat and
     * swallowed.
     */
    private static void write(File file, String text, boolean append)
    {
        if (file == null || text == null)
            return;

        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file, append)))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception ex)
        {
            Log.e(TAG, "[write] Can't write file");
        }
    }

    private void write(String logFileName, String text)
    {
        // Without this lock two threads could read the same index, interleave lines in one file or
        // both roll over.
        synchronized (syncObject)
        {
            if (logConfig.getAppDir() == null)
            {
                Log.e(TAG, "[writeRollingFile] Could not get root path for log file.");
                return;
            }

            // The index read here names the file that receives this text, even when this very
            // write pushes it past the limit.
            int lockContent = getLockContent(logConfig.getAppDir(), logFileName);
            String logFilePath = logConfig.getAppDir().getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String.format(logFileName, lockContent + "");
            File logFile = new File(logFilePath);
            write(logFile, text, logFile.exists());

            // Roll over to the next file index once the current file exceeds the size limit.
            if (logFile.length() > logConfig.getMaxSizeInBytes())
            {
                // Only the lock file changes, so the text just written stays where it is and the
                // next call writes to the next index; with a limit of 1000, log_2.txt reaching
                // 1050 bytes sets the lock to 3.
                int nextLockContent = lockContent + 1;
                Log.i(TAG, "[writeRollingFile] Rollover to " + nextLockContent + " since " + logFile.length() + " > " + logConfig.getMaxSizeInBytes());
                String lockFilePath = logConfig.getAppDir().getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String.format(logFileName, "lock");
                File lockFile = new File(lockFilePath);
                write(lockFile, nextLockContent + "", false);
            }

            // Remove oldest file if it exists.
            if (lockContent - logConfig.getMaxFileCount() >= 0)
            {
                // Uses the index from before any rollover: with a kept count of 3 and index 5, the
                // file with index 2 is deleted if present, so files 3 to 5 remain.
                String oldLogFilePath = logConfig.getAppDir().getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String.format(logFileName, (lockContent - logConfig.getMaxFileCount()) + "");
                File oldLogFile = new File(oldLogFilePath);
                if (oldLogFile.exists())
                {
                    Log.i(TAG, "[writeRollingFile] Remove oldest file with index " + (lockContent - logConfig.getMaxFileCount()));
                    oldLogFile.delete();
                }
            }
        }
    }

    @Override
    public void debug(String message)
    {
        try
        {
            // Logcat is written before the file line is built, so the message still shows there if
            // the file write fails.
            Log.d(getCallingClass(), message);
            String text = new Date() + " [DEBUG] " + getCallingClass() + ": " + message;

            // A null template makes String.format throw inside write, and the catch below turns
            // that into a Logcat error.
            if (Logger.logConfig.isFileLogEnabled())
                write(logConfig.getFileNameTemplate(), text + "\n");
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Could not write log.");
        }
    }

    @Override
    public void error(Exception ex, String message)
    {
        try
        {
            Log.e(getCallingClass(), message, ex);
            // If ex is null, getStackTrace throws after Logcat has logged, so nothing reaches the
            // file; Arrays.toString flattens the stack trace into the single line.
            String text = new Date() + " [ERROR] " + getCallingClass() + ": " + message + ". " + ex + ": " + Arrays.toString(ex.getStackTrace());

            if (Logger.logConfig.isFileLogEnabled())
                write(logConfig.getFileNameTemplate(), text + "\n");
        }
        catch (Exception ignored)
        {
            Log.e(TAG, "Could not write log.");
        }
    }

    @Override
    public void error(String message)
    {
        try
        {
            Log.e(getCallingClass(), message);
            String text = new Date() + " [ERROR] " + getCallingClass() + ": " + message;

            if (Logger.logConfig.isFileLogEnabled())
                write(logConfig.getFileNameTemplate(), text + "\n");
        }
        catch (Exception ignored)
        {
            Log.e(TAG, "Could not write log.");
        }
    }

    @Override
    public void error(Throwable ex, String message)
    {
        try
        {
            Log.e(getCallingClass(), message, ex);
            // Same line format as the Exception overload, but it also accepts an Error or any
            // other Throwable.
            String text = new Date() + " [ERROR] " + getCallingClass() + ": " + message + ". " + ex + ": " + Arrays.toString(ex.getStackTrace());

            if (Logger.logConfig.isFileLogEnabled())
                write(logConfig.getFileNameTemplate(), text + "\n");
        }
        catch (Exception ignored)
        {
            Log.e(TAG, "Could not write log.");
        }
    }

    @Override
    public File getLastFile()
    {
        try
        {
            // The directory comes from AppFile and the name from the fixed pattern log_%s.txt, not
            // from logConfig, so the result points at the written files only when the config uses
            // that directory and template.
            File rootPath = AppFile.getAppDir(VerbTexApplication.getAppContext());

            if (rootPath == null)
                return null;

            // Creates log_lock.txt holding 0 when absent; the returned file may not exist yet.
            int lockContent = getLockContent(rootPath, "log_%s.txt");
            String logFilePath = rootPath.getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String.format("log_%s.txt", lockContent + "");

            return new File(logFilePath);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "Could not get last file.");
            return null;
        }
    }

    @Override
    public void info(String message)
    {
        try
        {
            Log.i(getCallingClass(), message);
            String text = new Date() + " [INFO] " + getCallingClass() + ": " + message;

            if (Logger.logConfig.isFileLogEnabled())
                write(logConfig.getFileNameTemplate(), text + "\n");
        }
        catch (Exception ignored)
        {
            Log.e(TAG, "Could not write log.");
        }
    }

    @Override
    public void reset()
    {
        File rootPath = AppFile.getAppDir(VerbTexApplication.getAppContext());

        if (rootPath == null)
            return;

        // The filter also matches log_lock.txt, so after a reset the index starts again at 0 on
        // the next write.
        File[] fileArray = rootPath.listFiles((dir, name) -> name.startsWith("log_") && name.endsWith(".txt"));

        // listFiles returns null when the path is not a directory or cannot be read.
        if (fileArray == null)
            return;

        Arrays.stream(fileArray).forEach(file ->
        {
            if (file.exists() && file.isFile())
            {
                file.delete();
            }
        });
    }

    @Override
    public void warn(Exception ex, String message)
    {
        try
        {
            Log.w(getCallingClass(), message, ex);
            // Builds the same line as error(Exception, String) under the WARN label, with the same
            // null ex behaviour.
            String text = new Date() + " [WARN] " + getCallingClass() + ": " + message + ". " + ex + ": " + Arrays.toString(ex.getStackTrace());

            if (Logger.logConfig.isFileLogEnabled())
                write(logConfig.getFileNameTemplate(), text + "\n");
        }
        catch (Exception ex2)
        {
            Log.e(TAG, "Could not write log.");
        }
    }

    @Override
    public void warn(String message)
    {
        try
        {
            Log.w(getCallingClass(), message);
            String text = new Date() + " [WARN] " + getCallingClass() + ": " + message;

            if (Logger.logConfig.isFileLogEnabled())
                write(logConfig.getFileNameTemplate(), text + "\n");
        }
        catch (Exception ignored)
        {
            Log.e(TAG, "Could not write log.");
        }
    }
}
