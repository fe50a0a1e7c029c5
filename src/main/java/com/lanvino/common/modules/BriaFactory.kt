/*
 * Each invoke runs the given lambda again, so every call builds a new instance.
 */
package com.lanvino.common.modules

/**
 * Base of the graph's factories: BriaGraph invokes one to build its part.
 */
internal open class BriaFactory<T>(private val create: () -> T) : () -> T {
    override fun invoke(): T = create()
}
