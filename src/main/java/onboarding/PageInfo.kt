/*
 * Page data for the onboarding screen, with value equality over all three fields. The no-argument
 * constructor gives image 0 and null texts.
 */
package onboarding

class PageInfo(
    @JvmField val imgResId: Int,
    @JvmField val title: String?,
    @JvmField val subtitle: String?
) {
    constructor() : this(0, null, null)

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PageInfo) {
            return false
        }
        if (title != other.title) {
            return false
        }
        if (subtitle != other.subtitle) {
            return false
        }
        return imgResId == other.imgResId
    }

    override fun hashCode(): Int {
        // Nulls count as 0. The result is (titleHash * 31 + subtitleHash) * 31 + imgResId, so a
        // null title and subtitle with imgResId 7 give 7. It uses the same fields as equals, so
        // equal pages hash alike.
        val titleHash = (title?.hashCode() ?: 0) * 31
        val result = (titleHash + (subtitle?.hashCode() ?: 0)) * 31
        return imgResId.hashCode() + result
    }

    override fun toString(): String {
        return "PageInfo(title=" + title + ", subtitle=" + subtitle + ", imgResId=" + imgResId + ')'
    }
}
