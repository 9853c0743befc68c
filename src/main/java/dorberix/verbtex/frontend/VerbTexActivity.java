package dorberix.verbtex.frontend;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.frontend.dialog.DialogCrashedLastTime;
import dorberix.verbtex.frontend.dialog.DialogMigrateDropboxPKCE;
import dorberix.verbtex.frontend.dialog.DialogRateApp;
import dorberix.verbtex.frontend.dialog.DialogTermsOfUse;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;
import dorberix.verbtex.frontend.preferences.AppPreferencesActivity;
import dorberix.verbtex.frontend.remote.RemoteLoginRegisterActivity;

/**
 * The main activity.
 * 
 * 
 */
public class VerbTexActivity extends BaseActivity {

	/**
	 * TAG
	 */
	private final String TAG = "VerbTexActivity";

	/**
	 * Intent to start once the dialogs have been handled.
	 */
	private Intent nextIntent = null;

	/**
	 * Integer that holds the permissions requested.
	 */
	private final int PERMISSIONS = 9500;

	/**
	 * Clears Dropbox v2 preferences.
	 */
	private void disableDropboxV2ChangeDialogRquired() {
		// Writing null for a key removes it, so isDropboxV2ChangeDialogRequired returns false from
		// now on.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("prefDropboxKey", null);
		editor.putString("prefDropboxSecret", null);
		editor.apply();
	}

