/*
 * Contract that the sync service relies on: each run calls setRootFolderLocation, then
 * authenticate, then synchronize, and only when isLinked returns true.
 */
package dorberix.verbtexpro.service;

import android.content.Intent;

import dorberix.verbtexpro.frontend.preferences.AppPreferencesActivity;

public interface ISyncer {

	public boolean authenticate();

	public void setPreferenceContext(AppPreferencesActivity context);

	public boolean isLinked();

	public void unlink();

	public Intent startAuthentication();

	public void synchronize();

	public void setModified(String modified);

	public void setRootFolderLocation();
}
