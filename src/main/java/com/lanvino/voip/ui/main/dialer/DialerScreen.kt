/*
 * Runs a phone keypad screen. Digit buttons send key events into an edit box, and its text drives
 * three things: a debounced contact quick-search list, provisioning dial-plan matching, and the
 * dial button's actions, which go through the presenter. The presenter pushes state changes back
 * as PresenterEvent values, which refresh the account info, voicemail icon, dial button, typed
 * number and list. onCreate configures the edit box, reads the request bundle and builds the list
 * before the recycler is initialized. onStart picks dial or transfer mode and subscribes to
 * presenter events, onStop unsubscribes and onDestroy disposes the Rx subscriptions. DTMF mode
 * hides most controls and sends key presses to presenter.sendDtmf instead of searching or matching
 * dial plans.
 */
package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.lanvino.common.airtimesharing.AirTimeSharingData
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.customelements.internal.views.buttons.DialerButton
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.LongClickable
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.branding.DialerButtonCustomizer
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.adapters.T9ContactAdapter
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import com.kennyc.view.MultiStateView

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver

import java.util.concurrent.TimeUnit

/**
 * Generic so that a subclass can bind a DialerPresenter subtype; getPresenterClass always returns
 * DialerPresenter's class cast to that type parameter.
 */
@Layout(R.layout.dialer_layout)
@StayUnderKeyboard
open class DialerScreen<Presenter : DialerPresenter> : AbstractScreen<Presenter>() {

    companion object {
        internal val TAG = "DialerScreen"

        // PARAMETERS
        val KEY_DIAL_NUMBER = "KEY_DIAL_NUMBER"
        /**
         * Boolean flags read by the handleIntent methods from the bundle given to onCreate or
         * onNewConfig; each acts only when explicitly true, since a missing key defaults to false.
         */
        val KEY_ADD_CALL = "KEY_ADD_CALL"
        val KEY_TRANSFER_CALL = "KEY_TRANSFER_CALL"
        val KEY_DTMF_MODE = "KEY_DTMF_MODE"

        /*
        DialerScreen needs to save the user input when screen rotation was made or screen went into background.
       */
        val SAVED_TYPED_NUMBER = "SAVED_TYPED_NUMBER"

        /**
         * Dialog ids passed to showDialog and matched in createDialog and onDialogDismissed;
         * getDialogPersistenceKey turns each into the key under which its arguments travel in the
         * dialog bundle.
         */
        private val DIALOG_NOTIFICATION = 13631489
        private val DIALOG_GOOD_HELP = 13631490
        private val DIALOG_DND = 13631491

        /* Number of characters that can be typed in the text field */
        private val EDIT_BOX_MAX_SIZE: Int = 63

        /* Duration of the grid panel animation */
        private val KEYPAD_ANIMATION_DURATION = 300

        /**
         * Alpha applied to the dial button by updateDialButton: full when presenter.canDial() is
         * true, half otherwise.
         */
        private val ALPHA_DIMMED = 0.5f
        private val ALPHA_FULL = 1.0f

        /*Delay for typing in the edit box */
        private val TYPING_DELAY = 500

        /**
         * Converted to pixels in showToolTip by multiplying by display density, e.g. 48 dips at
         * density 2.0 gives 96 px; that height decides whether the tooltip goes above or below the
         * view.
         */
        private val ESTIMATED_TOAST_HEIGHT_DIPS = 48

        /* Number of list item heights the list gets in addition to the grid panel inside dialogs */
        private val LIST_MULTI_WINDOW_SIZE_RATIO = 1.5f
    }

    /**
     * onCreate dereferences the injected views with !! right after super.onCreate, so injection
     * must have filled them by then or a NullPointerException follows.
     */
    @InjectView(R.id.dialer_action_bar)
    @ColorView(back = ESetting.ColorNavBar, tag = 5)
    var mFakeToolbar: RelativeLayout? = null

    /**
     * Clicking shows the overflow popup menu, or closes the screen when it is hosted in a dialog;
     * a long click shows a tooltip. updateOverflowIcon hides it inside dialogs and in non-debug
     * builds.
     */
    @Clickable
    @LongClickable
    @InjectView(R.id.dialer_overflow)
    @ColorView(back = ESetting.ColorNavBar, inv = true)
    var mOverflowIcon: ImageView? = null

    /**
     * Clicking opens the help URL, or closes the host dialog; it is hidden inside dialogs by
     * onStart and in DTMF mode.
     */
    @Clickable
    @LongClickable
    @InjectView(R.id.dialer_company_logo)
    @ColorView(back = ESetting.ColorNavBar, inv = true, tag = 0)
    var mCompanyLogo: ImageView? = null

    /**
     * Opens the ACCOUNT_SELECT screen on click; updateAccountInfo shows it only when
     * accountInfo.isAccountSelectionPossible is true.
     */
    @Clickable
    @LongClickable
    @InjectView(R.id.dialer_account_icon_container)
    @ColorView(back = ESetting.ColorBrandDefault, tag = 7)
    var mAccountIcon: FrameLayout? = null

    @InjectView(R.id.dialer_account_main_icon)
    var mAccountMainIcon: ImageView? = null

    /**
     * Image comes from accountInfo.accountPushIconResId, set next to the status icon in
     * updateAccountInfo.
     */
    @InjectView(R.id.dialer_account_gcm_icon)
    var mAccountGcmIcon: ImageView? = null

    @InjectView(R.id.account_status_container)
    @ColorView
    var mAccountStatusContainer: LinearLayout? = null

    @InjectView(R.id.dialer_account_name)
    @ColorView(fore = ESetting.ColorSegControl, tag = 5)
    var mAccountName: TextView? = null

    @InjectView(R.id.dialer_account_status)
    @ColorView(fore = ESetting.ColorSegControl, tag = 5)
    var mAccountStatus: TextView? = null

    /**
     * Visible only for accounts with air-time sharing fully enabled; updateAccountBalancePoints
     * fills it with formatted points once the account is registered.
     */
    @InjectView(R.id.dialer_account_balance)
    @ColorView(fore = ESetting.ColorSegControl, tag = 5)
    var mAccountBalance: TextView? = null

    @InjectView(R.id.dialer_separator)
    @ColorView(back = ESetting.ColorPhoneBackgroundDividers, tag = 5)
    var mDivider: ViewGroup? = null

    @InjectView(R.id.dialer_root)
    @ColorView(back = ESetting.ColorPhoneNumberBackground, tag = 5)
    var mRootLayout: ViewGroup? = null

    @InjectView(R.id.dialer_grid_input_row)
    var mDialerGridInputRow: FrameLayout? = null

    /**
     * Takes focus in clearEditBoxFocus so that the edit box can drop its own focus.
     */
    @InjectView(R.id.dialer_dummy_focus)
    var mDummyFocus: View? = null

    /**
     * Holds the typed number; keypad buttons write into it by dispatching KeyEvents, and its text
     * changes feed the text watchers, the debounced search observer and the 4-second dial-plan
     * timer.
     */
    @InjectView(R.id.dialer_edit)
    @ColorView(back = ESetting.ColorPhoneNumberBackground, fore = ESetting.ColorPhoneNumberText, tag = 13)
    var mEditBox: EditText? = null

    @Clickable
    @InjectView(R.id.dialer_clear)
    @ColorView(back = ESetting.ColorBrandDefault, fore = ESetting.ColorPhoneNumberText)
    var mEditClear: ImageView? = null

    /**
     * Its click handler is set in initializeRecycler and slides the grid panel back into view
     * after a list scroll pushed it off screen.
     */
    @ColorView(back = ESetting.ColorBrandDefault)
    @InjectView(R.id.dialer_fab)
    var mFab: FloatingActionButton? = null

    /**
     * Slid down by its own height when the quick-search list is dragged, and back to translation 0
     * by the FAB or an item click; updateMultiWindowLayout may also override its height.
     */
    @ColorView(back = ESetting.ColorPhoneBackground, tag = 5)
    @InjectView(R.id.dialer_grid_panel)
    var mGridPanel: GridLayout? = null

    /**
     * A click dials the typed text, and a long click with non-empty text opens the account chooser
     * when presenter.canChooseDialOutAccount() allows it.
     */
    @Clickable
    @LongClickable
    @InjectView(R.id.dialer_button_dial)
    @ColorView(tag = 12)
    var mBtnDial: LinearLayout? = null

    @InjectView(R.id.dialer_button_dial_icon)
    var mBtnDialIcon: ImageView? = null

