/*
 * Factory functions for UniqueSortedArrayList, compiled into a Java class named
 * UniqueSortedArrayListKt. One orders elements by their natural Comparable order, and the other by
 * a given comparator.
 */
@file:JvmName("UniqueSortedArrayListKt")

package com.lanvino.common.controller.im.v2

/**
 * The vararg array is copied but not sorted, so callers must pass elements already in order and
 * without duplicates.
 */
fun <T : Comparable<T>>  sortedMutableListOf(vararg elements: T): SortedMutableList<T> {
    val comparator = Comparator<T> { o1, o2 -> compareValues(o1,o2) }
    @Suppress("RemoveExplicitTypeArguments")
    return UniqueSortedArrayList<T>(elements.copyOf(), comparator)
}

fun <T>  sortedMutableListOf(comparator: Comparator<T>, vararg elements: T): SortedMutableList<T> {
    @Suppress("RemoveExplicitTypeArguments")
    return UniqueSortedArrayList(elements.copyOf(), comparator)
}
