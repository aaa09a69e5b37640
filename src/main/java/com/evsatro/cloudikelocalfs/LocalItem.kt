/*
 * LocalItem describes one local filesystem entry by name, path, kind, modification time and size,
 * and compares items by value across all of those fields plus rights. The nested FileType enum
 * lists the kinds an entry can have, and its MimeTypeMapper picks a kind from a MIME string.
 */
package com.evsatro.cloudikelocalfs

class LocalItem(
    val name: String,
    val path: String,
    val type: FileType,
    val modified: Long,
    val size: Long
) {
    /**
     * rights is not a constructor parameter, so every instance starts with the same value; it
     * still takes part in equals, hashCode and toString.
     */
    val rights: String = ""

    /**
     * Two separately built items with the same constructor arguments compare equal, because every
     * property is checked by value and only the first mismatch short-circuits.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalItem) return false
        if (name != other.name) return false
        if (path != other.path) return false
        if (type != other.type) return false
        if (modified != other.modified) return false
        if (size != other.size) return false
        if (rights != other.rights) return false
        return true
    }

    /**
     * Uses the same fields in the same order as equals, folding each in with the multiplier 31, so
     * equal items always hash alike and can serve as set or map keys.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + modified.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + rights.hashCode()
        return result
    }

    override fun toString(): String =
        "LocalItem(name=$name, path=$path, type=$type, modified=$modified, size=$size, rights=$rights)"

    enum class FileType {
        IMAGE, VIDEO, AUDIO, TEXT, APPLICATION,
        DIR, PREVIOUS, OTHER, FILE;

        object MimeTypeMapper {
            @JvmStatic
            fun fromMimeType(mime: String?): FileType = when {
                mime == null -> OTHER
                mime.isBlank() -> DIR
                mime.startsWith("image") -> IMAGE
                mime.startsWith("video") -> VIDEO
                mime.startsWith("application") -> APPLICATION
                mime.startsWith("audio") -> AUDIO
                mime.startsWith("text") -> TEXT
                else -> OTHER
            }
        }
    }
}
