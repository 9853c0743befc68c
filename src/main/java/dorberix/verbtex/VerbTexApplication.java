/*
 * Keeps a static application Context, set in onCreate, and installs a crash handler for uncaught
 * exceptions. On a crash the handler stores a "crashed last time" preference flag, appends a
 * report through logException, and then passes the exception to the handler that was the default
 * before. logException reads the file-logging preference and the app folder through the static
 * context, so it depends on onCreate having run first.
 */
package dorberix.verbtex;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;

public class VerbTexApplication extends Application {
  @SuppressLint("StaticFieldLeak")
  private static Context context;
  private static final String TAG = "VerbTexApplication";

  private class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
      // Captured when the object is built, which happens just before onCreate installs this
      // handler, so it holds the previous default handler that gets the exception at the end.
      defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
      try {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VerbTexApplication.context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefCrashedLastTime", true);
        // commit blocks until the write finishes, so the flag is stored before control passes to
        // the default handler.
        editor.commit();
        logException(throwable);
      }
      catch (Exception e) {
        Log.e(TAG, "[uncaughtException] Could not write file." , e);
      }

      // Reached whether or not the writes above succeeded, because their exceptions are caught and
      // only logged.
      defaultHandler.uncaughtException(thread, throwable);
    }
  }

  public static Context getAppContext() {
    return context;
  }

  /**
   * Appends a report to log.txt only when file logging is enabled and an app folder exists. All
   * errors are caught and logged, never thrown. Needs context set by onCreate.
   */
  public static void logException(Throwable throwable) {

    OutputStream fout = null;
    try {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(VerbTexApplication.context);
      boolean logginIsEnabled = prefs.getBoolean(Constant.PREF_IS_FILE_LOG_ENABLED, false);

      if (!logginIsEnabled) {
        Log.i(TAG, "[logException] Logging is not enabled. Do nothing.");
        return;
      }

      File rootFolder = AppFile.getAppDir(VerbTexApplication.context);
      if (rootFolder ==  null) {
        Log.e(TAG, "[logException] Could not get root folder. Do nothing.");
        return;
      }

      // The file sits directly in the app folder and is opened in append mode below, so each
      // report is added after the earlier ones.
      File logFile = new File(rootFolder.getAbsolutePath() + File.separator + "log.txt");
      // Day, month and four-digit year joined by dots, for example 05.03 followed by the year; it
      // holds no time of day.
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
      Date date = new Date();
      String logContent = "Build: " + Build.VERSION.SDK_INT + Constant.CHARACTER_NEWLINE
          + "Date: " + sdf.format(date) + Constant.CHARACTER_NEWLINE
          + "Code: 97" + Constant.CHARACTER_NEWLINE
          + "Name: 4.1.7" + Constant.CHARACTER_NEWLINE
          + "Exception: " + Log.getStackTraceString(throwable) + Constant.CHARACTER_NEWLINE;

      fout = new FileOutputStream(logFile, true);
      // getBytes with no argument encodes with the platform default charset.
      fout.write(logContent.getBytes());
      // The finally block closes the stream a second time; a second close of a FileOutputStream
      // has no effect.
      fout.close();
    }
    catch (Exception ex) {
      Log.e(TAG, "[logException] Could not write file: " + ex.getMessage());
    }
    finally {
      if (fout != null) {
        try {
          fout.close();
        }
        catch (IOException ex) {
          Log.e(TAG, "[logException] Could not close output stream: " + ex.getMessage());
        }
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();

    // The CrashHandler constructor reads the current default before this call replaces it.
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
  }
}
