package com.lanvino.voip.ui.wizard

/**
 * One page of the what's new screen: an image resource, a title and a description.
 */
class WhatsNewInfo(val imageResId: Int, val title: String, val description: String, val isViewed: Boolean)
