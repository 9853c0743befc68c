/*
 * Hands out one shared Logger and swaps the static config that every Logger instance reads.
 */
package dorberix.verbtex.common.logger;

public class LogManager
{
    private final static ILogger logger = new Logger();

    public static ILogger getLogger()
    {
        return logger;
    }

    public static void setConfig(LogConfig logConfig)
    {
        Logger.logConfig = logConfig;
    }
}
