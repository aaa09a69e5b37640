/*
 * Sets a view's bounds through a platform call and stops trying for good once the call is missing.
 */
package viewcompat;

import android.annotation.SuppressLint;
import android.view.View;

public class ViewLayoutHelper extends ViewMatrixHelper
{
    public static boolean layoutSupported = true;

    @SuppressLint("NewApi")
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom)
    {
        if(layoutSupported) {
            try {
                view.setLeftTopRightBottom(left, top, right, bottom);
            } catch (NoSuchMethodError e) {
                // The flag is static, so one failure disables the call for every instance.
                layoutSupported = false;
            }
        }
    }
}
