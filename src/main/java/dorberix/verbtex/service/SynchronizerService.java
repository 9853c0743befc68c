/*
 * Bound service that runs a cloud sync on a Timer thread every INTERVAL milliseconds once the
 * first client binds. Activities register through connect and disconnect. The latest one supplies
 * the Context the syncer needs, and every registered one has its spinner started and stopped on
 * the UI thread around each run. Each tick waits for a context and checks that the active syncer
 * is linked and the network is up. It then authenticates and synchronizes, logging any exception.
 * onUnbind stops the timer and clears the registered activities and the bind count.
 */
package dorberix.verbtex.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Network;
import dorberix.verbtex.frontend.BaseActivity;
import dorberix.verbtex.frontend.BaseFragmentActivity;

public class SynchronizerService extends Service {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * 20 * 1000 gives a 20 second period between scheduled runs.
     */
    private int INTERVAL = 20 * 1000;
    private Timer timer = new Timer();

    /**
     * Incremented per onBind, decremented per disconnect and reset by stopService; a tick that is
     * waiting for a context gives up once it reaches zero.
     */
    private AtomicInteger bindCounter = new AtomicInteger();
    /**
     * Lock guarding context and activities, which the timer thread reads while activities connect
     * and disconnect on other threads.
     */
    private final Object syncObject = new Object();
    private final IBinder mBinder = new LocalBinder();
    private Context context = null;
    private List<Activity> activities = new Vector<Activity>();
    /**
     * Volatile so callers of isRunning see the flag the timer thread sets.
     */
    private volatile boolean isRunning = false;

    /**
     * Keeps at most one activity per local class name: a new instance of a class already
     * registered replaces the older one and moves to the end of the list. The caller holds
     * syncObject.
     */
    private void addActivity(Activity currentActivity)
    {
        Activity existingActivity = null;

        for (Activity activity : activities)
        {
            if (activity.getLocalClassName().equals(currentActivity.getLocalClassName()))
            {
                existingActivity = activity;
                break;
            }
        }

        // If activity already exists, replace with current one.
        if (existingActivity != null && activities.contains(existingActivity))
        {
            activities.remove(existingActivity);
        }

        activities.add(currentActivity);
    }

    private Context getContext()
    {
        synchronized(syncObject)
        {
            return context;
        }
    }

