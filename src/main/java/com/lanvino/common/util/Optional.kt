/*
 * Wraps a value that may be absent in a non-null object. The constructor is private, so instances
 * come only from the companion's factories, and every absent Optional is one shared instance.
 */
package com.lanvino.common.util

/**
 * A value that may be missing; unlike a null it can travel through RxJava streams.
 */
class Optional<T : Any> private constructor(private val mValue: T?) {

    val hasValue: Boolean
        get() = mValue != null

    /** The value; reading it when it is missing throws [NoSuchElementException]. */
    val value: T
        get() = mValue ?: throw NoSuchElementException("Optional has no value")

    /** The value, or null when it is missing. */
    fun asNullable(): T? = mValue

    companion object {
        /**
         * One instance serves every type: it holds no value, so the unchecked cast in missing()
         * never hands out a T of the wrong type.
         */
        private val MISSING = Optional<Any>(null)

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T : Any> missing(): Optional<T> = MISSING as Optional<T>

        /** An Optional holding the value, which must not be null. */
        @JvmStatic
        fun <T : Any> strict(value: T): Optional<T> = Optional(value)

        @JvmStatic
        fun <T : Any> fromNullable(value: T?): Optional<T> = if (value == null) missing() else Optional(value)
    }
}