    @Clickable
    @InjectView(R.id.dialer_button_vm)
    @ColorView(tag = 11)
    var mBtnVoicemail: LinearLayout? = null

    @InjectView(R.id.dialer_button_vm_icon)
    @ColorView(tag = 11)
    var mBtnVoicemailIcon: ImageView? = null

    /**
     * Tagged with KEYCODE_DEL, so a click deletes one character through the tag path in onClick,
     * while a long click clears the whole box.
     */
    @Clickable
    @LongClickable
    @InjectView(R.id.dialer_button_backspace)
    @ColorView(tag = 11)
    var mBtnBackspace: LinearLayout? = null

    /**
     * A long click types '+' as long as the box holds fewer than EDIT_BOX_MAX_SIZE characters.
     */
    @Clickable
    @LongClickable
    @InjectView(R.id.dialer_button_0)
    @ColorView
    var mBtn0: DialerButton? = null

    /**
     * Long-clickable only when presenter.longPressOneForVoicemail() is true; otherwise onCreate
     * removes its icon and hides its text.
     */
    @Clickable
    @InjectView(R.id.dialer_button_1)
    @ColorView
    var mBtn1: DialerButton? = null

    @Clickable
    @InjectView(R.id.dialer_button_2)
    @ColorView
    var mBtn2: DialerButton? = null

    @Clickable
    @InjectView(R.id.dialer_button_3)
    @ColorView
    var mBtn3: DialerButton? = null

    @Clickable
    @InjectView(R.id.dialer_button_4)
    @ColorView
    var mBtn4: DialerButton? = null

    @Clickable
    @InjectView(R.id.dialer_button_5)
    @ColorView
    var mBtn5: DialerButton? = null

    @Clickable
    @InjectView(R.id.dialer_button_6)
    @ColorView
    var mBtn6: DialerButton? = null

    @Clickable
    @InjectView(R.id.dialer_button_7)
    @ColorView
    var mBtn7: DialerButton? = null

    @Clickable
    @InjectView(R.id.dialer_button_8)
    @ColorView
    var mBtn8: DialerButton? = null

    @Clickable
    @InjectView(R.id.dialer_button_9)
    @ColorView
    var mBtn9: DialerButton? = null

    /**
     * Tagged with KEYCODE_STAR and KEYCODE_POUND in setupKeyEvents, so clicks go through the same
     * key-dispatch path as the digits.
     */
    @Clickable
    @InjectView(R.id.dialer_button_asterisk)
    @ColorView(tag = 10)
    var mBtnAsterisk: LinearLayout? = null

    @Clickable
    @InjectView(R.id.dialer_button_hash)
    @ColorView(tag = 10)
    var mBtnHash: LinearLayout? = null

    /**
     * Shown in place of the quick-search list whenever updateSuggestionBackground decides there is
     * nothing to list.
     */
    @InjectView(R.id.dialer_suggestion_background)
    var mSuggestionBackgroundImage: ImageView? = null

    /**
     * Anchor view for the overflow popup menu opened in onClick.
     */
    @InjectView(R.id.dialer_overflow_anchor)
    var mOverflowAnchor: View? = null

    /**
     * Holds the latest bundle from onCreate or onNewConfig; onStart reads KEY_TRANSFER_CALL from
     * it to choose transfer or dial mode.
     */
    private var mConfig: Bundle? = null // config to be used from lifecycle callbacks

    private var mMultiStateViewHelper: MultiStateViewHelper? = null // manages contacts list states (loading, have items)

    /**
     * Set to true only once READ_CONTACTS is granted and initializeRecycler runs, so the data
     * provider and listeners are attached a single time even though onResume and the permission
     * result call it repeatedly.
     */
    private var mRecyclerInitialized: Boolean = false // keeps track if the rcycler was initialized

    private var mAdapter: T9ContactAdapter? = null // adapter of the quick search list

    /**
     * Replaced on every balance refresh, with the old subscription disposed first, and disposed in
     * onDestroy.
     */
    private var mAccountBalanceDisposable: Disposable? = null // disposable used for subscribing to account balance status

    /**
     * One-shot timer that hides the balance error text; any pending timer is disposed before a new
     * one starts and again in onDestroy.
     */
    private var mAccountBalanceTimerDisposable: Disposable? = null // this is the timer that re-check after the timer expires

    /**
     * Debounced search subscription created in onCreate and disposed in onDestroy.
     */
    private var mEditBoxObserver: Disposable? = null



    /**
     * Handles events pushed by the presenter while subscribed (between onStart and onStop). The
     * event type is cast to DialerPresenter.Events, so any other type throws ClassCastException.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        when ((event.type as DialerPresenter.Events)) {
            DialerPresenter.Events.REFRESH_VOICE_MAIL_ICON -> {
                updateVmIcon()
            }
            DialerPresenter.Events.REFRESH_ACCOUNT_INFO -> {
                updateAccountInfo()
            }
            DialerPresenter.Events.REFRESH_DIAL_BUTTON -> {
                updateDialButton()
            }
            DialerPresenter.Events.REFRESH_NUMBER_TO_DIAL -> {
                // setText fires the text watchers (dial plan, clear button, text size); the cursor
                // is then moved to the end of the new number.
                mEditBox!!.setText(event.data as String?)
                mEditBox!!.setSelection(mEditBox!!.length())
            }
            DialerPresenter.Events.SHOW_MESSAGE -> {
                val toast = Toast.makeText(activity, event.data as String?, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
            DialerPresenter.Events.SHOW_NOTIFICATION -> {
                // The data is read as a String array that createDialog splits into title (index 0)
                // and message (index 1).
                val bundleNotification = Bundle(1)
                bundleNotification.putStringArray(getDialogPersistenceKey(DIALOG_NOTIFICATION), event.data as Array<String>?)
                showDialog(DIALOG_NOTIFICATION, bundleNotification)
            }
            DialerPresenter.Events.DIAL_FINISHED -> {
                // When the keypad is shown inside a dialog, a finished dial closes that dialog.
                if (isInsideDialog()) {
                    dismissScreenHolderDialog()
                }
            }
            DialerPresenter.Events.DATA_CLEARED, DialerPresenter.Events.DATA_LOADED -> {
                // Reloads the adapter and then recomputes whether the suggestion image or the list
                // should be visible.
                refreshAdapter()
                updateSuggestionBackground()
            }

            DialerPresenter.Events.SHOW_DND_DIALOG -> {
                showDialog(DIALOG_DND)
            }
        }
    }

    @MainThread
    override fun onCreate(aSavedInstanceState: Bundle?) {
        super.onCreate(aSavedInstanceState)
        // Chromebook and disabled-native-keyboard setups get a raw text input type, which changes
        // only the content type and leaves the rest of the box's state as it is; other devices get
        // the email-address variation.
        if (Utils.System.isChromebook(activity)) {
            mEditBox!!.setRawInputType(InputType.TYPE_CLASS_TEXT)
        } else if (presenter.disableNativeKeyboardOnDialpad()) {
            mEditBox!!.setRawInputType(InputType.TYPE_CLASS_TEXT)
            mEditBox!!.setTextIsSelectable(true)
        } else {
            mEditBox!!.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        }
        mEditBox!!.addTextChangedListener(mPhoneNumberTextWatcher)
        mEditBox!!.isFocusable = true
        mEditBox!!.isFocusableInTouchMode = true
        // Returning true consumes the long click, so the default text selection and edit menu
        // never appear.
        if (presenter.disableEditMenuOnDialpad()) {
            mEditBox!!.setOnLongClickListener(View.OnLongClickListener { true })
        }
        // Overrides the input type chosen above with the phone class. The formatting watcher is
        // added after mPhoneNumberTextWatcher, so that watcher runs first, and formatting edits
        // cause further afterTextChanged calls.
        if (presenter.phoneNumberFormatting()) {
            mEditBox!!.setInputType(InputType.TYPE_CLASS_PHONE)
            mEditBox!!.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        }
        // Registering this screen as listener routes long presses on 1 to onLongClick, which calls
        // voicemail.
        if (presenter.longPressOneForVoicemail()) {
            mBtn1!!.isLongClickable = true
            mBtn1!!.setOnLongClickListener(this)
        } else {
            mBtn1!!.setIcon(null)
            mBtn1!!.setHideText(true)
        }

        // Must come before any clicks, because onClick recognizes keypad buttons only by the Int
        // tags set here.
        setupKeyEvents()
        mConfig = aSavedInstanceState
        // Order matters: handleIntentDial may fill the box, then the add-call, transfer and DTMF
        // handlers clear it when their flag is true, so a number sent together with one of those
        // flags is discarded.
        handleIntentDial(aSavedInstanceState)
        handleIntentAddCall(aSavedInstanceState)
        handleIntentTransferCall(aSavedInstanceState)
        handleIntentDtmfMode(aSavedInstanceState)
        // Creates mMultiStateViewHelper and mAdapter, which the observer, initializeRecycler and
        // updateMultiWindowLayout all dereference, so it has to run before them.
        layoutQuickSearch()
        // Filtering runs only after 500 ms without a text change; typing "123" quickly produces
        // one filter call with "123" instead of three.
        mEditBoxObserver = RxTextView.textChangeEvents(mEditBox!!).debounce(TYPING_DELAY.toLong(), TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeWith(getEditBoxObserver())
        initializeRecycler()
        updateMultiWindowLayout()

        if (aSavedInstanceState != null) {
            // In popup mode the toolbar is hidden and the list's margins are zeroed so it sits
            // flush with the top.
            if (aSavedInstanceState.getBoolean("shownInPopup")) {
                mFakeToolbar!!.visibility = View.GONE
                val multiStateView = mMultiStateViewHelper!!.multiStateView
                val params = multiStateView.layoutParams as ViewGroup.MarginLayoutParams
                params.setMargins(0, 0, 0, 0)
            }
            // The saved number is restored only when the box is still empty, so a number already
            // set from KEY_DIAL_NUMBER takes precedence.
            if (aSavedInstanceState.containsKey(SAVED_TYPED_NUMBER)) {
                val savedTypedNumber = aSavedInstanceState.getString(SAVED_TYPED_NUMBER)
                if (TextUtils.isEmpty(mEditBox!!.text.toString())
                        && !TextUtils.isEmpty(savedTypedNumber)) {
                    mEditBox!!.setText(savedTypedNumber)
                    mEditBox!!.setSelection(savedTypedNumber!!.length)
                }
            }
        }
    }

    /**
     * Mode is chosen before super.onStart: only a stored bundle with KEY_TRANSFER_CALL true gives
     * transfer mode; no bundle, or the flag false or absent, gives dial mode.
     */
    @MainThread
    override fun onStart(aSavedInstanceState: Bundle?) {
        if (mConfig != null) {
            if (mConfig!!.getBoolean(KEY_TRANSFER_CALL, false)) {
                presenter.setTransfer()
            } else {
                presenter.setDial()
            }
        } else {
            presenter.setDial()
        }
        super.onStart(aSavedInstanceState)
        if (isInsideDialog()) {
            mCompanyLogo!!.visibility = View.GONE
        }
        // Starts delivery of presenter events to onPresenterEvent; onStop undoes this with
        // unsubscribe.
        presenter.subscribe(this) // subscribe for events
        updateAccountInfo()
        updateVmIcon()
        resizeRecyclerForDialogs()
        updateOverflowIcon()
        // After 4 seconds without a text change, the text is matched against dial plans with
        // useTimer true, so only plans flagged for timer-based auto dial fire here. For example,
        // typing a number and pausing for 4 s dials it if an account's plan matches with its timer
        // flag set.
        val searchDisposable = RxTextView.afterTextChangeEvents(mEditBox!!).map { it.editable().toString() }
                .debounce(4, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<String> {
                               override fun accept(t: String) {
                                   if (!presenter.isDtmfMode) {
                                       applyProvisioningDialPlan(t, true)
                                   }
                               }
                           }, Consumer<Throwable> { e -> Log.e(TAG, "Error while applying the dial plan.", e) }
                )

        // Tracked in mStartStopDisposables from the base class, alongside its other
        // start/stop-scoped subscriptions.
        mStartStopDisposables!!.add(searchDisposable)
    }

