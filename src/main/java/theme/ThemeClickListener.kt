/*
 * Handles theme-screen taps: param 0 navigates back through the fragment, and any other value
 * applies the light theme.
 */
package theme

import android.view.View
import com.evsatro.evsatro.ui.more.settings.theme.ThemeFragment

class ThemeClickListener(val fragment: ThemeFragment,val param: Int ) : View.OnClickListener{
    override fun onClick(v: View?) {
        when(param){
            0 ->{
                fragment.navigateBackSafely()
            }
            else ->{
                fragment.setLightTheme()
            }

        }
    }
}
