package app.callbacks3

import com.evsatro.evsatro.analytics.BaseAnalyticsManager

/**
 * Single shared instance; all behaviour is inherited from BaseAnalyticsManager.
 */
object AnalyticsTracker : BaseAnalyticsManager()
