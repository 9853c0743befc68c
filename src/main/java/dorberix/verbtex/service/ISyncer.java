/*
 * Contract for a cloud backend as SynchronizerService drives it; on each run the service calls
 * isLinked, setRootFolderLocation, authenticate and synchronize, in that order.
 */
package dorberix.verbtex.service;

import dorberix.verbtex.frontend.preferences.AppPreferencesActivity;

public interface ISyncer {
    void startAuthentication(String account);
    void unlink();
    void synchronize();
    boolean isSyncing();
    boolean isRunning();
    SyncerProgress getProgress();
    boolean authenticate();
    boolean isLinked();
    void setModified(String relativePath);
    void setPreferenceContext(AppPreferencesActivity activity);
    void setRootFolderLocation();
}
