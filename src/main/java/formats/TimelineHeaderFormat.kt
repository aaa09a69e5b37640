package formats

import java.text.SimpleDateFormat

/** Month-and-year format of the timeline headers, made on first use with the locale of that moment. */
var timelineHeaderFormat: SimpleDateFormat? = null
