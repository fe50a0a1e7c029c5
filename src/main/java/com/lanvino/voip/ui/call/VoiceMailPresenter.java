/*
 * Presenter behind the voicemail UI. It observes the accounts store for its lifetime and turns
 * every account change into one VM_STATUS_UPDATED event for the view. It also lists accounts,
 * looks one up by nickname, reports whether messages are hidden by GUI branding, and hands
 * voicemail dialing to the phone controller. Collaborators are fetched from BriaGraph on every use
 * rather than held in fields.
 */
package com.lanvino.voip.ui.call;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

import java.util.List;

public class VoiceMailPresenter extends AbstractPresenter
        implements IAccountsChangeObserver, IAccountsStateObserver {

    /**
     * GUI-element key whose visibility entry decides whether voicemail messages are shown.
     */
    public static final String MESSAGES_VISIBILITY_GUI_KEY = "VoiceMailMessages_GuiKey";

    enum VoiceMailPresenterEvents implements IPresenterEventTypeEnum {
        VM_STATUS_UPDATED;
    }


    private GuiVisibilityStore getGuiVisibilityStore() {
        return BriaGraph.INSTANCE.getGuiVisibilityStore();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private PhoneController getPhoneCtrl() {
        return BriaGraph.INSTANCE.getPhoneCtrl();
    }

    @MainThread
    @Override
    public void onCreate() {
        super.onCreate();
        // Both observers are attached only after the base presenter is created. onDestroy detaches
        // the same two, so the accounts store stops calling back into this presenter once it is
        // destroyed.
        getAccounts().attachChangeObserver(this);
        getAccounts().attachStateObserver(this);
    }

    @MainThread
    @Override
    public void onDestroy() {
        super.onDestroy();
        getAccounts().detachChangeObserver(this);
        getAccounts().detachStateObserver(this);
    }

    public boolean areMessagesHidden() {
        // The key is converted to a GUI element and its visibility looked up; any value other than
        // Hidden counts as not hidden.
        EGuiVisibility msgGuiVisibility = getGuiVisibilityStore().getGuiVisibilities().get(EGuiElement.getValue(MESSAGES_VISIBILITY_GUI_KEY));
        return msgGuiVisibility == EGuiVisibility.Hidden;
    }

    public List<Account> getAccountList() {
        // Returns only accounts matching the ENABLED_SIP filter, queried fresh on each call.
        return getAccounts().getAccounts(AccountsFilter.ENABLED_SIP);
    }

    public Account getAccount(String nickname) {
        return getAccounts().getAccountByNickname(nickname);
    }

    public String callVoiceMail(String uriVoiceMail) {
        // Returns the phone controller's result string unchanged to the caller.
        return getPhoneCtrl().callVoiceMail(uriVoiceMail);
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changeInfo) {
        // The change details are not inspected; each change produces exactly one event, leaving
        // the view to re-query what it needs.
        firePresenterEvent(VoiceMailPresenterEvents.VM_STATUS_UPDATED);
    }

    @Override
    public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelID, @NonNull IRegistrationChannelState state) {
        // Do nothing
    }

    @Override
    public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState oldState) {
        // Do nothing
    }
}
