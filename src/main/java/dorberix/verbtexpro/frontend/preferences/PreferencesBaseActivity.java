/*
 * Base for preference screens built on the platform PreferenceActivity, routing content views,
 * menu inflation, title, configuration and lifecycle calls through a lazily created g object, and
 * applying the stored app theme before creation. It binds SynchronizerService from onStart to
 * onStop and, once connected, uses the service's isRunning result to choose whether the menu shows
 * a spinner action view. Subclasses set the protected menu field before calling initSpinner;
 * spinner calls do nothing while that field is null.
 */
package dorberix.verbtexpro.frontend.preferences;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.a_2;
import android.support.v7.app.g;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import dorberix.verbtexpro.R;
import dorberix.verbtexpro.common.utility.ThemeUtility;
import dorberix.verbtexpro.service.SynchronizerService;

public abstract class PreferencesBaseActivity extends PreferenceActivity {

    private final String TAG = "PreferencesBaseActivity";
    protected Menu menu;

    /**
     * Set on the first getDelegate call and read only through it, so no method sees null.
     */
    private g appCompatDelegate;
    private SynchronizerService synchronizerService = null;
    private boolean isSynchronizerServiceBound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder is cast to the service's LocalBinder, and the service then receives this
            // activity through connect.
            synchronizerService = ((SynchronizerService.LocalBinder) binder).getService();
            synchronizerService.connect(PreferencesBaseActivity.this);
            // The flag is set when bindService succeeds in onStart. onStop unbinds only
            // when it is set.
            isSynchronizerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            synchronizerService = null;
            Log.w(TAG, "onServiceDisconnected called. This happens only if process crashed.");
        }
    };

    /**
     * Builds the object through g.a on the first call and returns the same instance on every later
     * call.
     */
    private g getDelegate() {
        if (appCompatDelegate == null) {
            appCompatDelegate = g.a(this, null);
        }
        return appCompatDelegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    public a_2 getSupportActionBar() {
        return getDelegate().a();
    }

    protected void initSpinner() {
        // Before the service connects, synchronizerService is null and the spinner is removed.
        if (synchronizerService != null && synchronizerService.isRunning()) {
            startSpinner();
        }
        else {
            stopSpinner();
        }
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().f();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate because the theme is applied when the activity
        // creates its window.
        setTheme(ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(this)));

        getDelegate().i();
        getDelegate().a(savedInstanceState);

        super.onCreate(savedInstanceState);
        getSupportActionBar().b(true);
        getSupportActionBar().a(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().g();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().e();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The return value of bindService becomes the bound flag; when it is false, onStop skips
        // unbindService.
        isSynchronizerServiceBound = bindService(new Intent(this, SynchronizerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().d();

        // unbind synchronizer service
        if (isSynchronizerServiceBound) {
            // Unbinding a connection that was never bound throws IllegalArgumentException, hence
            // the flag check and reset.
            unbindService(serviceConnection);
            isSynchronizerServiceBound = false;
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void setContentView(int layoutResId) {
        getDelegate().b(layoutResId);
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
     * Show the spinner in the menu
     */
    public void startSpinner() {
        // The menu stays null until a subclass stores it, so calls before that do nothing.
        if (menu == null) {
            return;
        }

        try {
            // findItem returns null if the inflated menu lacks menuItemSpinner, and the resulting
            // NullPointerException is caught and logged.
            menu.findItem(R.id.menuItemSpinner).setActionView(R.layout.spinner);
        }
        catch (Exception e) {
            Log.w(TAG, "Spinner element not found. Please check layout file.", e);
        }
    }

    /**
     * Remove the spinner from the menu
     */
    public void stopSpinner() {
        if (menu == null) {
            return;
        }

        try {
            // A null action view puts back the plain menu item; a missing item is handled as in
            // startSpinner.
            menu.findItem(R.id.menuItemSpinner).setActionView(null);
        }
        catch (Exception e) {
            Log.w(TAG, "Spinner element not found. Please check layout file.", e);
        }
    }

}