	/**
	 * Returns the stored counter used for the Rate App dialog.
	 */
	private int getRateCount() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int appCounter = prefs.getInt("prefRateMarket", 0);
		return appCounter;
	}

	/**
	 * Handles showing the Dropbox v2 change dialog.
	 */
	private void handleDropboxV2Change() {

		// The stored key and secret are cleared before the dialog is shown, so it appears at most
		// once even if the user leaves without answering.
		disableDropboxV2ChangeDialogRquired();
		showDropboxV2ChangeDialog();
	}

	/**
	 * Handles showing the Rate App dialog anywhere.
	 */
	private void handleRateMarket() {

		if (nextIntent == null) {
			nextIntent = new Intent(this, LocalProjectListActivity.class);
		}

		// A negative counter means the dialog never shows. Counts 0 to 2 go up by one per call and
		// continue directly. For example, calls 1 to 3 store 1, 2 and 3, and call 4 shows the
		// dialog. This method never lowers the counter, so the dialog shows on every later call
		// while it stays at 3 or more.
		int count = getRateCount();

		if (count >= 0) {

			if (count >= 3) {
				showRateAppDialog();
			} else {
				// Pre-increment stores count + 1.
				setRateCount(++count);
				startActivity(nextIntent);
			}
		} else {
			startActivity(nextIntent);
		}
	}

	/**
	 * On Android 6 or above, we need to ask for runtime permissions and show this to the user. Otherwise, he won't find out what privileges we need, and he could not
	 * grant them.
	 */
	private boolean hasRequiredPermissions() {

		// Check permission status
		int checkInternet = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
		// Both results must equal PERMISSION_GRANTED. One refusal makes the method return
		// false. Projects live in app-specific storage, which needs no storage permission.
		int checkNetworkState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);

		// Check permissions
		return checkInternet == PackageManager.PERMISSION_GRANTED && checkNetworkState == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks if old Dropbox key and secret are still stored.
	 */
	private boolean isDropboxV2ChangeDialogRequired() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String key = preferences.getString("prefDropboxKey", null);
		String secret = preferences.getString("prefDropboxSecret", null);

		// Both values must be present. A lone key or a lone secret does not trigger the dialog.
		if (key != null && secret != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the stored counter used for the Rate App dialog.
	 * 
	 * @param count
	 */
	private void setRateCount(int count) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("prefRateMarket", count);
		editor.apply();
	}

	/**
	 * Shows a dialog telling that the application has crashed last time.
	 */
	private void showCrashedLastTimeDialog() {
		DialogCrashedLastTime dialog = new DialogCrashedLastTime();
		dialog.show(getSupportFragmentManager(), "DialogCrashedLastTime");
	}

	/**
	 * Shows the Dropbox PKCE migration dialog. It only informs, so the next tap continues.
	 */
	private void showDropboxV2ChangeDialog() {
		DialogMigrateDropboxPKCE dialog = new DialogMigrateDropboxPKCE();
		dialog.show(getSupportFragmentManager(), "dialog_dropbox_pkce");
	}

	/**
	 * Shows the help.
	 */
	private void showHelp() {
		try {
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "An error occurred while creating 'HelpActivity'", e);
		}
	}

	/**
	 * Shows the local project list activity.
	 */
	private void showLocalProjectListActivity() {

		try {

			// On Android 6 or above, we need to ask for runtime permissions and show this to the user.
			// Otherwise, he won't find out what privileges we need, and he could not grant them.
			if (!hasRequiredPermissions()) {
				// Nothing is started here, and nextIntent keeps whatever value it had before.
				Toast.makeText(getApplicationContext(), R.string.errorNotGranted, Toast.LENGTH_SHORT).show();
				return;
			}

			// Reset on every click, so the dialogs continue to the local list and not to an intent
			// left over from remote mode.
			nextIntent = new Intent(this, LocalProjectListActivity.class);

			// If we are in Amazon, we don't have to show any dialogs.
			if (Constant.APP_AMAZON) {
				startActivity(nextIntent);
			}
			// If we are the Dorberix/Google Play version.
			else {
				// The Dropbox change dialog takes precedence. On that call the rate counter is
				// neither read nor increased.
				boolean dropboxV2Change = isDropboxV2ChangeDialogRequired();
				if (dropboxV2Change) {
					handleDropboxV2Change();
				} else {
					handleRateMarket();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "An error occurred while creating 'LocalProjectListActivity'", e);
		}
	}

	/**
	 * Shows Rate App dialog.
	 */
	private void showRateAppDialog() {
		DialogRateApp dialog = new DialogRateApp();
		dialog.setNextIntent(nextIntent);
		dialog.show(getSupportFragmentManager(), "dialog_rate_app");
	}

	/**
	 * Shows the login register activity.
	 */
	private void showRemoteLoginRegisterActivity() {

		try {
			// Remote mode skips both the permission check and the Dropbox check. It goes through
			// the rate counter only.
			nextIntent = new Intent(this, RemoteLoginRegisterActivity.class);

			// If we are in Amazon, we don't have to show any dialogs.
			if (Constant.APP_AMAZON) {
				startActivity(nextIntent);
			}
			// If we are the Dorberix/Google Play version.
			else {
				handleRateMarket();
			}

		} catch (Exception e) {
			Log.e(TAG, "An error occurred while creating 'RemoteLoginRegisterActivity'", e);
		}
	}

	/**
	 * Shows the terms of use in a dialog.
	 */
	private void showTermsOfUseDialog() {
		DialogTermsOfUse dialog = new DialogTermsOfUse();
		dialog.show(getSupportFragmentManager(), "dialog_termsofuse");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Called when the activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int appTheme = ThemeUtility.getAppTheme(preferences);

		// Change the splash image
		ImageView iv = (ImageView) findViewById(R.id.ivSplash);
		String accentColor = null;
		// Only the light theme gets the dark image and dark accent. Every other theme value gets
		// the light ones.
		if (appTheme == R.style.AppThemeLight)
		{
			iv.setImageResource(R.drawable.verbtex_pro_dark);
			accentColor = "#0f4040";
		}
		else
		{
			iv.setImageResource(R.drawable.verbtex_pro_light);
			accentColor = "#8dc63f";
		}

		Button btnLocal = (Button) findViewById(R.id.btnLocal);
		String title = getString(R.string.localMode);
		String subtitle = getString(R.string.localModeDescription);
		Spannable text = new SpannableString(title + "\n" + subtitle);
		// The spans cover the title only, [0, title.length()). The subtitle after the newline
		// keeps the button's default style. For a 5-character title, characters 0 to 4 are bold,
		// 20dp and accent-coloured.
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		text.setSpan(new AbsoluteSizeSpan(20, true), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		text.setSpan(new ForegroundColorSpan(Color.parseColor(accentColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		btnLocal.setText(text);

		btnLocal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLocalProjectListActivity();
			}
		});

		Button btnRemote = (Button) findViewById(R.id.btnRemote);
		title = getString(R.string.remoteMode);
		subtitle = getString(R.string.remoteModeDescription);
		text = new SpannableString(title + "\n" + subtitle);
		text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		text.setSpan(new AbsoluteSizeSpan(20, true), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		text.setSpan(new ForegroundColorSpan(Color.parseColor(accentColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		btnRemote.setText(text);

		btnRemote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRemoteLoginRegisterActivity();
			}
		});

		final String terms_of_use = "prefIsAcceptTermsOfUse";
		boolean isAcceptTermsOfUse = preferences.getBoolean(terms_of_use, false);
		// While the terms are not accepted, the crash flag is left as is. The crash dialog waits
		// for a start after the terms have been accepted.
		if (isAcceptTermsOfUse == false) {

			// Show terms of use.
			Log.i(TAG, "The terms of use are not accepted.");

			// Skipped on recreation, because the fragment manager restores a dialog that is
			// already showing.
			if (savedInstanceState == null) {

				// The prefIsLimited flag is written only for non-Pro builds, and only at a start
				// before the terms are accepted.
				if (!Validator.isVerbTeXPro()) {

					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("prefIsLimited", true);
					editor.apply();
				}

				showTermsOfUseDialog();
			}
		} else {

			// Terms of use are already accepted.
			Log.i(TAG, "The terms of use are already accepted.");

			final String crashed_last_time = "prefCrashedLastTime";
			boolean crashedLastTime = preferences.getBoolean(crashed_last_time, false);
			if (crashedLastTime == true) {

				// The app crashed last time.
				Log.i(TAG, "App crashed last time.");

				// The flag is removed before the dialog is shown, so each recorded crash is
				// reported once.
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("prefCrashedLastTime");
				editor.apply();

				// Show a dialog about what happened.
				showCrashedLastTimeDialog();
			}
		}

		// On Android 6 or above, we need to ask for runtime permissions and show this to the user.
		// Otherwise, he won't find out what privileges we need, and he could not grant them.
		String[] permissions = {
				Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE };

		// The request runs on every creation while any permission is missing. Its result comes
		// back to onRequestPermissionsResult under the same PERMISSIONS code.
		if (!hasRequiredPermissions()) {
			ActivityCompat.requestPermissions(this, permissions, PERMISSIONS);
		}
	}

	/**
	 * Called to create the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		this.menu = menu;

		// Inflate the proper menu for the chosen theme
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		int appTheme = ThemeUtility.getAppTheme(preferences);

		// The menu resource follows the same theme test as the accent colour.
		if (appTheme == R.style.AppThemeLight) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_verbtex_theme_light, menu);
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_verbtex_theme_dark, menu);
		}
		return true;
	}

	/**
	 * Called when an options item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menuItemHelp:
			showHelp();
			return true;
		case R.id.menuItemOptions: {
			Intent intent = new Intent(this, AppPreferencesActivity.class);
			startActivity(intent);
			return true;
		}
		default:
			// False lets the platform or the superclass handle items not listed here.
			return false;
		}
	}

	/**
	 * Called when the permissions have been answered.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS:
			for (int grantResult : grantResults) {
				// PERMISSION_GRANTED is 0. The first non-zero result shows one toast and stops. An
				// empty grantResults array skips the loop and logs "Granted".
				if (grantResult != 0) {
					Log.i(TAG, "Refused");
					Toast.makeText(getApplicationContext(), R.string.errorNotGranted, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			Log.i(TAG, "Granted");
			break;
		default:
			break;
		}
	}
}
