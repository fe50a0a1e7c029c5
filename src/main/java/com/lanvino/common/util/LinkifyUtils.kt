/*
 * isLinksSupportedFor decides whether a message type gets links at all. addLinks links a view's
 * text in place while keeping chosen spans, and transformUrl gives a bare address a scheme.
 */
package com.lanvino.common.util

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.util.Linkify
import android.widget.TextView

/**
 * Web, e-mail and phone links in chat messages.
 */
object LinkifyUtils {

    /** Message types whose text is linked: incoming (0) and outgoing (1) text messages. */
    private val LINKED_MESSAGE_TYPES = setOf(0, 1)

    @JvmStatic
    fun isLinksSupportedFor(context: Context, messageType: Int): Boolean = messageType in LINKED_MESSAGE_TYPES

    /**
     * Links the web addresses, e-mail addresses and phone numbers in the text view's text. Spans of
     * the given types that the text already has (such as mentions) are kept where they are.
     */
    @JvmStatic
    fun addLinks(textView: TextView, keptSpanTypes: Collection<Class<*>>) {
        val text = textView.text
        // Text that is not a Spannable is copied into a SpannableString, which is set back on the
        // view at the end.
        val spannable: Spannable = if (text is Spannable) text else SpannableString(text)
        // Start, end and flags are recorded before linking, so the spans can be put back exactly
        // where they were.
        val kept = keptSpanTypes.flatMap { type ->
            spannable.getSpans(0, spannable.length, type).map { span ->
                KeptSpan(span, spannable.getSpanStart(span), spannable.getSpanEnd(span), spannable.getSpanFlags(span))
            }
        }
        Linkify.addLinks(spannable, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS)
        // Each kept span is set again at its recorded place, so linking cannot drop or move it.
        for (span in kept) {
            spannable.setSpan(span.span, span.start, span.end, span.flags)
        }
        textView.text = spannable
    }

    /** A web address as a URL that can be opened: "www.example.com" gives "http://www.example.com". */
    @JvmStatic
    fun transformUrl(url: String?): String? {
        if (url.isNullOrEmpty() || url.contains("://")) {
            return url
        }
        return "http://$url"
    }

    private class KeptSpan(val span: Any, val start: Int, val end: Int, val flags: Int)
}
