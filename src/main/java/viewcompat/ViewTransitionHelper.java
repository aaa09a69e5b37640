/*
 * Sets transition visibility directly on the view, with the same give-up-after-first-failure rule
 * as the other helpers.
 */
package viewcompat;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

public class ViewTransitionHelper extends ViewLayoutHelper
{
    public static boolean transitionVisibilitySupported = true;


    @Override
    @SuppressLint("NewApi")
    public void setTransitionVisibility(View view, int visibility) {
        if (Build.VERSION.SDK_INT == 28) { // API 28 uses the base implementation
            super.setTransitionVisibility(view, visibility);
        } else if (transitionVisibilitySupported) {
            try {
                view.setTransitionVisibility(visibility);
            } catch (NoSuchMethodError e) {
                transitionVisibilitySupported = false;
            }
        }
    }
}
