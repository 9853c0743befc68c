// Stand-in for the part of Android that Robolectric leaves out: the system creates the app's
// SynchronizerService and hands its binder to each bindService call (and ends it with the process, here the
// end of a test, so its sync timer does not outlive the test), grants at install the normal permissions the
// manifest asks for, and has the system's AndroidKeyStore (AndroidKeyStoreProvider) before the app starts.
// Each test is a new process: FileProvider's cache of the previous one's folders is dropped.
// Registered as the application of every Robolectric run (tests and the start command) in robolectric.properties.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.service.SynchronizerService;

public class HostApplication extends VerbTexApplication {
    private SynchronizerService service;

    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        super.onCreate();
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        service = Robolectric.setupService(SynchronizerService.class);
        Intent intent = new Intent(this, SynchronizerService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, SynchronizerService.class), service.onBind(intent));
    }

    @Override
    public void onTerminate() {
        service.onUnbind(new Intent(this, SynchronizerService.class));
        super.onTerminate();
    }
}
