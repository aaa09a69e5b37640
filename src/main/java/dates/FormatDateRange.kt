package dates

import android.text.format.DateUtils
import com.evsatro.evsatro.tool.appContext
import kotlin.math.max
import kotlin.math.min

/**
 * Date range of two timestamps (ms, in either order) as the device writes one, e.g.
 * "3 Mar – 17 Jun 2021"; a single day when both fall on the same day.
 */
fun formatDateRange(start: Long, end: Long): String =
    DateUtils.formatDateRange(
        appContext, min(start, end), max(start, end),
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH
    )
