package version

/**
 * A dotted version name such as "6.4.1", ordered part by part as numbers ("6.10" is above
 * "6.9"); a missing part counts as 0 and a part's non-digit tail is ignored ("2-beta" is 2).
 */
class AppVersion(val value: String?) : Comparable<AppVersion> {
    private val parts: List<Int> = value.orEmpty().split('.')
        .map { part -> part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }

    override fun compareTo(other: AppVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val diff = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
