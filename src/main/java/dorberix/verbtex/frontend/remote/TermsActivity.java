/*
 * Shows the terms layout with an up arrow in the action bar that closes the screen the same way
 * the back key does.
 */
package dorberix.verbtex.frontend.remote;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.BaseActivity;

/**
 * Shows the terms of use of the cloud service, which the register tab asks to accept.
 */
public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);

        final ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar returns null when the theme has no action bar, and then no arrow is
        // shown.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the arrow is handled here; every other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
