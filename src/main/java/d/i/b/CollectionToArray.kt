package d.i.b

import java.lang.reflect.Array as JavaArray

private object EmptyArrays {
    val OBJECT = emptyArray<Any?>()
}

fun Collection<*>.toArray(): Array<Any?> {
    val size = this.size
    if (size == 0) return EmptyArrays.OBJECT

    val it = this.iterator()
    if (!it.hasNext()) return EmptyArrays.OBJECT

    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // Grow by about half, stopping just below Int.MAX_VALUE
            var newSize: Int = (i * 3 + 1) ushr 1
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!it.hasNext()) {
            return result.copyOf(i)
        }
    }
}

fun <T> Collection<*>.toArray(array: Array<T?>): Array<T?> {
    val size = this.size
    if (size == 0) {
        if (array.size > 0) array[0] = null
    } else {
        val it = this.iterator()
        if (it.hasNext()) {
            @Suppress("UNCHECKED_CAST")
            var result = if (size <= array.size) array else JavaArray.newInstance(array.javaClass.componentType, size) as Array<T?>
            var i = 0
            while (true) {
                @Suppress("UNCHECKED_CAST")
                result[i++] = it.next() as T
                if (i >= result.size) {
                    if (!it.hasNext()) return result
                    // Grow by about half, stopping just below Int.MAX_VALUE
                    var newSize: Int = (i * 3 + 1) ushr 1
                    if (newSize <= i) {
                        if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                        newSize = Int.MAX_VALUE - 2
                    }
                    result = result.copyOf(newSize)
                } else if (!it.hasNext()) {
                    if (result === array) {
                        array[i] = null
                        return array
                    }
                    return result.copyOf(i)
                }
            }
        } else {
            if (array.size > 0) array[0] = null
        }
    }
    return array
}
