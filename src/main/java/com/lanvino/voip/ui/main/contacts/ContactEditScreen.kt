/*
 * Runs a contact editing form: it copies the presenter's contact fields and phone list into views,
 * and sends the user's edits back. Text edits go through one shared watcher into
 * sendScreenContent, which trims every field and passes it to the presenter. The presenter answers
 * with PresenterEvent values, which onPresenterEvent turns into view refreshes, dialogs, photo
 * intents and navigation. Phone rows are inflated into one container, and their child order must
 * match the presenter's phone indexes, because clicks, dialogs and removals all address a row by
 * that index. The mUpdating flag mutes the watcher while the screen writes presenter data into its
 * own fields, and contact permissions are requested before any data is shown.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.annotation.MainThread
import android.support.annotation.MenuRes
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.PopupMenu
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.customelements.internal.AnimationUtils
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.TextWatcherAdapter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.EPhoneTypes
import com.lanvino.voip.ui.main.misc.EScreenList
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.disposables.CompositeDisposable

import java.util.HashMap

/**
 * getPresenterClass always returns ContactEditPresenter cast to the type parameter, so a subclass
 * that binds a narrower presenter type has to override it; updateScreenData is open so subclasses
 * can extend the refresh.
 */
@Layout(R.layout.contact_edit_screen_p)
@Menu(R.menu.edit_menu)
open class ContactEditScreen<Presenter : ContactEditPresenter> : AbstractScreen<Presenter>() {
    companion object {
        /**
         * Maps each phone-type popup item id to a presenter phone type.
         * PhoneTypesPopupClickListener uses containsKey to decide whether a click is a type choice
         * at all, and the CUSTOM entry is sent to a label dialog instead of being applied
         * directly.
         */
        @SuppressLint("UseSparseArrays")
        private val mEPhoneTypesHashMap: HashMap<Int, EPhoneTypes> = object : HashMap<Int, EPhoneTypes>() {
            init {
                put(R.id.phone_type_softphone, EPhoneTypes.SOFTPHONE)
                put(R.id.phone_type_home, EPhoneTypes.HOME)
                put(R.id.phone_type_work, EPhoneTypes.WORK)
                put(R.id.phone_type_mobile, EPhoneTypes.MOBILE)
                put(R.id.phone_type_fax_home, EPhoneTypes.FAX_HOME)
                put(R.id.phone_type_fax_work, EPhoneTypes.FAX_WORK)
                put(R.id.phone_type_pager, EPhoneTypes.PAGER)
                put(R.id.phone_type_main, EPhoneTypes.MAIN)
                put(R.id.phone_type_other, EPhoneTypes.OTHER)
                put(R.id.phone_type_custom, EPhoneTypes.CUSTOM)
            }
        }
        /**
         * Dialog ids passed to showDialog and matched in createDialog; ids that don't match go to
         * the superclass.
         */
        private const val DISCARD_CHANGES_DIALOG = 2
        private const val CUSTOM_PHONE_TYPE_DIALOG = 5
        private const val OVERRIDE_BUDDY_DIALOG = 6
        /**
         * Bundle key that carries the phone row index into the custom-label dialog.
         */
        private const val KEY_INDEX = "KEY_INDEX"
    }

    private val TAG = "ContactEditScreen"

    /**
     * Injected views are read with !! throughout, so they must be bound before onStart first
     * touches them.
     */
    @InjectView(R.id.contact_edit_p_name)
    @Clickable
    protected var mFirstName: EditText? = null
    @InjectView(R.id.contact_edit_p_last_name)
    @Clickable
    protected var mLastName: EditText? = null
    @InjectView(R.id.contact_edit_p_company)
    @Clickable
    protected var mCompany: EditText? = null
    @InjectView(R.id.contact_edit_p_company_container)
    protected var mCompanyContainer: TextInputLayout? = null
    @InjectView(R.id.contact_edit_p_email)
    @Clickable
    protected var mEmail: EditText? = null

    @InjectView(R.id.contact_edit_p_contact_image)
    @Clickable
    protected var mContactPhoto: ImageView? = null

    /**
     * Child i of this container is the row for presenter phone i; updatePhones rebuilds it in that
     * order and every index lookup relies on it.
     */
    @InjectView(R.id.contact_edit_p_phones_container)
    protected var mPhoneNumberContainer: LinearLayout? = null

