/*
 * Runs periodic cloud synchronization on a Timer while activities are bound. The first bind starts
 * the timer, and unbinding cancels it. Activities register through connect and disconnect. The
 * most recently connected activity serves as the context for obtaining the syncer, and every
 * registered activity is told on its UI thread to start and stop its spinner around each run. The
 * context and the activity list are guarded by syncObject.
 */
package dorberix.verbtexpro.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import dorberix.verbtexpro.common.utility.Network;
import dorberix.verbtexpro.frontend.BaseActivity;
import dorberix.verbtexpro.frontend.BaseFragmentActivity;
import dorberix.verbtexpro.frontend.preferences.PreferencesBaseActivity;

public class SynchronizerService extends Service {

	private String TAG = "SynchronizerService";

	/**
	 * 20 × 1000 = 20000 ms between scheduled runs.
	 */
	private int INTERVAL = 20*1000; // msec
	private Timer timer = new Timer();

	/**
	 * Goes from 0 to 1 on the first bind, which starts the timer; disconnect decrements it and
	 * stopService resets it to 0.
	 */
	private AtomicInteger bindCounter = new AtomicInteger();

	private final IBinder mBinder = new LocalBinder();

	private final Object syncObject = new Object();

	private Context context = null;
	private List<Activity> activities = new Vector<Activity>();

	private boolean isRunning = false;

	/**
	 * Keeps at most one activity per local class name. A second instance of the same activity
	 * class replaces the first and is appended at the end. The caller holds syncObject.
	 */
	private void addActivity(Activity addMe) {
		Activity result = null;
        for(Activity item : activities) {
            if(item.getLocalClassName().equals(addMe.getLocalClassName())) {
            	result = item;
            	break;
            }
        }

        if(result != null) {
        	if(activities.contains(result)) {
        		activities.remove(result);
        	}
        }

		activities.add(addMe);
	}

	private Context getContext() {
		synchronized (syncObject) {
			return context;
		}
	}

	/**
	 * Iterates over a copy taken under the lock, so connect and disconnect can change the list
	 * meanwhile. An activity that matches more than one type is told once per matching type.
	 */
	private void hideSpinner() {
		isRunning = false;

		List<Activity> copy = null;
		synchronized (syncObject) {
			copy = new Vector<Activity>(activities);
		}

    	for(final Activity a : copy) {
			if(a instanceof BaseActivity) {
				final BaseActivity baseActivity = (BaseActivity) a;
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						baseActivity.stopSpinner();
					}
				});
			}

			if(a instanceof PreferencesBaseActivity) {
				final PreferencesBaseActivity preferencesActivity = (PreferencesBaseActivity) a;
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						preferencesActivity.stopSpinner();
					}
				});
			}

			if(a instanceof BaseFragmentActivity) {
				final BaseFragmentActivity fragmentActivity = (BaseFragmentActivity) a;
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fragmentActivity.stopSpinner();
					}
				});
			}
    	}
	}

	private void removeActivity(Activity removeMe) {
		if(activities.contains(removeMe)) {
			activities.remove(removeMe);
		}
	}

	private void showSpinner() {
		isRunning = true;

		List<Activity> copy = null;
		synchronized (syncObject) {
			copy = new Vector<Activity>(activities);
		}

		for(final Activity a : copy) {
			if(a instanceof BaseActivity) {
				final BaseActivity baseActivity = (BaseActivity) a;
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						baseActivity.startSpinner();
					}
				});
			}
			if(a instanceof PreferencesBaseActivity) {
				final PreferencesBaseActivity baseActivity = (PreferencesBaseActivity) a;
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						baseActivity.startSpinner();
					}
				});
			}
			if(a instanceof BaseFragmentActivity) {
				final BaseFragmentActivity fragmentActivity = (BaseFragmentActivity) a;
				a.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fragmentActivity.startSpinner();
					}
				});
			}
		}
	}

	private void startService() {
		// Fixed-rate scheduling with no delay, so the first run starts at once and later runs
		// follow every INTERVAL. Each run polls once a second until connect has set a context.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// Wait until the context has been set
				Context context = null;
				while( (context=getContext()) == null ) {
					waitInMs(1000);
				}

				ISyncer syncer = CloudSynchronizerFactory.getSynchronizer(getContext());
				if(syncer != null && syncer.isLinked()) {
					if(Network.isConnectionAvailable(context)) {

						syncer.setRootFolderLocation();

						showSpinner();

						// Catching here ensures hideSpinner still runs, and that an exception does
						// not end the Timer's thread, which would stop all later runs.
						try {
							syncer.authenticate();
							syncer.synchronize();
						} catch (Exception e) {
							Log.e(TAG, "Could not synchronize", e);
						}

						hideSpinner();

						waitInMs(5000);
					} else {
						Log.d(TAG, "No network connection available. Do nothing.");
						hideSpinner();
					}
				} else {
					Log.d(TAG, "Synchronizer ('" + syncer + "') is not linked. Do nothing.");
					hideSpinner();
				}
			}
		}, 0, INTERVAL);
	}

	private void stopService() {
		isRunning = false;
		// A cancelled Timer cannot be scheduled again, so a fresh one is created for the next
		// startService.
		timer.cancel();
		timer = new Timer();
		activities.clear();
		bindCounter.set(0);
	}

	private void waitInMs(int msec) {
		try {
			Log.d(TAG, "Wait a little bit (" + msec + "ms)");
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			Log.e(TAG, "Could not wait", e);
		}
	}

	/* Binding */
	public class LocalBinder extends Binder {
		public SynchronizerService getService() {
			return SynchronizerService.this;
		}
	}

	/** Called when a client binds to the service */
	@Override
	public IBinder onBind(Intent intent) {
		// When the first activity is bound, start to periodically sync files
		int value = bindCounter.incrementAndGet();
		Log.d(TAG, "Number of bound activities: " + value);
		if(value == 1) {
			Log.d(TAG, "Start the synchronization service");
			startService();
		}

		return mBinder;
	}

	public void connect(Activity activity) {
		synchronized (syncObject) {
			this.context = activity;
			addActivity(activity);
		}
	}

	public void disconnect(Activity activity) {
		synchronized (syncObject) {
			bindCounter.decrementAndGet();

			removeActivity(activity);
			// If the departing activity was the context, the context falls back to the first
			// remaining activity, or to the application context when none remain. After that, the
			// timer never sees null again.
			if(context == activity) {
				context = activities.isEmpty() ? activity.getApplicationContext() : activities.get(0);
			}
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

	/** Called when all clients have disconnected from the service */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "Stop the synchronization service");
		stopService();

		// Returning true makes Android call onRebind on a later bind. That call goes through
		// onBind, raises the reset counter to 1 and starts a new timer.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		onBind(intent);
	}
}