    /**
     * Tries the dial plan of each enabled SIP account in the order getAccounts returns them. The
     * first plan that matches with its useTimer flag equal to the argument dials the transformed
     * number on that account and stops the loop. Called with false from afterTextChanged on every
     * edit and with true from the 4-second debounce in onStart. Empty text does nothing.
     */
    private fun applyProvisioningDialPlan(editBoxText: String, useTimer: Boolean) {
        if (editBoxText.isEmpty()) {
            return
        }
        var dialPlan: ProvisioningDialPlan?
        var applied: ProvisioningDialPlan.AppliedPlan?
        val listOfSipAccounts = BriaGraph.accounts.getAccounts(IAccountsFilter { account -> account.type == EAccountType.Sip && account.isEnabled })
        for (sipAcc in listOfSipAccounts) {
            // Each account's plan is built from its own ProvisioningDialPlan setting string, so
            // the same text can match on one account and not on another.
            dialPlan = ProvisioningDialPlan(sipAcc.getStr(EAccountSetting.ProvisioningDialPlan))
            val matchTransform = dialPlan!!.apply(editBoxText)
            if (!matchTransform.hasValue) {
                continue
            }
            applied = matchTransform.value
            // Together the two branches dial only when the plan's useTimer equals the caller's
            // flag; a match whose flag differs falls through to the next account.
            if (applied!!.useTimer && useTimer) {
                presenter.dial(applied!!.number, sipAcc)
                Log.d(TAG, "dialPlan: number to dial: ${applied!!.number} with sip acc ${sipAcc.nickname} auto calling use timer: ${applied!!.useTimer}")
                return
            } else if (!applied!!.useTimer && !useTimer) {
                Log.d(TAG, "dialPlan: number to dial: ${applied!!.number} with sip acc ${sipAcc.nickname} auto calling use timer: ${applied!!.useTimer}")
                presenter.dial(applied!!.number, sipAcc)
                return
            }
        }
    }

    /**
     * Reloads the list, retries recycler setup in case contacts permission was granted while away,
     * resets cursor and focus, and refreshes the dial button and balance.
     */
    @MainThread
    override fun onResume() {
        super.onResume()
        refreshAdapter()
        updateSuggestionBackground()
        initializeRecycler()
        // The cursor starts hidden; tapping the box shows it only when the box already has text.
        if (presenter.hideInitialCursorOnDialpad()) {
            mEditBox!!.isCursorVisible = false
            mEditBox!!.setOnClickListener { mEditBox!!.isCursorVisible = mEditBox!!.text.isNotEmpty() }
        }

        // On Chromebooks the box takes focus; elsewhere focus moves to the dummy view.
        if (Utils.System.isChromebook(activity)) {
            mEditBox!!.requestFocus()
        } else {
            clearEditBoxFocus()
        }
        updateDialButton()
        updateAccountBalancePoints(presenter.primaryAccount)
    }

    /**
     * Applies a new request bundle with the same handlers onCreate uses. Dial or transfer mode
     * changes here only through handleIntentAddCall and handleIntentTransferCall.
     */
    @MainThread
    override fun onNewConfig(aConfig: Bundle?) {
        super.onNewConfig(aConfig)
        mConfig = aConfig
        handleIntentDial(mConfig)
        handleIntentAddCall(mConfig)
        handleIntentTransferCall(mConfig)
        handleIntentDtmfMode(mConfig)
    }

    /**
     * ACCOUNT_SELECT returns ACCOUNT_ID, and -1 is passed to the presenter when the key is absent.
     * A failed QUICK_START shows the notification dialog with its error title and text, or the
     * unknown-error and call-error strings.
     */
    @MainThread
    override fun onNewMessage(aMessage: Bundle, aSender: IScreenEnum) {
        super.onNewMessage(aMessage, aSender)

        if (aSender === EScreenList.ACCOUNT_SELECT) {
            val id = aMessage.getInt("ACCOUNT_ID", -1)
            presenter.finishAccountSelection(id)
        } else if (aSender === EScreenList.QUICK_START) {
            //user selected quick start method and followed it successfully
            if (aMessage.getBoolean("KEY_QUICK_START_RESULT", false)) {
                Log.i(TAG, "Quick Start action successfully completed")
            } else {
                Log.e(TAG, "Quick Start failed.")
                val errMsgTitle = aMessage.getString("KEY_ERROR_TITLE", getString(R.string.tUnknownError))
                val errMsgText = aMessage.getString("KEY_ERROR_MESSAGE", getString(R.string.tErrorOnCall))
                val bundleNotification = Bundle(1)
                bundleNotification.putStringArray(getDialogPersistenceKey(DIALOG_NOTIFICATION), arrayOf(errMsgTitle, errMsgText))
                showDialog(DIALOG_NOTIFICATION, bundleNotification)
            }
        }
    }

