/*
 * Gives the app its own NavController type, built from a Context, with no added behavior.
 */
package app.navigation

import android.content.Context
import androidx.navigation.NavController

class AppNavController(context: Context) : NavController(context)
