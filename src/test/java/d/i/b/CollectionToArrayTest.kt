package d.i.b

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CollectionToArrayTest {

    @Test
    fun copiesElementsInOrder() {
        assertArrayEquals(arrayOf<Any?>("a", "b", "c"), listOf("a", "b", "c").toArray())
        assertEquals(0, emptyList<String>().toArray().size)
    }

    @Test
    fun fillsAndReturnsABigEnoughArray() {
        val array = arrayOf<String?>("x", "x", "x", "x")
        assertSame(array, listOf("a", "b").toArray(array))
        assertArrayEquals(arrayOf("a", "b", null, "x"), array)
        val grown = listOf("a", "b", "c").toArray(arrayOfNulls<String>(1))
        assertArrayEquals(arrayOf("a", "b", "c"), grown)
    }
}
