/*
 * Finds every position by binary search under comp. Elements that tie under comp may coexist, but
 * an element equal by == to one already stored is not added. containsElement scans the run of
 * comp-equal neighbours to decide this.
 */
package com.lanvino.common.controller.im.v2

/**
 * Very simple implementation of SortedMutableList backed by an ArrayList kept sorted by [comp]; equal elements are stored only once.
 */
internal class UniqueSortedArrayList<T>(elements: Array<out T>, private val comp:Comparator<T>): SortedMutableList<T> {
    /**
     * Copied as given, not sorted: later binary searches assume the initial elements are already
     * in comp order.
     */
    private val list = ArrayList(elements.toList())

    override fun subList(from: Int, to:Int) = list.subList(from,to)
    override fun clear() = list.clear()

    override val size: Int get() = list.size

    override fun addAll(elements: List<T>) = elements.forEach { add(it) }

    /**
     * Inserts at the search hit or at the insertion point -(index+1): adding 4 to [1,3,5] gets -3,
     * so it goes in at index 2, giving [1,3,4,5]; adding 3 again is skipped.
     */
    override fun add(element: T) {
        val index = findIndex(element)
        if(!containsElement(  index, element))
            list.add(if (index >= 0) index else -(index + 1), element)
    }

    override fun remove(element: T) {
        // Removes the entry the binary search lands on; nothing happens when no entry compares
        // equal under comp.
        val index = findIndex(element)
        if (index >= 0)
            list.removeAt(index)
    }


    override fun get(index: Int): T = list[index]

    override fun contains(element: T): Boolean {
        val index = findIndex(element)
        return containsElement(index, element)
    }

    private fun containsElement(  index: Int, element: T): Boolean {
        return (index >= 0 && element == list[index]) || ((findEquals(index+1, element, 1))) || findEquals(index-1, element, -1)
    }

    override fun iterator(): Iterator<T> = list.iterator()

    private fun findIndex(element: T) = list.binarySearch(element, comp)

    /**
     * Walks from index by indexStep while neighbours still compare equal under comp. Returns true
     * on the first == match, and false at a bound or at a comp-different element.
     */
    private fun findEquals(index: Int, element: T, indexStep: Int): Boolean {
        var i = index
        while (true){
            if(i < 0 || size <= i || comp.compare(element,list[i]) != 0 ) return false
            if(list[i] == element)
                return true
            i += indexStep
        }
    }
}
