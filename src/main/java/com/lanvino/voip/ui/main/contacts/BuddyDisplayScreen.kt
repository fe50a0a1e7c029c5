/*
 * Shows one contact's details (image, names, company, email, links, softphone, phone numbers and
 * presence) and lets the user edit the display name. Every value shown is read from
 * presenter.screenData by updateUi, updatePhoneList and updatePresence, which run on resume and
 * when the presenter sends DATA_UPDATED or PRESENCE_UPDATED. Presenter events reach
 * onPresenterEvent only between onStart (subscribe) and onStop (unsubscribe). Bundles from a
 * restored state or onNewConfig go through parseBundle, which has the presenter validate them
 * before it loads the buddy. Leaving by back or up hands the trimmed display name to saveChanges,
 * and the account selection result returns through onNewMessage.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.BuddyDisplayScreenPresenter.Events
import com.lanvino.voip.ui.main.contacts.BuddyDisplayScreenPresenter.Events.*
import com.lanvino.voip.ui.main.misc.EScreenList

/**
 * The layout must contain every view id injected below, and the menu supplies the items that
 * updateMenuItems prunes and onMenuItemClick handles.
 */
@Layout(R.layout.view_vcard_screen)
@Menu(R.menu.buddy_display_menu)
@StayUnderKeyboard
class BuddyDisplayScreen : AbstractScreen<BuddyDisplayScreenPresenter>() {

    /**
     * The dialog ids are what createDialog switches on, so the two values must stay distinct.
     */
    companion object {
        private var TAG = "BuddyDisplayScreen"
        private var PHONE_ITEM_ACTIONS_DIALOG_ID = 1
        private var DELETE_BUDDY_DIALOG = 2
    }

    /**
     * These fields are nullable but are dereferenced with !!, so the views must already be
     * injected when super.onCreate returns and before any update method runs.
     */
    @InjectView(R.id.view_vcard_tvContactCompany) private var mCompany: TextView? = null
    @InjectView(R.id.view_vcard_ivContactImage) private var mContactImage: ImageView? = null
    @InjectView(R.id.view_vcard_tvContactNameInfo) private var mContactNameInfo: TextView? = null
    @InjectView(R.id.view_vcard_etDisplayName) private var mDisplayName: EditText? = null
    @InjectView(R.id.view_vcard_tvDisplayName) private var mDisplayNameTitle: TextView? = null
    /**
     * Phone rows are inflated into mListView, while mPhoneContainer and mPhonesDivider only have
     * their visibility toggled.
     */
    @InjectView(R.id.view_vcard_llPhoneContainer) private var mListView: LinearLayout? = null


    /**
     * onClick handles only the IM, email and softphone ids here; the URL and Vccs buttons get
     * their own click and long-click listeners in updateUi.
     */
    @Clickable @InjectView(R.id.view_vcard_ibSendIM) private var mSendIMButton: TextView? = null
    @Clickable @InjectView(R.id.view_vcard_ibSendEmail) private var mSendEmailButton: TextView? = null
    @Clickable @InjectView(R.id.view_vcard_ibSendUrlButton) private var mUrlLinkButton: TextView? = null
    @Clickable @InjectView(R.id.view_vcard_ibSendVccsButton) private var mVccsLinkButton: TextView? = null
    @Clickable @InjectView(R.id.view_vcard_ibCallSoftPhoneButton) private var mSoftphoneButton: TextView? = null

    @InjectView(R.id.view_vcard_phonesDivider) private var mPhonesDivider: View? = null
    @InjectView(R.id.view_vcard_phonesContainer) private var mPhoneContainer: LinearLayout? = null

    @InjectView(R.id.view_vcard_tvUsernameTitle) private var mUsernameTitle: TextView? = null
    @InjectView(R.id.view_vcard_tvSendIM) private var mSendIMTitle: TextView? = null
    @InjectView(R.id.view_vcard_tvSendEmail) private var mSendEmailTitle: TextView? = null
    @InjectView(R.id.view_vcard_tvUrlTitle) private var mUrlLinkTitle: TextView? = null
    @InjectView(R.id.view_vcard_tvVccsTitle) private var mVccsLinkTitle: TextView? = null
    @InjectView(R.id.view_vcard_tvSoftPhoneTitle) private var mSoftphoneTitle: TextView? = null

    @InjectView(R.id.view_vcard_tvUsername) private var mUsername: TextView? = null
    @InjectView(R.id.view_vcard_ivPresenceImage) private var mPresenceIcon: ImageView? = null


