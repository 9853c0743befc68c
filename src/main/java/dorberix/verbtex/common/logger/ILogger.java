/*
 * Declares logging calls for each level, some taking an exception, plus getting the latest log
 * file and clearing the log files.
 */
package dorberix.verbtex.common.logger;

import java.io.File;

public interface ILogger
{
    void debug(String message);
    void error(Exception ex, String message);
    void error(String message);
    void error(Throwable ex, String message);
    File getLastFile();
    void info(String message);
    void warn(Exception ex, String message);
    void warn(String message);
    void reset();
}
