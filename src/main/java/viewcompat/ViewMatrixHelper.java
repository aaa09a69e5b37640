/*
 * Maps a matrix between a view's local and global coordinates, giving up on each call separately
 * after its first NoSuchMethodError.
 */
package viewcompat;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.view.View;

public class ViewMatrixHelper extends ViewHelperBase
{
    /**
     * Static and never reset, so after one failure later calls leave the matrix unchanged.
     */
    public static boolean globalMatrixSupported = true;
    public static boolean localMatrixSupported = true;

    @SuppressLint("NewApi")
    public void transformMatrixToGlobal(View view, Matrix globalMatrix)
    {
        if(globalMatrixSupported) {
            try {
                view.transformMatrixToGlobal(globalMatrix);
            } catch (NoSuchMethodError e) {
                globalMatrixSupported = false;
            }
        }
    }

    @SuppressLint("NewApi")
    public void transformMatrixToLocal(View view, Matrix localMatrix)
    {
        // Tracked apart from the global flag, so one missing method does not disable the other.
        if(localMatrixSupported) {
            try {
                view.transformMatrixToLocal(localMatrix);
            } catch (NoSuchMethodError e) {
                localMatrixSupported = false;
            }
        }
    }
}
