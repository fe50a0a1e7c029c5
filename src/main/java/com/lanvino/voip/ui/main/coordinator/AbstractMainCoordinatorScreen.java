/*
 * Hosts the app's main tabs and turns presenter events into dialogs, screen changes, activity
 * launches and toasts. onCreate builds the intent handler and undo handler. onStart syncs the chat
 * tab, subscribes to the presenter, may open login and re-checks the scheduled-logout dialog.
 * onStop unsubscribes, so onPresenterEvent only receives events between start and stop. Each
 * dialog has an int id: showDialog(id, bundle) ends in createDialog, which reads its arguments
 * from that bundle, often under getDialogPersistenceKey(id). Subclasses supply the tab layout,
 * chat-tab changes and badge drawing, and mPrevSelectedTabIndex tracks tab changes so missed calls
 * are cleared on leaving history.
 */
package com.lanvino.voip.ui.main.coordinator;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.DrawableRes;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EPushNagState;
import com.lanvino.common.customelements.internal.views.tabs.SimpleTab;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.customelements.internal.views.undo.UndoActionHandler;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.helpers.AbstractIntentHandler;
import com.lanvino.common.uiframework.helpers.badges.BadgeId;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainCoordinatorIntentHandler;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.misc.EPhoneActivityList;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.wizard.WizardActivity;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

import java.util.EnumSet;
import java.util.Set;

/**
 * Main Coordinator
 **/
