package dorberix.verbtexpro.frontend;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.h;
import android.support.v4.app.i;
import android.support.v7.app.e;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.Initializer;
import dorberix.verbtexpro.common.utility.ThemeUtility;
import dorberix.verbtexpro.service.SynchronizerService;

/**
 * Base for screens that bind to SynchronizerService while started and show its running state as a
 * spinner in the menu. Binding is skipped when isOpenedByExternalApp is set.
 */
public abstract class BaseActivity extends e {

    private final String TAG = "BaseActivity";

    protected static final com.c.a.e SERIALIZER = new com.c.a.e();

    private ProgressDialog dialog = null;

    protected Menu menu;

    protected boolean isOpenedByExternalApp = false;

    // Synchronizer Service
    private SynchronizerService synchronizerService = null;
    private boolean isSynchronizerServiceBound = false;
    private boolean isBindRequested = false;

    /**
     * Contains all the refs that needs to be called for binding and
     * unbinding to the Synchronizer Service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only for the in-process LocalBinder. connect hands this activity to
            // the service.
            synchronizerService = ((SynchronizerService.LocalBinder) service).getService();
            synchronizerService.connect(BaseActivity.this);
            // This flag is set only here. onStop uses isBindRequested to decide whether to unbind.
            isSynchronizerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, initSpinner falls back to stopSpinner.
            synchronizerService = null;
            isSynchronizerServiceBound = false;
            Log.w(TAG, "onServiceDisconnected called. This happens only if process crashed.");
        }

    };

    protected void dismissWait() {
        if (dialog != null) {
            try {
                dialog.dismiss();
                // The reference is cleared only after a successful dismiss. If dismiss throws, it
                // is kept and a later call tries again.
                dialog = null;
            }
            catch (Exception e) {
                Log.e(TAG, "Could not close dialog", e);
            }
        }
    }

    /**
     * Initializes the spinner.
     * This can be called only after OnCreateOptionsMenu (or {@link #setMenu(Menu)})
     * or it will have no effect until that.
     */
    protected void initSpinner() {
        // This reflects the service state at the moment of the call. With no connected service,
        // the spinner is stopped.
        if (synchronizerService != null && synchronizerService.isRunning())
            startSpinner();
        else
            stopSpinner();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Initializer.initialize(getApplicationContext());

        // The custom theme to be applied
        int theme = ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(this));
        // This runs before subclasses call setContentView, so their views inflate with the chosen
        // theme.
        setTheme(theme);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Check if app is opened from an external app
        Log.i(TAG, "[onStart] Is opened by external app: " + isOpenedByExternalApp);
        // Subclasses set this during onCreate, which runs before onStart, so external opens never
        // bind.
        if (!isOpenedByExternalApp) {
            // Binding only if opened from inside the app
            Intent intent = new Intent(this, SynchronizerService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            isBindRequested = true;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (isBindRequested) {
            // Unbinding from SynchronizerService
            unbindService(serviceConnection);
            isBindRequested = false;
            // Reset here so the next start begins from an unbound state.
            isSynchronizerServiceBound = false;
        }

    }

    /**
     * Sets the menu in order to being able to start and stop the spinner
     * on demand.
     *
     * @param menu Global menu instance in order to being able to start and stop the spinner
     *             on demand.
     */
    public void setMenu(Menu menu) {
        // Storing the menu lets startSpinner and stopSpinner reach it. initSpinner then syncs the
        // spinner with the service right away.
        this.menu = menu;

        initSpinner();
    }

    protected void showFragment(Bundle savedInstanceState, i fragment, String TAG, boolean hasResume) {

        Bundle bundle = fragment.getArguments();
        if (bundle == null)
            bundle = new Bundle();

        // On restore (hasResume true), the fragment is told to reload the project stored in the
        // database.
        bundle.putBoolean("tryOpenFromDatabase", hasResume); // Flag to reopen the serialized project
        fragment.setArguments(bundle);

        // After recreation the fragment manager restores its own fragments, so adding again here
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().a().a(R.id.flRoot, fragment, TAG).c();
        }
    }

    protected void showWait(int messageResId) {
        // Only one wait dialog exists at a time, and any earlier one is replaced.
        if (dialog != null)
            dialog.dismiss();

        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(messageResId));
        // The dialog cannot be cancelled by the user. It stays until dismissWait is called.
        dialog.setCancelable(false);
        dialog.show();
    }

	/**
	 * Starts the spinner.
     * Do NOT call this method from inside the constructor
     * as the Menu instance has not been instantiated yet.
	 */
	public void startSpinner() {
        // This is a no-op until a menu has been set.
        if (menu == null) return;

		try {
			// findItem returns null when the menu has no spinner item. The resulting exception is
			// caught and logged.
			MenuItem item = menu.findItem(R.id.menuItemSpinner);
			item.setActionView(R.layout.spinner);
		}
		catch (Exception e) {
			Log.w(TAG, "Spinner element not found. Please check layout file.", e);
		}
	}

	/**
	 * Stops the spinner.
     * Do NOT call this method from inside the constructor
     * as the Menu instance has not been instantiated yet.
	 */
	public void stopSpinner() {
		if (menu == null) return;

		try {
			MenuItem item = menu.findItem(R.id.menuItemSpinner);
			item.setActionView(null);
		}
		catch (Exception e) {
			Log.w(TAG, "Spinner element not found. Please check layout file.", e);
		}
	}

    protected void tryShowDialog(h dialog, String tag) {
        try {
            // An IllegalStateException from show is logged and swallowed, so the dialog is simply
            // not shown.
            dialog.show(getSupportFragmentManager(), tag);
        }
        catch (IllegalStateException e) {
            Log.e(TAG, "[tryShowDialog] Could not show dialog.", e);
        }
    }

}
