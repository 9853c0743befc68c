/*
 * Sets up a two-tab help screen: onCreate loads the help layout, turns on the action bar's up
 * button and fills a FragmentTabHost with the HelpGeneralActivity and HelpVerbnoxActivity
 * fragments, taking their tab labels from string resources. The options menu is inflated empty
 * before initSpinner from BaseActivity runs, and the up button is handled as a back press.
 */
package dorberix.verbtex.frontend;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTabHost;

import dorberix.verbtex.R;

/**
 * @brief Help activity.
 *
 * Shows the general help and the Verbnox commands in two tabs.
 *
 */
public class HelpActivity extends BaseActivity {

    /**
     * Hosts the help fragments HelpGeneralActivity and HelpVerbnoxActivity as tabs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);

        FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup has to run before any addTab call, because it ties the host to this activity's
        // fragment manager and to android.R.id.tabcontent, where the selected tab's fragment is
        // placed.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        tabHost.addTab(tabHost.newTabSpec("tabHelpGeneral").setIndicator(getString(R.string.helpGeneral)), HelpGeneralActivity.class, null);
        tabHost.addTab(tabHost.newTabSpec("tabHelpVerbnox").setIndicator(getString(R.string.helpVerbnox)), HelpVerbnoxActivity.class, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        getMenuInflater().inflate(R.menu.menu_empty, menu);

        initSpinner();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up button enabled in onCreate behaves like the back key, and every other item is
            // passed to the base class.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
