/*
 * Shows the login and register fragments as two tabs, plus an action-bar menu whose resource
 * follows the app theme. onCreate has to set the content view before it looks up the tab host, and
 * setup has to run before the tabs are added. Creating the options menu stores it and then calls
 * initSpinner; the terms item opens TermsActivity.
 */
package dorberix.verbtex.frontend.remote;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTabHost;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.frontend.BaseFragmentActivity;

/**
 * Hosts the login and register tabs and the terms menu.
 */
public class RemoteLoginRegisterActivity extends BaseFragmentActivity {

    /**
     * This only delegates to the superclass, so no extra state is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.loginregister);
		
		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		// Each tab is identified by its tag and creates its fragment class with a null arguments
		// bundle; login is added first, so it comes first.
		tabHost.addTab(tabHost.newTabSpec("tabLogin").setIndicator(getString(R.string.login)), RemoteLoginActivity.class, null);
		tabHost.addTab(tabHost.newTabSpec("tabRegister").setIndicator(getString(R.string.register)), RemoteRegisterActivity.class, null);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept in the inherited field before initSpinner runs below.
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        if(ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(this)) == R.style.AppThemeLight) {
            // The light theme gets the light menu resource; any other theme value gets the dark
            // one.
            getMenuInflater().inflate(R.menu.menu_cloud_terms_theme_light, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_cloud_terms_theme_dark, menu);
        }

        initSpinner();

        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

        // Terms and home are consumed here. Home acts as back. Every other item falls through to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.menuItemTerms:
                showTerms();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
	}

    private void showTerms() {

        startActivity(new Intent(this, TermsActivity.class));
    }

}
