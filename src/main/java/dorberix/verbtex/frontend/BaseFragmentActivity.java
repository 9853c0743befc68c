/*
 * Gives a FragmentActivity app-compat behaviour by sending content views, the menu inflater, the
 * action bar, the title and lifecycle callbacks to one AppCompatDelegate. On creation it applies
 * the theme stored in the default preferences. It binds to SynchronizerService from onStart to
 * onStop. Once connected, it hands itself to the service, and initSpinner reads the service's
 * running state to show or hide the spinner action view in the protected menu. The spinner methods
 * do nothing until a subclass sets that menu.
 */
package dorberix.verbtex.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Initializer;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.service.SynchronizerService;

public abstract class BaseFragmentActivity extends FragmentActivity {

    private final String TAG = "BaseFragmentActivity";

    private AppCompatDelegate appCompatDelegate;

    protected Menu menu;

    // Synchronizer Service
    private SynchronizerService synchronizerService = null;
    /**
     * Holds the result of bindService from onStart, is set true again on connection, and gates the
     * unbind in onStop.
     */
    private boolean isSynchronizerServiceBound = false;

    /**
     * Contains all the refs that needs to be called for binding and
     * unbinding to the Synchronizer Service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to SynchronizerService.LocalBinder, so the service must hand out
            // that binder type.
            synchronizerService = ((SynchronizerService.LocalBinder) service).getService();
            synchronizerService.connect(BaseFragmentActivity.this);
            isSynchronizerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference cleared, initSpinner treats the service as not running and stops
            // the spinner.
            synchronizerService = null;
            Log.w(TAG, "onServiceDisconnected called. This happens only if process crashed.");
        }

    };

    /**
     * Created on first use with no callback, so every override below works on the same delegate
     * for the activity's lifetime.
     */
    private AppCompatDelegate getDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = AppCompatDelegate.create(this, null);
        }
        return appCompatDelegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }


    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Initializes the spinner.
     * This can be called only after OnCreateOptionsMenu (or {@link #setMenu(Menu)})
     * or it will have no effect until that.
     */
    protected void initSpinner() {
        // The service is still null between bindService and onServiceConnected, so the spinner is
        // stopped in that window.
        if (synchronizerService != null && synchronizerService.isRunning())
            startSpinner();
        else
            stopSpinner();
    }

    @Override
    public void invalidateOptionsMenu() {
        AppCompatDelegate delegate = getDelegate();
        delegate.invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The app-compat view factory has to be installed before super.onCreate, so the delegate
        // can inflate app-compat widgets.
        getDelegate().installViewFactory();
        AppCompatDelegate delegate = getDelegate();
        delegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        Initializer.initialize(getApplicationContext());

        // The custom theme to be applied
        int theme = ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(this));
        // Subclasses that call setContentView after super.onCreate inflate their views with this
        // theme.
        setTheme(theme);

        // The applied theme must supply an action bar, since ab is used without a null check.
        ActionBar ab = getDelegate().getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppCompatDelegate delegate = getDelegate();
        delegate.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        AppCompatDelegate delegate = getDelegate();
        delegate.onPostResume();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding to SynchronizerService
        Intent intent = new Intent(this, SynchronizerService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. Storing bindService's result
        // keeps onStop from unbinding a connection that never bound.
        isSynchronizerServiceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppCompatDelegate delegate = getDelegate();
        delegate.onStop();

        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // flag guards the call and is then reset for the next onStart.
        if (isSynchronizerServiceBound) {
            // Unbinding from SynchronizerService
            unbindService(serviceConnection);
            isSynchronizerServiceBound = false;
        }

    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Passes the new title to the delegate so the support action bar shows it.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

	/**
	 * Starts the spinner.
     * Do NOT call this method from inside the constructor
     * as the Menu instance has not been instantiated yet.
	 */
	public void startSpinner() {
        // Calls made before the menu exists are ignored. initSpinner can be called again once the
        // menu is set.
        if (menu == null) return;

		// If the menu has no spinner item, findItem returns null and setActionView throws. The
		// exception is logged rather than propagated.
		try {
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
			// A null action view turns the item back into its plain menu entry, which removes the
			// spinner.
			item.setActionView(null);
		}
		catch (Exception e) {
			Log.w(TAG, "Spinner element not found. Please check layout file.", e);
		}
	}

}
