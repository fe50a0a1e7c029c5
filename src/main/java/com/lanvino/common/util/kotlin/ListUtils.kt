/*
 * Exposes Kotlin collection extensions as static methods so that Java code can pass Function1
 * lambdas. Each method delegates to the standard-library function of the same name. Results come
 * back as a new list or value, and the input is not modified.
 */
package com.lanvino.common.util.kotlin

object ListUtils {
    @JvmStatic fun <E> firstOrNull(iterable: Iterable<E>): E? =
            iterable.firstOrNull()

    /**
     * Returns a new list, so later changes to the source do not show in the result.
     */
    @JvmStatic fun <E> copy(iterable: Iterable<E>): List<E> =
            iterable.toList()

    /**
     * A negative n throws IllegalArgumentException. An n larger than the size returns every
     * element.
     */
    @JvmStatic fun <E> take(iterable: Iterable<E>, n: Int): List<E> =
            iterable.take(n)

    @JvmStatic fun <E> filter(iterable: Iterable<E>, predicate: Function1<E, Boolean>): List<E> =
            iterable.filter(predicate::invoke)

    @JvmStatic fun <E> firstOrNull(iterable: Iterable<E>, predicate: Function1<E, Boolean>): E? =
            iterable.firstOrNull(predicate::invoke)

    @JvmStatic fun <E> firstOrNull(array: Array<E>, predicate: Function1<E, Boolean>): E? =
            array.firstOrNull(predicate::invoke)

    @JvmStatic fun <E, R> map(iterable: Iterable<E>, mapper: Function1<E, R>): List<R> =
            iterable.map { mapper(it) }

    @JvmStatic fun <E> all(array: Array<E>, predicate: Function1<E, Boolean>): Boolean =
            array.all(predicate::invoke)

    @JvmStatic fun all(array: IntArray, predicate: Function1<Int, Boolean>): Boolean =
            array.all{ predicate(it) }

    /**
     * The sort is stable, so elements with equal keys keep their input order.
     */
    @JvmStatic fun <E, R : Comparable<R> > sortedBy(iterable: Iterable<E>, selector: Function1<E, R>): List<E> =
            iterable.sortedBy(selector::invoke)
}
