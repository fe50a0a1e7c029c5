/*
 * Adapts a DOM NodeList to a Kotlin Iterable.
 */
package com.lanvino.common.kotlin

import org.w3c.dom.Node
import org.w3c.dom.NodeList

internal class NodeListIterable(private val nodeList: NodeList) : Iterable<Node> {
    /**
     * Each call starts a fresh pass.
     */
    override fun iterator(): Iterator<Node> = NodeListIterator(nodeList)
}
