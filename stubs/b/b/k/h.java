// Stand-in for the obfuscated AppCompat activity base class (AppCompat is not served here):
// an Activity whose q() hands out the action bar, with e() to hide it.
package b.b.k;

import android.app.ActionBar;
import android.app.Activity;

public class h extends Activity {

    /**
     * Wraps the platform ActionBar, not an AppCompat one. e() does nothing when there is none.
     */
    public a q() {
        return new a(getActionBar());
    }

    public static class a {
        private final ActionBar actionBar;

        a(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        public void e() {
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }
}
