/*
 * Adapts the shared contact edit form for contacts that are not SIP friends, and shows a progress
 * bar while the presenter saves. onStart tells the presenter whether the contact is SIP, judged
 * only by whether the bundle holds a FRIEND_SIP key. updateScreenData then uses that flag to
 * disable the photo, hide the presence and add-phone controls, swap the company hint for a
 * nickname hint, and add an availability checkbox whose state is pushed to the presenter. The
 * presenter's save start and end events show and hide the progress bar.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.support.annotation.MainThread
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditScreen

@Layout(R.layout.contact_edit_screen_p)
@Menu(R.menu.edit_menu)
class GenbandContactEditScreen : ContactEditScreen<GenbandContactEditPresenter>() {
    companion object {
        private const val TAG = "GenbandContactEditScreen"
    }

    /**
     * Tinted with the brand colour and shown only between HANDLE_SAVE_START and HANDLE_SAVE_END;
     * save events are ignored while it is null.
     */
    @InjectView(R.id.contact_edit_progress)
    @ColorView(fore = ESetting.ColorBrandDefault)
    private var mProgressBar: ProgressBar? = null

    /**
     * Holds the availability checkbox, and at most one, because updateScreenData adds the box only
     * while the container is empty.
     */
    @InjectView(R.id.contact_edit_p_show_availability)
    private var mShowAvailabilityContainer: LinearLayout? = null
    override fun getPresenterClass(): Class<GenbandContactEditPresenter> {
        return GenbandContactEditPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)
        // Base events are already handled by super, so only this presenter's own enum values reach
        // the when.
        if (event.type is GenbandContactEditPresenter.Events) {
            when (event.type as GenbandContactEditPresenter.Events) {
                GenbandContactEditPresenter.Events.HANDLE_SAVE_START -> if (mProgressBar != null) mProgressBar!!.setVisibility(View.VISIBLE)
                GenbandContactEditPresenter.Events.HANDLE_SAVE_END -> if (mProgressBar != null) mProgressBar!!.setVisibility(View.GONE)
            }
        }
    }

    @MainThread
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        if (bundle != null) {
            // Only the key's presence counts, not its value, and a null bundle leaves the
            // presenter's flag as it was.
            presenter.setFriendIsSip(bundle.containsKey("FRIEND_SIP"))
        }
    }

    override fun updateScreenData() {
        super.updateScreenData()
        mUpdating = true
        // SIP friends and invalid screens keep the base form unchanged.
        if (presenter.isValidScreen && !presenter.mFriendIsSip) {
            mContactPhoto!!.setEnabled(false)
            mPresenceExtension!!.visibility = View.GONE
            mPhoneAdd!!.visibility = View.GONE
            mCompanyContainer!!.hint = getString(R.string.contact_edit_hint_nickname)
            // The empty check stops repeated updates from stacking duplicate checkboxes. The
            // presenter gets the initial checked state at once, so it matches the box even if the
            // user never taps it.
            if (mShowAvailabilityContainer!!.childCount == 0) {
                val checkBox = createCheckBoxAvailability()
                presenter.setIsPresenceChecked(checkBox.isChecked)
                checkBox.setOnClickListener { presenter.setIsPresenceChecked(checkBox.isChecked) }
                mShowAvailabilityContainer!!.addView(checkBox)
            }
        }
        mUpdating = false
    }

    /**
     * Starts checked when presenter.havePresence() is true, and is padded on the left side only,
     * by spacing_normal.
     */
    private fun createCheckBoxAvailability(): CheckBox {
        val box = CheckBox(activity)
        box.setButtonDrawable(R.drawable.friend_check_box)
        box.isChecked = presenter.havePresence()
        box.text = getString(R.string.contact_edit_checkbox_show_availability)
        box.textSize = resources.getDimension(R.dimen.text_size_ultra_micro)
        box.setPadding(resources.getDimensionPixelSize(R.dimen.spacing_normal), 0, 0, 0)
        return box
    }
}
