/*
 * Provides a single shared BaseAnalyticsManager instance as an object.
 */
package com.evsatro.evsatro.analytics

object AnalyticsTracker : BaseAnalyticsManager()
