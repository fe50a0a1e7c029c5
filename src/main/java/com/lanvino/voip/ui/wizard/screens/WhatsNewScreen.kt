/*
 * Shows a paged tour of what's new inside the wizard. onCreate takes the entries from the
 * presenter, wraps them in a pager adapter, restores the saved page and draws the initial
 * navigation state. Each page change, whether from a swipe or the next and back clicks, reaches
 * onPageSelected, which toggles the back controls and repaints a row of dot indicators. Moving
 * past the last page, or pressing skip all, stores the presenter's setting and moves the wizard
 * flow to the next screen. The current page is written to the state bundle and read back when the
 * screen is created again.
 */
package com.lanvino.voip.ui.wizard.screens

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanvino.common.analytics.Analytics
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.misc.WhatsNewPagerAdapter
import com.lanvino.voip.ui.wizard.presenters.WhatsNewPresenter

@Layout(R.layout.whats_new_layout)
class WhatsNewScreen : AbstractWizardScreen<WhatsNewPresenter>(), ViewPager.OnPageChangeListener {

    companion object {

        /**
         * Bundle key for the page index: onSaveState writes it and onCreate reads it.
         */
        private val WHATS_NEW_INDEX = "WHATS_NEW_INDEX"
        /**
         * Drawable alpha uses a 0 to 255 scale: full marks the dot for the current page, half
         * marks the others.
         */
        val ALPHA_FULL = 255
        val ALPHA_HALF = 127
    }

    @InjectView(R.id.whats_new_pager)
    private var mViewPager: ViewPager? = null

    @InjectView(R.id.whats_new_bottom_container)
    @ColorView(back = ESetting.ColorNavBar, tag = 5)
    private var mBottomContainer: RelativeLayout? = null

    @InjectView(R.id.whats_new_top_container)
    @ColorView(back = ESetting.ColorNavBar, tag = 5)
    private var mTopContainer: RelativeLayout? = null

    @InjectView(R.id.whats_new_indicator)
    private var mIndicator: ViewGroup? = null

    @InjectView(R.id.whats_new_static_title)
    @ColorView(fore = ESetting.ColorSegControl)
    private var mStaticTitle: TextView? = null

    @InjectView(R.id.whats_new_next)
    @ColorView(fore = ESetting.ColorSegControl)
    @Clickable
    private var mNext: ImageView? = null

    @InjectView(R.id.whats_new_circle_next)
    private var mCircleNext: ImageView? = null

    @InjectView(R.id.whats_new_back)
    @ColorView(fore = ESetting.ColorSegControl)
    @Clickable
    private var mBack: ImageView? = null

    @InjectView(R.id.whats_new_circle_back)
    private var mCircleBack: ImageView? = null

    @InjectView(R.id.whats_new_skip_all)
    @ColorView(back = ESetting.ColorNavBar, inv = true)
    @Clickable
    private var mButtonSkipAll: TextView? = null

    private var mWhatsNewData: List<WhatsNewInfo>? = null
    private var mPagerAdapter: WhatsNewPagerAdapter? = null

    /**
     * Page to open on creation; it stays 0 unless the saved bundle holds the key.
     */
    private var index: Int = 0