    @MainThread
    override fun onStop(aIsFinishing: Boolean) {
        super.onStop(aIsFinishing)
        presenter.unsubscribe()
    }

    /**
     * DTMF mode is switched off on the presenter before cleanup; the Rx subscriptions owned here
     * are disposed before the base class tears down.
     */
    @MainThread
    override fun onDestroy(aIsFinishing: Boolean) {
        presenter.isDtmfMode = false
        presenter.cleanup()

        dispose(mEditBoxObserver)
        dispose(mAccountBalanceDisposable)
        dispose(mAccountBalanceTimerDisposable)
        super.onDestroy(aIsFinishing)
    }

    /**
     * The typed text is stored under SAVED_TYPED_NUMBER, which onCreate reads back when the box is
     * empty.
     */
    @MainThread
    override fun onSaveState(aBundle: Bundle) {
        aBundle.putString(SAVED_TYPED_NUMBER, mEditBox!!.text.toString())
        super.onSaveState(aBundle)
    }

    /**
     * Only a change of ColorPhoneNumberBackground recolors the quick-search views, which reread
     * presenter.backgroundColor.
     */
    @MainThread
    override fun onColorsChanged(aChangedColors: Set<ESetting>) {
        super.onColorsChanged(aChangedColors)
        if (aChangedColors.contains(ESetting.ColorPhoneNumberBackground)) {
            recolorQuickSearch()
        }
    }

    /**
     * Reapplies the dial button outline and bottom margin once recoloring has finished.
     */
    @MainThread
    override fun onRecolorComplete() {
        super.onRecolorComplete()
        setDialButtonOutline()
        setDialButtonBottomMargine()
    }

    /**
     * Replaces all four margins: left, top and right become 0 and bottom becomes spacing_small.
     */
    private fun setDialButtonBottomMargine() {
        val params = mBtnDial!!.layoutParams as ViewGroup.MarginLayoutParams
        val margin = getActivity().getResources().getDimensionPixelOffset(R.dimen.spacing_small)
        params.setMargins(0, 0, 0, margin)
        mBtnDial!!.layoutParams = params
    }

    /**
     * Dismissing the DND dialog, whatever its result, dials the text currently in the box.
     */
    override fun onDialogDismissed(aDialogId: Int, aResult: Any?, aDialog: DialogInterface) {
        super.onDialogDismissed(aDialogId, aResult, aDialog)
        if (aDialogId == DIALOG_DND) {
            presenter.dial(mEditBox!!.text.toString())
        }
    }

    /**
     * The notification dialog takes title and message from indices 0 and 1 of its argument array;
     * an empty title falls back to the application name and an empty message to the unknown-error
     * string.
     */
    override fun createDialog(aDialogId: Int, aArgs: Bundle?): Dialog? {
        if (aDialogId == DIALOG_NOTIFICATION) {
            var errMsgTitle: String? = null
            var errMsgText: String? = null
            if (aArgs != null) {
                val errorMessages = aArgs.getStringArray(getDialogPersistenceKey(aDialogId))
                if (errorMessages != null) errMsgTitle = errorMessages[0]
                if (errorMessages != null) errMsgText = errorMessages[1]
            }
            errMsgTitle = if (TextUtils.isEmpty(errMsgTitle)) Utils.Build.getApplicationName(activity) else errMsgTitle
            errMsgText = if (TextUtils.isEmpty(errMsgText)) getString(R.string.tUnknownError) else errMsgText

            val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)
            dialogBuilder.setTitle(errMsgTitle).setMessage(errMsgText).setCancelable(true).setPositiveButton(R.string.tOk, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            return dialogBuilder.create()
        } else if (aDialogId == DIALOG_GOOD_HELP) {
            // this dialog is only requested on Good Dynamics builds
            var sUrl: String? = null
            // The help URL saved by the logo click is passed to the browser handler; when no Good
            // service app is found, an error dialog is returned instead.
            if (aArgs != null) sUrl = aArgs.getString(getDialogPersistenceKey(aDialogId))
            try {
                return AppKineticsHandler.createDialogForBrowserHandler(activity, sUrl)
            } catch (e: NoGoodServiceAppFoundException) {
                return AppKineticsHandler.createNotFoundErrorDialog(activity)
            }

        } else if (aDialogId == DIALOG_DND) {
            // Hosts the EScreenList.DND screen inside a dialog, passing the arguments through
            // unchanged.
            return ScreenHolderDialog.builder(activity).screen(EScreenList.DND).style(-1).bundle(aArgs).build()
        }

        return super.createDialog(aDialogId, aArgs)
    }

