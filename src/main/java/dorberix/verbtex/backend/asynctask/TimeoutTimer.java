package dorberix.verbtex.backend.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

/**
 * Cancels a task that is still running after Constant.MAX_TIMEOUT milliseconds.
 */
public class TimeoutTimer {

    private static final ILogger logger = LogManager.getLogger();
    private final AsyncTask<?, ?, ?> task;

    public TimeoutTimer(AsyncTask<?, ?, ?> task) {
        this.task = task;
    }

    public void start() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
                logger.warn("[start] Task took longer than " + Constant.MAX_TIMEOUT + " ms. Cancel it.");
                task.cancel(true);
            }
        }, Constant.MAX_TIMEOUT);
    }
}