    /**
     * Copies the list under the lock and posts to each activity's UI thread outside it, so spinner
     * updates never hold syncObject.
     */
    private void hideSpinner() {
        isRunning = false;

        List<Activity> activities_;

        synchronized(syncObject)
        {
            activities_ = new Vector<Activity>(activities);
        }

        for (Activity activity : activities_) {
            if (activity instanceof BaseActivity) {
                final BaseActivity baseActivity = (BaseActivity)activity;

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        baseActivity.stopSpinner();
                    }
                });
            }
            if (activity instanceof BaseFragmentActivity) {
                final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity)activity;

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        baseFragmentActivity.stopSpinner();
                    }
                });
            }
        }
    }

    /**
     * Not synchronized itself; disconnect calls it while holding syncObject.
     */
    private void removeActivity(Activity currentActivity)
    {
        if (activities.contains(currentActivity))
        {
            activities.remove(currentActivity);
        }
    }

    private void showSpinner() {
        isRunning = true;

        List<Activity> activities_;

        synchronized(syncObject)
        {
            activities_ = new Vector<Activity>(activities);
        }

        for (Activity activity : activities_) {
            if (activity instanceof BaseActivity) {
                final BaseActivity baseActivity = (BaseActivity)activity;

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        baseActivity.startSpinner();
                    }
                });
            }

            if (activity instanceof BaseFragmentActivity) {
                final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity)activity;

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        baseFragmentActivity.startSpinner();
                    }
                });
            }
        }
    }

    /**
     * Schedules at a fixed rate with no initial delay on the Timer's single thread; if a run
     * overruns the period, later runs start back to back to catch up.
     */
    private void startService()
    {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Context context;

                // Because service can be started before activity is created, wait until context has been set.
                while (true)
                {
                    context = getContext();
                    if (context != null)
                    {
                        break;
                    }

                    if (bindCounter.get() == 0)
                    {
                        return;
                    }

                    waitInMs(1000);
                }

                ISyncer activeSynchronizer = CloudSynchronizerFactory.getSynchronizer(getContext());

                // An absent or unlinked syncer only hides the spinner, so the tick ends without
                // any network work.
                if (activeSynchronizer == null || !activeSynchronizer.isLinked()) {
                    logger.debug("Synchronizer ('" + activeSynchronizer + "') is not linked. Do nothing.");
                    hideSpinner();

                    return;
                }

                if (!Network.isConnectionAvailable(context)) {
                    logger.debug("No network connection available. Do nothing.");

                    // If no internet, the spinner should not be displayed.
                    hideSpinner();

                    return;
                }

                // Runs on every tick so a changed root folder preference applies to the next sync.
                activeSynchronizer.setRootFolderLocation();

                showSpinner();

                try {
                    activeSynchronizer.authenticate();
                    activeSynchronizer.synchronize();
                } catch (Exception ex) {
                    logger.error(ex, "Could not synchronize");
                }

                hideSpinner();
                // This pause runs on the timer thread, so it counts within the 20 second period.
                waitInMs(5 * 1000);
            }
        }, 0, INTERVAL);
    }

    /**
     * Cancels the timer for good and forgets all activities and binds.
     */
    private void stopService()
    {
        isRunning = false;
        timer.cancel();
        activities.clear();
        bindCounter.set(0);
    }

    /**
     * An interrupt is logged and swallowed, which leaves the thread's interrupt flag cleared.
     */
    private void waitInMs(int msTimeToWait) {
        try {
            logger.debug("Wait a little bit (" + msTimeToWait + "ms)");
            Thread.sleep(msTimeToWait);
        } catch (InterruptedException ex) {
            logger.error(ex, "Could not wait");
        }
    }

    /**
     * The most recently connected activity becomes the context; binds are counted in onBind, not
     * here.
     */
    public void connect(Activity currentActivity)
    {
        synchronized(syncObject)
        {
            context = currentActivity;
            addActivity(currentActivity);
        }
    }

    /**
     * If the leaving activity was the context, the last remaining one takes over; for example,
     * with A and B connected and B as context, disconnecting B makes A the context. With none
     * left, the context becomes null.
     */
    public void disconnect(Activity currentActivity)
    {
        synchronized(syncObject)
        {
            bindCounter.decrementAndGet();
            removeActivity(currentActivity);
            if (context == currentActivity)
            {
                context = activities.isEmpty() ? null : activities.get(activities.size() - 1);
            }
        }
    }

    /**
     * Maps the active syncer's class to a type; an absent, unlinked or unrecognized syncer gives
     * None.
     */
    public CloudSyncerType getCloudSyncerType()
    {
        ISyncer activeSynchronizer = CloudSynchronizerFactory.getSynchronizer(getContext());

        if (activeSynchronizer == null || !activeSynchronizer.isLinked())
        {
            return CloudSyncerType.None;
        }

        if (activeSynchronizer instanceof DropboxV2Syncer) {
            return CloudSyncerType.Dropbox;
        }

        if (activeSynchronizer instanceof BoxSyncer) {
            return CloudSyncerType.Box;
        }

        return CloudSyncerType.None;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * In-process binder that hands bound clients this service instance directly.
     */
    public class LocalBinder extends Binder {
        public SynchronizerService getService() {
            // Return this instance so clients can call public methods
            return SynchronizerService.this;
        }
    }

    /**
     * Only the bind that takes the count from 0 to 1 starts the timer.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        int boundCount = bindCounter.incrementAndGet();
        logger.debug("Number of bound activities: " + boundCount);

        if (boundCount == 1)
        {
            logger.debug("Start the synchronization service");
            startService();
        }

        return mBinder;
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        logger.debug("Stop the synchronization service");
        stopService();

        return true;
    }
}
