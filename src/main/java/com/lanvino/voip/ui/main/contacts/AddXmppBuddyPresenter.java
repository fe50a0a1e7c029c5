/*
 * Backs the screen for adding an XMPP buddy. parseBundle picks the default account and may prefill
 * the address. saveButtonClicked validates the entered address, may switch to a registered XMPP
 * account whose domain matches, and then asks the buddy store to add it. After an accepted request
 * it races a three-second timer, roster error events and buddy emissions that match the address,
 * and reports the first to arrive to the view as presenter events. The pending wait is held in
 * mWaitForBuddyDisposable, which is replaced on each save and disposed when the presenter is
 * unsubscribed.
 */
package com.lanvino.voip.ui.main.contacts;

import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.buddy.XmppBuddyObservables;
import com.lanvino.common.controller.contacts.buddy.AddNewXmppBuddyResult;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.xmpp.XmppRosterEventAggregator;
import com.lanvino.voip.R;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class AddXmppBuddyPresenter extends AbstractPresenter {

    /**
     * Events fired to the view. SAVE_START and SAVE_END bracket the wait for confirmation,
     * SHOW_MESSAGE carries a display string, UPDATE_IM_ADDRESS carries the prefilled address and
     * BUDDY_SAVED carries a Bundle with the new buddy's id.
     */
    public enum Events implements IPresenterEventTypeEnum {
        BUDDY_SAVED, GO_UP, SHOW_MESSAGE, UPDATE_IM_ADDRESS, SAVE_START, SAVE_END
    }

    private static final String TAG = "AddXmppBuddyPresenter";

    /**
     * Bundle keys read by parseBundle; when both account keys are present, the nickname key wins
     * over the id key.
     */
    public static final String KEY_ACCOUNT_NICKNAME = "KEY_ACCOUNT_NICKNAME";

    public static final String KEY_ACCOUNT_ID = "KEY_ACCOUNT_ID";

    public static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";

    /**
     * Default account for the add, set by parseBundle. It stays null if neither account key is
     * present, and saveButtonClicked still passes it on unless a domain match replaces it.
     */
    private Account mAccount;

    /**
     * Subscription for the current wait on the add outcome; disposing it before each save and in
     * onUnsubscribe keeps at most one wait live.
     */
    private Disposable mWaitForBuddyDisposable;

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private XmppRosterEventAggregator getXmppRosterEventAggregator() {
        return BriaGraph.INSTANCE.getXmppRosterEventAggregator();
    }

    /**
     * Must run before saveButtonClicked for mAccount to be set. The phone number value is
     * forwarded unchanged as the IM address to prefill, without validation here.
     */
    void parseBundle(Bundle bundle) {
        if (bundle.containsKey(KEY_ACCOUNT_NICKNAME)) {
            String nickname = bundle.getString(KEY_ACCOUNT_NICKNAME);
            mAccount = getAccounts().getAccountByNickname(nickname);
        } else if (bundle.containsKey(KEY_ACCOUNT_ID)) {
            mAccount = getAccounts().getAccount(bundle.getString(KEY_ACCOUNT_ID));
        }

        if (bundle.containsKey(KEY_PHONE_NUMBER)) {
            String imAddress = bundle.getString(KEY_PHONE_NUMBER);
            firePresenterEvent(Events.UPDATE_IM_ADDRESS, imAddress);
        }
    }

    void saveButtonClicked(String imAddress, String displayName){
        if(TextUtils.isEmpty(imAddress)){
            firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tAddXMPPBuddyFailureEmpty));
            Log.w(TAG, "Username can't be empty");
            return;
        }

        if(!isUserNameValid(imAddress)){
            firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tEnteredUserNameIsNotCorrect1));
            Log.w(TAG, "Username is not valid");
            return;
        }

        Account account = mAccount;
        if (imAddress.contains("@")) {
            String[] split = imAddress.split("@");
            if (split.length == 2) {
                String domain = split[1];
                for (Account a : getAccounts().getAccounts(AccountsFilter.XMPP)) {
                    if (a.isEnabled()
                            && a.getState() == ERegistrationState.Registered
                            && a.getStr(EAccountSetting.Domain).equals(domain)) {
                        account = a;
                        break;
                    }
                }
            }
        }

        Log.d(TAG, String.format("addNewXmppBuddy: accountNickname = %s, username = %s, displayName = %s", account, imAddress, displayName));
        // A non-OK result is reported at once and no wait starts. OK only means the request was
        // accepted, so the real outcome comes from the merged observables below.
        AddNewXmppBuddyResult result = BriaGraph.INSTANCE.getXmppBuddies().addXmppBuddy(account, imAddress, displayName);
        if(result!= AddNewXmppBuddyResult.OK){
            String message = mapResultToString(result, imAddress);
            firePresenterEvent(Events.SHOW_MESSAGE, message);
            Log.w(TAG, "Unable to add a buddy: " + result);
            return;
        }

        firePresenterEvent(Events.SAVE_START);
        // Cancels any earlier wait so that a second click does not leave two subscriptions firing
        // SAVE_END.
        dispose(mWaitForBuddyDisposable);
        mWaitForBuddyDisposable = Observable.merge(
                Observable.timer(3, TimeUnit.SECONDS, Schedulers.computation()).map(x ->
                        AddBuddyFail.Timeout.INSTANCE),
                getXmppRosterEventAggregator().getXmppRosterErrorEventObservable().map(e -> {
                    String errorText = e.getErrorText();
                    if (TextUtils.isEmpty(errorText)) {
                        return AddBuddyFail.UnknownError.INSTANCE;
                    }
                    return new AddBuddyFail.Error(e.getErrorText());
                }),
                XmppBuddyObservables.INSTANCE.getObservable().filter(xmppBuddy -> {
                            return TextUtils.equals(xmppBuddy.getImAddress(), imAddress)
                                    || (xmppBuddy.getImAddress() != null
                                    && xmppBuddy.getImAddress().startsWith(imAddress));
                        }
                ).map(xmppBuddy -> new AddBuddySuccess(xmppBuddy))
        ).firstOrError().subscribe(addBuddyResult -> {
            // In every branch, SAVE_END is fired before the outcome-specific event.
            firePresenterEvent(Events.SAVE_END);
            if (addBuddyResult instanceof AddBuddyFail.Timeout) {
                firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tOperationHasTimedOut));
            } else if (addBuddyResult instanceof AddBuddyFail.UnknownError) {
                firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tXMPPCouldNotAddBuddyPleaseTryAgain));
            } else if (addBuddyResult instanceof AddBuddyFail.Error) {
                String message = String.format(getString(R.string.tAnErrorHasOccurred1),
                        ((AddBuddyFail.Error) addBuddyResult).getMessage());
                firePresenterEvent(Events.SHOW_MESSAGE, message);
            } else if (addBuddyResult instanceof AddBuddySuccess) {
                Bundle bundle = new Bundle();
                // The new buddy's unique identifier is stored under KEY_BUDDY_ID for the view that
                // handles BUDDY_SAVED.
                bundle.putString("KEY_BUDDY_ID", ((AddBuddySuccess) addBuddyResult).getBuddy().getUniqueIdentifier());
                firePresenterEvent(Events.BUDDY_SAVED, bundle);
            } else {
                CrashInDebug.with(TAG, "Unknown result: " + addBuddyResult);
            }
        }, e -> CrashInDebug.with(TAG, e));
    }

    /**
     * Turns a non-OK add result into a user message. BuddyAlreadyExists inserts the address, and
     * any unlisted value is formatted into the error-code string by its string form.
     */
    private String mapResultToString(AddNewXmppBuddyResult result, String imAddress){
        switch(result){
            case OK:
                return "OK";
            case OtherError:
                return getString(R.string.tAddXMPPBuddyFailure);
            case BuddyAlreadyExists:
                return String.format(getString(R.string.tIsAlreadyABuddy), imAddress);
            default:
                return String.format(getString(R.string.tErrorCode1), result);
        }
    }

    void cancelButtonClicked(){
        firePresenterEvent(Events.GO_UP);
    }

    /**
     * Rejects a space anywhere in the full address. It then checks only the part returned by
     * removeDomainFromAddress, which must be non-empty and free of the characters in the pattern.
     */
    private boolean isUserNameValid(final String imAddress){
        if(imAddress.contains(" ")){
            return false;
        }

        final String username = ImpsUtils.removeDomainFromAddress(imAddress);

        if (TextUtils.isEmpty(username)) {
            return false;
        }

        // Reject usernames containing reserved URL characters
        return !username.matches(".*[;/?:@&=+$|].*");
    }

    @Override
    protected void onUnsubscribe() {
        super.onUnsubscribe();
        dispose(mWaitForBuddyDisposable);
    }
}