    @InjectView(R.id.contact_edit_p_phone_add)
    @Clickable
    protected var mPhoneAdd: ImageButton? = null


    @InjectView(R.id.contact_edit_p_presence_extension)
    @Clickable
    protected var mPresenceExtension: TextView? = null


    protected var mUpdating: Boolean = false// allows to skip callback if we update screen ourself

    /**
     * Holds the suggestion subscriptions of softphone number fields; they are only disposed in
     * onDestroy, so they stay alive across onStop.
     */
    private val mCompositeDisposable = CompositeDisposable()

    override fun getPresenterClass(): Class<out Presenter> {
        // Unchecked cast of the fixed presenter class to the generic type.
        return ContactEditPresenter::class.java as Class<out Presenter>
    }

    // ---------------------- LIFECYCLE ------------------------

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState) // before presenter's

    }

    @MainThread
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState) // before presenter's
        // Subscribes first, so the screen is already registered when start runs.
        presenter.subscribe(this)
        presenter.start(savedInstanceState)

        // Only the four fixed fields are attached here; each phone number field gets the same
        // watcher in updateViewsForPhoneNumber.
        mFirstName!!.addTextChangedListener(mTextWatcher)
        mLastName!!.addTextChangedListener(mTextWatcher)
        mCompany!!.addTextChangedListener(mTextWatcher)
        mEmail!!.addTextChangedListener(mTextWatcher)
    }

    @MainThread
    override fun onStop(appIsClosing: Boolean) {
        super.onStop(appIsClosing) // before presenter's

        // After this, edits in the fixed fields no longer reach the presenter until onStart
        // attaches the watchers again.
        presenter.unsubscribe()
        mFirstName!!.removeTextChangedListener(mTextWatcher)
        mLastName!!.removeTextChangedListener(mTextWatcher)
        mCompany!!.removeTextChangedListener(mTextWatcher)
        mEmail!!.removeTextChangedListener(mTextWatcher)
    }

    @MainThread
    override fun onDestroy(appIsClosing: Boolean) {
        super.onDestroy(appIsClosing) // before presenter's
        // Ends every softphone suggestion stream created for phone rows.
        mCompositeDisposable.dispose()
    }

    @MainThread
    override fun onNewConfig(bundle: Bundle?) {
        super.onNewConfig(bundle) // before presenter's
        presenter.newConfig(bundle)
    }

    // --------------------------------------------------------

    private val mTextWatcher = object : TextWatcherAdapter() {
        // Any change in any watched field resends the whole form, not only the field that changed.
        override fun afterTextChanged(s: Editable) {
            if (!mUpdating) {
                sendScreenContent()
            }
        }
    }

    // ---------------------- MENU OPERATIONS ---------------------

    override fun updateMenuItems(menu: android.view.Menu, contentDescription: String?) {
        super.updateMenuItems(menu, contentDescription)
        // Inside a dialog the discard item is removed, but back and up still go through the
        // presenter's dismiss handling.
        if (isInsideDialog) {
            menu.removeItem(R.id.mi_edit_discard)
        }
    }

    override fun onBeforePopupMenuPops(@MenuRes menuID: Int, menu: android.view.Menu) {
        super.onBeforePopupMenuPops(menuID, menu)
        // The photo popup is pruned each time it opens, from the presenter's current flags.
        if (menuID == R.menu.photo_chooser_operations) {
            if (!presenter.isRemovePhotoVisible) {
                menu.removeItem(R.id.photo_chooser_option_remove)
            }
            if (!presenter.isGalleryCameraEnabled) {
                menu.removeItem(R.id.photo_chooser_option_gallery)
                menu.removeItem(R.id.photo_chooser_option_camera)
            }
        }
        if (menuID == R.menu.phone_types) {
            // The softphone type is offered only when the presenter reports it is available.
            if (!presenter.hasSoftPhoneType()) {
                menu.removeItem(R.id.phone_type_softphone)
            }
        }
    }

    @MainThread
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // Discard takes the same presenter path as the back key, so both end in the same
            // dismiss or discard-dialog events.
            R.id.mi_edit_discard -> {
                presenter.handleDismissContactBackKey()
                return true
            }
            R.id.mi_edit_save -> {
                // false means no override; the positive button of the buddy-exists dialog retries
                // with true.
                presenter.handleSaveContact(false)
                return true
            }
            else -> return super.onMenuItemClick(menuItem)
        }
    }

    override fun onPopupMenuItemClick(menuID: Int, menuItem: MenuItem, menuItemId: Int): Boolean {
        if (menuID == R.menu.photo_chooser_operations) {
            when (menuItemId) {
                R.id.photo_chooser_option_remove -> {
                    // Photo removal is left to the presenter; the picture is redrawn when
                    // UPDATE_PHOTO arrives.
                    presenter.removePhoto()
                    return true
                }
                R.id.photo_chooser_option_camera -> {
                    // Camera and gallery only go through the presenter's permission request here;
                    // the intents themselves are launched from the SHOW_CAMERA_OPTIONS and
                    // SHOW_GALLERY_OPTIONS handlers.
                    presenter.requestPhotoPermission(GlobalConstants.GET_CONTACT_PHOTO_CAMERA)
                    return true
                }
                R.id.photo_chooser_option_gallery -> {
                    presenter.requestPhotoPermission(GlobalConstants.GET_CONTACT_PHOTO_GALLERY)
                    return true
                }
            }
        }
        return super.onPopupMenuItemClick(menuID, menuItem, menuItemId)
    }

    // ---------------------- ON CLICK LISTENER ---------------------

    @MainThread
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.contact_edit_p_contact_image -> {
                showPopupMenu(R.menu.photo_chooser_operations, v)
            }
            R.id.contact_edit_p_phone_add -> {
                // The new row arrives through the PHONE_ADDED event.
                presenter.addPhone() // phone type should be chosen by click on it
            }
            R.id.contact_edit_p_presence_extension -> {
                // The selection screen gets a title and the presenter's extension list; its choice
                // comes back through onNewMessage under KEY_ITEM_CLICKED.
                var b = Bundle(2)
                b.putString("KEY_TITLE", getString(R.string.ce_contact_chose_extension))
                b.putStringArrayList("KEY_LIST", presenter.extensionList)
                showScreenForResult(EScreenList.CONTACT_PRESENCE_SELECT, 8, b)
            }
        }
    }

    @MainThread
    override fun onUpNavigationClicked(v: View) {
        // Up and back both defer to the presenter, which decides between a discard prompt and a
        // direct dismiss.
        presenter.handleDismissContactUpKey()
    }

    @MainThread
    override fun onBackPressed(userLogicAllowed: Boolean): Boolean {
        // Returning true consumes back, so the screen closes only when the presenter's dismiss
        // event arrives.
        presenter.handleDismissContactBackKey()
        return true
    }

    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == DISCARD_CHANGES_DIALOG)
            // The dialog can't be cancelled by tapping outside: the positive button forces the
            // dismiss, and the negative one only closes the dialog and keeps the edits.
            return AlertDialog.Builder(activity).setMessage(getString(R.string.tContactEditDiscardMessage)).setCancelable(false)
                    .setPositiveButton(getString(R.string.tContactEditDiscardShort)) { _, _ -> presenter.forceDismissContact() }
                    .setNegativeButton(getString(R.string.tContactEditKeepEditing)) { dialog, _ -> dialog.dismiss() }
                    .create()
        if (which == CUSTOM_PHONE_TYPE_DIALOG) {
            // Without the row index the dialog can't know which phone to relabel, so it is
            // reported through CrashInDebug and no dialog is created.
            if (!data!!.containsKey(KEY_INDEX)) {
                CrashInDebug.with(TAG, "No index key..")
                return null
            }
            val index = data.getInt(KEY_INDEX)
            // A fresh EditText is built for each dialog; its text is only read when the positive
            // button is pressed.
            val editText = EditText(activity)
            return AlertDialog.Builder(activity).setTitle(getString(R.string.tCustomLabelTitle)).setView(editText)
                    .setPositiveButton(R.string.tOk) { _, _ ->
                        presenter.apply {
                            // The trimmed label is stored first, then the row's type label is
                            // redrawn from getPhoneType(index), so it shows the stored label.
                            setCustomSubTypeLabel(index, editText.text.toString().trim { it <= ' ' })
                            getSinglePhoneNumberViewGroup(index)?.also { numberTypeTextView -> getNumberType(numberTypeTextView).text = getPhoneType(index) }
                        }
                    }
                    .setNegativeButton(getString(R.string.tCancel), null)
                    .create()
        }
        if (which == OVERRIDE_BUDDY_DIALOG) {
            // Shown for SHOW_BUDDY_ALREADY_EXISTS_DIALOG; confirming repeats the save with
            // override set to true.
            return AlertDialog.Builder(this.activity)
                    .setMessage(R.string.tBuddyAlreadyExists).setCancelable(false)
                    .setPositiveButton(this.activity.getString(android.R.string.yes)) { _, _ -> presenter.handleSaveContact(true) }
                    .setNegativeButton(this.activity.getString(android.R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                    .create()
        }

        return super.createDialog(which, data)
    }

    // ---------------------- ON NEW MESSAGE ---------------------

    @MainThread
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)
        // Only replies from the extension selection screen are handled, and the clicked item
        // string goes straight to the presenter.
        if (sender === EScreenList.CONTACT_PRESENCE_SELECT) {
            presenter.updatePresenceExtension(message.getString("KEY_ITEM_CLICKED"))
        }
    }

    override fun getTitle(): String? = presenter.title

    // ---------------------------------------------------------

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events of other types are ignored. event.data is cast per event: a String for errors,
        // info and the extension text, a PhoneNumber for PHONE_ADDED, an Int row index for
        // PHONE_REMOVED, and a Bundle for save and dismiss navigation.
        if (event.type is ContactEditPresenter.Events) {
            Log.d(TAG, event.toString())
            when (event.type as ContactEditPresenter.Events) {
                ContactEditPresenter.Events.UPDATE_SCREEN -> updateScreenData()
                ContactEditPresenter.Events.UPDATE_PHOTO -> updatePhoto()
                ContactEditPresenter.Events.SHOW_BUDDY_ALREADY_EXISTS_DIALOG -> showDialog(OVERRIDE_BUDDY_DIALOG)
                ContactEditPresenter.Events.UPDATE_PHONES -> updatePhones()
                ContactEditPresenter.Events.SHOW_ERROR, ContactEditPresenter.Events.SHOW_INFO -> toastLong((event.data as String?)!!)
                // The new row is always appended at the end of the container, animated in and
                // given focus.
                ContactEditPresenter.Events.PHONE_ADDED -> addViewHolderAtPosition(event.data as PhoneNumber?, true)
                ContactEditPresenter.Events.PHONE_REMOVED -> removeViewHolderAtPosition(event.data as Int)
                ContactEditPresenter.Events.CONTACT_SAVED -> {
                    // In a dialog the holder dialog is closed, and in add mode the flow then moves
                    // to the parent with the result bundle; outside a dialog the screen goes up.
                    if (isInsideDialog) {
                        dismissScreenHolderDialog()
                        if (presenter.isAddMode) {
                            coordinator.flow(event.data as Bundle?).goTo(parent)
                        }
                    } else {
                        coordinator.flow(event.data as Bundle?).goUp() //closes screen after saving given contact
                    }
                }
                // Up and back dismissals share one path, which picks the exit by dialog state and
                // presenter mode.
                ContactEditPresenter.Events.CONTACT_DISMISSED_UP, ContactEditPresenter.Events.CONTACT_DISMISSED_BACK -> dismissScreen(event.data as Bundle?)
                ContactEditPresenter.Events.SHOW_DISCARD_CHANGES_DIALOG -> showDialog(DISCARD_CHANGES_DIALOG)
                ContactEditPresenter.Events.UPDATE_EXTENSION_BUTTON -> {
                    mPresenceExtension!!.text = event.data as String?
                }
                ContactEditPresenter.Events.SHOW_GALLERY_OPTIONS -> {
                    getPhotoFromGallery()
                }
                ContactEditPresenter.Events.SHOW_CAMERA_OPTIONS -> {
                    getPhotoFromCamera()
                }
            }
        }
    }

    // ---------------------------------------------------------

    private fun getPhotoFromGallery() {
        // Checked again here because this runs from a presenter event, not only from the pruned
        // popup menu.
        if (!presenter.isGalleryCameraEnabled) {
            toastLong(getString(R.string.tMdmDisabledFeature))
            return
        }
        val intent = Intent()
        intent.action = Intent.ACTION_PICK
        intent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Started through the activity, so the picked image comes back as an activity result with
        // GET_CONTACT_PHOTO_GALLERY.
        activity.startActivityForResult(Intent.createChooser(intent, getString(R.string.tCompleteActionUsing)), GlobalConstants.GET_CONTACT_PHOTO_GALLERY)
    }

    private fun getPhotoFromCamera() {
        // A null capture URI shows the tSaveContactNoSdCard toast and launches nothing; otherwise
        // the camera writes to that URI.
        val outputUri = presenter.imageCaptureUri
        if (outputUri != null) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
            try {
                // If no activity can handle the chooser, the failure is only logged and the user
                // sees nothing.
                captureIntent.putExtra("return-data", true)
                activity.startActivityForResult(Intent.createChooser(captureIntent, getString(R.string.tCompleteActionUsing)), GlobalConstants.GET_CONTACT_PHOTO_CAMERA)
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "Activity for \"get photo from camera\" not found", e)
            }
        } else {
            toastLong(this.getString(R.string.tSaveContactNoSdCard))
        }
    }

    private fun sendScreenContent() {
        presenter.apply {
            // trim with it <= ' ' strips leading and trailing spaces and control characters, e.g.
            // "  Ann\t" becomes "Ann".
            val givenName = mFirstName!!.text.toString().trim { it <= ' ' }
            updateGivenName(givenName)
            val familyName = mLastName!!.text.toString().trim { it <= ' ' }
            updateFamilyName(familyName)
            val company = mCompany!!.text.toString().trim { it <= ' ' }
            updateCompany(company)
            val email = mEmail!!.text.toString().trim { it <= ' ' }
            updateEmail(email)

            // The number count comes from the presenter, and each row's text is read from the view
            // at the same index.
            val numbers = phoneNumbersCount
            // The loop is limited by both the presenter's number count and the view count. A short
            // container ends the loop with a warning rather than indexing past it.
            for (i in 0 until numbers) {
                if (i < mPhoneNumberContainer!!.childCount) {
                    getSinglePhoneNumberViewGroup(i)?.also { phone ->
                        val numberEdit: AutoCompleteTextView = getNumberEdit(phone)
                        val number = numberEdit.text.toString().trim { it <= ' ' }
                        updatePhoneNumber(i, number)
                    }
                } else {
                    Log.w(TAG, "UI not synced with presenter: view count [${mPhoneNumberContainer!!.childCount}], but numbers count [${presenter.phoneNumbersCount}], i=$i")
                    break
                }
            }

            // Logged once, after every field and phone has been pushed.
            logContactData()
        }
    }

    /**
     * Row child lookups by id, shared by all code that fills or reads a phone row.
     */
    private fun getNumberType(singlePhoneNumber: ViewGroup): TextView = singlePhoneNumber.findViewById<TextView>(R.id.contacts_edit_item_bPhoneType)
    private fun getNumberEdit(singlePhoneNumber: ViewGroup): AutoCompleteTextView = singlePhoneNumber.findViewById<AutoCompleteTextView>(R.id.contacts_edit_item_etNumber)
    /**
     * The index must be below childCount: getChildAt returns null otherwise, and the non-null cast
     * throws.
     */
    private fun getSinglePhoneNumberViewGroup(index: Int): ViewGroup {
        return mPhoneNumberContainer!!.getChildAt(index) as ViewGroup
    }

    private fun addViewHolderAtPosition(phoneNumber: PhoneNumber?, activateView: Boolean) {
        // Inflated without attaching so the row gets the container's layout params; addView below
        // then appends it.
        val view = LayoutInflater.from(activity).inflate(R.layout.contact_edit_item_v2, mPhoneNumberContainer, false) as ConstraintLayout
        val phone = view as ViewGroup
        // The row is filled before it is added, so it never appears empty.
        updateViewsForPhoneNumber(phoneNumber, phone)
        mPhoneNumberContainer!!.addView(view)

        if (activateView) {
            val numberEdit = getNumberEdit(phone)
            // INVISIBLE keeps the row's space while it is hidden until the fade-in; focus and the
            // soft keyboard are only requested when the animation ends.
            view.visibility = View.INVISIBLE
            AnimationUtils.fadeInSlideIn(view, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    numberEdit.requestFocus() //make focus for clicked phonenumber's etNumber
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(numberEdit, InputMethodManager.SHOW_IMPLICIT) //activate softkeyboard
                }
            })
        }
    }

    private fun updateViewsForPhoneNumber(phoneNumber: PhoneNumber?, singlePhoneHolder: ViewGroup) {
        // Used both for new rows and to redraw a row after its type changes, so it sets the type
        // label, click handlers, input mode and number text again each time.
        val button = singlePhoneHolder.findViewById<ImageButton>(R.id.contacts_edit_item_ibDelete)
        val numberType = getNumberType(singlePhoneHolder)
        val numberEdit = getNumberEdit(singlePhoneHolder)

        // show type
        numberType.text = presenter.getPhoneType(phoneNumber)
        // When shouldBePhoneTypeClickable returns true the delete button is hidden and neither
        // listener is set; otherwise both are attached.
        if (presenter.shouldBePhoneTypeClickable()) {
            button.visibility = View.GONE
        } else {
            numberType.setOnClickListener { v ->
                var index = mPhoneNumberContainer!!.indexOfChild(singlePhoneHolder)
                if (index >= 0) showPopupMenu(R.menu.phone_types, v, null, PhoneTypesPopupClickListener(index))
            }
            button.setOnClickListener {
                var index = mPhoneNumberContainer!!.indexOfChild(singlePhoneHolder)
                if (index >= 0) {
                    presenter.removePhone(index)
                }
            }
        }
        // show number
        numberEdit.removeTextChangedListener(mTextWatcher)

        // enable edit option
        if (phoneNumber!!.getSubType() == PhoneNumber.SOFTPHONE_CODE) {

            // Softphone numbers are free text with autocomplete instead of phone input.
            val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1).also { adapter ->
                numberEdit.inputType = InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                // AutoCompleteTextView treats a threshold of 0 as 1, so suggestions show from the
                // first character.
                numberEdit.threshold = 0
                numberEdit.setAdapter(adapter)
                // Assigning filters replaces the field's whole filter array with the whitespace
                // filter.
                numberEdit.filters = arrayOf(InputFilter { source: CharSequence,
                                                           start: Int,
                                                           end: Int,
                                                           dest: Spanned,
                                                           dstart: Int,
                                                           dend: Int ->
                    softphoneFieldWhitespaceFilter(source, start, end, dest, dstart, dend)
                })
                // textChanges emits the current text on subscription, so the adapter is filled
                // right away and reloaded on each edit; errors go to CrashInDebug, and the
                // subscription lives in mCompositeDisposable until onDestroy.
                RxTextView.textChanges(numberEdit).subscribe({ newText -> updateAdapterList(adapter, newText.toString()) }, { e -> CrashInDebug.with(TAG, e) }).also { mCompositeDisposable.add(it) }
            }
        } else {
            // Other subtypes use the phone keyboard.
            numberEdit.inputType = InputType.TYPE_CLASS_PHONE // enable edit option
        }
        // setText runs only when the text differs, so redrawing a row after a type change, e.g.
        // one already showing "123", leaves the field and its cursor untouched.
        var phoneNumberText = presenter.getPhoneNumber(phoneNumber)
        if (!TextUtils.equals(phoneNumberText, numberEdit.text.toString()))
            numberEdit.setText(phoneNumberText)

        //add returned, or old one
        numberEdit.addTextChangedListener(mTextWatcher)

    }

    // rejects any input containing whitespace in softphone fields
    private fun softphoneFieldWhitespaceFilter(source: CharSequence,
                                               start: Int,
                                               end: Int,
                                               dest: Spanned?,
                                               dstart: Int,
                                               dend: Int): CharSequence? {
        // If any inserted character is whitespace the whole insertion is dropped, e.g. pasting "ab
        // c" inserts nothing rather than "abc".
        for (i in start until end) {
            if (Character.isWhitespace(source[i])) {
                return ""
            }
        }
        // null keeps the input as typed.
        return null
    }

    private fun updateAdapterList(adapter: ArrayAdapter<String>, query: String) {
        // The list is emptied and refilled with the presenter's suggestions for the current query.
        adapter.clear()
        adapter.addAll(presenter.getSuggestedSoftphones(query))
    }

    private fun removeViewHolderAtPosition(position: Int) {
        // The presenter has already dropped this phone, so the row's number isn't sent back
        // through sendScreenContent.
        getSinglePhoneNumberViewGroup(position)?.also { phone ->
            // Disabling listener while the view animates out
            getNumberEdit(phone).removeTextChangedListener(mTextWatcher)
            // The row leaves the container at once, so the other rows keep the presenter's
            // indexes while it fades out on the container's overlay.
            mPhoneNumberContainer!!.overlay.add(phone)
            // The overlay only holds the row for the length of the fade-out and drops it when the
            // animation ends.
            AnimationUtils.fadeOutSlideOut(phone, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    mPhoneNumberContainer!!.overlay.remove(phone)
                }
            })
            // Logged after the row is gone from the container.
            presenter.logContactData()
        }
    }

    // ---------------------------------------------------------

    protected open fun updateScreenData() {
        // set updating flag to turn off callback during this operation
        mUpdating = true

        // Four permission gates run in order. For CONTACTS and FAVORITES on API 26 and above,
        // WRITE_CONTACTS is requested first; then READ_CONTACTS is requested for those filters and
        // BUDDIES. A request returns early, and onRequestPermissionsResult calls this method
        // again. A permission that is still missing with "never ask" checked returns silently,
        // leaving the fields as they were.
        presenter.apply {
            if ((filterType == GlobalConstants.EContactsFilterType.CONTACTS || filterType == GlobalConstants.EContactsFilterType.FAVORITES) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                if (!checkPermission(Manifest.permission.WRITE_CONTACTS) && !isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS)) {
                    requestPermission(Manifest.permission.WRITE_CONTACTS, 128, getString(R.string.tPermissionEditContactWriteExpl))
                    Log.d(TAG, "Requesting WRITE_CONTACTS permission...")
                    return
                }

            if (filterType == GlobalConstants.EContactsFilterType.CONTACTS || filterType == GlobalConstants.EContactsFilterType.FAVORITES || filterType == GlobalConstants.EContactsFilterType.BUDDIES)
                if (!checkPermission(Manifest.permission.READ_CONTACTS) && !isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS)) {
                    requestPermission(Manifest.permission.READ_CONTACTS, 129, getString(R.string.tPermissionEditContactReadExpl))
                    Log.d(TAG, "Requesting READ_CONTACTS permission...")
                    return
                }

            if ((filterType == GlobalConstants.EContactsFilterType.CONTACTS || filterType == GlobalConstants.EContactsFilterType.FAVORITES) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                if (!checkPermission(Manifest.permission.WRITE_CONTACTS) && isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS)) {
                    return
                }

            if ((filterType == GlobalConstants.EContactsFilterType.CONTACTS || filterType == GlobalConstants.EContactsFilterType.FAVORITES || filterType == GlobalConstants.EContactsFilterType.BUDDIES) && !checkPermission(Manifest.permission.READ_CONTACTS) && isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS)) {
                return
            }

            // call here, because at this point we have a valid filter type and permission granted (otherwise we wouldn't have reached this place)
            updateTitle()

            // The !! in these log lines mean a null given or family name throws here.
            Log.d(TAG, "getGivenName ${givenName!!}")
            Log.d(TAG, "getFamilyName ${familyName!!}")
            mFirstName!!.setText(givenName)
            mLastName!!.setText(familyName)
            mCompany!!.setText(company)
            // The company hint is set again on every refresh.
            mCompanyContainer!!.hint = getString(R.string.contact_edit_hint_company)
            mEmail!!.setText(email)
            // The extension view appears only when the presenter says so, and its text is the
            // presenter's current extension.
            mPresenceExtension!!.visibility = if (isExtensionVisible) View.VISIBLE else View.GONE
            mPresenceExtension!!.text = presenceExtension
            // Photo and phone rows are rebuilt last, while mUpdating is still set.
            updatePhoto()
            updatePhones()
        }
        // Edits made from here on reach the presenter again.
        mUpdating = false
    }

    private fun updatePhoto() {
        presenter.apply {
            // A null photo leaves whatever image is already shown.
            contactPhoto?.also { image -> mContactPhoto!!.setImageBitmap(image) }
        }
    }

    private fun updatePhones() {
        // A full rebuild without animation, so child i again matches presenter phone i.
        mPhoneNumberContainer!!.removeAllViews()
        val count = presenter.phoneNumbersCount
        for (i in 0 until count) {
            Log.d(TAG, "phone: type: ${presenter.getPhoneType(i)} number: ${presenter.getPhoneNumber(i)}")
            addViewHolderAtPosition(presenter.getPhone(i), false)
        }
    }

    // ---------------------- USEFUL METHODS ---------------------

    private fun dismissScreen(backIntentBundle: Bundle?) {
        // Checked in order: a screen in a dialog just closes the holder dialog, edit mode goes up,
        // add mode goes to the contact list, and any other mode only logs a warning.
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        } else if (presenter.isEditMode) {
            coordinator.flow(backIntentBundle).goUp()
        } else if (presenter.isAddMode) {
            coordinator.flow(backIntentBundle).goTo(EScreenList.CONTACT_LIST) //closes add screen after nothing was added
        } else {
            Log.w(TAG, "Invalid presenter mode...")
        }
    }

    // -----------------------------------------------------------

    @MainThread
    override fun explanationDialogCancelled(pCallCode: Int) {
        super.explanationDialogCancelled(pCallCode)
        // Cancelling the explanation for either contact permission request closes the editor.
        if (pCallCode == 128 || pCallCode == 129) {
            Log.d(TAG, "Permission [code = $pCallCode] not granted - dismiss screen!")
            dismissScreen(null)
        }
    }

    @MainThread
    override fun onRequestPermissionsResult(pRequestCode: Int, pPermissions: Array<String>, pGrantResults: IntArray) {
        super.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults)
        // Only the first grant result is read: granted reloads the screen and denied closes it. An
        // empty result array falls back to PermissionHandler.checkPermissionForGroup for the
        // permission that request code asked for, and reloads if that passes.
        if (pRequestCode == 128 || pRequestCode == 129) {
            if (pGrantResults.isNotEmpty() && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateScreenData()
            } else if (pGrantResults.isNotEmpty() && pGrantResults[0] == PackageManager.PERMISSION_DENIED) {
                Log.d(TAG, "Permission [code = $pRequestCode] not granted - dismiss screen!")
                dismissScreen(null)
            } else if (pRequestCode == 128 && PermissionHandler.checkPermissionForGroup(activity, Manifest.permission.WRITE_CONTACTS)) {
                updateScreenData()
            } else if (pRequestCode == 129 && PermissionHandler.checkPermissionForGroup(activity, Manifest.permission.READ_CONTACTS)) {
                updateScreenData()
            }
        }
    }

    // ---------------------------------------------------------

    private inner class PhoneTypesPopupClickListener(private val mIndex: Int) : PopupMenu.OnMenuItemClickListener {
        /**
         * Any mapped item consumes the click. CUSTOM opens the label dialog with the row index,
         * and other types update the presenter and redraw that row from the refreshed phone.
         * Unmapped ids return false and are left to the popup's default handling.
         */
        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
            if (mEPhoneTypesHashMap.containsKey(menuItem.itemId)) {
                if (menuItem.itemId == R.id.phone_type_custom) {
                    val b = Bundle().apply { putInt(KEY_INDEX, mIndex) }
                    showDialog(CUSTOM_PHONE_TYPE_DIALOG, b)
                } else {
                    mEPhoneTypesHashMap.get(menuItem.itemId)?.also { phoneType ->
                        presenter.updatePhoneType(mIndex, phoneType)
                        val phoneNumber = presenter.getPhone(mIndex)
                        getSinglePhoneNumberViewGroup(mIndex)?.also { phone ->
                            updateViewsForPhoneNumber(phoneNumber, phone)
                        }
                    } ?: CrashInDebug.with(TAG, "Unrecognized value: ${menuItem.itemId}")
                }
                return true
            }
            return false
        }
    }
}
