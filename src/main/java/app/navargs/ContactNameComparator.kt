/*
 * Sorts contacts by name using case-sensitive String order, so "Zoe" comes before "adam".
 */
package app.navargs

class ContactNameComparator<T : ContactInfo> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(a.name, b.name)
}