public abstract class AbstractMainCoordinatorScreen<Presenter extends AbstractMainCoordinatorPresenter>
        extends AbstractScreen<Presenter> implements ICoordinator {

    private static final String TAG = AbstractMainCoordinatorScreen.class.getSimpleName();

    /**
     * Lists the same five root screens as ROOT_SCREENS_SET below: the array keeps their order and
     * the EnumSet gives membership checks, so a new root screen has to be added to both.
     */
    static final IScreenEnum[] ROOT_SCREENS = new IScreenEnum[]{
            EScreenList.DIALER,
            EScreenList.CONTACT_LIST,
            EScreenList.CALL_LOG_LIST,
            EScreenList.CONVERSATION_LIST,
            EScreenList.SETTINGS,
    };

    static final EnumSet<EScreenList> ROOT_SCREENS_SET = EnumSet.of(
            EScreenList.DIALER,
            EScreenList.CONTACT_LIST,
            EScreenList.CALL_LOG_LIST,
            EScreenList.CONVERSATION_LIST,
            EScreenList.SETTINGS);

    /**
     * Starts at -1, which can never equal a history tab index of 0 or more, so the first call to
     * updateMissedCalls cannot clear missed calls.
     */
    private int mPrevSelectedTabIndex = -1;

    /**
     * Each tab constant ties a screen set to an idle and a selected icon, a label and a hint. The
     * label is the screen set's name and the hint is that name in lower case. createTab turns a
     * constant into a SimpleTab.
     */
    protected enum EScreenTab {

        PHONE(EScreenSet.DIALER, R.drawable.tab_icon_phone,
                R.drawable.tab_icon_phone_selected,
                EScreenSet.DIALER.getName(), EScreenSet.DIALER.getName().toLowerCase()),

        CONTACTS(EScreenSet.CONTACTS, R.drawable.tab_icon_contacts,
                R.drawable.tab_icon_contacts_selected,
                EScreenSet.CONTACTS.getName(), EScreenSet.CONTACTS.getName().toLowerCase()),

        HISTORY(EScreenSet.HISTORY, R.drawable.tab_icon_call_log,
                R.drawable.tab_icon_call_log_selected,
                EScreenSet.HISTORY.getName(), EScreenSet.HISTORY.getName().toLowerCase()),

        CHAT(EScreenSet.CHAT, R.drawable.tab_icon_im, R.drawable.tab_icon_im_selected,
                EScreenSet.CHAT.getName(), EScreenSet.CHAT.getName().toLowerCase()),

        SETTINGS(EScreenSet.SETTINGS, R.drawable.tab_icon_more,
                R.drawable.tab_icon_more_selected,
                EScreenSet.SETTINGS.getName(), EScreenSet.SETTINGS.getName().toLowerCase());

        @NonNull
        private final EScreenSet mScreenSet;
        /**
         * Package-visible so createTab can read the icons, label and hint directly.
         */
        @DrawableRes
        int iconIdle, iconActive;
        @NonNull
        String name, hint;

        EScreenTab(@NonNull EScreenSet screenSet, @DrawableRes int iconIdle, @DrawableRes int iconActive, @NonNull String name, @NonNull String hint) {
            mScreenSet = screenSet;
            this.iconIdle = iconIdle;
            this.iconActive = iconActive;
            this.name = name;
            this.hint = hint;
        }

        @NonNull
        public EScreenSet getScreenSet() {
            return mScreenSet;
        }
    }

    /**
     * Dialog ids passed to showDialog and dismissDialog and matched in createDialog. Each value
     * must differ from the others, or two cases would share one dialog.
     */
    private static final int DIALOG_PROGRESS = 0x00D00002;
    private static final int DIALOG_DROP_CALLS = 0x00D00001;
    private static final int DIALOG_CALL_CONFIRM = 0x00D00003;
    private static final int DIALOG_VCCS_CONFIRM = 0x00D00004;
    private static final int DIALOG_AUDIO_FIX = 0x00D00005;
    /**
     * Protected, unlike the other ids, so subclasses can show the send-log dialog by this id.
     */
    protected static final int DIALOG_SEND_LOG = 0x00D00006;
    private static final int DIALOG_EMERGENCY_MESSAGE = 0x00D00007;

    /**
     * DIALOG_PUSH is shown on PUSH_DIALOG_REQUIRED. Its exit button then opens
     * DIALOG_PUSH_REGISTERING, which can also be shown directly on
     * PUSH_REGISTERING_DIALOG_REQUIRED.
     */
    private static final int DIALOG_PUSH = 0x00D00008;
    private static final int DIALOG_PUSH_REGISTERING = 0x00D00009;

    private static final int DIALOG_APP_RATER = 0x00D00010;

    private static final int DIALOG_NO_VOIP_CONNECTION_CONFIRM = 0x00D00011;
    private static final int DIALOG_ALERT_PUSH_ACTIVITY = 0x00D00012;
    private static final int DIALOG_LOGOUT_WHEN_CHARGING = 0x00D00013;
    private static final int DIALOG_ACCOUNT_DETAILS = 0x00D00014;
    private static final int DIALOG_PUSH_NAG = 0x00D00015;
    private static final int DIALOG_WARNING_AND_WIPE_ON_LOGOUT = 0x00D00016;

    private static final String ALERT_PUSH_ACTIVITY = "ALERT_PUSH_ACTIVITY";

    /**
     * Keys for the bundle that comes with NO_AUDIO_FIX. The audio-fix buttons read the network as
     * a Serializable ENetworkType and the account name as a String. They are public, so that
     * bundle can be filled outside this class.
     */
    public static final String KEY_AUDIO_FIX_NETWORK = "KEY_AUDIO_FIX_NETWORK";
    public static final String KEY_AUDIO_FIX_ACCOUNT = "KEY_AUDIO_FIX_ACCOUNT";

    /**
     * Keys for the bundle that comes with REQUEST_VCCS_PROMPT. The confirm button reads the action
     * as a String and the URI as a Parcelable under these keys.
     */
    public static final String KEY_VCCS_INTENT_ACTION = "KEY_VCCS_INTENT_ACTION";
    public static final String KEY_VCCS_INTENT_URI = "KEY_VCCS_INTENT_URI";

    static final String KEY_LAST_SCREEN = "KEY_LAST_SCREEN";

    /**
     * Set in onCreate and null before it, which is why getIntentHandler and getUndoAction are
     * marked nullable.
     */
    private MainCoordinatorIntentHandler mIntentHandler;
    private UndoActionHandler mUndoHandler;

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built after super.onCreate, with the activity, the screen manager, this coordinator and
        // the presenter, so intent handling can reach all four.
        mIntentHandler = new MainCoordinatorIntentHandler(getActivity(), getScreenManager(), this, getPresenter());
        // The chained recolor and bringToFront return the handler that is kept, so onColorsChanged
        // can recolor it again when colors change.
        mUndoHandler = getActivity().getUndoAction().recolor().bringToFront();
    }

    @Override
    @MainThread
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);

        // keep the chat tab in sync with whether chat is currently allowed
        if (getPresenter().isChatAllowed() != getTabsLayout().hasTab(EScreenTab.CHAT)) {
            onChatVisibilityChanged();
        }

        // Subscribes only after the chat tab has been synced. From here until onStop, presenter
        // events arrive in onPresenterEvent.
        getPresenter().subscribe(this);

        // When the presenter reports that login is required, the login activity is opened on top
        // right away.
        if (getPresenter().isLoginRequired()) {
            Orion.get().showActivity(getActivity(), EPhoneActivityList.LOGIN, true);
        }

        // Re-checks the scheduled logout on every start so the charging-logout dialog matches the
        // presenter. POWER_STATE_CHANGED runs the same check while the screen is started.
        updateLogoutDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    @MainThread
    public void onRestart() {
        super.onRestart();

        // Refresh badges on restart
        updateBadge(BadgeId.HISTORY);
        updateBadge(BadgeId.CHAT);
        updateBadge(BadgeId.PHONE);
    }

    @Override
    @MainThread
    public void onStop(boolean isFinishing) {
        // Unsubscribes before the base stop, so no event is handled after the screen begins
        // stopping.
        getPresenter().unsubscribe();
        super.onStop(isFinishing);
    }

    @Override
    @MainThread
    public void onDestroy(boolean isFinishingFinal) {
        // Presenter components are detached before the base class tears down the screen.
        getPresenter().detachComponents();
        super.onDestroy(isFinishingFinal);
    }

    /**
     * Supplied by subclasses. onStart asks it whether the CHAT tab is present.
     */
    protected abstract TabsLayout getTabsLayout();

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        // The event type must be one of the presenter's Events, or this cast throws. Each case
        // then casts event.getData() to the type it expects, and a mismatch throws
        // ClassCastException.
        AbstractMainCoordinatorPresenter.Events ev = (AbstractMainCoordinatorPresenter.Events) event.getType();

        switch (ev) {
            case BADGE_INFO_CHANGED:
                // The data is the BadgeId that changed, passed to the subclass to redraw that
                // badge.
                updateBadge((BadgeId) event.getData());
                break;
            case CALL_DROP_DIALOG_REQUIRED:
                showDialog(DIALOG_DROP_CALLS);
                break;
            case CALL_PROMPT_REQUIRED:
                showDialog(DIALOG_CALL_CONFIRM);
                break;
            case CALLS_DROPPED:
                // Both the progress dialog and the drop-calls warning are closed.
                // onDialogDismissed reacts to the progress dialog closing by running the
                // presenter's pending task.
                dismissDialog(DIALOG_PROGRESS);
                dismissDialog(DIALOG_DROP_CALLS);
                break;
            case CHAT_VISIBILITY_CHANGED:
                onChatVisibilityChanged();
                break;
            case CLOSE_ACTIVITY:
                // Finishes only while the activity is still alive, so an activity that is already
                // going away is not finished a second time.
                if (AndroidUtils.isActivityLiving(getActivity()))
                    getActivity().finish();
                break;
            case COORDINATED_EVENT:
                // Debug builds only. The data must be a Pair of event name and number, shown in a
                // short toast.
                if (ClientConfig.get().isDebugMode()) {
                    Pair<String, Long> data = (Pair<String, Long>) event.getData();
                    toastShort("Coordinated event [" + data.first + "]: " + data.second);
                }
                break;
            case EMERGENCY_PHONE_PERMISSION:
                // Request code 107 must match the check in onRequestPermissionsResult. There a
                // granted CALL_PHONE runs the pending task.
                requestPermission(Manifest.permission.CALL_PHONE, 107, getString(R.string.tCallPhonePermMissingExpl));
                break;
            case FIRE_TO_CALL_MODE_SCREEN:
                // The variable declared here stays in scope for the later cases of the switch.
                // GENBAND_REQUEST_MOBILE_DN assigns it again rather than declaring a new one.
                Bundle data = (Bundle) event.getData();
                // A null bundle means the call-mode screen is not opened at all.
                if (data != null)
                    showScreenForResult(EScreenList.GENBAND_CALL_MODE_SCREEN, 8, data);
                break;
            case GENBAND_REQUEST_MOBILE_DN:
                data = (Bundle) event.getData();
                if (data != null) {
                    // Opens the account-details dialog with the event's bundle and adds a toast
                    // explaining that a mobile number is required.
                    showDialog(DIALOG_ACCOUNT_DETAILS, data);

                    toastLong(R.string.tMobileDnRequired);
                }
                break;
            case GO_TO_PREMIUM:
                // return and break act the same here, since nothing follows the switch.
                flow().goTo(EScreenList.PREMIUM_FEATURES);
                return;
            case GO_TO_SETTINGS:
                flow().goTo(EScreenList.SETTINGS);
                return;
            case GO_TO_DIALER:
                // The number is put into the bundle as it comes, even when null, and flow(b)
                // carries the bundle to the dialer.
                String dialNumber = (String) event.getData();
                Bundle b = new Bundle(1);
                b.putString(DialerScreen.Companion.getKEY_DIAL_NUMBER(), dialNumber);
                flow(b).goTo(EScreenList.DIALER);
                break;
            case LOGGED_OUT:
                // Reuses b from the GO_TO_DIALER case, with a fresh Bundle that sets the
                // AVOID_WIZARD flag for the login activity.
                b = new Bundle();
                b.putBoolean("AVOID_WIZARD", true);
                Orion.get().showActivity(getActivity(), EPhoneActivityList.LOGIN, b, true);
                break;
            case PROGRESS_DIALOG_REQUIRED:
                showDialog(DIALOG_PROGRESS);
                break;
            case PUSH_DIALOG_REQUIRED:
                showDialog(DIALOG_PUSH);
                break;
            case WARNING_DIALOG_AND_WIPE_ON_LOGOUT:
                showDialog(DIALOG_WARNING_AND_WIPE_ON_LOGOUT);
                break;
            case PUSH_REGISTERING_DIALOG_REQUIRED:
                showDialog(DIALOG_PUSH_REGISTERING);
                break;
            case SHOW_EMERGENCY_MESSAGE:
                Bundle bundle = new Bundle(1);
                // The data must be a String array with the title at index 0 and the message at
                // index 1. createDialog reads it back under the same persistence key.
                bundle.putStringArray(getDialogPersistenceKey(DIALOG_EMERGENCY_MESSAGE), (String[]) event.getData());

                showDialog(DIALOG_EMERGENCY_MESSAGE, bundle);
                break;
            case SHOW_TOAST:
                toastLong((String) event.getData());
                break;
            case REQUEST_VCCS_PROMPT:
                // The event's bundle is passed as it is. If it is null, createDialog returns null
                // for this id and no dialog appears.
                showDialog(DIALOG_VCCS_CONFIRM, (Bundle) event.getData());
                break;
            case NO_AUDIO_FIX:
                showDialog(DIALOG_AUDIO_FIX, (Bundle) event.getData());
                break;
            case SHOW_GOOD_REVIEW_PROMPT:
                // The good-call rating is reported to analytics before the rater dialog opens.
                BIAnalytics.get().reportGoodCallRater();
                showDialog(DIALOG_APP_RATER);
                break;
            case START_WIZARD_ACTIVITY:
                // Start the Wizard activity
                Intent i = new Intent(getActivity(), WizardActivity.class);
                Log.d(TAG, "Starting activity: " + WizardActivity.class);
                getActivity().startActivity(i);
                // Finishing the main activity after starting the wizard removes it from the back
                // stack.
                getActivity().finish();
                break;
            case NO_VOIP_CONNECTION:
                b = new Bundle();
                // The number to call is stored under the dialog's persistence key. The dialog's OK
                // button falls back to a native call with it.
                b.putString(getDialogPersistenceKey(DIALOG_NO_VOIP_CONNECTION_CONFIRM), (String) event.getData());
                showDialog(DIALOG_NO_VOIP_CONNECTION_CONFIRM, b);
                break;
            // Alert when push notification activity arrives
            case PUSH_ALERT_DIALOG:
                showDialog(DIALOG_ALERT_PUSH_ACTIVITY, new Bundle());
                break;
            // Handle conferences requiring a pin.
            case PIN_REQUIRED_DIALOG:
                bundle = new Bundle();
                // The PIN entry screen opens for a result with mode 2. createDialogForResult gives
                // PIN_ENTRY its own dialog style.
                bundle.putInt("pin_entry_mode", 2);
                showScreenForResult(EScreenList.PIN_ENTRY, bundle);
                break;
            case POWER_STATE_CHANGED:
                updateLogoutDialog();
                break;
            case FIRE_DATA_COLLECTION_DIALOG:
                bundle = new Bundle();
                // The data-collection wizard screen gets this flag and opens as a dialog for a
                // result, with the style that createDialogForResult picks for it.
                bundle.putBoolean("DATA_COLLECTION_FROM_MAIN_COORDINATOR", true);
                showScreenForResult(EWizardScreenList.DATA_COLLECTION, bundle);
                break;
            case SHOW_PUSH_NAG_DIALOG:
                showDialog(DIALOG_PUSH_NAG);
                break;
            default:
                // Events not listed above are only reported in debug builds and otherwise ignored.
                if (ClientConfig.get().isDebugMode()) {
                    toastShort("Unhandled event: " + ev.name() + ", data={" + event.getData() + "}");
                }
                break;
        }
    }

    /**
     * Shows or dismisses the charging-logout dialog to match isLogoutScheduled. Calling it
     * repeatedly simply sets the dialog to the current state.
     */
    private void updateLogoutDialog() {
        if (getPresenter().isLogoutScheduled()) {
            showDialog(DIALOG_LOGOUT_WHEN_CHARGING);
        } else {
            dismissDialog(DIALOG_LOGOUT_WHEN_CHARGING);
        }
    }

    @NonNull
    @Override
    public INavigationFlow.NavigationProxy flow(@Nullable Bundle extras) {
        // Same navigation flow as flow(), with the extras attached to the next goTo.
        return flow().withBundle(extras);
    }

    @Nullable
    @Override
    public AbstractIntentHandler getIntentHandler() {
        return mIntentHandler;
    }

    @Nullable
    @Override
    public UndoActionHandler getUndoAction() {
        return mUndoHandler;
    }

    protected abstract void onChatVisibilityChanged();

    protected abstract void updateBadge(BadgeId id);

    @Override
    @MainThread
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Volume, power and mute keys are reported as not handled by returning false. Every other
        // key goes to the screen manager, which decides whether it is consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // mute ringtone on ringing call when a volume or power button is pressed
                debug("Main Coordinator muted ringtone (" + getPresenter().silenceRingtone() + ") due to key press " + Integer.toHexString(keyCode));
                return false;
            default:
                return mScreenManager.onKeyDown(keyCode, event);
        }
    }

    @Override
    @MainThread
    public boolean onBackPressed(boolean fromKeyboard) {
        // Back is left to the navigation flow. Its result tells the caller whether back was
        // consumed.
        return flow().goBack();
    }

    @Override
    @MainThread
    public void onColorsChanged(@NonNull Set<ESetting> changedSettings) {
        super.onColorsChanged(changedSettings);
        // The undo bar was recolored once in onCreate and is recolored again here after the base
        // class applies new colors.
        mUndoHandler.recolor();
    }

    @Override
    @Nullable
    public String getTitle() {
        // No title of its own: returns null.
        return null;
    }

    @Override
    @CallSuper
    public void updateMenuItems(@NonNull Menu menu, String searchString) {
        // The base class fills the menu first. Here, debug builds keep the debug items and tick
        // strict mode to match ClientConfig, and release builds remove the five debug-only items.
        // Clear-data and logout are removed whenever the presenter disallows them.
        super.updateMenuItems(menu, searchString);

        if (ClientConfig.get().isDebugMode()) {
            // the strict mode item is kept only in debug mode and shows the current state
            MenuItem strictMode = menu.findItem(R.id.default_menu_strict_mode);
            // findItem returns null when the menu has no such item, so the check is skipped in
            // that case.
            if (strictMode != null)
                strictMode.setChecked(ClientConfig.get().isStrictMode());
        } else {
            menu.removeItem(R.id.default_menu_restart);
            menu.removeItem(R.id.default_menu_uninstall);
            menu.removeItem(R.id.default_menu_strict_mode);
            menu.removeItem(R.id.default_menu_force_stop);
            menu.removeItem(R.id.default_menu_kill_signal);
        }
        if (!getPresenter().isClearDataAllowed())
            menu.removeItem(R.id.default_menu_clear);
        if (!getPresenter().isLogOutAllowed()) {
            menu.removeItem(R.id.default_menu_logout);
        }
    }

    @Override
    @MainThread
    public boolean onMenuItemClick(MenuItem item) {
        // Each item handled here returns true. Unknown ids go to the base class.
        switch (item.getItemId()) {
            case R.id.default_menu_clear:
                Log.i(TAG, "Clearing app data!");
                getPresenter().clearData();
                return true;
            case R.id.default_menu_exit:
                Log.i(TAG, "Shutting down!");
                Analytics.send("user_exit");
                getPresenter().shutDown();
                return true;
            case R.id.default_menu_force_stop:
                Log.i(TAG, "Force stopping process...");
                // forceStop(false) is used by the force-stop item and forceStop(true) by the
                // kill-signal item.
                getPresenter().forceStop(false);
                return true;
            case R.id.default_menu_kill_signal:
                Log.i(TAG, "Sending kill signal...");
                getPresenter().forceStop(true);
                return true;
            case R.id.default_menu_logout:
                Log.i(TAG, "Logging out!");
                Analytics.send("user_logout");
                // The grace period is revoked before signing out, so the logout made from the menu
                // takes effect.
                getPresenter().revokeGracePeriod();
                getPresenter().signOut();
                return true;
            case R.id.default_menu_restart:
                Log.i(TAG, "Restarting!");
                getPresenter().restart();
                return true;
            case R.id.default_menu_strict_mode:
                Log.i(TAG, "Toggling strict mode!");
                getPresenter().toggleStrictMode();
                return true;
            case R.id.default_menu_uninstall:
                Log.i(TAG, "Uninstalling " + Utils.Build.getApplicationName(getActivity()));
                // Builds a package: URI for this app and asks the system uninstaller to remove it
                // for all users.
                Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());

                Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
                uninstallIntent.putExtra(Intent.EXTRA_UNINSTALL_ALL_USERS, true);
                getActivity().startActivity(uninstallIntent);
                return true;
            default:
                return super.onMenuItemClick(item);
        }
    }

    @Override
    protected ScreenHolderDialog createDialogForResult(@NonNull IScreenEnum screenToShow, @NonNull Bundle savedState) {
        // PIN entry and data collection get their own style values. Every other screen uses the
        // base class's dialog.
        if (screenToShow == EScreenList.PIN_ENTRY) {
            return ScreenHolderDialog.builder(getActivity())
                    .screen(screenToShow)
                    .style(-1)
                    .bundle(savedState)
                    .build();
        } else if (screenToShow == EWizardScreenList.DATA_COLLECTION) {
            return ScreenHolderDialog.builder(getActivity())
                    .screen(screenToShow)
                    .style(4)
                    .bundle(savedState)
                    .build();
        } else {
            return super.createDialogForResult(screenToShow, savedState);
        }
    }

    @Nullable
    @Override
    protected Dialog createDialog(int id, @Nullable Bundle b) {
        // Builds a new Dialog for each id. A null result means nothing is shown, which happens
        // when a dialog that needs a bundle gets none or when logging is off for send-log.
        String dialogTitle, dialogMessage;
        AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_DROP_CALLS:
                // Confirm: show the progress dialog, then drop calls. Cancel: reset the pending
                // task. Because the dialog is cancelable, dismissing it with back runs neither
                // listener.
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tWarningTitle)
                        .setMessage(R.string.tWarningCallsDropping)
                        .setCancelable(true)
                        .setPositiveButton(R.string.tWarningContinue, (dialog, whichButton) -> {
                            // The progress dialog must be open before dropCalls. Its later
                            // dismissal on CALLS_DROPPED is what runs the pending task in
                            // onDialogDismissed.
                            showDialog(DIALOG_PROGRESS);
                            getPresenter().dropCalls();
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> getPresenter().resetPendingTask())
                        .create();

            case DIALOG_PROGRESS:
                // Indeterminate and not cancelable, so the user cannot close it. It goes away when
                // CALLS_DROPPED dismisses it.
                return ProgressDialog.show(getActivity(),
                        getString(R.string.tDroppingCallsTitle),
                        getString(R.string.tDroppingCallsMessage),
                        true,
                        false);

            case DIALOG_CALL_CONFIRM:
                // Title and body pass through LocalString.getBrandedString before display.
                dialogTitle = LocalString.getBrandedString(getActivity(), getString(R.string.tShowUrlHandlerOptionsTitle));
                dialogMessage = LocalString.getBrandedString(getActivity(), getString(R.string.tShowUrlHandlerOptionsBody));
                return new AlertDialog.Builder(getActivity())
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> getPresenter().makeIntentCall(false))
                        .setNegativeButton(android.R.string.no, (dialog, whichButton) -> getPresenter().makeIntentCall(true))
                        .create();

            case DIALOG_VCCS_CONFIRM:
                if (b == null)
                    return null;

                // The listener captures the bundle and reads the action and URI only when the
                // positive button is pressed. The negative button just closes.
                final Bundle args = b;

                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tCollab_AnotherConferenceTitle)
                        .setMessage(R.string.tCollab_AnotherConferenceText)
                        .setPositiveButton(R.string.tCollab_AnotherConferencePositive, (dialog, whichButton) -> {
                            String action = args.getString(KEY_VCCS_INTENT_ACTION);
                            Uri data = args.getParcelable(KEY_VCCS_INTENT_URI);

                            getPresenter().tryToJoinConference(action, data, false);
                        })
                        .setNegativeButton(R.string.tCollab_AnotherConferenceNegative, null)
                        .setCancelable(true)
                        .create();

            // Needs the NO_AUDIO_FIX bundle. It is not cancelable, so the user must pick try,
            // never or not now.
            case DIALOG_AUDIO_FIX:
                if (b == null)
                    return null;

                final Bundle arguments = b;
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tCallNoAudioTitle)
                        .setMessage(R.string.tCallNoAudioMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.tCallNoAudioYes, (dialog, which) -> {
                            // No fix is tried while any call is active. A toast explains this and
                            // the dialog closes.
                            if (getPresenter().hasActiveCalls()) {
                                toastLong(R.string.tCallNoAudioInCall);
                                return;
                            }
                            INetworkObserver.ENetworkType network = (INetworkObserver.ENetworkType) arguments.getSerializable(KEY_AUDIO_FIX_NETWORK);
                            // tryToFixAudio returns false when nothing is left to try, and the
                            // user is then told that every option was tried.
                            if (!getPresenter().tryToFixAudio(network))
                                toastLong(R.string.tCallNoAudioTriedAllMsg);
                        })
                        .setNegativeButton(R.string.tCallNoAudioNever, (dialog, which) -> {
                            // Never: the presenter stops fixing audio for the account and network
                            // in the bundle.
                            String accountName = arguments.getString(KEY_AUDIO_FIX_ACCOUNT);
                            INetworkObserver.ENetworkType network = (INetworkObserver.ENetworkType) arguments.getSerializable(KEY_AUDIO_FIX_NETWORK);
                            getPresenter().stopFixingAudio(accountName, network);
                        })
                        .setNeutralButton(R.string.tCallNoAudioNotNow, (dialog, which) -> getPresenter().revertAudioFix())
                        .create();

            case DIALOG_SEND_LOG:
                // With logging off there is nothing to send, so a failure toast is shown and no
                // dialog is made.
                if (!Log.isLoggingEnabled()) {
                    toastShort(R.string.msgSendingLogFailure);
                    return null;
                }
                return ScreenHolderDialog.createDialog(getActivity(), 0, false)
                        .putScreen(EScreenList.SEND_LOG, null);

            case DIALOG_EMERGENCY_MESSAGE:
                // Title and message start as null. A missing bundle or array gives a dialog with
                // no title and a null message. An array shorter than two entries throws on
                // strs[1].
                String theTitle = null, theMessage = null;
                if (b != null) {
                    String[] strs = b.getStringArray(getDialogPersistenceKey(id));
                    if (strs != null)
                        theTitle = strs[0];
                    if (strs != null)
                        theMessage = strs[1];

                }

                builder = new AlertDialog.Builder(getActivity());
                // The title is set only when it is non-empty, so an empty title does not leave a
                // blank title bar.
                if (!TextUtils.isEmpty(theTitle))
                    builder.setTitle(theTitle);

                builder.setMessage(theMessage);
                builder.setCancelable(false);

                // The only way out, since the dialog is not cancelable: OK cancels it.
                builder.setPositiveButton(getResources().getString(R.string.tOk), (dialog, which) -> dialog.cancel());

                return builder.create();

            case DIALOG_PUSH:
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tUsePushNotifications)
                        .setMessage(R.string.tUsePushOnExit)
                        .setCancelable(false)
                        .setPositiveButton(R.string.tExitMenuItem, (dialog, whichButton) -> {
                            Analytics.send("user_push_ok");
                            // Confirming exit opens the push-registering progress dialog before
                            // the presenter prepares shutdown.
                            showDialog(DIALOG_PUSH_REGISTERING);
                            getPresenter().prepareShutdown();
                        })
                        .setNegativeButton(R.string.tCancel, (dialog, whichButton) -> {
                            Analytics.send("user_push_cancel");
                            dismissDialog(DIALOG_PUSH);
                        })
                        .create();

            case DIALOG_PUSH_REGISTERING:
                // Indeterminate and not cancelable. Nothing in this class dismisses it.
                return ProgressDialog.show(getActivity(),
                        getString(R.string.tPushRegisteringTitle),
                        getString(R.string.tPushRegisteringMessage),
                        true,
                        false);

            case DIALOG_APP_RATER:
                // The rater screen runs inside a ScreenHolderDialog. b is null when shown from
                // SHOW_GOOD_REVIEW_PROMPT, since that case passes no bundle.
                return ScreenHolderDialog.builder(getActivity())
                        .screen(EScreenList.APPLICATION_RATER_SCREEN)
                        .style(0)
                        .bundle(b)
                        .build();

            case DIALOG_NO_VOIP_CONNECTION_CONFIRM:
                if (b == null)
                    return null;

                // Reads the number stored by the NO_VOIP_CONNECTION case. OK hands it to the
                // presenter for a native fallback call, and cancel only closes.
                final String callNumber = b.getString(getDialogPersistenceKey(id));
                builder = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tNoVoIPConnectionTitle)
                        .setMessage(R.string.tNoVoIPConnectionMessage)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> getPresenter().fallbackCallToNative(callNumber))
                        .setNegativeButton(android.R.string.cancel, null);
                return builder.create();

            case DIALOG_ALERT_PUSH_ACTIVITY:
                // Shows only a title and an OK button, with no message.
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tPushNotificationActivity)
                        .setMessage((CharSequence) null)
                        .setCancelable(false)
                        .setPositiveButton(R.string.tOk, null)
                        .create();

            case DIALOG_LOGOUT_WHEN_CHARGING:
                // The interval is read once, when the dialog is built, and the text does not
                // change while it is open.
                String message = "Device will logout in " +
                        getPresenter().getLogoutTimeInterval() +
                        " seconds unless cancelled";
                return new AlertDialog.Builder(getActivity())
                        .setTitle("Logout Alert")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("No, keep me logged in", (dialog, which) -> {
                            // Cancels the scheduled logout in the presenter, then closes the
                            // dialog. This button is the only way to close it here.
                            getPresenter().cancelLogout();
                            dismissDialog(DIALOG_LOGOUT_WHEN_CHARGING);
                        }).create();

            case DIALOG_ACCOUNT_DETAILS:
                // Hosts the account-details screen with the caller's bundle. The push-nag OK
                // button and GENBAND_REQUEST_MOBILE_DN both open it.
                return ScreenHolderDialog.createDialog(getActivity(), 4, false)
                        .putScreen(EScreenList.ACCOUNT_DETAILS, b);

            case DIALOG_PUSH_NAG:
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tPushNagTitle)
                        .setMessage(R.string.tPushNagMessage)
                        .setCancelable(false)
                        .setPositiveButton(R.string.tPushNagButtonOk, (dialog, which) -> {
                            // OK records the response. If the presenter offers a candidate
                            // account, it goes to the account list and then opens account details
                            // in edit mode for that account's id. With no candidate, only the
                            // response is recorded.
                            getPresenter().setPushNagState(EPushNagState.ResponseOk);
                            Account candidateAccount = getPresenter().getPushNagAccountCandidate();
                            if (candidateAccount != null) {
                                Bundle detailsArgs = new Bundle();
                                detailsArgs.putString("mode", "edit");
                                detailsArgs.putInt("account", candidateAccount.getId());
                                flow().goTo(EScreenList.ACCOUNT_LIST);

                                showDialog(DIALOG_ACCOUNT_DETAILS, detailsArgs);
                            }
                        })
                        .setNegativeButton(R.string.tPushNagButtonNo, (dialog, which) -> getPresenter().setPushNagState(EPushNagState.ResponseNoThanks))
                        .setNeutralButton(R.string.tPushNagButtonLater, (dialog, which) -> getPresenter().setPushNagState(EPushNagState.ResponseLater))
                        .create();

            case DIALOG_WARNING_AND_WIPE_ON_LOGOUT:
                return new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.tWarningTitle)
                        .setMessage(R.string.tWarningDescriptions)
                        .setCancelable(true)
                        .setPositiveButton(R.string.tOk, (dialog, whichButton) -> {
                            // OK logs out through the presenter before closing the warning. Cancel
                            // only closes it.
                            getPresenter().logOut();
                            dismissDialog(DIALOG_WARNING_AND_WIPE_ON_LOGOUT);
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> dismissDialog(DIALOG_WARNING_AND_WIPE_ON_LOGOUT))
                        .create();
            default:
                // Ids not handled here, such as the base class's own dialogs, go to the
                // superclass.
                return super.createDialog(id, b);
        }
    }

    @Override
    public void onDialogDismissed(int dialogId, @Nullable Object data, @NonNull DialogInterface dialogInterface) {
        // Any dismissal of the progress dialog runs the pending task. This is what continues the
        // work after calls have been dropped.
        super.onDialogDismissed(dialogId, data, dialogInterface);
        if (dialogId == DIALOG_PROGRESS)
            getPresenter().executePendingTask();
    }

    /**
     * Loads the idle and selected drawables from the constant's resource ids and builds a
     * SimpleTab that keeps the constant as its key, with its label and hint.
     */
    SimpleTab createTab(@NonNull EScreenTab val) {
        Drawable idle = getActivity().getResources().getDrawable(val.iconIdle);
        Drawable active = getActivity().getResources().getDrawable(val.iconActive);
        return new SimpleTab(val, idle, active, val.name, val.hint);
    }

    @Override
    @MainThread
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the CALL_PHONE request sent with code 107 is handled, and only the first result is
        // checked. An empty result array, as from an interrupted request, leaves the pending task
        // untouched.
        if (requestCode == 107) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getPresenter().executePendingTask();
            }
        }
    }

    /**
     * Missed calls are cleared when the user leaves the history tab: the newly selected tab is not
     * historyTab and the tab selected before it was. mPrevSelectedTabIndex always tracks the
     * previous selection. For example, with history at tab 2, going from tab 2 to tab 0 clears
     * missed calls and stores 0.
     */
    void updateMissedCalls(int selectedTab, int historyTab) {
        // Selecting the history tab itself never clears missed calls, only leaving it does. After
        // leaving, for example going from 2 to 0 and then to 1, the second change does not clear
        // again, because the previous index is 0, not 2.
        if (selectedTab != historyTab) {
            if (mPrevSelectedTabIndex == historyTab)
                getPresenter().clearMissedCalls();
        }

        mPrevSelectedTabIndex = selectedTab;
    }

    @Override
    protected String getPersistenceKey() {
        return "MAIN_COORDINATOR_SCREEN";
    }
}