    /**
     * Keypad buttons carry Int key-code tags from setupKeyEvents and take the first branch; every
     * other view is handled by its id.
     */
    @MainThread
    override fun onClick(aView: View) {
        super.onClick(aView)

        if (aView.getTag() is Int) {
            val code = aView.getTag() as Int
            // The length is read before the key event is dispatched, so the press sound depends on
            // the length before the press: at 62 characters pressing 5 plays a sound, at 63 it
            // does not. Backspace takes this path too, with KEYCODE_DEL.
            val nrLength: Int = mEditBox!!.text.length
            mEditBox!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            // In DTMF mode every press sends a tone, whatever the text length.
            if (presenter.isDtmfMode) {
                presenter.sendDtmf(code)
            } else if (nrLength < EDIT_BOX_MAX_SIZE) {
                presenter.playPressedButtonSound(code)
            }
            hideKeyboard()
        } else {
            when (aView.getId()) {
                R.id.dialer_button_dial -> {
                    val aNumberToDial = mEditBox!!.text.toString()
                    // An empty box is reported as a redial, and presenter.dial still receives the
                    // empty string.
                    Analytics.send(if (TextUtils.isEmpty(aNumberToDial)) "dialer_redial" else "dialer_call_attempt")
                    if (!TextUtils.isEmpty(aNumberToDial)) {
                        BIAnalytics.get().reportUIClick("dialer_call_attempt")
                    }
                    presenter.dial(aNumberToDial)
                }
                // Voicemail button action follows presenter.vMStatus; Hidden and any other status
                // do nothing.
                R.id.dialer_button_vm -> {
                    val status = presenter.vMStatus
                    when (status) {
                        DialerPresenter.EVMStatus.GrabCall -> {
                            presenter.grabCall()
                        }
                        DialerPresenter.EVMStatus.VoiceMail -> {
                            presenter.processVoiceMail()
                        }
                        DialerPresenter.EVMStatus.QuickStartMenu -> {
                            val qsData = Bundle()
                            // Quick start receives the typed number with leading and trailing
                            // characters up to space removed.
                            qsData.putString("KEY_PHONE_NUMBER", mEditBox!!.text.toString().trim { it <= ' ' })
                            showScreenForResult(EScreenList.QUICK_START, 8, qsData)
                        }
                        else -> {
                        }
                    }
                }
                R.id.dialer_clear -> {
                    clearEditBox()
                }
                R.id.dialer_overflow -> {
                    if (isInsideDialog()) {
                        dismissScreenHolderDialog()
                    } else {
                        // Outside a dialog, the popup uses the menu id of the screen manager's
                        // default menu provider and is anchored at mOverflowAnchor; nothing opens
                        // when there is no provider.
                        val screenManager = getScreenManager()
                        val menuProvider = screenManager.getDefaultMenuProvider()
                        if (menuProvider != null) {
                            val overflowMenuId = menuProvider.getMenuId()
                            showPopupMenu(overflowMenuId, mOverflowAnchor!!, Gravity.TOP)
                        }
                    }
                }
                R.id.dialer_company_logo -> {
                    if (isInsideDialog()) {
                        dismissScreenHolderDialog()
                    } else {
                        val sUrl = Utils.getHelpUrl(activity, BriaGraph.settings)
                        if (!TextUtils.isEmpty(sUrl)) {
                            // Good Dynamics builds ask through DIALOG_GOOD_HELP, with the URL kept
                            // in the dialog arguments; other builds open the WEBVIEW screen with
                            // SETTINGS set as its parent.
                            if (Utils.Build.isGoodDynamicsBuild(activity)) //show dialog with question for user
                            {
                                val bundleGoodHelp = Bundle(1)
                                bundleGoodHelp.putString(getDialogPersistenceKey(DIALOG_GOOD_HELP), sUrl) //save current link in dialog arguments until user respond to the dialog
                                showDialog(DIALOG_GOOD_HELP, bundleGoodHelp)
                            } else {
                                val bundleWebView = Bundle(1)
                                bundleWebView.putString("webview_url", sUrl)
                                bundleWebView.putString("webview_title", getString(R.string.tHelp))
                                EScreenList.WEBVIEW.setParent(EScreenList.SETTINGS)
                                mCoordinator.flow(bundleWebView).goTo(EScreenList.WEBVIEW)
                            }
                        }
                    }
                }
                R.id.dialer_account_icon_container -> {
                    // Opens the account chooser with no number attached.
                    val select = presenter.getAccountSelectData(false, "")
                    showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, select)
                }
            }
        }
    }

    @MainThread
    override fun onLongClick(aView: View): Boolean {
        // Returning false leaves the long press unconsumed, so Android still delivers the normal
        // click, which dials.
        if (aView.getId() == R.id.dialer_button_dial) {
            if (mEditBox!!.text.length != 0 && presenter.canChooseDialOutAccount()) {
                val select = presenter.getAccountSelectData(true, mEditBox!!.text.toString())
                showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, select)
                return true
            }
            return false
        } else if (aView.getId() == mBtn0!!.id) {
            if (mEditBox!!.text.length < EDIT_BOX_MAX_SIZE) {
                mEditBox!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS))
                presenter.playPressedButtonSound(KeyEvent.KEYCODE_PLUS)
            }
            return true
        } else if (aView.getId() == mBtnBackspace!!.getId()) {
            clearEditBox()
            return true
        } else if (aView.getId() == mBtn1!!.getId()) {
            presenter.callVoiceMail()
            return true
        } else if (aView.getId() == mCompanyLogo!!.getId()) {
            Log.d(TAG, "Long clicked company logo!")
            val message = getString(R.string.tHelp)
            showToolTip(aView, message)
            return true
        } else if (aView.getId() == mOverflowIcon!!.getId()) {
            if (isInsideDialog()) {
                val message = getString(R.string.cancel)
                showToolTip(aView, message)
            } else {
                val message = getString(R.string.tMoreOptions)
                showToolTip(aView, message)
            }
            return true
        } else if (aView.getId() == mAccountIcon!!.getId()) {
            val message = getString(R.string.tAccChooserDialog)
            showToolTip(aView, message)
            return true
        }
        // Any other id is logged and handed to the base class.
        Log.e(TAG, "Unexpected id: v.getId() = " + aView.getId())
        return super.onLongClick(aView)
    }

    /**
     * if request contains KEY_ADD_CALL, clear phone number and display number keypad
     *
     * @param aConfig
     */
    private fun handleIntentAddCall(aConfig: Bundle?) {
        // Switches the presenter to dial mode and empties the box.
        if ((aConfig != null
                        && aConfig.getBoolean(KEY_ADD_CALL, false))) {
            debug("Add call requested")
            presenter.setDial()
            mEditBox!!.setText("")
        }
    }

    /**
     * if request contains KEY_TRANSFER_CALL, clear phone number and display number keypad
     *
     * @param aConfig
     */
    private fun handleIntentTransferCall(aConfig: Bundle?) {
        // Switches the presenter to transfer mode and empties the box.
        if ((aConfig != null
                        && aConfig.getBoolean(KEY_TRANSFER_CALL, false))) {
            debug("Transfer call requested")
            presenter.setTransfer()
            mEditBox!!.setText("")
        }
    }

    /**
     * if request contains KEY_DTMF_MODE, clear phone number and display number keypad
     *
     * @param aConfig
     */
    private fun handleIntentDtmfMode(aConfig: Bundle?) {
        // The box stops taking focus, so only keypad buttons change its text, and the toolbar,
        // account views, voicemail, backspace and dial controls are all hidden.
        if ((aConfig != null
                        && aConfig.getBoolean(KEY_DTMF_MODE, false))) {
            debug("DTMF mode requested")
            presenter.isDtmfMode = true
            mEditBox!!.setText("")
            mEditBox!!.isFocusable = false
            mFakeToolbar!!.visibility = View.GONE

            mAccountStatusContainer!!.visibility = View.GONE
            mCompanyLogo!!.visibility = View.GONE
            mAccountIcon!!.visibility = View.GONE
            mAccountName!!.visibility = View.GONE
            mOverflowIcon!!.visibility = View.GONE
            mBtnVoicemail!!.visibility = View.GONE
            mBtnBackspace!!.visibility = View.GONE
            mBtnDial!!.visibility = View.GONE
        }
    }

    /**
     * Fills the edit box with phone number
     *
     * @param aConfig
     */
    private fun handleIntentDial(aConfig: Bundle?) {
        // setText fires the text watchers, so an immediate dial plan can dial the passed number at
        // once.
        if (aConfig != null) {
            val aNumberToDial = aConfig.getString(KEY_DIAL_NUMBER)
            if (aNumberToDial != null) {
                mEditBox!!.setText(aNumberToDial)
                mEditBox!!.setSelection(mEditBox!!.length())
            }
        }
    }

    /**
     * Updates the account displayed in dialer screen.
     */
    fun updateAccountInfo() {
        // Skipped in DTMF mode, where handleIntentDtmfMode has hidden the account views.
        if (presenter.isDtmfMode) {
            return
        }

        val accountInfo = presenter.accountInfo
        Log.d(TAG, "updateAccountInfo(), name=${accountInfo.accountName}, status=${accountInfo.accountStatus}")
        mAccountStatus!!.text = accountInfo.accountStatus
        mAccountName!!.text = accountInfo.accountName
        mAccountMainIcon!!.setImageResource(accountInfo.accountStatusIconResId)
        mAccountGcmIcon!!.setImageResource(accountInfo.accountPushIconResId)
        // The account chooser icon appears only when the presenter reports that several choices
        // are possible.
        mAccountIcon!!.visibility = if (accountInfo.isAccountSelectionPossible) View.VISIBLE else View.GONE
        updateAccountBalancePoints(presenter.primaryAccount)
    }

    /**
     * Sets the dial button icon and its enabled state.
     */
    private fun updateDialButton() {
        // The icon shows transfer or call depending on presenter.isTransfer; the button is
        // disabled and dimmed when dialing is not allowed.
        val isTransfer = presenter.isTransfer
        mBtnDialIcon!!.setImageResource(if (isTransfer) R.drawable.btn_transfer_add_call else R.drawable.btn_dialpad_call_normal)

        val bCanDial: Boolean = presenter.canDial()
        mBtnDial!!.setEnabled(bCanDial)
        mBtnDial!!.setAlpha(if (bCanDial) ALPHA_FULL else ALPHA_DIMMED)
    }

    /**
     * Sets correct voicemail icon considering the state (available or not).
     */
    private fun updateVmIcon() {
        // Visibility is reset to VISIBLE first so that an earlier Hidden status does not stick
        // after the status changes.
        mBtnVoicemailIcon!!.visibility = View.VISIBLE

        val status = presenter.vMStatus
        when (status) {
            DialerPresenter.EVMStatus.Hidden -> {
                mBtnVoicemailIcon!!.visibility = View.INVISIBLE
            }
            DialerPresenter.EVMStatus.GrabCall, DialerPresenter.EVMStatus.QuickStartMenu -> {
                // replace VM icon with another one
                mBtnVoicemailIcon!!.setImageResource(R.drawable.btn_dialer_quick_menu)
            }
            DialerPresenter.EVMStatus.VoiceMail -> {
                mBtnVoicemailIcon!!.setImageResource(R.drawable.ic_baseline_voicemail_24px)
            }
            else -> {
            }
        }
        // apply theme to icon
        if (mBtnVoicemailIcon!!.getVisibility() == View.VISIBLE) {
            // Wraps the current icon in a state drawable that uses ColorPhoneText normally and
            // ColorPhoneSelection when pressed; this runs only when the icon is visible.
            var drawable = mBtnVoicemailIcon!!.getDrawable()
            var colorNormal: Int = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorPhoneText))
            var colorPressed: Int = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorPhoneSelection))
            mBtnVoicemailIcon!!.setImageDrawable(BriaGraph.coloring.createContrastStateDrawable(colorNormal, colorPressed, drawable))
        }
    }

    private fun updateOverflowIcon() {
        // Only hides the icon; nothing here makes it visible again.
        if (isInsideDialog() || !Utils.Build.isDebug(activity)) {
            mOverflowIcon!!.visibility = View.GONE
        }
    }

    /**
     * Empties the box, hides the keyboard and drops focus. It also plays the box's ripple from the
     * clear button's position.
     */
    private fun clearEditBox() {
        mEditBox!!.setText("")
        // hide unwanted keyboard and reset Edit field state
        hideKeyboard()
        val background = mEditBox!!.background
        if (background is RippleDrawable) {
            // The ripple hotspot sits at the clear button's horizontal center and the box's bottom
            // edge; for a 600 px box and an 80 px button, x = 600 - 40 = 560.
            val right: Float = (mEditBox!!.width - mEditClear!!.width / 2).toFloat()
            background.setHotspot(right, mEditBox!!.height.toFloat())
        }
        // Pressing and releasing at once triggers the ripple without any real touch.
        mEditBox!!.setPressed(true)
        mEditBox!!.setPressed(false)
        clearEditBoxFocus()
    }

    private fun clearEditBoxFocus() {
        mEditBox!!.clearFocus()
        mDummyFocus!!.requestFocus()
    }

    @MainThread
    override fun onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed()
        // In multi-window mode the box keeps focus after the keyboard closes.
        if (!AndroidUtils.isInMultiWindowMode(activity)) {
            clearEditBoxFocus()
        }
    }

    @MainThread
    override fun onRequestPermissionsResult(anOrigRequestCode: Int, aPermissions: Array<String>, aGranted: IntArray) {
        super.onRequestPermissionsResult(anOrigRequestCode, aPermissions, aGranted)
        // Only the first permission result is checked.
        if ((aGranted.size > 0)
                && (aGranted[0] == PackageManager.PERMISSION_GRANTED)) {
            when (anOrigRequestCode) {
                // 103 is the request code the permission error button uses for READ_CONTACTS; once
                // it is granted, the recycler is set up.
                103 -> {
                    initializeRecycler()
                    // trigger the change to refresh the no result found view when contacts permission
                    // is granted after being already denied once
                    mEditBox!!.setText(mEditBox!!.text)
                }
            }
        }
    }

    /**
     * Decides whether the screen needs the compact layout. remaining = screen height - status bar
     * - navigation bar - toolbar - one list item (none in landscape). The grid is too small when
     * remaining minus the grid height is under half a list item. For example, 1920 - 72 - 144 -
     * 168 - 168 = 1368; with a 1200 px grid, 168 is left, which is not below 84, so the normal
     * layout is kept.
     */
    private fun updateMultiWindowLayout() {
        val isLandscape = AndroidUtils.isLandscape(activity)
        val isInMultiWindowMode = AndroidUtils.isInMultiWindowMode(activity)
        val statusHeight = AndroidUtils.getStatusBarHeight(activity)
        val navbarHeight = AndroidUtils.getNavigationBarHeight(activity)
        val availableHeight = AndroidUtils.Screen.getScreenSize(activity).y - statusHeight - navbarHeight
        val listRemainingSpace = availableHeight - mFakeToolbar!!.height - (if (isLandscape) 0 else resources.getDimensionPixelSize(R.dimen.list_item_size))
        val isGridTooSmall = listRemainingSpace - resources.getDimensionPixelSize(R.dimen.dialer_grid_panel_height) < Math.round(resources.getDimensionPixelSize(R.dimen.list_item_size).toFloat() / 2.0f)

        // The compact layout drops the box's start padding, right-aligns the text and puts the
        // adapter into multi-window mode; otherwise padding is symmetric and the text centered.
        if (isInMultiWindowMode || isGridTooSmall) {
            mEditBox!!.setPadding(0, 0, mEditBox!!.getPaddingEnd(), 0)
            mEditBox!!.setGravity(Gravity.CENTER_VERTICAL or Gravity.END)
            mAdapter!!.setMultiWindowMode(true)
        } else {
            mEditBox!!.setPadding(mEditBox!!.getPaddingEnd(), 0, mEditBox!!.getPaddingEnd(), 0)
            mEditBox!!.setGravity(Gravity.CENTER)
            mAdapter!!.setMultiWindowMode(false)
        }

        val context: Context = activity.getApplicationContext()
        val appResources: Resources = context.getResources()
        val isActualPortrait: Boolean = appResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
        // The activity can report landscape while the application configuration reports portrait,
        // which is checked only in multi-window mode; then the input row gets action-bar height
        // instead of its normal height.
        if (isLandscape && isInMultiWindowMode && isActualPortrait) {
            mDialerGridInputRow!!.getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.actionBarHeight)
        } else {
            mDialerGridInputRow!!.getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.dialer_grid_panel_input_height)
        }

        // When the grid panel doesn't fit, hide the list and let the grid panel take the remaining space
        if (!isLandscape && isGridTooSmall) {
            if (mMultiStateViewHelper != null) {
                mMultiStateViewHelper!!.multiStateView.setVisibility(View.GONE)
            }
            mGridPanel!!.getLayoutParams().height = listRemainingSpace
            post {
                getLayout().requestLayout()
            }
        }
    }

    // Shows the suggestion background instead of the list when there is nothing to list
    private fun updateSuggestionBackground() {
        if (isInsideDialog() || presenter.isDtmfMode) {
            return
        }
        val visible: Boolean = mEditBox!!.text.length <= 0 || mMultiStateViewHelper!!.recyclerView.adapter!!.itemCount <= 0 && mMultiStateViewHelper!!.multiStateView.viewState == MultiStateView.VIEW_STATE_CONTENT
        mSuggestionBackgroundImage!!.visibility = if (visible) View.VISIBLE else View.GONE
        mMultiStateViewHelper!!.multiStateView.visibility = if (visible) View.GONE else View.VISIBLE
    }

    // ################################################## T9 Methods ##################################################

    /**
     * Sets up the quick search list with its adapter, no data view, permission error view and suggestion background.
     */
    private fun layoutQuickSearch() {
        // Builds the list helper and adapter, styles the no-data and permission-error views, and
        // sizes the suggestion image; the index letters and the alphabet scroller are turned off.
        mMultiStateViewHelper = MultiStateViewHelper(getLayout())
        val backgroundColor: Int = presenter.backgroundColor
        setAdapter(backgroundColor)
        layoutNoDataView(backgroundColor)
        mMultiStateViewHelper!!.hideIndexLetters()
        mMultiStateViewHelper!!.fastScrollerRecyclerView.setAlphabetIndexerVisibility(false)
        mMultiStateViewHelper!!.multiStateView.setBackgroundColor(backgroundColor)
        mMultiStateViewHelper!!.multiStateView.setAnimateLayoutChanges(true)

        val multiStateView = mMultiStateViewHelper!!.multiStateView
        layoutPermissionErrorView(multiStateView, backgroundColor)
        layoutSuggestionBackground()
    }

    /**
     * In portrait, outside dialogs and DTMF mode, the image's height is the available height minus
     * toolbar, one list item and the grid panel.
     */
    private fun layoutSuggestionBackground() {
        if (isInsideDialog() || presenter.isDtmfMode || AndroidUtils.isLandscape(activity)) {
            return
        }
        val layoutParams = mSuggestionBackgroundImage!!.layoutParams
        val statusHeight = AndroidUtils.getStatusBarHeight(activity)
        val navbarHeight = AndroidUtils.getNavigationBarHeight(activity)
        val availableHeight = AndroidUtils.Screen.getScreenSize(activity).y - statusHeight - navbarHeight
        layoutParams.height = availableHeight - mFakeToolbar!!.height - resources.getDimensionPixelSize(R.dimen.list_item_size) - resources.getDimensionPixelSize(R.dimen.dialer_grid_panel_height)
    }

    /**
     * A fresh adapter is bound to the helper's recycler with a vertical LinearLayoutManager; it
     * gets no data provider until initializeRecycler.
     */
    private fun setAdapter(aBackgroundColor: Int) {
        val context: Context? = activity
        val recycler = mMultiStateViewHelper!!.recyclerView
        val layoutManager = LinearLayoutManager(context)
        mAdapter = T9ContactAdapter(recycler)
        mAdapter!!.setViewHolderBackgroundColor(aBackgroundColor)
        recycler.setLayoutManager(layoutManager)
        recycler.setAdapter(mAdapter)
    }

    /**
     * The no-match text is placed at top-center with a large top margin and colored to contrast
     * with the list background.
     */
    private fun layoutNoDataView(aBackgroundColor: Int) {
        val noDataView = mMultiStateViewHelper!!.noDataView
        val params = noDataView.layoutParams as FrameLayout.LayoutParams
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.spacing_large)
        noDataView.layoutParams = params
        noDataView.setText(R.string.tNoMatchesFound)
        noDataView.setTextColor(Coloring.getContrastColor(aBackgroundColor))
    }

    /**
     * Registers the missing-permission layout as the error state and starts in the content state.
     * When the custom button setting is on, the button requests READ_CONTACTS with code 103, which
     * onRequestPermissionsResult handles.
     */
    private fun layoutPermissionErrorView(aMultiStateView: MultiStateView, aBackgroundColor: Int) {
        if (presenter.isDtmfMode) {
            return
        }
        aMultiStateView.setViewForState(R.layout.missing_permission_error_state, MultiStateView.VIEW_STATE_ERROR)
        aMultiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT)
        val errorView = aMultiStateView.getView(MultiStateView.VIEW_STATE_ERROR)
        if ((errorView != null) && Settings.get(activity).getBool(ESetting.FeatureShowPermissionCustomButton)) {
            val text: TextView? = errorView.findViewById(R.id.missing_permission_error_state_text_view)
            text!!.setTextColor(Coloring.getContrastColor(aBackgroundColor))
            errorView.findViewById<View>(R.id.missing_permission_error_state_request_button)!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    requestPermission(Manifest.permission.READ_CONTACTS,
                            103,
                            getString(R.string.tQuickSearchPermissionRequestExplanation))
                }
            })
        }
    }

    /**
     * Colors the fast scroller and recycler elements depending on the current T9 background color.
     */
    private fun recolorQuickSearch() {
        // Does nothing before layoutQuickSearch has created the helper and the adapter.
        if (mMultiStateViewHelper != null && mAdapter != null) {
            val backgroundColor: Int = presenter.backgroundColor
            // MultiStateView background
            mMultiStateViewHelper!!.multiStateView.setBackgroundColor(backgroundColor)
            // T9ContactAdapter
            mAdapter!!.setViewHolderBackgroundColor(backgroundColor)
            // MultiStateView PERMISSION ERROR state
            val errorView = mMultiStateViewHelper!!.multiStateView.getView(MultiStateView.VIEW_STATE_ERROR)
            if (errorView != null) {
                val text = errorView.findViewById<TextView>(R.id.missing_permission_error_state_text_view)
                text.setTextColor(Coloring.getContrastColor(backgroundColor))
            }

            // MultiStateView NO_DATA state & FastScroller
            val noDataView = mMultiStateViewHelper!!.noDataView
            noDataView.setTextColor(Coloring.getContrastColor(backgroundColor))
        }
    }

    /**
     * Initializes the recycler view with data provider if the permission to read contacts was granted.
     */
    protected open fun initializeRecycler() {
        // Runs its body at most once, and only once READ_CONTACTS is granted; before that, the
        // adapter has no data provider.
        if (checkPermission(Manifest.permission.READ_CONTACTS) && !mRecyclerInitialized) {
            mRecyclerInitialized = true

            /* Set data provider reference */
            val dataProvider = presenter.quickSearchDataProvider
            mAdapter!!.setDataProvider(dataProvider)

            // Keyboard hide on scroll
            if (isInTabletMode()
                    || AndroidUtils.isPortrait(activity)) {
                mMultiStateViewHelper!!.getRecyclerView().addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        val currentAdapter = recyclerView.adapter
                        // An empty list, such as the no-results state or a reload, keeps the
                        // keypad and keyboard where they are.
                        if (currentAdapter!!.itemCount == 0) {
                            // don't hide keyboard when message like 'no results found' is showing or when content is being reloaded
                            return
                        }
                        if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                            val gridPanelHeight: Int = mGridPanel!!.height
                            // Translating the grid by its own height slides it fully below its
                            // position over 300 ms.
                            val animator: ViewPropertyAnimator = mGridPanel!!.animate().translationY(gridPanelHeight.toFloat())
                            animator.setDuration(KEYPAD_ANIMATION_DURATION.toLong())
                            hideKeyboard()
                        }
                    }
                })
            }

            // FAB CLICK
            mFab!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Slides the grid back to translation 0 over the same 300 ms.
                    val animator: ViewPropertyAnimator = mGridPanel!!.animate().translationY(0f)
                    animator.setDuration(KEYPAD_ANIMATION_DURATION.toLong())
                }
            })

            // ITEM CLICK
            mAdapter!!.setOnItemClickListener(object : OnRecyclerItemClickListener {
                override fun onItemClick(aView: View, aPosition: Int) {

                    // Clicks are ignored when the data provider is null or destroyed, so items are
                    // never read from a torn-down provider.
                    if (!isDataProviderValid(mAdapter!!.getAdvancedDataProvider()))
                        return
                    Analytics.send("smart_dial_match_clicked")
                    BIAnalytics.get().reportUIClick("smart_dial_match_clicked")
                    val item = mAdapter!!.getDataProvider()!!.getItemAt(aPosition)
                    // Dials the tapped contact's number and snaps the keypad back if scrolling had
                    // moved it.
                    presenter.dial(item!!.number)
                    if (mGridPanel!!.getTranslationY() > 0) {
                        mGridPanel!!.setTranslationY(0f)
                    }
                }
            })
        }
    }

    override fun getPresenterClass(): Class<Presenter> {
        // Unchecked cast: a subclass gets DialerPresenter's class typed as its own Presenter
        // parameter.
        return DialerPresenter::class.java as Class<Presenter>
    }


    @SuppressLint("RxSubscribeOnError")
    private fun updateAccountBalancePoints(account: Account?) {
        // Acts only for an existing account with air-time sharing fully enabled and outside
        // dialogs; in any other case the balance view is left as it is.
        if (account != null
                && BriaGraph.accountBalanceModule != null
                && BriaGraph.accountBalanceModule!!.isFullEnabledAirtimesharing(account)
                && !isInsideDialog()) {
            if (account.state == ERegistrationState.Registered) {
                hideAccountBalanceStatus()
                // clear previous subscription if any
                dispose(mAccountBalanceDisposable)
                // Each emitted AirTimeSharingData is shown as formatted points and stored for the
                // account; the earlier subscription is disposed first so that only one stays
                // active.
                mAccountBalanceDisposable = BriaGraph.accountBalanceModule!!.getAirTimeSharingObservable(account).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<AirTimeSharingData?> {
                    override fun accept(airTimeSharingData: AirTimeSharingData?) {
                        val amount: String = airTimeSharingData!!.amount
                        val currency: String = airTimeSharingData.currency
                        mAccountBalance!!.visibility = View.VISIBLE
                        mAccountBalance!!.text = BriaGraph.accountBalanceModule!!.getFormattedPoints(amount, currency)
                        BriaGraph.accountBalanceModule!!.storeAccountPoints(account, amount, currency)
                    }
                })
            } else {
                // An account that is not registered has its balance cleared and hidden.
                hideAccountBalanceStatus()
            }
        }
    }

    private fun hideAccountBalanceStatus() {
        mAccountBalance!!.visibility = View.GONE
        mAccountBalance!!.text = ""
    }


    /**
     * Shows the unable-to-retrieve text and hides it after presenter.accountBalanceTimeInterval
     * seconds; the BiConsumer runs on both success and error, so the text is hidden either way.
     */
    private fun setupAccountBalanceStatusError() {
        dispose(mAccountBalanceTimerDisposable)
        val retryInterval: Int = presenter.accountBalanceTimeInterval
        mAccountBalance!!.visibility = View.VISIBLE
        mAccountBalance!!.text = getString(R.string.tUnableRetrieveBalance)
        mAccountBalanceTimerDisposable = Single.timer(retryInterval.toLong(), TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(object: BiConsumer<Long, Throwable> {
            override fun accept(time: Long?, error: Throwable?) {
                hideAccountBalanceStatus()
            }
        })
    }

    private fun refreshAdapter() {
        // Check read contacts permission
        if(!checkPermission(Manifest.permission.READ_CONTACTS) && (mEditBox!!.text.toString().isNotEmpty())) {
            if(isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS)) {
                mMultiStateViewHelper!!.multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
            }
            // is custom permission state enabled
            else if(Settings.get(activity).getBool(ESetting.FeatureShowPermissionCustomButton)) {
                mMultiStateViewHelper!!.multiStateView.viewState = MultiStateView.VIEW_STATE_ERROR
            }
            return
        }
        // presenter was already cleaned, so when we refresh the fragment we need to get the cleaned dataProvider again
        if (presenter.isCleaned) {
            // After presenter cleanup the adapter still points at the old provider, so the current
            // one is fetched again.
            mAdapter!!.setDataProvider(presenter.quickSearchDataProvider)
        }
        mAdapter!!.notifyDataChanged() // we don't know if the list will be the same or changed, just reload it.
        // The state follows presenter.isQuickSearchDataPresent: content when there is data, empty
        // (the no-match view) otherwise.
        if (presenter.isQuickSearchDataPresent) {
            mMultiStateViewHelper!!.multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT) // simply release the layout
        } else {
            mMultiStateViewHelper!!.multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY)
        }
    }

    private fun isDataProviderValid(aDataProvider: IFilterableDataProvider<*>?): Boolean {
        // A provider is usable only when it exists and has not been destroyed.
        return ((aDataProvider != null)
                && !aDataProvider.isDestroyed())
    }

    // ################################################## Others ##################################################

    private fun showToolTip(aView: View, aText: CharSequence?) {
        // Empty or null text shows nothing.
        if (TextUtils.isEmpty(aText)) {
            return
        }
        val location = IntArray(2)
        val screenPos = Rect()
        aView.getLocationOnScreen(location)
        aView.getWindowVisibleDisplayFrame(screenPos)
        val context: Context = aView.getContext()
        val width: Int = aView.getWidth()
        val height: Int = aView.getHeight()
        // This is the view's horizontal center on screen; gravity offsets are measured from the
        // screen center, hence subtracting half the display width.
        val midx = location[0] + width / 2

        val mdp: DisplayMetrics = context.getResources().getDisplayMetrics()
        // Example: a view at x = 100, width 80, has midx = 140; on a 1080 px screen the x offset
        // is 140 - 540 = -400. With 96 px estimated toast height, a view whose top is above y = 96
        // gets the tooltip below it, otherwise above it.
        val estimatedToastHeight = (ESTIMATED_TOAST_HEIGHT_DIPS * mdp.density).toInt()
        val cheatSheet: Toast = Toast.makeText(context, aText, Toast.LENGTH_SHORT)
        if (location[1] < estimatedToastHeight) {
            // Show below the view
            cheatSheet.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                    midx - mdp.widthPixels / 2,
                    location[1] - screenPos.top + height)
        } else {
            // Show above the view
            cheatSheet.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                    midx - mdp.widthPixels / 2,
                    location[1] - screenPos.top - estimatedToastHeight)
        }
        cheatSheet.show()
    }

    /**
     * Applies outline provider to call button for rounded shadow
     */
    private fun setDialButtonOutline() {
        // The outline provider gives the dial button a rounded shadow sized by spacing_nano.
        val outline = DialerButtonCustomizer.createOutlineProvider(activity, R.dimen.spacing_nano)
        mBtnDial!!.outlineProvider = outline
    }

    private fun resizeRecyclerForDialogs() {
        // Portrait dialogs outside DTMF mode get list height = grid height + round(1.5 × item
        // height); with 1200 and 168 that is 1200 + 252 = 1452 px.
        if (isInsideDialog()
                && !presenter.isDtmfMode
                && AndroidUtils.isPortrait(activity)) {
            val multiStateView = mMultiStateViewHelper!!.multiStateView
            multiStateView.layoutParams.height = (resources.getDimensionPixelSize(R.dimen.dialer_grid_panel_height) + Math.round(LIST_MULTI_WINDOW_SIZE_RATIO * resources.getDimensionPixelSize(R.dimen.list_item_size)))
        }
    }

    // MISC
    private val mPhoneNumberTextWatcher: TextWatcher = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            //do nothing
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            //do nothing
        }

        // Runs on every edit. Outside DTMF it applies immediate dial plans (useTimer false) and
        // shows the clear button when text exists. Text size depends on the trimmed length: 0–7
        // characters keep the default, 8–13 use the smaller size, 14 or more the smallest, and
        // multi-window subtracts a further decrement. For example, "555 123 4567" trims to 12
        // characters and gets the smaller size.
        override fun afterTextChanged(s: Editable) {
            val dtmfMode = presenter.isDtmfMode
            if (!dtmfMode) {
                applyProvisioningDialPlan(s.toString(), false)
            }
            // show / hide input field clear button
            if (!dtmfMode && s.toString().length != 0) {
                mEditClear!!.visibility = View.VISIBLE
            } else {
                mEditClear!!.visibility = View.GONE
            }
            // line length reduction of phone text
            val phoneStr: String = s.toString().trim({ it <= ' ' })
            val phoneStrLen: Int = phoneStr.length
            val textSizeDecrement: Int = getResources().getInteger(R.integer.textSizePhoneBoxMultiWindowDecrement)
            val activity = getActivity()
            var textSize: Int = (activity!!.getResources().getInteger(R.integer.textSizePhoneBox)).toInt()
            val textSizeSmaller: Int = activity.getResources().getInteger(R.integer.textSizePhoneBoxSmaller)
            val textSizeSmallest: Int = activity.getResources().getInteger(R.integer.textSizePhoneBoxSmallest)
            if (phoneStrLen >= 8 && phoneStrLen < 14) {
                textSize = (textSizeSmaller).toInt()
            } else if (phoneStrLen >= 14) {
                textSize = (textSizeSmallest).toInt()
            }
            if (AndroidUtils.isInMultiWindowMode(getActivity())) {
                textSize -= textSizeDecrement
            }
            mEditBox!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
            if (!dtmfMode) {
                // When DevUtils.react returns true for the text, its lastMessage is toasted and
                // the box is cleared, which runs this watcher again with empty text.
                if (DevUtils.react(mEditBox!!.text.toString(), activity)) {
                    toastShort(DevUtils.lastMessage)
                    mEditBox!!.setText("")
                }
            }
        }
    }

    /**
     * Stores each button's Android key code as its view tag; onClick dispatches that code into the
     * edit box and passes it to the presenter for tones and sounds.
     */
    private fun setupKeyEvents() {
        mBtn0!!.setTag(KeyEvent.KEYCODE_0)
        mBtn1!!.setTag(KeyEvent.KEYCODE_1)
        mBtn2!!.setTag(KeyEvent.KEYCODE_2)
        mBtn3!!.setTag(KeyEvent.KEYCODE_3)
        mBtn4!!.setTag(KeyEvent.KEYCODE_4)
        mBtn5!!.setTag(KeyEvent.KEYCODE_5)
        mBtn6!!.setTag(KeyEvent.KEYCODE_6)
        mBtn7!!.setTag(KeyEvent.KEYCODE_7)
        mBtn8!!.setTag(KeyEvent.KEYCODE_8)
        mBtn9!!.setTag(KeyEvent.KEYCODE_9)
        mBtnAsterisk!!.setTag(KeyEvent.KEYCODE_STAR)
        mBtnHash!!.setTag(KeyEvent.KEYCODE_POUND)
        mBtnBackspace!!.setTag(KeyEvent.KEYCODE_DEL)
    }

    override fun getTitle(): String? {
        return "NO TITLE HERE - REPORT THIS BUG"
    }

    /**
     * Receives debounced text. With contacts permission it filters the provider by the trimmed
     * text. Without it, an empty pattern or never-ask-again gives the content state, and otherwise
     * the error state appears when the custom button setting is on. Only this branch updates the
     * suggestion background directly.
     */
    private fun getEditBoxObserver(): DisposableObserver<TextViewTextChangeEvent> {
        return object : DisposableObserver<TextViewTextChangeEvent>() {
            override fun onNext(t: TextViewTextChangeEvent) {
                if (presenter.isDtmfMode) return

                val aFilteredPattern: String = t.text().toString().trim({ it <= ' ' })

                if (checkPermission(Manifest.permission.READ_CONTACTS)) {
                    presenter.quickSearchDataProvider.filterData(aFilteredPattern)
                } else {
                    //When the pattern is empty or the user checked "never ask again", the content state is shown.
                    //Otherwise the permission error state is shown, if the custom permission button is enabled.
                    if (aFilteredPattern.isEmpty() || isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS)) {
                        mMultiStateViewHelper!!.multiStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
                    } else { //The permission was not asked yet and generally the user is typing in the edit text.

                        // is custom permission state enabled
                        if (Settings.get(activity).getBool(ESetting.FeatureShowPermissionCustomButton)) {
                            mMultiStateViewHelper!!.multiStateView.viewState = MultiStateView.VIEW_STATE_ERROR
                        }
                    }

                    updateSuggestionBackground()
                }
            }

            /**
             * After onError the stream ends, so later text changes no longer reach this observer.
             */
            override fun onError(e: Throwable) {
                Log.e(TAG, "An error has occurred while listening for user input.", e)
            }

            override fun onComplete() {

            }
        }
    }

}
