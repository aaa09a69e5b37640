/*
 * Iterates an IndexedSource by ascending position, rechecking size() on each hasNext.
 */
package app.collections

class IndexedIterator(val source: IndexedSource<Any>) : Iterator<Any> {
    var index: Int = 0

    override fun hasNext(): Boolean {
        return index < source.size()
    }

    override fun next(): Any {
        return source[index++]
    }
}
