/*
 * Base class for the app's activities: it applies the saved theme, turns off autofill on Android O
 * and later, and binds to SynchronizerService from onStart to onStop unless the activity was
 * opened by an external app. The service reference drives a menu spinner: initSpinner calls
 * startSpinner when the service reports it is running, otherwise stopSpinner, which shows a
 * clickable error icon when Global.lastCloudSyncerError is set and a syncer type is known. One
 * non-cancelable wait dialog is held at a time: showWait replaces it, setMessage and
 * setProgressValue update it, and dismissWait clears it. The spinner methods do nothing until
 * setMenu supplies a menu.
 */
package dorberix.verbtex.frontend;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.Initializer;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.frontend.dialog.DialogSyncerError;
import dorberix.verbtex.service.CloudSyncerType;
import dorberix.verbtex.service.SynchronizerService;

public abstract class BaseActivity extends AppCompatActivity {

    private static final ILogger logger = LogManager.getLogger();
    protected static final Gson SERIALIZER = new Gson();

    /**
     * Null means no wait dialog is showing, and setMessage and setProgressValue then do nothing.
     */
    private Dialog dialog = null;
    /**
     * Read in onStart, so a subclass must set it before super.onStart runs or the service is bound
     * anyway.
     */
    protected boolean isOpenedByExternalApp = false;
    protected Menu menu;
    /**
     * Set only once the connection is delivered and cleared on disconnect, so it can be null while
     * isSynchronizerServiceBound is true; initSpinner and stopSpinner allow for that.
     */
    private SynchronizerService synchronizerService = null;
    private boolean isSynchronizerServiceBound = false;

    private ServiceConnection serviceConnection;

    private void disableAutofill()
    {
        View decorView = getWindow().getDecorView();
        // NO_EXCLUDE_DESCENDANTS on the decor view keeps autofill off for every view in the
        // window; the call needs API 26, hence the version check in onCreate.
        decorView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    protected void dismissWait()
    {
        if (dialog != null)
        {
            try {
                dialog.dismiss();
            }
            catch(Exception ex)
            {
                logger.error(ex, "Could not close dialog");
            }

            // Cleared even when dismiss throws, so later setMessage calls never write into a
            // failed dialog.
            dialog=null;
        }
    }

    protected void initSpinner()
    {
        // Before the connection arrives the reference is null, so the spinner is stopped.
        if (this.synchronizerService != null && this.synchronizerService.isRunning())
            startSpinner();
        else
            stopSpinner();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // The binder comes from the bindService call in onStart that targets
                // SynchronizerService, so it is that service's LocalBinder.
                SynchronizerService.LocalBinder binder = (SynchronizerService.LocalBinder) service;
                synchronizerService = binder.getService();
                synchronizerService.connect(BaseActivity.this);
                // Already set by onStart when bindService succeeds, so onStop unbinds even before
                // the connection has been delivered.
                isSynchronizerServiceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                synchronizerService = null;
                logger.warn("onServiceDisconnected called. This happens only if process crashed.");
            }
        };

        Initializer.initialize(getApplicationContext());

