/*
 * A SAX handler that collects each element's text into a buffer. When an amount or currency
 * element ends, it stores the trimmed text into the shared AirTimeSharingData.
 */
package com.lanvino.common.airtimesharing

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads the balance reply (`<amount>` and `<currency>` elements, anywhere in the document) into
 * [data]; element names are matched without regard to case.
 */
class AirTimeSharingDataHandler(private val data: AirTimeSharingData) : DefaultHandler() {

    private val text = StringBuilder()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        // Clearing at each start keeps only the innermost element's text, so a parent's text
        // before a child is dropped.
        text.setLength(0)
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        // The parser may deliver one element's text in several pieces, so they are appended rather
        // than assigned.
        text.append(ch, start, length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        // qName is used when present; otherwise localName is used, as a namespace-aware parser may
        // leave qName empty.
        val name = if (qName.isNullOrEmpty()) localName else qName
        when {
            "amount".equals(name, ignoreCase = true) -> data.amount = text.toString().trim()
            "currency".equals(name, ignoreCase = true) -> data.currency = text.toString().trim()
        }
        // Cleared so that an enclosing element ending later sees only the text that follows this
        // one.
        text.setLength(0)
    }
}
