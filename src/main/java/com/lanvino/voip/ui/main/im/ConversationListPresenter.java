/*
 * Backs a list of IM, SMS and chat-room conversations with a ConversationListDataProvider, whose
 * filter type chooses which kind is shown, and refilters it when buddies, contacts, settings or
 * chat data change. The view learns of every change through Events fired with firePresenterEvent.
 * Row actions take a list index, resolve it to a ChatUIData item, and then either run room work
 * through offloadLightWork or build a Bundle for a navigation event. mDataProvider is created in
 * onCreate, so every index-based method needs onCreate to have run first. The chat-change
 * subscription starts when the object is built, and onDestroy disposes it together with the other
 * subscriptions.
 */
package com.lanvino.voip.ui.main.im;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.SipBuddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.IChatApi;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.v2.InvalidJid;
import com.lanvino.common.controller.im.v2.Jid;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ChatUIData;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.voip.BriaSipGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;
import com.rendator.sdk.XmppAccount;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class ConversationListPresenter extends AbstractPresenter {

    public static final String KEY_ACTION = "ACTION";
    public static final String KEY_DESELECT_ALL_CONVERSATIONS = "DESELECT_ALL_CONVERSATIONS";
    public static final String KEY_SHOW_SESSION_TYPE = "SESSION_TYPE";
    public static final String KEY_SELECT_ACTIVE_CONVERSATION = "SELECT_ACTIVE_CONVERSATION";

    /**
     * Upper bound, in milliseconds, for the value returned by getMessageDelFailedErrorTime.
     */
    private static final int MAX_ERROR_DISPLAY_TIME = 10000;

    private static final String TAG = "ConversationListPresenter";
    /**
     * Passed to attachWeakObserver in onCreate, which registers mSettingsObserver for the
     * ImPresence and Sms settings.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.ImPresence, ESetting.Sms);
    private ConversationListDataProvider mDataProvider;
    /**
     * High-water mark of the last visible list index. updateLastVisibleItem only raises it, and a
     * settings owner change resets it to 0.
     */
    private int mCurrentOffset = 0;
    /**
     * SMS account chosen for a new message. getSMSAccount fills it lazily and
     * finishAccountSelection overwrites it. Nothing in this class clears it.
     */
    private Account mSMSAccount;
    /**
     * Last text passed to searchForRooms, so the view can restore it. It is reset to empty when
     * the ImPresence setting changes.
     */
    private String mActiveSearchString = "";

    private Settings getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private ImStatusChangePresenter.EditabilityDecider getImStatusChangePresenterEditabilityDecider() {
        return BriaSipGraph.INSTANCE.getImStatusChangePresenterEditabilityDecider();
    }

    private OwnPresenceManager getOwnPresenceManager() {
        return BriaGraph.INSTANCE.getOwnPresenceManager();
    }

    private IChatApi getChatApi() {
        return BriaGraph.INSTANCE.getChatApi();
    }

    private IImData getImData() {
        return BriaGraph.INSTANCE.getImData();
    }

    /**
     * Contacts subscription made in onCreate and disposed in onDestroy.
     */
    private Disposable mContactsObserverDisposable;

    @MainThread
    @Override
    public void onCreate() {
        super.onCreate();
        // The provider is created here rather than at field initialisation. updateConversations
        // therefore has to tolerate it being null while the earlier chatRoomChanged subscription
        // is already live.
        mDataProvider = new ConversationListDataProvider(getImData(), getContext(),
            BriaGraph.INSTANCE.getSettings(),
            BriaGraph.INSTANCE.getBuddies());
        // With IM presence disabled the list starts on the SMS filter. Otherwise the provider
        // keeps whatever filter it starts with.
        if (!getSettings().getBool(ESetting.ImPresence)) {
            mDataProvider.setFilterType(ConversationListDataProvider.FilterType.SMS);
        }
        // These attachments are weak, so the listener and observer objects are held in fields of
        // this presenter to keep them reachable for as long as it lives.
        mDataProvider.attachWeakListener(mFilterableDataProviderDataProviderListener);
        BriaGraph.INSTANCE.getBuddies().getObservable().attachWeakObserver(mBuddyCtrlObserver);
        getOwnPresenceManager().getObservable().attachWeakObserver(mSelfPresenceUpdateObserver);
        getSettings().attachWeakObserver(mSettingsObserver, mObservedSettings);
        getSettings().attachWeakOwnerObserver(mSettingsOwnerObserver);
        // throttleFirst lets through the first contacts event in each one-second window and drops
        // the rest, so a bulk contact sync triggers at most one refresh per second. The refresh
        // itself is posted to the main looper by onContactListChanged.
        mContactsObserverDisposable = BriaGraph.INSTANCE.getContactsApi().getObservable()
            .subscribeOn(Schedulers.io())
            .throttleFirst(1, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(uri -> {
                onContactListChanged();
            }, e -> Log.e(ConversationListPresenter.class.getSimpleName(), "Error: " + e.getMessage()));
    }

    @MainThread
    @Override
    public void onDestroy() {
        // The observers are detached in the reverse of their onCreate attachment, so a destroyed
        // presenter stops receiving callbacks.
        BriaGraph.INSTANCE.getBuddies().getObservable().detachObserver(mBuddyCtrlObserver);
        getOwnPresenceManager().getObservable().detachObserver(mSelfPresenceUpdateObserver);
        getSettings().detachOwnerObserver(mSettingsOwnerObserver);
        getSettings().detachObserver(mSettingsObserver);
        // The contacts, chat-change and any pending room-join subscriptions are disposed here.
        // This must happen before super.onDestroy.
        dispose(mContactsObserverDisposable);
        dispose(chatRoomChanged);
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Rejects the selection when any key carries no account id, or when any key resolves to an
     * XMPP buddy whose account is missing or not Registered. Keys that resolve to other buddy
     * types, or to no buddy at all, pass. An empty selection returns true.
     */
    boolean isBuddyListValid(Iterable<String> selectedContacts) {
        for (String contact : selectedContacts) {
            String accountId = BuddyKeyUtils.getAccountFromNewBuddyKey(contact);
            if (accountId.equals("NO_ACCOUNT_ID")) {
                return false;
            }
            Buddy buddy = BriaGraph.INSTANCE.getBuddies().getBuddyByNewKey(contact);
            if (buddy instanceof XmppBuddy) {
                XmppBuddy xmppBuddy = (XmppBuddy) buddy;
                Account a = getAccounts().getAccount(xmppBuddy.getKey().getAccountIdentifier());
                if (a != null && a.getState() == ERegistrationState.Registered) {
                    continue;
                }
                return false;
            }
        }

        return true;
    }

    ConversationListDataProvider.FilterType getCurrentFilterType() {
        return mDataProvider.getFilterType();
    }

    void setCurrentFilterType(ConversationListDataProvider.FilterType filterType) {
        mDataProvider.setFilterType(filterType);
    }

    /**
     * Count of accounts matching ACTIVE_SMS. getSMSAccount auto-selects only when this is exactly
     * 1.
     */
    int getNoOfSMSAccounts() {
        return getAccounts().getAccounts(AccountsFilter.ACTIVE_SMS).size();
    }

    /**
     * Arguments for the account-select screen, limiting it to active SMS accounts and giving its
     * title.
     */
    Bundle getSelectSMSAccountData() {
        Bundle bundle = new Bundle(1);
        bundle.putInt("ACCOUNT_FILTER", AccountSelectScreen.FILTER_SMS_ACTIVE);
        bundle.putString("SCREEN_TITLE", getString(R.string.tSelectSMSAccount));
        return bundle;
    }

    /**
     * Yes opens the presence-change screen, and a missing account shows a long toast. If the
     * feature is missing, only a log line is written and nothing is shown.
     */
    void presenceIconClicked() {
        ImStatusChangePresenter.EditingIsPossible canChangeAnything = getImStatusChangePresenterEditabilityDecider().canChangeAnything();
        switch (canChangeAnything) {
            case Yes:
                Log.d(TAG, "Change presence status dialog! Number of registered IMPS accs: " + getAccounts().getAccounts(AccountsFilter.ACTIVE_IM).size());
                firePresenterEvent(ConversationListPresenter.Events.OPEN_PRESENCE_CHANGE_SCR);
                break;
            case No_AcccountMissing:
                Log.d(TAG, "There are no registered accounts, so no PresenceChangeScreen screen!");
                Toast.makeText(getContext(), R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG).show();
                break;
            case No_FeatureMissing:
                Log.d(TAG, "Both Status and CustomNote change are disabled, so no PresenceChangeScreen screen!");
                break;
        }
    }

    /**
     * Holds the room-join subscriptions made by joinSelectedRooms. onDestroy disposes it, and with
     * RxJava a CompositeDisposable that is already disposed also disposes anything added later.
     */
    CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Every chat-room and conversation change is collapsed into a single "refresh" signal. The
     * debounce waits until 500 ms pass without a new event, so a burst of updates triggers only
     * one refilter of the list, posted to the UI thread. This subscription is created at field
     * initialisation, before onCreate, and onDestroy disposes it.
     */
    Disposable chatRoomChanged = getImData().getChatRepo().getOnRoomAddedObservable().map(rooms -> true)
        .mergeWith(getImData().getChatRepo().getOnRoomUpdatedObservable().map(rooms -> true))
        .mergeWith(getImData().getChatRepo().getOnRoomDeletedObservable().map(rooms -> true))
        .mergeWith(getImData().getChatRepo().getOnMessagesReadObservable().map(rooms -> true))
        .mergeWith(getImData().getObservableOnConversationRemove().map(x -> true))
        .mergeWith(getImData().getObservableOnListMessagesAdded().map(x -> true))
        .mergeWith(getImData().getObservableOnListMessagesRemoved().map(x -> true))
        .mergeWith(getImData().getObservableOnListMessageUpdated().map(x -> true))
        .mergeWith(getImData().getObservableOnMessagesRead().map(x -> true))
        .mergeWith(getImData().getObservableOnConversationUpdated().map(x -> true))
        .mergeWith(getImData().getObservableOnCounterChanged().map(x -> true))
        .mergeWith(getImData().getObservableOnListConversationsAdded().map(x -> true))
        .mergeWith(getImData().getObservableOnListMessagesAdded().map(x -> {
            // The messages-added stream is merged twice. This second copy fires MESSAGE_RECEIVED
            // for each emission as it happens, ahead of the debounce, so the view hears about each
            // new message even though the list refresh is collapsed.
            firePresenterEvent(Events.MESSAGE_RECEIVED);
            return true;
        }))
        .debounce(500, TimeUnit.MILLISECONDS)
        .subscribe(x -> {
            // RxJava's debounce without an explicit scheduler emits on the computation scheduler,
            // which is why the refilter is posted instead of being called directly.
            post(this::updateConversations);
        }, e -> {
            Log.e(TAG, "Error: " + e.getMessage());
        });

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // OBSERVERS
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private Buddies.IObserver mBuddyCtrlObserver = new Buddies.IObserver() {
        @Override
        public void onBuddyListUpdated() {
            // Any change to the buddy list can change names or buddy flags on rows, so the whole
            // list is refiltered.
            updateConversations();
        }

        @Override
        public void onBuddyPresenceChanged(Buddy buddy) {
            // A presence change refilters only when a conversation whose participants key equals
            // the buddy's unique identifier exists and the IM filter is showing. This avoids
            // refreshing the SMS or room lists on every presence tick.
            if (getImData().getConversationByParticipants(buddy.getUniqueIdentifier()) != null
                && ConversationListPresenter.this.getCurrentFilterType() == ConversationListDataProvider.FilterType.IM) {
                updateConversations();
            }
        }
    };
    /**
     * The null check covers events that arrive before onCreate, such as those from the
     * chatRoomChanged subscription, which exists from construction.
     */
    void updateConversations() {
        if (mDataProvider != null) {
            mDataProvider.refilter();
        }
    }

    private OwnPresenceManager.IObserver mSelfPresenceUpdateObserver = new OwnPresenceManager.IObserver() {
        @Override
        public void onPresenceUpdate(OwnPresence prevPresence, OwnPresence newPresence) {
            // Tells the view to re-read getTitle and getPresenceIcon, both of which derive from
            // the current own presence.
            firePresenterEvent(ConversationListPresenter.Events.PRESENCE_UPDATE);
        }
    };

    /**
     * For any status other than Unknown, Offline or AppearOffline, the user's custom note wins
     * unless it is null or blank, and in that case the status label is used. For example,
     * Available with note "   " yields the Available label. The three excluded statuses always
     * yield their label, hiding any note.
     */
    private String getPresenceNote(OwnPresence presence) {
        if (presence.getStatus() != EPresenceStatus.Unknown &&
            presence.getStatus() != EPresenceStatus.Offline &&
            presence.getStatus() != EPresenceStatus.AppearOffline) {
            String presenceNote = presence.getRealPresenceNote();
            if (presenceNote == null || presenceNote.trim().isEmpty()) {
                return presence.getStatus().getString(getContext());
            } else {
                return presenceNote;
            }
        }
        return presence.getStatus().getString(getContext());
    }

    /**
     * With IM presence on, the title is the "my presence" string, followed by a space and the note
     * when getPresenceNote returns something non-empty. With it off, the title is the
     * text-messages string, and presence is not consulted at all.
     */
    public String getTitle() {
        if (getSettings().getBool(ESetting.ImPresence)) {
            OwnPresence ownPresence = getOwnPresenceManager().getPresence();
            String meStatusWithNote = getString(R.string.tMyPresenceStatus);
            if (ownPresence != null) {
                String presenceNote = getPresenceNote(ownPresence);
                if (!TextUtils.isEmpty(presenceNote)) {
                    meStatusWithNote = meStatusWithNote + " " + presenceNote;
                }
            }
            return meStatusWithNote;
        } else {
            return getContext().getString(R.string.tTextMessages);
        }
    }

    /**
     * Returns 0, meaning no icon, when IM presence is disabled or no own presence is known yet.
     */
    public int getPresenceIcon() {
        int icon = 0;
        if (getSettings().getBool(ESetting.ImPresence) && getOwnPresenceManager().getPresence() != null) {
            icon = getOwnPresenceManager().getPresence().getStatus().getIconResourceId();
        }
        return icon;
    }


    private ISettingsObserver mSettingsObserver = new ISettingsObserver() {
        @Override
        public void onSettingsChanged(Set<ESetting> changedSettings) {
            // When either feature setting changes, the filter moves off a tab whose feature is now
            // disabled. The IM and chat-room tabs fall back to SMS when ImPresence is off, and the
            // SMS tab falls back to IM when Sms is off. TAB_UPDATE fires even when the filter
            // stays the same, so the view can redraw the tab bar.
            if (changedSettings.contains(ESetting.ImPresence) ||
                changedSettings.contains(ESetting.Sms)) {
                if (isSessionTypeIM() || isSessionTypeChatRoom()) {
                    if (!getSettings().getBool(ESetting.ImPresence)) {
                        setCurrentFilterType(ConversationListDataProvider.FilterType.SMS);
                    }
                } else if (isSessionTypeSMS()) {
                    if (!getSettings().getBool(ESetting.Sms)) {
                        setCurrentFilterType(ConversationListDataProvider.FilterType.IM);
                    }
                }
                firePresenterEvent(Events.TAB_UPDATE);
            }


            // Toggling IM presence invalidates any search in progress, so the stored string is
            // cleared and the view is told to hide its search field.
            if (changedSettings.contains(ESetting.ImPresence)) {
                mActiveSearchString = "";
                firePresenterEvent(Events.HIDE_SEARCH_VIEW);
            }
        }
    };

    private ISettingsOwnerObserver mSettingsOwnerObserver = new ISettingsOwnerObserver() {
        @Override
        public void onOwnerChanged() {
            // A different settings owner means a different list, so the remembered scroll
            // high-water mark starts again from 0.
            mCurrentOffset = 0;
            Log.d(TAG, "mCurrentOffset: " + mCurrentOffset);
        }
    };

    private IFilterableDataProvider.DataProviderListener mFilterableDataProviderDataProviderListener
        = new IFilterableDataProvider.DataProviderListener() {
        @Override
        public void onDataLoaded(boolean success) {
            Log.d(TAG, "onDataLoaded: ");
            firePresenterEvent(Events.SESSIONS_UPDATED);
        }

        @Override
        public void onDataLoading() {
            firePresenterEvent(Events.SESSIONS_LOADING);
        }
    };

    public ISimpleDataProvider<ChatUIData> getDataProvider() {
        return mDataProvider;
    }

    /**
     * Chat rooms are opened by room id under CHAT_ROOM. Every other type sends CONVERSATION_ID
     * plus the numeric type id, so the details screen can tell IM and SMS apart.
     */
    void listItemClicked(int index) {
        ChatUIData chatUIData = mDataProvider.getItemAt(index);
        Bundle bundle = new Bundle(1);
        if (chatUIData.getType() == ChatType.CHAT_ROOM) {
            bundle.putLong("CHAT_ROOM", chatUIData.getId());
        } else {
            bundle.putLong("CONVERSATION_ID", chatUIData.getId());
            bundle.putInt("CONVERSATION_TYPE", chatUIData.getType().getTypeId());
        }
        firePresenterEvent(Events.GO_TO_SESSION_DETAILS, bundle);
    }

    /**
     * Picks the only active SMS account lazily. With zero or several, it stays null until
     * finishAccountSelection supplies one. Once set, the cached account is returned without
     * checking the account list again.
     */
    Account getSMSAccount() {
        if (mSMSAccount == null) {
            List<Account> smsAccounts = getAccounts().getAccounts(AccountsFilter.ACTIVE_SMS);
            if (smsAccounts.size() == 1) {
                mSMSAccount = smsAccounts.get(0);
            }
        }
        return mSMSAccount;
    }

    /**
     * The row is resolved on the calling thread before any work is offloaded, so a later list
     * change cannot shift the index. Room deletion looks up the room and calls deleteRoom in the
     * background, while plain conversations are removed directly. The toast is fired straight
     * away, without waiting for the background work.
     */
    void deleteSession(int index) {
        ChatUIData chatUIData = mDataProvider.getItemAt(index);
        if (chatUIData.isChatRoom()) {
            offloadLightWork(() -> {
                ChatRoom chatRoom = getImData().getChatRepo().getChatRoom(chatUIData.getId());
                if (chatRoom != null) {
                    getChatApi().getChatRoomApi().deleteRoom(chatRoom);
                }
            });
        } else {
            ImConversationData data = getImData().getConversationById(chatUIData.getId());
            if (data != null) {
                getImData().removeConversation(data);
            }
        }
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted));
    }

    /**
     * Mirrors deleteSession, except that rooms are left rather than deleted. Non-room
     * conversations are still removed outright, and the archived toast fires immediately.
     */
    void leaveSession(int index) {
        ChatUIData chatUIData = mDataProvider.getItemAt(index);
        if (chatUIData.isChatRoom()) {
            offloadLightWork(() -> {
                ChatRoom chatRoom = getImData().getChatRepo().getChatRoom(chatUIData.getId());
                if (chatRoom != null) {
                    getChatApi().getChatRoomApi().leaveRoom(chatRoom);
                }
            });
        } else {
            ImConversationData data = getImData().getConversationById(chatUIData.getId());
            if (data != null) {
                getImData().removeConversation(data);
            }
        }
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tArchivedChatRoom));
    }

    boolean isUserChatRoomOwner(int index) {
        ChatUIData chatUIData = mDataProvider.getItemAt(index);
        return chatUIData.isUserOwner();
    }

    boolean isChatRoomLeft(int index) {
        ChatUIData chatUIData = mDataProvider.getItemAt(index);
        return chatUIData.getState() == ChatRoomState.LEFT;
    }

    /**
     * The conversation's stored type decides the target. The XMPP type id opens the XMPP buddy
     * display, and every other type opens the general contact display, both with the same info
     * bundle.
     */
    void viewContactForSession(int index) {
        ChatUIData chatUIData = mDataProvider.getItemAt(index);
        ImConversationData data = getImData().getConversationById(chatUIData.getId());

        if (data.getType() == ChatType.XMPP.getTypeId()) {
            firePresenterEvent(Events.SHOW_XMPP_BUDDY_DISPLAY, getContactInfo(data));
        } else {
            firePresenterEvent(Events.SHOW_CONTACT_DISPLAY, getContactInfo(data));
        }
    }


    /**
     * The conversation's participants string is used as a buddy key. An XMPP buddy adds its unique
     * identifier and a SIP buddy adds its contact id. When no buddy matches, or it is another
     * type, the bundle carries only CONTACT_TYPE.
     */
    private Bundle getContactInfo(ImConversationData data) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);

        String participants = data.getParticipants();
        Buddy buddy = BriaGraph.INSTANCE.getBuddies().getBuddyByNewKey(participants);
        if (buddy instanceof XmppBuddy) {
            bundle.putString("CONTACT_SUB_TYPE", "XMPPBuddy");
            bundle.putString("KEY_BUDDY_ID", buddy.getUniqueIdentifier());
        } else if (buddy instanceof SipBuddy) {
            bundle.putString("CONTACT_SUB_TYPE", "SIPBuddy");
            bundle.putString("CONTACT_ID", ((SipBuddy) buddy).getContactId());
        }

        return bundle;
    }

    /**
     * An unknown account id is ignored. Otherwise the chosen account replaces mSMSAccount, and the
     * contact selector event fires after a 100 ms delay.
     */
    public void finishAccountSelection(int accountId) {
        Account account = getAccounts().getAccount(accountId);
        if (account != null) {
            mSMSAccount = account;
            firePresenterEventDelayed(Events.SHOW_CONTACT_SELECTOR, 100);
        }
    }

    boolean isSessionTypeIM() {
        return mDataProvider.getFilterType() == ConversationListDataProvider.FilterType.IM;
    }

    boolean isSessionTypeSMS() {
        return mDataProvider.getFilterType() == ConversationListDataProvider.FilterType.SMS;
    }

    boolean isSessionTypeChatRoom() {
        return mDataProvider.getFilterType() == ConversationListDataProvider.FilterType.CHAT_ROOM;
    }

    private void onContactListChanged() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getCurrentFilterType() == ConversationListDataProvider.FilterType.SMS) {
                updateConversations();
            }
        });
    }

    /**
     * Converts the setting from seconds to milliseconds after subtracting 2 seconds and adding 10
     * ms, then caps the result. For example, a setting of 5 gives (5-2)*1000+10 = 3010, and a
     * setting of 15 gives 13010, which is capped to 10000.
     */
    int getMessageDelFailedErrorTime() {
        int messageErrorTime = (getSettings().getInt(ESetting.MsgDelErrorDisplayTime) - 2) * 1000 + 10;
        return messageErrorTime > MAX_ERROR_DISPLAY_TIME ? MAX_ERROR_DISPLAY_TIME : messageErrorTime;
    }

    /**
     * Only moves forward. With the offset at 5, a value of 3 is ignored, while 5 or 8 replaces it.
     */
    void updateLastVisibleItem(int lastVisibleItem) {
        if (lastVisibleItem >= mCurrentOffset) {
            mCurrentOffset = lastVisibleItem;
            Log.d(TAG, "mCurrentOffset: " + mCurrentOffset);
        }
    }

    /**
     * A buddy can be saved only for a one-to-one, non-SMS conversation whose own account, found by
     * user@domain and by the account type mapped from the conversation type, is Registered, and
     * which has no buddy yet. A null item or any failed check returns false.
     */
    boolean canSaveBuddy(int index) {
        ChatUIData chatUIData = mDataProvider.getItemAt(index);
        if (chatUIData == null) {
            return false;
        }
        if (chatUIData.isMultiUserChat()) {
            return false;
        }
        if (chatUIData.isSMS()) {
            return false;
        }
        Account account = getAccounts().getAccount(AccountsFilter.USER_AT_DOMAIN(chatUIData.getAccountId(),
            ImpsUtils.getAccountTypeFromConversationType(chatUIData.getType().getTypeId())));
        if (account == null || account.getState() != ERegistrationState.Registered) {
            return false;
        }
        return !chatUIData.getHasBuddy();
    }

    /**
     * Offered only for SMS conversations whose remote number matches no existing contact.
     */
    boolean canSaveContact(int index) {
        ChatUIData chatUIData = mDataProvider.getItemAt(index);
        return chatUIData.isSMS() && !chatUIData.isContactMatched();
    }

    /**
     * Requires the first participant to be SIP or SMSAPI and all of canSaveBuddy's conditions to
     * hold for the same row.
     */
    boolean canAddToExisting(int index) {
        Participant participant = getFirstParticipantBy(index);
        return (participant != null && (participant.getType() == Participant.EParticipantType.SIP || participant.getType() == Participant.EParticipantType.SMSAPI) && canSaveBuddy(index));
    }


    /**
     * The participant lookup and bundle building run through offloadLightWork. The bundle opens
     * the contact editor in add mode with the participant's number and a phone type chosen from
     * that number.
     */
    void handleSaveContact(int index) {
        offloadLightWork(() -> {
            Participant participant = getFirstParticipantBy(index);
            Bundle bundle = new Bundle(4);
            bundle.putSerializable(ContactEditPresenter.Companion.getKEY_SCREEN_ACTION(), ContactEditPresenter.Companion.getACTION_ADD());
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS);
            bundle.putString(ContactEditPresenter.Companion.getKEY_CONTACT_PHONE_NUMBER(), participant.getNumberForContact());
            bundle.putInt(ContactEditPresenter.Companion.getKEY_PHONE_TYPE(), getPhoneTypeForContacts(participant.getNumberForContact()));
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle);
        });
    }

    /**
     * The softphone type is used only when the HaveSoftphoneType setting is on and the number is
     * not purely numeric. For example, "alice@host" gets SOFTPHONE_CODE, while "12345", or any
     * number when the setting is off, gets TYPE_MOBILE.
     */
    private int getPhoneTypeForContacts(String number) {
        if (getSettings().getBool(ESetting.HaveSoftphoneType)) {
            if (!Validator.isNumeric(number)) {
                return PhoneNumber.SOFTPHONE_CODE;
            }
        }
        return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
    }

    void handleSaveBuddy(int index) {
        Participant participant = getFirstParticipantBy(index);
        // This check runs on the calling thread before offloading, so the offline XMPP case shows
        // its toast at once and nothing is opened.
        if (getOwnPresenceManager().getPresence() != null && getOwnPresenceManager().getPresence().isStatusOffline()
            && participant != null && participant.getType() == Participant.EParticipantType.XMPP) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline));
            return;
        }
        // SIP participants open the contact editor in add mode with their remote address as a
        // softphone number. XMPP participants open the add-XMPP-buddy screen, with the nickname
        // also stored under the literal KEY_ACCOUNT_NICKNAME key. Any other participant type, or a
        // null participant, produces no event.
        offloadLightWork(() -> {
            if (participant != null) {
                Bundle bundle = new Bundle();
                Account account = getAccounts().getAccount(AccountsFilter
                    .USER_AT_DOMAIN(participant.getAccount(), BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.getKey())));
                if (account != null) {
                    bundle.putString(ContactEditPresenter.Companion.getKEY_ACCOUNT_NICKNAME(), account.getNickname());
                }
                if (participant.getType() == Participant.EParticipantType.SIP) {
                    bundle.putSerializable(ContactEditPresenter.Companion.getKEY_SCREEN_ACTION(), ContactEditPresenter.Companion.getACTION_ADD());
                    bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
                    bundle.putString(ContactEditPresenter.Companion.getKEY_CONTACT_PHONE_NUMBER(), participant.getRemoteAddress());
                    bundle.putInt(ContactEditPresenter.Companion.getKEY_PHONE_TYPE(), PhoneNumber.SOFTPHONE_CODE);
                    firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle);
                } else if (participant.getType() == Participant.EParticipantType.XMPP) {
                    bundle.putString("KEY_PHONE_NUMBER", participant.getRemoteAddress());
                    if (account != null) {
                        bundle.putString("KEY_ACCOUNT_NICKNAME", account.getNickname());
                    }
                    firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, bundle);
                }
            }
        });
    }

    /**
     * Opens the contact editor in edit mode for the picked contact id, adding the participant's
     * remote address as a softphone number. This happens only for SIP or SMSAPI participants. A
     * null item or another participant type does nothing.
     */
    private void handleAddToExisting(String contactId, ChatUIData chatUIData) {
        Participant participant = getFirstParticipantBy(chatUIData);
        if (participant != null && (participant.getType() == Participant.EParticipantType.SIP || participant.getType() == Participant.EParticipantType.SMSAPI)) {
            Bundle bundle = new Bundle(7);
            Account account = getAccounts().getAccount(AccountsFilter
                .USER_AT_DOMAIN(participant.getAccount(), BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.getKey())));
            if (account != null) {
                bundle.putString(ContactEditPresenter.Companion.getKEY_ACCOUNT_NICKNAME(), account.getNickname());
            }
            bundle.putSerializable(ContactEditPresenter.Companion.getKEY_SCREEN_ACTION(), ContactEditPresenter.Companion.getACTION_EDIT());
            bundle.putString("CONTACT_ID", contactId);
            bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES);
            bundle.putString(ContactEditPresenter.Companion.getKEY_CONTACT_PHONE_NUMBER(), participant.getRemoteAddress());
            bundle.putInt(ContactEditPresenter.Companion.getKEY_PHONE_TYPE(), PhoneNumber.SOFTPHONE_CODE);
            firePresenterEvent(ConversationListPresenter.Events.GO_TO_CONTACT_EDIT_SCREEN, bundle);
        }
    }

    /**
     * Looks up the stored conversation by the item's id, parses its participants string into a
     * ParticipantsSet, and returns the first element in iteration order. Returns null for a null
     * item, a missing conversation or an empty set.
     */
    @Nullable private Participant getFirstParticipantBy(ChatUIData chatUIData) {
        if (chatUIData != null) {
            ImConversationData data = getImData().getConversationById(chatUIData.getId());
            if (data != null) {
                ParticipantsSet participantsSet = new ParticipantsSet(data.getParticipants());
                if (participantsSet.iterator().hasNext()) {
                    return participantsSet.iterator().next();
                }
            }
        }
        return null;
    }

    @Nullable private Participant getFirstParticipantBy(int index) {
        ChatUIData chatUIData = mDataProvider.getItemAt(index);
        return getFirstParticipantBy(chatUIData);
    }

    public boolean isImTabVisible() {
        return getSettings().getBool(ESetting.ImPresence);
    }

    public boolean isSMSTabVisible() {
        return getSettings().getBool(ESetting.Sms);
    }

    /**
     * Unlike the other two tabs, this one depends on the chat API's chatRoomsEnabled rather than
     * on a setting.
     */
    public boolean isChatRoomTabVisible() {
        return getChatApi().chatRoomsEnabled();
    }

    /**
     * The filter bar appears only when at least two of the three tabs are visible. For example, IM
     * and SMS on with rooms off gives a count of 2, so the bar is visible, while SMS alone gives 1
     * and the bar is hidden.
     */
    boolean isFilterBarVisible() {
        int featureCount = 0;
        featureCount += isImTabVisible() ? 1 : 0;
        featureCount += isSMSTabVisible() ? 1 : 0;
        featureCount += isChatRoomTabVisible() ? 1 : 0;
        return featureCount > 1;
    }

    public String getActiveSearchString() {
        return mActiveSearchString;
    }

    public void joinSelectedRooms(ArrayList<String> jids) {
        // The "joining" toast is fired before any checks, so it also shows when there is no XMPP
        // account and the method returns silently.
        firePresenterEvent(Events.SHOW_TOAST, getContext().getString(R.string.tJoining));
        List<Account> xmppAccounts = getAccounts().getAccounts(AccountsFilter.XMPP);
        if (xmppAccounts.isEmpty()) {
            return;
        }
        // The first account matching the XMPP filter is used for every room. Its registration
        // state is not checked here.
        XmppAccount account = xmppAccounts.get(0).getSdkXmppAccount();
        if (account == null) {
            firePresenterEvent(Events.SHOW_TOAST, getContext().getString(R.string.tErrorJoiningChatRoom));
            return;
        }
        final List<LocalRoomInfo> roomInfos = new ArrayList<>();
        for (String jid : jids) {
            roomInfos.add(getImData().getChatRepo().getRoomInfoByJid(Jid.Companion.fromString(jid)));
        }
        getChatApi().getChatRoomApi().joinRooms(roomInfos, account);
        // A separate copy is made, so the subscriber's removals shrink only the pending list and
        // leave the list given to joinRooms untouched.
        List<LocalRoomInfo> roomInfoList = new ArrayList<>(roomInfos);
        disposables.add(getImData().getChatRepo().getOnRoomAddedObservable()
            .map(rooms -> {
                for (LocalRoomInfo localRoomInfo : roomInfoList) {
                    for (ChatRoom chatRoom : rooms) {
                        if (localRoomInfo.getJid().equals(chatRoom.getChatKey())) {
                            return chatRoom;
                        }
                    }
                }
                return new ChatRoom();
            })
            .subscribe(chatRoom -> {
                if (chatRoom.getChatKey() instanceof InvalidJid) {
                    return;
                }
                firePresenterEvent(Events.SHOW_TOAST, getContext().getString(R.string.tChatRoomJoinedInfo, chatRoom.getName()));
                // The size is checked before the matched room is removed. So a single-room request
                // opens that room's screen, and so does any join that arrives while only one
                // request is still pending.
                if (roomInfoList.size() == 1) {
                    firePresenterEvent(Events.GO_TO_CHAT_ROOM_SCREEN, chatRoom.getId());
                }
                LocalRoomInfo roomInfoToRemove = null;
                // The matched request is dropped from the pending list, so a later emission for
                // the same jid no longer matches it. The subscription itself stays in disposables
                // until onDestroy.
                for (LocalRoomInfo room : roomInfoList) {
                    if (room.getJid().equals(chatRoom.getChatKey())) {
                        roomInfoToRemove = room;
                    }
                }
                if (roomInfoToRemove != null) {
                    roomInfoList.remove(roomInfoToRemove);
                }
            }, e -> {
                CrashInDebug.with(TAG, e.getMessage());
            }));
    }

    /**
     * Only on the chat-room tab. The owner may delete a room when it is active, or when the chat
     * service is available for the room's account.
     */
    public boolean shouldShowDeleteChatRoom(int index) {
        if (!isSessionTypeChatRoom()) {
            return false;
        }
        ChatUIData chatUIData = mDataProvider.getItemAt(index);
        boolean isServiceAvailable = getChatApi().isServiceAvailable(chatUIData.getAccountId());
        boolean isChatRoomActive = getChatApi().getChatRoomApi().isChatRoomActive(chatUIData.getChatKey());
        return
            chatUIData.isUserOwner()
                && (isChatRoomActive || isServiceAvailable);
    }

    /**
     * Only on the chat-room tab. A non-owner may leave a room that is active or in the OFFLINE
     * state, so an owner never gets this option.
     */
    public boolean shouldShowLeaveChatRoom(int index) {
        if (!isSessionTypeChatRoom()) {
            return false;
        }
        ChatUIData chatUIData = mDataProvider.getItemAt(index);
        boolean isChatRoomActive = getChatApi().getChatRoomApi().isChatRoomActive(chatUIData.getChatKey());
        boolean isChatRoomOffline = chatUIData.getState() == ChatRoomState.OFFLINE;
        return
            !chatUIData.isUserOwner()
                && (isChatRoomActive || isChatRoomOffline);
    }

    public boolean canCreateChatRoom() {
        return getChatApi().getChatRoomApi().isServiceAvailableForAnyAccount();
    }

    /**
     * Non-room rows are ignored. For rooms, the repository lookup and the forceOffline call by
     * chat key run through offloadLightWork.
     */
    public void forceOffline(int index) {
        ChatUIData chatUIData = mDataProvider.getItemAt(index);
        if (chatUIData.isChatRoom()) {
            offloadLightWork(() -> {
                ChatRoom chatRoom = getImData().getChatRepo().getChatRoom(chatUIData.getId());
                if (chatRoom != null) {
                    getChatApi().getChatRoomApi().forceOffline(chatRoom.getChatKey());
                }
            });
        }
    }

    /**
     * Stores the text before filtering, so getActiveSearchString reflects the latest search even
     * while the provider is still working.
     */
    public void searchForRooms(String searchString) {
        mActiveSearchString = searchString;
        mDataProvider.filterData(searchString);
    }

    /**
     * Only the chat-room tab asks the server for joined rooms. The other tabs do nothing here.
     */
    public void refreshConversations() {
        if (isSessionTypeChatRoom()) {
            getChatApi().getChatRoomApi().updateJoinedRooms();
        }
    }

    /**
     * The same event is passed as both the granted and the other outcome, so the SMS picker opens
     * whatever happens with READ_CONTACTS.
     */
    public void checkPermissionsAndShowSmsPicker() {
        mLazy.getPermissionHelper().executeDependingOnPermission(Manifest.permission.READ_CONTACTS,
            () -> {
                firePresenterEvent(ConversationListPresenter.Events.SHOW_SMS_PICKER);
                return Unit.INSTANCE;
            },
            () -> {
                firePresenterEvent(ConversationListPresenter.Events.SHOW_SMS_PICKER);
                return Unit.INSTANCE;
            },
            139, getString(R.string.tPermissionContacts));
    }

    public AddContactDataToExistingContactSaga addContactDataToExistingContactSaga() {
        return mAddContactDataToExistingContactSaga;
    }

    private AddContactDataToExistingContactSaga mAddContactDataToExistingContactSaga = new AddContactDataToExistingContactSaga();

    /**
     * A two-step flow. conversationSelectedAndPopupItemClicked stores the chosen row and requests
     * contact read and write permissions before asking the view for a contact picker.
     * contactSelected then adds that row's participant to the first picked contact. If
     * contactSelected comes first, the stored item is null and no event fires.
     */
    public class AddContactDataToExistingContactSaga {

        private ChatUIData mConversationListItem;

        public void conversationSelectedAndPopupItemClicked(int itemIndex) {
            // An out-of-range index is ignored and leaves any previously stored item in place.
            if (itemIndex >= 0 && itemIndex < mDataProvider.getItemsCount()) {
                mConversationListItem = mDataProvider.getItemAt(itemIndex);
                Set<String> permissions = new HashSet<>();
                permissions.add(Manifest.permission.READ_CONTACTS);
                permissions.add(Manifest.permission.WRITE_CONTACTS);
                mLazy.getPermissionHelper().executeDependingOnMultiplePermissions(
                    permissions,
                    () -> {
                        firePresenterEvent(ConversationListPresenter.Events.SHOW_CONTACT_PICKER);
                        return Unit.INSTANCE;
                    },
                    null,
                    133,
                    getString(R.string.tPermissionContacts));
            }
        }

        public void contactSelected(ArrayList<String> ids) {
            // A null or empty pick cancels the flow. Only the first id is used when several are
            // returned.
            if (ids == null || ids.isEmpty()) return;
            handleAddToExisting(ids.get(0), mConversationListItem);
        }

    }

    /**
     * Event types fired to the view through firePresenterEvent, some of them with a Bundle, string
     * or id payload.
     */
    public enum Events implements IPresenterEventTypeEnum {
        OPEN_PRESENCE_CHANGE_SCR,
        SHOW_BUDDY_SELECTOR,
        PRESENCE_UPDATE,
        TAB_UPDATE,
        REMOTE_PRESENCE_UPDATE,
        SHOW_ERROR,
        MESSAGE_RECEIVED,
        GO_TO_SESSION_DETAILS,
        FILTER_TYPE_CHANGED,
        SESSIONS_UPDATED,
        SHOW_XMPP_BUDDY_DISPLAY,
        SHOW_CONTACT_DISPLAY,
        SESSIONS_LOADING,
        SHOW_CONTACT_SELECTOR,
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_CHAT_ROOM_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_TOAST,
        UPDATE_FAB,
        SHOW_SMS_PICKER,
        HIDE_SEARCH_VIEW, SHOW_CONTACT_PICKER
    }
}