        SharedPreferences themePrefs = PreferenceManager.getDefaultSharedPreferences(this);
        int appTheme = ThemeUtility.getAppTheme(themePrefs);
        // Runs after super.onCreate but before a subclass inflates its layout, so its views pick
        // up the saved theme.
        setTheme(appTheme);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            disableAutofill();
    }

    @Override
    protected void onStart(){
        super.onStart();

        logger.info("[onStart] Is opened by external app: "  + isOpenedByExternalApp);
        if (!isOpenedByExternalApp)
        {
            Intent intent = new Intent(this, SynchronizerService.class);
            // bindService returns false when binding fails, which leaves the flag false so onStop
            // skips unbinding; BIND_AUTO_CREATE creates the service if it is not running.
            isSynchronizerServiceBound = bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Reset the cloud error shown in the menu.
        Global.lastCloudSyncerError = null;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unbindService throws for a connection that was never registered, as when onStart skipped
        // binding for an external app or the bind failed.
        if (isSynchronizerServiceBound) {
            unbindService(this.serviceConnection);
            isSynchronizerServiceBound = false;
        }
    }

    public void setMenu(Menu menu)
    {
        this.menu = menu;
        // The spinner state is refreshed at once, since startSpinner and stopSpinner do nothing
        // while the menu is null.
        initSpinner();
    }

    protected void setMessage(int messageId) {
        setMessage(getString(messageId));
    }

    protected void setMessage(String message)
    {
        if (dialog == null) return;

        TextView tvProgress = dialog.findViewById(R.id.tvProgress);
        tvProgress.setText(message);
    }

    protected void setProgressValue(int value)
    {
        if (dialog == null) return;

        ProgressBar pbProgress = dialog.findViewById(R.id.pbProgress);
        pbProgress.setProgress(value);
    }

    protected void showFragment(Bundle savedInstanceState, Fragment fragment, String tag, boolean tryOpenFromDatabase)
    {
        // Arguments already set by the caller are kept; only the tryOpenFromDatabase flag is added
        // or overwritten.
        Bundle bundle = fragment.getArguments();
        if (bundle == null)
            bundle = new Bundle();
        bundle.putBoolean("tryOpenFromDatabase", tryOpenFromDatabase);
        fragment.setArguments(bundle);

        // On restore the fragment manager recreates its fragments itself, so adding here would
        // duplicate them; the passed fragment is then not added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flRoot, fragment, tag)
                    .commit();
        }
    }

    protected void showWait(int messageId)
    {
        showWait(messageId, true);
    }

    protected void showWait(int messageId, boolean isIndeterminateProgress)
    {
        // Unlike dismissWait, an exception from this dismiss is not caught.
        if (dialog != null)
            dialog.dismiss();

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_wait, null);
        TextView tvProgress = dialogView.findViewById(R.id.tvProgress);
        ProgressBar pbProgress = dialogView.findViewById(R.id.pbProgress);
        pbProgress.setIndeterminate(isIndeterminateProgress);
        tvProgress.setText(messageId);

        this.dialog=new Dialog(this);
        this.dialog.setContentView(dialogView);
        // Not cancelable, so only dismissWait or a later showWait closes it.
        this.dialog.setCancelable(false);
        this.dialog.show();
    }

    public void startSpinner()
    {
        if (this.menu == null)
            return;

        try {
            MenuItem item = (MenuItem) this.menu.findItem(R.id.menuItemSpinner);
            // findItem returns null when the menu has no such item, and the resulting exception is
            // logged below.
            item.setActionView(R.layout.spinner);
        }
        catch (Exception e)
        {
            logger.warn(e, "Spinner element not found. Please check layout file.");
        }
    }

    public void stopSpinner() {
        if (this.menu == null)
            return;

        try {
            MenuItem item = (MenuItem) this.menu.findItem(R.id.menuItemSpinner);

            // With no recorded error the action view is removed and the item shows as normal.
            if (Global.lastCloudSyncerError == null)
                item.setActionView(null);
            else {
                // If an error is recorded but the service is not connected, the item's current
                // action view is left unchanged.
                CloudSyncerType syncerType = this.synchronizerService != null
                        ? this.synchronizerService.getCloudSyncerType()
                        : null;

                if (syncerType != null) {
                    item.setActionView(R.layout.sync_error);
                    // Looked up through the activity, which finds the icon inside the action view
                    // just set on the menu item.
                    View errorImage = findViewById(R.id.menuError);
                    CloudSyncerType finalSyncerType = syncerType;
                    errorImage.setOnClickListener(v -> {
                        DialogSyncerError dialog = new DialogSyncerError();
                        Bundle args = new Bundle();
                        // Any syncer type other than Box is passed to the dialog as "Dropbox".
                        args.putString("cloudSyncerType", finalSyncerType == CloudSyncerType.Box ? "Box" : "Dropbox");
                        dialog.setArguments(args);
                        dialog.show(getSupportFragmentManager(), "DialogSyncerError");
                    });

                }
            }
        }
        catch (Exception e)
        {
            logger.warn(e, "Spinner element not found. Please check layout file.");
        }
    }

    protected void tryShowDialog(DialogFragment dialogFragment, String tag)
    {
        try {
            // show throws IllegalStateException once the activity's state has been saved; the
            // dialog is then skipped and only logged.
            dialogFragment.show(getSupportFragmentManager(), tag);
        }
        catch(java.lang.IllegalStateException isae)
        {
            logger.error(isae, "[tryShowDialog] Could not show dialog.");
        }
    }
}
