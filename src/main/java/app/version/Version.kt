/*
 * Fixed version 1.7.21. Its three parts are packed into one integer, and comparison, equality and
 * hashing all use that integer.
 */
package app.version

/** Представляет версию вида `major.minor.patch`.*/
class Version : Comparable<Version> {

    /**
     * Each part takes 8 bits of code: (1 shl 16) or (7 shl 8) or 21 = 67349.
     */
    val major: Int = 1
    val minor: Int = 7
    val patch: Int = 21

    // ---- Производные поля ----
    val code: Int = (major shl 16) or (minor shl 8) or patch

    /**
     * Parts above 255 would overlap the next part's bits in code, so construction fails with
     * IllegalArgumentException.
     */
    init {
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }
    }

    companion object {
        /** Текущая версия.  */
        @JvmField
        val CURRENT: Version = Version()
    }

    override fun toString(): String = "$major.$minor.$patch"

    /**
     * Because code is at most 0xFFFFFF, the subtraction cannot overflow.
     */
    override fun compareTo(other: Version): Int = code - other.code

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val o = (other as? Version) ?: return false
        // Equal codes mean equal parts, which stays true while the range check holds.
        return code == o.code
    }

    override fun hashCode(): Int = code
}
