// Stand-in for the part of Android that Robolectric leaves out: the system creates the app's
// SynchronizerService and hands its binder to each bindService call, and grants at install the
// normal permissions the manifest asks for; each run starts, as a new process does, with FileProvider
// knowing no folders (Robolectric keeps its static cache, holding an earlier run's app folders).
// Registered as the application of every Robolectric run (tests and the start command) in robolectric.properties.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;

import dorberix.verbtex.VerbTexApplication;
import dorberix.verbtex.service.SynchronizerService;

public class HostApplication extends VerbTexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(this).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        SynchronizerService service = Robolectric.setupService(SynchronizerService.class);
        Intent intent = new Intent(this, SynchronizerService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, SynchronizerService.class), service.onBind(intent));
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
