// Stand-in for appcompat's ActionBarActivity (not served): an Activity with one support ActionBar.
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
    private final ActionBar supportActionBar = new ActionBar();

    /**
     * Never null, unlike appcompat's.
     */
    public ActionBar getSupportActionBar() {
        return supportActionBar;
    }
}
