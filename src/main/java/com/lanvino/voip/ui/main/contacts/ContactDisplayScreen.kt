/*
 * Shows one contact's details: name, company, photo, presence, phone number rows and IM and email
 * actions, all read from a ContactDisplayPresenter. The screen subscribes to the presenter in
 * onStart and unsubscribes in onStop. In between, presenter events arrive through
 * onPresenterEvent, and each one refreshes only the views it concerns or navigates to another
 * screen. Clicks and menu selections go back to presenter methods, so the screen keeps no contact
 * state of its own beyond its views. Deleting a contact first needs the contacts write permission;
 * the delete confirmation appears once that permission is granted.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanvino.common.customelements.internal.views.Toolbar
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.AbstractCustomizer
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.contact_display_screen_p)
@Menu(R.menu.contact_display_menu)
open class ContactDisplayScreen<Presenter : ContactDisplayPresenter> : AbstractScreen<Presenter>() {
    @InjectView(R.id.contact_display_screen_basic_info)
    private val mBasicInfoHolder: LinearLayout? = null

    @InjectView(R.id.contact_display_screen_company)
    private val mCompany: TextView? = null

    @InjectView(R.id.contact_display_screen_name)
    private val mContactName: TextView? = null

    @InjectView(R.id.contact_display_screen_contact_image)
    private val mContactPhoto: ImageView? = null

    @InjectView(R.id.contact_display_screen_divider)
    private val mDivider: View? = null

    @InjectView(R.id.contact_display_screen_contact_image_holder)
    private val mImageHolder: RelativeLayout? = null

    /**
     * Phone rows are inflated into this container by hand in updatePhoneList instead of through an
     * adapter.
     */
    @InjectView(R.id.contact_display_screen_phones_fake_list)
    private val mPhoneListContainer: LinearLayout? = null

    @InjectView(R.id.contact_display_screen_presence_image)
    private val mPresenceImage: ImageView? = null

    /**
     * Clicks on this button reach onClick, which sends the button id and the matching title id to
     * presenter.sendEmail.
     */
    @Clickable
    @InjectView(R.id.contact_display_screen_send_mail_button)
    private val mSendEmailButton: TextView? = null

    @InjectView(R.id.contact_display_screen_send_mail_title)
    private val mSendEmailTitle: TextView? = null

    @Clickable
    @InjectView(R.id.contact_display_screen_send_im_button)
    private val mSendImButton: TextView? = null

    @InjectView(R.id.contact_display_screen_send_im_title)
    private val mSendImTitle: TextView? = null

    /**
     * Events of any other type are ignored. The payload is cast for each event, and the !! casts
     * mean SHOW_INFO_SHORT, SHOW_INFO_LONG and START_EMAIL_ACTIVITY must carry a non-null String
     * or Intent.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.getType() is ContactDisplayPresenter.Events) {
            val events = event.getType() as ContactDisplayPresenter.Events
            Log.i(TAG, "Presenter Event: " + events.name)
            when (events) {
                ContactDisplayPresenter.Events.SHOW_INFO_SHORT -> toastShort((event.getData() as String?)!!)
                ContactDisplayPresenter.Events.SHOW_INFO_LONG -> toastLong((event.getData() as String?)!!)
                ContactDisplayPresenter.Events.START_EMAIL_ACTIVITY -> startEmailActivity((event.getData() as Intent?)!!)
                ContactDisplayPresenter.Events.CONTACT_UPDATED -> updateScreenData()
                ContactDisplayPresenter.Events.PHOTO_UPDATED -> updatePhoto()
                ContactDisplayPresenter.Events.PRESENCE_UPDATED -> updatePresence()
                // A change to the number list can alter the divider, the menu, the rows and
                // whether the IM and email actions apply, so all of them are refreshed together.
                ContactDisplayPresenter.Events.PHONE_NUMBERS_UPDATED -> {
                    updateDivider()
                    invalidateMenu()
                    updatePhoneList()
                    updateSendImButton()
                    updateSendEmailButton()
                }
                ContactDisplayPresenter.Events.PHONE_SELECT -> showDialog(PHONE_NUMBER_ACTIONS_DIALOG, event.getData() as Bundle?)
                ContactDisplayPresenter.Events.SHOW_IM_CONVERSATION -> mCoordinator.flow(event.getData() as Bundle?)
                        .goTo(EScreenList.CONVERSATION)
                ContactDisplayPresenter.Events.SHOW_DIALER -> mCoordinator.flow(event.getData() as Bundle?)
                        .goTo(EScreenList.DIALER)
                // When this screen is hosted inside a dialog, as with the tablet overlays, going
                // up closes that dialog instead of stepping back in the flow.
                ContactDisplayPresenter.Events.GO_UP -> if (isInsideDialog()) dismissScreenHolderDialog() else coordinator.flow().goUp()
                ContactDisplayPresenter.Events.CALL_ENDED -> dismissDialog(DIALOG_SCREEN_FOR_RESULT)
                else -> {}
            }
        }
    }

    /**
     * The chooser wraps the presenter's intent. If no activity can handle it, a snackbar anchored
     * to the email button reports that no email client is available instead.
     */
    private fun startEmailActivity(intent: Intent) {
        val emailIntent: Intent = Intent.createChooser(intent, getString(R.string.contact_view_button_send_email))
        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivity(emailIntent)
        } else {
            Snackbar.make(mSendEmailButton!!, R.string.tInvalidEmailClient, Snackbar.LENGTH_SHORT).show()
        }
    }

    @MainThread
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Subscribing before start means any events the presenter emits while starting can already
        // reach this screen. The menu is invalidated afterwards so its items reflect the
        // presenter's state after start.
        presenter.subscribe(this)
        presenter.start(bundle)
        invalidateMenu()
    }

    @MainThread
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // After unsubscribing, presenter events no longer reach these views once the screen is
        // stopped.
        presenter.unsubscribe()
    }

    @MainThread
    override fun onNewConfig(bundle: Bundle?) {
        super.onNewConfig(bundle)
        presenter.newConfig(bundle)
    }

    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)
        Log.d(TAG, "onClick: " + v.getId())
        when (v.getId()) {
            R.id.contact_display_screen_send_im_button, R.id.contact_display_screen_send_im_title -> presenter.sendIm()
            R.id.contact_display_screen_send_mail_button, R.id.contact_display_screen_send_mail_title -> presenter.sendEmail()
            // Each phone row carries its position in the presenter's list as an Int tag, set in
            // updatePhoneList, and that position is what the presenter receives.
            R.id.phone_list_item_holder, R.id.phone_list_item_number -> {
                val phoneNumberIdex = v.getTag()
                presenter.phoneSelected(phoneNumberIdex as Int)
            }
            else -> {}
        }
    }

    /**
     * Each contact item is removed when it does not apply; otherwise its enabled or icon state
     * follows the presenter. Example: for a remote contact that is loading, Fav is removed, while
     * Add to native stays but is disabled until loading ends.
     */
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        if (!presenter.shouldDisplayEditContactMenu()) {
            menu.removeItem(R.id.miContactDetailsEdit)
        } else {
            menu.findItem(R.id.miContactDetailsEdit).isEnabled = !presenter.isLoading
        }
        if (!presenter.isRemoteContact) {
            menu.removeItem(R.id.miContactDetailsAddToNative)
        } else {
            menu.findItem(R.id.miContactDetailsAddToNative).isEnabled = !presenter.isLoading
        }
        if (presenter.isRemoteContact) {
            menu.removeItem(R.id.miContactDetailsFav)
        }
        if (!presenter.shouldDisplayDeleteContactMenu()) {
            menu.removeItem(R.id.miContactDetailsDelete)
        }
        // The favorite icon is chosen from the current isFavorite value, so it has to be redrawn
        // after every toggle.
        if (presenter.canDisplayFavoriteToggle()) {
            if (presenter.isFavorite) {
                menu.findItem(R.id.miContactDetailsToggleFavorite).setIcon(R.drawable.btn_favorite_selected)
            } else {
                menu.findItem(R.id.miContactDetailsToggleFavorite).setIcon(R.drawable.btn_favorite_unselected)
            }
        } else {
            menu.removeItem(R.id.miContactDetailsToggleFavorite)
        }
    }

    @MainThread
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.getItemId()) {
            R.id.miContactDetailsAddToNative -> {
                Log.d(TAG, "Append LDAP contact to native handler")
                // The capacity of 3 matches the three entries put below: the add action, the LDAP
                // contact type and the presenter nickname as the contact id.
                val bundle = Bundle(3)
                bundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.LDAP)
                bundle.putString("CONTACT_ID", presenter.nickname)
                goToContactEdit(bundle)
                return true
            }

            R.id.miContactDetailsDelete -> {
                // If the permission is already held, the confirmation shows at once. Otherwise
                // onRequestPermissionsResult shows it when a grant for request code 142 comes
                // back.
                if (checkOrRequestContactsPermission(142)) {
                    showDialog(DELETE_CONTACT_DIALOG)
                }
                return true
            }

            R.id.miContactDetailsEdit -> {
                goToContactEdit(presenter.editContactBundle)
                return true
            }

            R.id.miContactDetailsToggleFavorite -> {
                presenter.toggleFavorite()
                // invalidateMenu makes updateMenuItems run again, so the toggle icon picks up the
                // new favorite state.
                invalidateMenu()
                return true
            }
        }
        return super.onMenuItemClick(menuItem)
    }

    /**
     * In tablet mode the edit screen opens as an overlay dialog over this screen; otherwise the
     * flow navigates to it as a full screen.
     */
    protected fun goToContactEdit(bundle: Bundle) {
        if (isInTabletMode()) {
            showDialog(CONTACT_EDIT_OVERLAY, bundle)
        } else {
            mCoordinator.flow(bundle).goTo(EScreenList.CONTACT_EDIT)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun getPresenterClass(): Class<Presenter> {
        // The cast is unchecked and always returns the base presenter class, so a subclass that
        // binds a narrower Presenter type gets that type only by overriding this.
        return ContactDisplayPresenter::class.java as Class<Presenter>
    }

    /**
     * CONTACT_UPDATED refreshes only the title and the name and company; the photo, presence and
     * numbers have their own events.
     */
    protected open fun updateScreenData() {
        updateTitle()
        updateBasicInfo()
    }

    private fun updateBasicInfo() {
        // TextUtils.isEmpty treats null as empty, so a missing name or company hides its view
        // instead of showing a blank line.
        mContactName!!.setText(presenter.displayName)
        setViewVisibility(mContactName, !TextUtils.isEmpty(presenter.displayName))
        mCompany!!.setText(presenter.company)
        setViewVisibility(mCompany, !TextUtils.isEmpty(presenter.company))
    }

    private fun updatePhoto() {
        // A null photo leaves whatever image is already shown in place.
        if (presenter.contactPhoto != null) {
            mContactPhoto!!.setImageBitmap(presenter.contactPhoto)
        }
    }

    private fun updatePresence() {
        // A null presence icon hides the image view. The presence note goes into the toolbar
        // subtitle, and the toolbar is asserted to exist.
        val presenceIcon: Drawable? = presenter.presenceIcon
        mPresenceImage!!.setImageDrawable(presenceIcon)
        setViewVisibility(mPresenceImage, presenceIcon != null)
        val currentToolbar: Toolbar? = toolbar
        currentToolbar!!.setSubtitle(presenter.presenceNote)
    }

    private fun updateSendImButton() {
        setViewVisibility(mSendImButton, presenter.isSendImButtonVisible)
        setViewVisibility(mSendImTitle, presenter.isSendImButtonVisible)
    }

    private fun updateSendEmailButton() {
        setViewVisibility(mSendEmailButton, presenter.isSendMailButtonVisible)
        setViewVisibility(mSendEmailButton, presenter.isSendMailButtonVisible)
        setViewVisibility(mSendEmailTitle, presenter.isSendMailButtonVisible)
        // The email button shows the contact's address as its text.
        mSendEmailButton!!.setText(presenter.email)
    }

    private fun updateDivider() {
        setViewVisibility(mDivider, presenter.isDividerVisible)
    }

    private fun updatePhoneList() {
        // The rows are rebuilt from scratch each time, so stale rows never remain after the number
        // list changes.
        mPhoneListContainer!!.removeAllViews()
        val inflater = LayoutInflater.from(getActivity())
        val phoneNumbers: List<ContactDisplayPresenter.PhoneNumberHolder> = presenter.phoneNumberHolders
        val phoneNumbersSize = phoneNumbers.size
        for (i in 0 until phoneNumbersSize) {
            val listItem: RelativeLayout = inflater.inflate(R.layout.phone_list_item, mPhoneListContainer, false) as RelativeLayout
            val typeTextView: TextView = listItem.findViewById(R.id.phone_list_item_type)
            val numberTextView: TextView = listItem.findViewById(R.id.phone_list_item_number)
            // The row index is the tag onClick reads back. Example: with two numbers the rows are
            // tagged 0 and 1, and tapping the second calls phoneSelected(1).
            listItem.setTag(Integer.valueOf(i))
            listItem.setOnClickListener(this)
            val holder: ContactDisplayPresenter.PhoneNumberHolder = phoneNumbers.get(i)
            typeTextView.setText(holder.type)
            numberTextView.setText(holder.number)
            // A fresh customizer is fetched for each row and applied to it before the row is
            // added, so every inflated row gets the same customization.
            val customizer: AbstractCustomizer = BriaGraph.abstractCustomizerFactory.getCustomizer(ViewGroup::class.java)
            customizer.setTarget(listItem)
            customizer.applyChanges()
            mPhoneListContainer.addView(listItem)
        }
    }

    /**
     * Builds the dialog for a given type id; ids this screen does not know go to the base class.
     */
    override fun createDialog(type: Int, bundle: Bundle?): Dialog? {
        if (type == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(getActivity())
                    .screen(EScreenList.CONTACT_EDIT)
                    .style(4)
                    .bundle(bundle)
                    .build()
        }
        if (type == DELETE_CONTACT_DIALOG) {
            // The dialog cannot be cancelled, so the user must answer. Yes hands deletion to the
            // presenter, and No only dismisses the dialog.
            return AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.tAreYouSureDialog))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.tYes)) { dialog: DialogInterface?, which: Int -> presenter.handleDeleteContact() }
                    .setNegativeButton(getString(R.string.tNo), DialogInterface.OnClickListener { di, id -> di.dismiss() })
                    .create()
        }
        if (type == PHONE_NUMBER_ACTIONS_DIALOG) {
            return ScreenHolderDialog.builder(getActivity())
                    .screen(EScreenList.PHONE_ACTION_SELECT)
                    .bottomSheet()
                    .bundle(bundle)
                    .build()
        }
        return super.createDialog(type, bundle)
    }

    /**
     * The title is the presenter's display name and may be null while nothing is loaded.
     */
    override fun getTitle(): String? {
        return presenter.displayName
    }

    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        // The presenter writes its current contact info into the state bundle first, then the base
        // class adds its own state.
        presenter.getCurrentContactInfo(stateBundle)
        super.onSaveState(stateBundle)
    }

    /**
     * Null views are skipped. GONE, unlike INVISIBLE, also frees the space the view took in the
     * layout.
     */
    private fun setViewVisibility(view: View?, visible: Boolean) {
        if (view != null) {
            view.setVisibility(if (visible) View.VISIBLE else View.GONE)
        }
    }

    /**
     * There are three outcomes: true when the permission is already held; false with a toast when
     * the user chose never to be asked again; otherwise false after a request is sent under
     * permissionCode.
     */
    private fun checkOrRequestContactsPermission(permissionCode: Int): Boolean {
        if (checkPermission(Manifest.permission.WRITE_CONTACTS)) {
            return true
        }
        if (isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS)) {
            toastLong(getString(R.string.tContactsNoPermission))
            return false
        }
        requestPermission(Manifest.permission.WRITE_CONTACTS, permissionCode, getString(R.string.tPermissionContacts))
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, and only request code 142, sent from the delete menu
        // item, leads to an action here.
        if (grantResults.size > 0 && grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 142) {
                showDialog(DELETE_CONTACT_DIALOG)
            }
        }
    }

    /**
     * The dialog type ids are only passed to showDialog and compared in createDialog to tell the
     * dialogs apart.
     */
    companion object {
        private val TAG: String = "ContactDisplayScreen"
        private val PHONE_NUMBER_ACTIONS_DIALOG = 11337729
        private val CONTACT_EDIT_OVERLAY = 13500417
        private val DELETE_CONTACT_DIALOG = 13631489
    }
}
