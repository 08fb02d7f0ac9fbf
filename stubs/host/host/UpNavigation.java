// The host's part: the system's up navigation (Activity.navigateUpTo), which Robolectric leaves
// undone: the screen is finished and its parent brought back, started anew if it is not running.
package host;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class UpNavigation extends ShadowActivity {

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        boolean running = false;
        for (ActivityController<? extends Activity> controller : Host.activities) {
            Activity a = controller.get();
            running |= !a.isFinishing() && a.getClass().getName().equals(upIntent.getComponent().getClassName());
        }
        if (!running) {
            realActivity.startActivity(upIntent);
        }
        realActivity.finish();
        return true;
    }
}
