/*
 * Pairs a contact's phone-or-email with a display name. Equality and hashing use both fields, so
 * two contacts are equal only when both fields match.
 */
package app.navargs

class ContactInfo(
    val phoneOrEmail: String,
    val name: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ContactInfo) return false

        if (phoneOrEmail != other.phoneOrEmail) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        // Builds the hash as 31 * hash(phoneOrEmail) + hash(name), which covers the same two
        // fields equals checks.
        var result = phoneOrEmail.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        return "ContactInfo(phoneOrEmail=$phoneOrEmail, name=$name)"
    }
}
