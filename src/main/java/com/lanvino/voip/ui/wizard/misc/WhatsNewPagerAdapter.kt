/*
 * Pager adapter that inflates one what's new page per entry and uses the inflated view itself as
 * the page key, so adding, matching and removing pages all go through that view.
 */
package com.lanvino.voip.ui.wizard.misc

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo

/**
 * Builds one what's new page (image, title, description) per entry.
 */
class WhatsNewPagerAdapter(private val context: Context, private val pages: List<WhatsNewInfo>?) : PagerAdapter() {

    /**
     * A null list counts as zero pages, so the pager never asks for a page and the !! below is
     * never reached with null.
     */
    override fun getCount(): Int = pages?.size ?: 0

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val info = pages!![position]
        val page = LayoutInflater.from(context).inflate(R.layout.whats_new_page, container, false)
        page.findViewById<ImageView>(R.id.whats_new_page_image)!!.setImageResource(info.imageResId)
        page.findViewById<TextView>(R.id.whats_new_page_title)!!.text = info.title
        page.findViewById<TextView>(R.id.whats_new_page_description)!!.text = info.description
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    /**
     * The identity check works because instantiateItem returns the very view it added to the
     * container.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item
}
