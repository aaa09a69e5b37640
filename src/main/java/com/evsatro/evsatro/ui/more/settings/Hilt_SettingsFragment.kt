package com.evsatro.evsatro.ui.more.settings

import com.evsatro.evsatro.ui.BaseFragment

/**
 * The base that Hilt generates for SettingsFragment. The fragment gets nothing injected: its
 * view model has an empty constructor and is made by the default factory. So no component is
 * attached here, and the class only names the fragment's base.
 */
abstract class Hilt_SettingsFragment : BaseFragment()
