package com.evsatro.evsatro.ui.more

import com.evsatro.evsatro.ui.OperationsBaseFragment
import photos.action.PhotoAction

/**
 * Base of the More tab's screens: like the photos screens, they show the progress and outcome of
 * the photo operations (the family cloud among them) through OperationsBaseFragment.
 */
open class MoreOpBaseFragment : OperationsBaseFragment<PhotoAction>()
