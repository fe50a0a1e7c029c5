/*
 * Contract for a mutable collection kept in sorted order, with index access, membership tests,
 * sub-ranges and iteration.
 */
package com.lanvino.common.controller.im.v2

interface SortedMutableList<T> : Iterable<T> {
    fun clear()

    val size: Int

    fun add(element: T)

    fun addAll(elements: List<T>)

    fun remove(element: T)

    operator fun get(index: Int): T

    operator fun contains(element: T): Boolean

    fun subList(from: Int, to: Int): List<T>
}
