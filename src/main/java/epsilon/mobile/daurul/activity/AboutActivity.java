/*
 * Shows the about layout with the application name as its title, and closes when the action bar
 * home item is pressed.
 */
package epsilon.mobile.daurul.activity;

import android.os.Bundle;
import android.view.MenuItem;

import epsilon.mobile.daurul.R;

/**
 * @class AboutActivity Show application information
 *
 */
public class AboutActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        configureActionBar(getString(R.string.app_name));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            // Home finishes the activity rather than starting another, so the previous screen on
            // the back stack returns; other items go to the default handling.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

}
