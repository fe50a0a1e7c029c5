/*
 * Walks a NodeList by index, from zero up to its length.
 */
package com.lanvino.common.kotlin

import org.w3c.dom.Node
import org.w3c.dom.NodeList

internal class NodeListIterator(private val nodeList: NodeList) : Iterator<Node> {
    private var current: Int = 0

    override fun hasNext(): Boolean = current < nodeList.length

    /**
     * Returns the current item, then advances the index.
     */
    override fun next(): Node = nodeList.item(current).also { current++ }
}