    override fun getPresenterClass(): Class<out BuddyDisplayScreenPresenter> {
        return BuddyDisplayScreenPresenter::class.java
    }

    override fun getTitle(): String? {
        return getPresenter().screenTitle
    }

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both buttons have their image at index 2 tinted gray600 once, at creation.
        AndroidUtils.setTintOnTextViewImage(activity, mVccsLinkButton!!, 2, activity.resources.getColor(R.color.gray600))
        AndroidUtils.setTintOnTextViewImage(activity, mSoftphoneButton!!, 2, activity.resources.getColor(R.color.gray600))

        // Only on restore: the subtitle shows the unknown text until updatePresence replaces it,
        // and the saved bundle is parsed again to reload the buddy.
        savedInstanceState?.let {
            toolbar!!.setSubtitle(getString(R.string.tUnknown))
            parseBundle(it)
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast throws if an event carries a type other than Events.
        val eventType = event.type as Events

        when (eventType) {

            DATA_UPDATED -> updateUi()

            PRESENCE_UPDATED -> updatePresence()

            START_ACTIVITY -> {
                activity.startActivity(event.data as Intent)
            }

            SHOW_MESSAGE_SHORT -> {
                toastShort(event.data as String)
            }

            SHOW_MESSAGE_LONG -> {
                // Long messages are dropped unless the screen is resumed, while short messages are
                // always shown.
                if (state === EScreenState.RESUMED) {
                    toastLong(event.data as String)
                }
            }

            SHOW_PHONE_ITEM_ACTIONS_DIALOG  -> {
                this@BuddyDisplayScreen.showDialog(PHONE_ITEM_ACTIONS_DIALOG_ID, event.data as Bundle)
            }

            SHOW_ACCOUNT_SELECTION_DIALOG   -> {
                // The selected account comes back through onNewMessage with ACCOUNT_SELECT as
                // sender.
                this@BuddyDisplayScreen.showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, event.data as Bundle)
            }

            GO_TO_IM_CONVERSATION           -> {
                mCoordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
            }

            GO_UP                           -> {
                // Upward navigation is ignored unless the screen is resumed.
                if (state === EScreenState.RESUMED) {
                    mCoordinator.flow().goUp()
                }
            }

            else                            -> {
                Log.w(TAG, "onPresenterEvent: eventType [$eventType] is not handled!")
            }
        }
    }

    @MainThread
    override fun onNewConfig(newConfig: Bundle?) {
        super.onNewConfig(newConfig)
        newConfig?.let { parseBundle(it) }
    }

    @MainThread
    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)

        presenter.subscribe(this)
    }

    @MainThread
    public override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        if (sender === EScreenList.ACCOUNT_SELECT) {
            // A missing ACCOUNT_ID is passed on to the presenter as -1.
            val accountId = message.getInt("ACCOUNT_ID", -1)
            getPresenter().finishAccountSelectAction(accountId)
        }
    }

    /**
     * There are three outcomes: a null bundle leaves the screen, a valid one loads the buddy, and
     * an invalid one either leaves after a delay or is ignored.
     */
    private fun parseBundle(bundle: Bundle?) {
        if (bundle == null) {
            CrashInDebug.with(TAG, "How did you get a null bundle?")
            this@BuddyDisplayScreen.coordinator.flow().goUp()
        }
        else if(getPresenter().validBundle(bundle)) {
            getPresenter().prepareBuddyData(bundle)
        }
        else {
            // Invalid bundle that came from an upward navigation: leave this screen as well
            val origin = bundle.getString("KEY_ORIGIN", "")
            // A missing KEY_ORIGIN defaults to "", so any invalid bundle without "#goUp()" in its
            // origin is ignored and the screen keeps its current data.
            if(origin.contains("#goUp()")) {
                // The upward navigation is posted with a 50 ms delay instead of being run inside
                // the current callback.
                post(object : Runnable{override fun run() { this@BuddyDisplayScreen.coordinator.flow().goUp() }}, 50)
            }
        }
    }

    @MainThread
    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    @MainThread
    override fun onResume() {
        super.onResume()

        when {
            // If the presenter no longer holds the buddy, the screen leaves after 50 ms without
            // refreshing; otherwise every view is rebuilt from screenData.
            !presenter.getBuddyObjectExists() -> post(object : Runnable {
                override fun run() {
                    this@BuddyDisplayScreen.coordinator.flow().goUp()
                }
            }, 50)
            else -> updateUi()
        }
    }

    @MainThread
    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.view_vcard_ibSendIM -> presenter.sendImButtonClicked()
            R.id.view_vcard_ibSendEmail -> presenter.sendEmailButtonClicked()
            R.id.view_vcard_ibCallSoftPhoneButton -> presenter.callSoftphone()
            // Phone rows carry their PhoneNumber in the view tag, which updatePhoneList sets.
            R.id.view_vcard_screen_phone_item -> {
                val number = view.tag as PhoneNumber
                presenter.phoneItemClicked(number)
            }
        }
    }

    @MainThread
    override fun onBackPressed(goToParent: Boolean): Boolean {
        super.onBackPressed(goToParent)
        // The predicate trims every char up to and including space, control chars too, so "
        // Ann\t" becomes "Ann" before it is saved.
        val newDisplayName = mDisplayName!!.text.toString().trim { it <= ' ' }
        getPresenter().saveChanges(newDisplayName)
        // Changes are saved whatever super returns, and this method always returns false.
        return false
    }

    @MainThread
    override fun onUpNavigationClicked(view: View) {
        // Saving comes before super so the name is stored before navigation begins.
        val newDisplayName = mDisplayName!!.text.toString().trim { it <= ' ' }
        getPresenter().saveChanges(newDisplayName)
        super.onUpNavigationClicked(view)
    }

    private fun updateUi() {
        val data = presenter.screenData

        mContactImage!!.setImageBitmap(data.contactImageBitmap)
        mContactNameInfo!!.text = data.contactNameInfoText
        mUsername!!.text = data.usernameText
        mDisplayName!!.setText(data.displayNameText)
        // Focus is cleared after the text is set so a refresh does not leave the field in an
        // editing state.
        mDisplayName!!.clearFocus()

        // Read-only buddies get a disabled, unfocusable field; in the else branch setting
        // focusable-in-touch-mode to true also makes the view focusable again.
        if (presenter.isReadOnly) {
            mDisplayName!!.isFocusable = false
            mDisplayName!!.isEnabled = false
            mDisplayName!!.isCursorVisible = false
        } else {
            mDisplayName!!.isCursorVisible = true
            mDisplayName!!.isEnabled = true
            mDisplayName!!.isFocusableInTouchMode = true
        }

        mCompany!!.visibility = if (data.companyVisible) View.VISIBLE else View.GONE
        mCompany!!.text = data.companyText

        mSendEmailTitle!!.visibility = if (data.sendEmailFieldVisible) View.VISIBLE else View.GONE
        mSendEmailButton!!.visibility = if (data.sendEmailFieldVisible) View.VISIBLE else View.GONE
        mSendEmailButton!!.text = data.sendEmailButtonText

        mVccsLinkTitle!!.visibility = if (data.vccsFieldVisible) View.VISIBLE else View.GONE
        mVccsLinkButton!!.visibility = if (data.vccsFieldVisible) View.VISIBLE else View.GONE
        mVccsLinkButton!!.text = data.vccsButtonText
        // The listener captures this call's data and is replaced on every updateUi, so a click
        // opens the most recent link text; if no app can handle the intent, nothing happens.
        mVccsLinkButton!!.setOnClickListener {
            val url = data.vccsButtonText
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (AndroidUtils.canHandleIntent(i, activity)) {
                activity.startActivity(i)
            }
        }

        // A long press copies the same text to the clipboard with an empty label and returns true
        // to consume the event.
        mVccsLinkButton!!.setOnLongClickListener(View.OnLongClickListener {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("", data.vccsButtonText)
            clipboard.primaryClip = clip
            toastLong(getString(R.string.tLinkCopiedToClipboard))
            true
        })

        mUrlLinkTitle?.visibility = if (data.urlFieldVisible) View.VISIBLE else View.GONE
        mUrlLinkButton!!.visibility = if (data.urlFieldVisible) View.VISIBLE else View.GONE
        mUrlLinkButton!!.text = data.urlButtonText
        // This works like the Vccs button, but uses urlButtonText for both the click and the
        // long-click copy.
        mUrlLinkButton!!.setOnClickListener {
            val url = data.urlButtonText
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            if (AndroidUtils.canHandleIntent(i, activity)) {
                activity.startActivity(i)
            }
        }

        mUrlLinkButton!!.setOnLongClickListener(View.OnLongClickListener {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("", data.urlButtonText)
            clipboard.primaryClip = clip
            toastLong(getString(R.string.tLinkCopiedToClipboard))
            true
        })

        mSoftphoneTitle!!.visibility = if (data.softphoneFieldVisible) View.VISIBLE else View.GONE
        mSoftphoneButton!!.visibility = if (data.softphoneFieldVisible) View.VISIBLE else View.GONE
        mSoftphoneButton!!.text = data.softphoneButtonText

        // The phone container and its divider are both controlled by the single phonesVisible
        // flag.
        mPhoneContainer!!.visibility = if (data.phonesVisible) View.VISIBLE else View.GONE
        mPhonesDivider!!.visibility = if (data.phonesVisible) View.VISIBLE else View.GONE

        // invalidateMenu runs last so updateMenuItems sees the current isReadOnly value.
        updatePhoneList()
        updatePresence()
        invalidateMenu()
    }

    private fun updatePhoneList() {
        val data = presenter.screenData

        // When phones are hidden, the method returns before removeAllViews, so old rows stay
        // inside the hidden container.
        if (!data.phonesVisible) {
            return
        }

        mListView!!.removeAllViews()

        val inflater = activity.layoutInflater

        // A null list leaves the container empty, because the old rows were already removed.
        if (data.phoneItems == null) {
            return
        }

        for (phoneViewModel in data.phoneItems!!) {
            // With a null root the row's own root layout params are not applied when it is added.
            val phoneItemView = inflater.inflate(R.layout.view_vcard_screen_phone_item, null) as LinearLayout
            phoneItemView.tag = phoneViewModel.number
            // Row clicks go to onClick, which matches them by the view_vcard_screen_phone_item id.
            phoneItemView.setOnClickListener(this)
            val tvType = phoneItemView.findViewById<TextView>(R.id.view_vcard_screen_phone_item_type)
            val tvNumber = phoneItemView.findViewById<TextView>(R.id.view_vcard_screen_phone_item_number)

            tvType.text = phoneViewModel.type
            tvNumber.text = phoneViewModel.number?.number

            mListView!!.addView(phoneItemView)
        }
    }

    private fun updatePresence() {
        val data = presenter.screenData

        // A resource id of 0 means no icon, and the previously shown icon is kept.
        if (data.presenceIconResId != 0) {
            mPresenceIcon!!.setImageResource(data.presenceIconResId)
        }

        // The presence note replaces whatever subtitle is currently set, including the unknown
        // text set on restore.
        toolbar!!.setSubtitle(data.presenceNoteText)
    }

    /**
     * Only the phone action sheet and the delete confirmation are built here; any other id is
     * logged and passed to super.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == PHONE_ITEM_ACTIONS_DIALOG_ID) {
            // The bottom sheet hosts the PHONE_ACTION_SELECT screen with the bundle that came with
            // SHOW_PHONE_ITEM_ACTIONS_DIALOG.
            return ScreenHolderDialog.builder(activity).screen(EScreenList.PHONE_ACTION_SELECT)
                    .bottomSheet().bundle(data).build()
        }
        else if (which == DELETE_BUDDY_DIALOG) {
            val noButtonClicked = DialogInterface.OnClickListener { dialog, id -> dialog.cancel() }
            val builder = AlertDialog.Builder(activity)
            // The dialog is not cancelable, so only Yes, which deletes through the presenter, or
            // No, which cancels, can close it.
            builder.setMessage(getString(R.string.tAreYouSureDialog))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.tYes)) { dialog, id ->
                    presenter.handleDeleteBuddy()
                }
                .setNegativeButton(getString(R.string.tNo), noButtonClicked)
            return builder.create()
        }

        Log.w(TAG, "createDialog: which [$which] is not handled")
        return super.createDialog(which, data)
    }

    override fun updateMenuItems(menu: android.view.Menu, key: String?) {
        super.updateMenuItems(menu, key)

        // Block and unblock actions are not offered on this screen
        menu.removeItem(R.id.miBuddyDetailsBlock)

        menu.removeItem(R.id.miBuddyDetailsUnblock)

        // Read-only buddies also lose the delete item, so the confirmation dialog cannot be
        // reached for them.
        if (presenter.isReadOnly) {
            menu.removeItem(R.id.miBuddyDetailsDelete)
        }
    }

    @MainThread
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.miBuddyDetailsBlock -> {
                presenter.handleBlockAction()
                return true
            }

            // Delete does not act at once; it opens the confirmation built in createDialog.
            R.id.miBuddyDetailsDelete -> {
                this@BuddyDisplayScreen.showDialog(DELETE_BUDDY_DIALOG)
                return true
            }

            R.id.miBuddyDetailsUnblock -> {
                presenter.handleUnblockAction()
                return true
            }
        }

        // Any item not matched above is passed on to super.
        return super.onMenuItemClick(item)
    }
}
