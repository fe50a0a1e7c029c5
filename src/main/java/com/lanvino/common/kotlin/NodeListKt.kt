/*
 * Lets Kotlin loop over a NodeList; Java sees class NodeListKt.
 */
@file:JvmName("NodeListKt")

package com.lanvino.common.kotlin

import org.w3c.dom.Node
import org.w3c.dom.NodeList

fun NodeList.asIterable(): Iterable<Node> = NodeListIterable(this)
