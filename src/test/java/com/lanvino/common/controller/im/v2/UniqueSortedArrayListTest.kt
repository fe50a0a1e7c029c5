/*
 * Checks a list that keeps its elements in comparator order and stores each one once, using a
 * small data class compared on its time alone. Value equality, not the comparator, decides what
 * counts as a duplicate.
 */
package com.lanvino.common.controller.im.v2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The conversation's message list: kept in comparator order, each message once. */
class UniqueSortedArrayListTest {
    private data class Msg(val time: Int, val id: String)

    private val byTime = Comparator<Msg> { a, b -> a.time.compareTo(b.time) }

    @Test
    fun messagesStaySortedAndUnique() {
        val list = UniqueSortedArrayList(arrayOf<Msg>(), byTime)
        list.addAll(listOf(Msg(3, "c"), Msg(1, "a"), Msg(2, "b"), Msg(1, "a")))
        // The repeated Msg(1, "a") appears once, and the rest come back in time order 1, 2, 3.
        assertEquals(listOf("a", "b", "c"), list.iterator().asSequence().map { it.id }.toList())
    }

    @Test
    fun sameTimeDifferentMessagesAreBothKept() {
        val list = UniqueSortedArrayList(arrayOf<Msg>(), byTime)
        list.add(Msg(5, "x"))
        list.add(Msg(5, "y"))
        // Both messages at time 5 stay because their ids differ, while adding an equal value a
        // second time leaves the size at 2.
        list.add(Msg(5, "y"))
        assertEquals(2, list.size)
        assertTrue(list.contains(Msg(5, "y")))
        // Removing an element that was never added changes nothing.
        list.remove(Msg(9, "z"))
        assertFalse(list.contains(Msg(9, "z")))
        assertEquals(2, list.size)
    }
}
