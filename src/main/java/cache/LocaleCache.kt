package cache

import java.text.DateFormat

/**
 * Date formats built for the current language; App drops them when the language changes.
 */
object LocaleCache {
    var dateFormat: DateFormat? = null
    var dateTimeFormat: DateFormat? = null
    var dayFormat: DateFormat? = null
    var monthFormat: DateFormat? = null
    var yearFormat: DateFormat? = null
    var timeFormat: DateFormat? = null
}