    override fun getPresenterClass(): Class<out WhatsNewPresenter> {
        return WhatsNewPresenter::class.java
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (null != savedInstanceState && savedInstanceState.containsKey(WHATS_NEW_INDEX)) {
            index = savedInstanceState.getInt(WHATS_NEW_INDEX)
        }

        mWhatsNewData = presenter.data

        mPagerAdapter = WhatsNewPagerAdapter(activity, mWhatsNewData)

        mViewPager!!.adapter = mPagerAdapter
        mViewPager!!.overScrollMode = View.OVER_SCROLL_NEVER
        // Keeps every page built. For example, 4 entries give a limit of 3, so no page is dropped.
        // For 1 or 0 entries the value falls below 1, and ViewPager replaces it with its default.
        mViewPager!!.offscreenPageLimit = mPagerAdapter!!.count - 1
        mViewPager!!.addOnPageChangeListener(this)
        mViewPager!!.currentItem = index
        // Called directly because setting the item the pager already holds, such as page 0 on a
        // fresh start, fires no page-selected callback.
        updateNavigationButtons(mViewPager!!.currentItem)

        if (presenter.shouldShowSkipButton() == false) {
            // INVISIBLE hides the button but keeps its space in the layout.
            mButtonSkipAll!!.visibility = View.INVISIBLE
        }
    }

    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)

        val viewId = v.id
        if (viewId == R.id.whats_new_next) {

            val nextIndex = mViewPager!!.currentItem + 1
            // Next on the last page finishes the tour. For example, with 3 pages, page 2 gives
            // nextIndex 3, which is at least 3, so the tour is left.
            if (nextIndex >= mPagerAdapter!!.count) {
                // propagate the click event to phone activity
                propagateToPhoneActivity()
            } else {
                Analytics.send("whats_new_skip_one", "current_page", mViewPager!!.currentItem - 1)
                BIAnalytics.get().reportUIClick(name)
                // Changing currentItem fires onPageSelected, which refreshes the back controls and
                // the dots.
                mViewPager!!.currentItem = mViewPager!!.currentItem + 1
            }

        } else if (viewId == R.id.whats_new_back) {
            // The back controls are hidden on page 0, so this runs from page 1 onward.
            mViewPager!!.currentItem = mViewPager!!.currentItem - 1
        } else if (viewId == R.id.whats_new_skip_all) {
            Analytics.send("whats_new_skip_all")
            BIAnalytics.get().reportUIClick(name)
            propagateToPhoneActivity()
        }
    }

    private fun propagateToPhoneActivity() {
        // Both the last-page next click and skip all end here: the setting is stored, then the
        // coordinator's flow goes to the next wizard page.
        presenter.storeWhatsNewSetting()
        coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
    }

    @MainThread
    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        // Removing the listener stops page callbacks from reaching a destroyed screen.
        mViewPager!!.removeOnPageChangeListener(this)
    }

    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        stateBundle.putInt(WHATS_NEW_INDEX, mViewPager!!.currentItem)
        super.onSaveState(stateBundle)
    }

    @MainThread
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // Returns true on every back press without changing pages, so the tour is left only
        // through next or skip all.
        return true
    }

    override fun onPresenterEvent(presenterEvent: PresenterEvent) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        updateNavigationButtons(position)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * The parameter shadows the index field; only the page passed in decides the back controls.
     */
    private fun updateNavigationButtons(index: Int) {
        if (index == 0) {
            mBack!!.visibility = View.INVISIBLE
            mCircleBack!!.visibility = View.INVISIBLE
        } else {
            mCircleBack!!.visibility = View.VISIBLE
            mBack!!.visibility = View.VISIBLE
        }

        updateIndicatorState()
    }

    private fun updateIndicatorState() {
        // The first call builds one dot per adapter page. Later calls only restyle the existing
        // dots, so the dot count is fixed when they are first built.
        if (mIndicator!!.childCount == 0) {
            for (i in 0 until mPagerAdapter!!.count) {
                val view = ImageView(activity)

                view.setImageDrawable(getIndicatorDrawable(i))

                val size = resources.getDimensionPixelSize(R.dimen.spacing_micro)
                // Padding of spacing_micro inside a square view that is icon_size_micro on each
                // side.
                AndroidUtils.setPadding(view, size)

                val iconSize = resources.getDimensionPixelSize(R.dimen.icon_size_micro)
                val params = LinearLayout.LayoutParams(iconSize, iconSize)
                mIndicator!!.addView(view, params)
            }
        } else {
            for (i in 0 until mIndicator!!.childCount) {
                val view = mIndicator!!.getChildAt(i) as ImageView

                view.setImageDrawable(getIndicatorDrawable(i))
            }
        }
    }

    private fun getIndicatorDrawable(position: Int): Drawable {
        val drawable = AndroidUtils.getDrawable(activity, R.drawable.circle_indicator)
        // The cast requires circle_indicator to load as a GradientDrawable; any other drawable
        // type throws a ClassCastException.
        val mutableDrawable = drawable as GradientDrawable
        // Uses the presenter's contrast colour for the nav bar, the colour also given to the top
        // and bottom containers.
        mutableDrawable.setColor(presenter.navBarContrastColor)

        // emphasize the current index
        val alpha = if (position == mViewPager!!.currentItem) ALPHA_FULL else ALPHA_HALF
        // Compares against the pager's current item rather than the index passed to
        // updateNavigationButtons, so the emphasised dot follows the page the pager holds.
        mutableDrawable.alpha = alpha
        return mutableDrawable
    }

    override fun getTitle(): String? {
        // Gives no title for this screen.
        return null
    }

}
