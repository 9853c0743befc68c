package dorberix.verbtexpro.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.j;
import android.support.v7.app.g;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.Initializer;
import dorberix.verbtexpro.common.utility.ThemeUtility;
import dorberix.verbtexpro.service.SynchronizerService;

/**
 * Counterpart of BaseActivity that sends content views, the menu inflater, the action bar and
 * lifecycle events through one delegate. It binds SynchronizerService on every start.
 */
public abstract class BaseFragmentActivity extends j {

    private final String TAG = "BaseFragmentActivity";

    private g appCompatDelegate;

    protected Menu menu;

    // Synchronizer Service
    private SynchronizerService synchronizerService = null;
    private boolean isSynchronizerServiceBound = false;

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
            synchronizerService.connect(BaseFragmentActivity.this);
            isSynchronizerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronizerService = null;
            isSynchronizerServiceBound = false;
            Log.w(TAG, "onServiceDisconnected called. This happens only if process crashed.");
        }

    };

    private g getDelegate() {
        // The delegate is created on first use and then reused, so every override and callback
        // reaches the same instance.
        if (appCompatDelegate == null) {
            appCompatDelegate = g.a(this, null);
        }
        return appCompatDelegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Content goes through the delegate instead of the superclass.
        getDelegate().b(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }


    public android.support.v7.app.a_2 getSupportActionBar() {
        return getDelegate().a();
    }

    /**
     * Initializes the spinner.
     * This can be called only after OnCreateOptionsMenu (or {@link #setMenu(Menu)})
     * or it will have no effect until that.
     */
    protected void initSpinner() {
        if (synchronizerService != null && synchronizerService.isRunning())
            startSpinner();
        else
            stopSpinner();
    }

    @Override
    public void invalidateOptionsMenu() {
        g delegate = getDelegate();
        delegate.f();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate gets its calls and the saved state before super.onCreate runs, so keep this
        // order.
        getDelegate().i();
        g delegate = getDelegate();
        delegate.a(savedInstanceState);
        super.onCreate(savedInstanceState);

        Initializer.initialize(getApplicationContext());

        // The custom theme to be applied
        int theme = ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(this));
        // The theme is set before subclasses set their content, so their views use it.
        setTheme(theme);

        android.support.v7.app.a_2 ab = getDelegate().a();
        ab.b(true);
        ab.a(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        g delegate = getDelegate();
        // The delegate is released only after the superclass has finished destroying.
        delegate.g();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        g delegate = getDelegate();
        delegate.e();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding to SynchronizerService
        Intent intent = new Intent(this, SynchronizerService.class);
        // Unlike BaseActivity, this binds on every start, however the screen was opened.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        g delegate = getDelegate();
        // The delegate is stopped before the service is unbound.
        delegate.d();

        if (isSynchronizerServiceBound) {
            // Unbinding from SynchronizerService
            unbindService(serviceConnection);
            // Reset here so the next start begins from an unbound state.
            isSynchronizerServiceBound = false;
        }

    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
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
			// findItem returns null when the spinner item is missing. The resulting exception is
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

}
