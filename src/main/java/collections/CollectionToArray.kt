/*
 * Copies a collection's elements into an array by walking its iterator, treating size only as a
 * first guess. If the iterator yields fewer elements, the result is trimmed; if it yields more,
 * the array grows by about half each time. toArrayInto reuses the caller's array when it is big
 * enough and writes a null into the slot after the last element, and otherwise allocates an array
 * of the same component type.
 */
package collections

internal object CollectionToArray {
    @JvmField
    val EMPTY = arrayOfNulls<Any?>(0)

    fun toArray(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        // A zero size, or an iterator with nothing to give, returns the shared zero-length EMPTY
        // array rather than a new one.
        if (size == 0) return EMPTY

        val iterator = collection.iterator()
        if (!iterator.hasNext()) return EMPTY

        var result = arrayOfNulls<Any?>(size)
        var i = 0
        while (true) {
            result[i++] = iterator.next()
            if (i >= result.size) {
                if (!iterator.hasNext()) return result
                // grow by about half, capped just below Int.MAX_VALUE
                var newSize = i * 3 + 1 ushr 1
                // With i = 10, newSize is (10*3+1) ushr 1 = 15. The cap applies only when i is so
                // large that this result is not above i, and at the cap itself OutOfMemoryError is
                // thrown.
                if (newSize <= i) {
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    newSize = Int.MAX_VALUE - 2
                }
                result = result.copyOf(newSize)
            } else {
                // With fewer elements than size, the array is trimmed to the count actually read,
                // so reading 3 of a size of 5 gives a three-element copy.
                if (!iterator.hasNext()) return result.copyOf(i)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun toArrayInto(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            // When the collection is empty, only slot 0 of a non-empty given array is set to null,
            // and the rest of it is left untouched.
            if (array.isNotEmpty()) array[0] = null
            return array
        }

        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            if (array.isNotEmpty()) array[0] = null
            return array
        }

        // reuse the given array when it is large enough, else allocate one of the same component type
        var result = if (size <= array.size) array
            else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
        var i = 0
        while (true) {
            result[i++] = iterator.next()
            if (i >= result.size) {
                if (!iterator.hasNext()) return result
                // grow by about half, capped just below Int.MAX_VALUE
                var newSize = i * 3 + 1 ushr 1
                if (newSize <= i) {
                    if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    newSize = Int.MAX_VALUE - 2
                }
                result = result.copyOf(newSize)
            } else {
                if (!iterator.hasNext()) {
                    if (result === array) {
                        // mark the end of the elements in the caller's array
                        array[i] = null
                        return array
                    }
                    return result.copyOf(i)
                }
            }
        }
    }
}
