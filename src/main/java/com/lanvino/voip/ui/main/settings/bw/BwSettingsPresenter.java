/*
 * Presents a settings screen for server-side call services (anywhere locations, three
 * call-forwarding modes, do-not-disturb, remote office and simultaneous ring), plus the server
 * address, the account choice and its credentials. On subscribe it caches each service object from
 * BWServiceMgtController in fields. The base preference framework then reads rows through
 * getStringValue, getBoolValue and getDynamicCount, and writes user edits through the update
 * overrides. Each edit changes the cached object and schedules a per-service Runnable on
 * mUpdateHandler, so pushes to the controller are debounced by UPDATE_DELAY. Controller callbacks
 * reload the cached objects and fire REFRESH so the rows are redrawn from fresh data.
 */
package com.lanvino.voip.ui.main.settings.bw;

import android.os.Handler;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.bw.BWServiceMgtController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.Location;
import com.lanvino.common.util.broadworks.object.Locations;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimRingLocations;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter;

import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Attached as a weak observer of the controller only between onSubscribe and onUnsubscribe;
 * onDataChanged and onReloadDataFinished are the callbacks it receives.
 */
public class BwSettingsPresenter extends AbstractPreferencePresenter implements BWServiceMgtController.IObserver {
    private static final String TAG = "BwSettingsPresenter";

    /**
     * Debounce window in milliseconds, as passed to Handler.postDelayed. Another edit to the same
     * service within this window restarts the timer, so only one push happens, one second after
     * the last edit.
     */
    private static final long UPDATE_DELAY = 1000;

    /**
     * Cached service models that the value getters and setters read and write. Each may be null
     * when the controller returned none, and every accessor then falls back to a default: false,
     * null, inactive text or the superclass.
     */
    private BroadWorksAnywhere mAnywhere;
    private CallForwardingAlways mCallForwardingAlways;
    private CallForwardingBusy mCallForwardingBusy;
    private CallForwardingNoAnswer mCallForwardingNoAnswer;
    private DoNotDisturb mDoNotDisturb;
    private RemoteOffice mRemoteOffice;
    private SimultaneousRingPersonal mSimultaneousRing;
    /**
     * Account used for the service; set by loadBroadworksData or by choosing an account in
     * updateStringValue.
     */
    private Account mBWAccount;
    /**
     * Pending edits to the account's data. Username and password changes are written here and
     * committed to the account in mUpdateAccountRunnable.
     */
    private AccountData.Transaction mTransaction;
    /**
     * Maps an element to its validation rule. Filled in onCreate; validate falls back to the
     * parent element's entry when an element has none.
     */
    private AbstractMap<EGuiElement, EValidateMethod> mValidateMethods = new EnumMap<EGuiElement, EValidateMethod>(EGuiElement.class);
    /**
     * Handler bound to the Looper of the thread that constructs this presenter. Every update
     * Runnable runs there, and calling removeCallbacks on it is what makes the debounce work.
     */
    private Handler mUpdateHandler = new Handler();

    /**
     * Each accessor fetches its collaborator from the graph singleton on every call rather than
     * keeping a reference.
     */
    private ISettings<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private BWServiceMgtController getBWServiceMgtController() {
        return BriaGraph.INSTANCE.getBwServiceMgtController();
    }

    private GuiVisibilityStore getGuiVisibilityStore() {
        return BriaGraph.INSTANCE.getGuiVisibilityStore();
    }

    @MainThread @Override public void onCreate() {
        super.onCreate();
        // Every number entry on the screen is bound to the PhoneNumber rule. For the two list
        // elements, validate also applies the rule to any element whose parent is one of them.
        mValidateMethods.put(EGuiElement.BWAnywhereNumbers, EValidateMethod.PhoneNumber);
        mValidateMethods.put(EGuiElement.BWCFAlwaysNumber, EValidateMethod.PhoneNumber);
        mValidateMethods.put(EGuiElement.BWCFBusyNumber, EValidateMethod.PhoneNumber);
        mValidateMethods.put(EGuiElement.BWCFNoAnswerNumber, EValidateMethod.PhoneNumber);
        mValidateMethods.put(EGuiElement.BWRemoteOfficeNumber, EValidateMethod.PhoneNumber);
        mValidateMethods.put(EGuiElement.BWSimultaneousRingNumbers, EValidateMethod.PhoneNumber);
    }

    @MainThread @Override
    protected void onSubscribe() {
        super.onSubscribe();
        loadBroadworksData();
        // Attached weakly, so the controller does not keep this presenter alive; onUnsubscribe
        // detaches it to stop the callbacks.
        getBWServiceMgtController().getObservable().attachWeakObserver(this);
    }

    @MainThread @Override
    protected void onUnsubscribe() {
        getBWServiceMgtController().getObservable().detachObserver(this);
        super.onUnsubscribe();
    }

    @Override
    protected Set<Object> getSettingsThatInfluenceVisibilities() {
        // A new, empty set: no setting here is declared as affecting the visibilities computed by
        // the base class.
        return new HashSet<Object>();
    }

    @Override
    protected Map<EGuiElement, EGuiVisibility> getVisibilities() {
        return getGuiVisibilityStore().getGuiVisibilities();
    }

    @Override
    protected EGuiVisibility getPreferenceVisibility(IGuiElement element) {
        // Starts from the visibility the base class derives from branding and only ever lowers it
        // to Hidden, when the controller reports the matching service as unsupported. An element
        // hidden by branding stays hidden even if the service is supported.
        EGuiVisibility visibility = super.getPreferenceVisibility(element);
        if (element == EGuiElement.BroadworksAnywhere){
            if (!getBWServiceMgtController().isBroadWorksAnywhereSupported())
                visibility = EGuiVisibility.Hidden;
        } else if (element == EGuiElement.BroadworksCallForwardAlways) {
            if (!getBWServiceMgtController().isCallForwardingAlwaysSupported())
                visibility = EGuiVisibility.Hidden;
        } else if (element == EGuiElement.BroadworksCallForwardBusy) {
            if (!getBWServiceMgtController().isCallForwardingBusySupported())
                visibility = EGuiVisibility.Hidden;
        } else if (element == EGuiElement.BroadworksCallForwardNoAnswer) {
            if (!getBWServiceMgtController().isCallForwardingNoAnswerSupported())
                visibility = EGuiVisibility.Hidden;
        } else if (element == EGuiElement.BroadworksDoNotDisturb) {
            if (!getBWServiceMgtController().isDoNotDisturbSupported())
                visibility = EGuiVisibility.Hidden;
        } else if (element == EGuiElement.BroadworksRemoteOffice) {
            if (!getBWServiceMgtController().isRemoteOfficeSupported())
                visibility = EGuiVisibility.Hidden;
        } else if (element == EGuiElement.BroadworksSimultaneousRing) {
            if (!getBWServiceMgtController().isSimultaneousRingPersonalSupported())
                visibility = EGuiVisibility.Hidden;
        }
        return visibility;
    }

    @Override
    protected boolean shouldUpdateListPreferenceEntries(IGuiElement tag) {
        // The entries of both of these list rows are built here; other tags defer to the base
        // class.
        return tag == EGuiElement.BWChooseAccount ||
                tag == EGuiElement.BWCFNoAnswerNumOfRings ||
                super.shouldUpdateListPreferenceEntries(tag);
    }

    @Override
    protected void updateListPreferenceEntries(IGuiElement tag,
                                               AbstractList<String> entriesText,
                                               AbstractList<String> entriesValues) {
        // Only enabled accounts are offered. The label is the account name and the stored value is
        // the nickname, which updateStringValue later passes to getAccountByNickname.
        if (tag == EGuiElement.BWChooseAccount) {
            entriesText.clear();
            entriesValues.clear();
            for (Account a : getAccounts().getAccounts()) {
                if (a.isEnabled()) {
                    entriesText.add(a.getStr(EAccountSetting.AccountName));
                    entriesValues.add(a.getNickname());
                }
            }
        } else if (tag == EGuiElement.BWCFNoAnswerNumOfRings) {
            entriesText.clear();
            entriesValues.clear();
            // Twenty choices. The first label, "None", stores "0", and every other entry stores
            // its own label. Picking "4", for example, stores "4", which updateStringValue hands
            // to setNumberOfRings.
            String[] rings = new String[] {"None", "2", "3", "4", "5", "6", "7", "8", "9", "10",
                    "11","12", "13", "14", "15", "16", "17", "18", "19", "20"};
            for (int i = 0; i < rings.length; i++) {
                entriesText.add(rings[i]);
                if (i == 0) {
                    entriesValues.add("0");
                } else {
                    entriesValues.add(rings[i]);
                }
            }
        }
    }

    @Override
    protected int getDynamicCount(IGuiElement key) {
        // The row count of the two list elements comes from the cached model. A model without a
        // locations container counts as 0 rows, and a null model falls through to the base class.
        if (key == EGuiElement.BWAnywhereNumbers) {
            if (mAnywhere != null) {
                return ((mAnywhere.getLocations() == null)
                        ? 0
                        : mAnywhere.getLocations().getLocationCount());
            }
        } else if (key == EGuiElement.BWSimultaneousRingNumbers) {
            if (mSimultaneousRing != null) {
                return ((mSimultaneousRing.getSimRingLocations() == null)
                        ? 0
                        : mSimultaneousRing.getSimRingLocations().getSimRingLocationCount());
            }
        }
        return super.getDynamicCount(key);
    }

    @Override
    protected void prepareData() {
    }

    @Override
    protected void saveData() {
    }

    @Override
    protected void addDynamicElement(IGuiElement key) {
        // Adds a blank entry to the cached model only, creating the container first if it is
        // absent. No push is scheduled, and the anywhere sync skips blank numbers anyway. The
        // server therefore learns of the entry only once a number is entered through the indexed
        // updateStringValue.
        if (key == EGuiElement.BWAnywhereNumbers) {
            if (mAnywhere != null) {
                if (mAnywhere.getLocations() == null) {
                    mAnywhere.setLocations(new Locations());
                }
                Location l = new Location();
                l.setActive(true);
                l.setPhoneNumber("");
                l.setDescription("BroadWorks anywhere location created from Bria Mobile for BroadWorks.");
                mAnywhere.getLocations().addLocation(l);
            }
        } else if (key == EGuiElement.BWSimultaneousRingNumbers) {
            if (mSimultaneousRing != null) {
                if (mSimultaneousRing.getSimRingLocations() == null) {
                    mSimultaneousRing.setSimRingLocations(new SimRingLocations());
                }
                SimRingLocation l = new SimRingLocation();
                l.setAddress("");
                l.setAnswerConfirmationRequired(true);
                mSimultaneousRing.getSimRingLocations().addSimRingLocation(l);
            }
        }
    }

    @Override
    protected void removeDynamicElement(IGuiElement key, int index) {
        // The anywhere location is removed locally, then synced. The sync deletes on the server
        // every location whose number no longer appears locally.
        if (key == EGuiElement.BWAnywhereNumbers) {
            if (mAnywhere != null) {
                mAnywhere.getLocations().removeLocationAt(index);
                updateBwAnywhere();
            }
        } else if (key == EGuiElement.BWSimultaneousRingNumbers) {
            if (mSimultaneousRing != null) {
                // The last simultaneous-ring entry cannot be removed. REFRESH redraws the list
                // from the model, which still holds the entry, and a long message explains the
                // refusal. With two entries, removing index 0 leaves one and schedules a push.
                if (mSimultaneousRing.getSimRingLocations().getSimRingLocationCount() == 1) {
                    firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
                    firePresenterEvent(Events.SHOW_MESSAGE_LONG,
                            getString(R.string.tSimultaneousRingNumberRemoveError));
                } else {
                    mSimultaneousRing.getSimRingLocations().removeSimRingLocationAt(index);
                    updateSimultaneousRing();
                }
            }
        }
    }

    /**
     * Refreshes every cached reference from the controller. Replacing these fields means that a
     * push still pending on mUpdateHandler sends whichever objects are held when it runs.
     */
    private void loadBroadworksData() {
        try {
            mBWAccount = BriaGraph.INSTANCE.getBroadWorksModule().getBroadWorksAccount();
            mTransaction = mBWAccount.getData().getTransaction();
        } catch (BroadWorksException e) {
            // If this block throws BroadWorksException, the error is logged, any account field not
            // yet assigned keeps its previous value, and the service models below are still
            // reloaded.
            Log.e(TAG, e.getLocalizedMessage());
        }

        mAnywhere = getBWServiceMgtController().getBroadWorksAnywhere();
        mCallForwardingAlways = getBWServiceMgtController().getCallForwardingAlways();
        mCallForwardingBusy = getBWServiceMgtController().getCallForwardingBusy();
        mCallForwardingNoAnswer = getBWServiceMgtController().getCallForwardingNoAnswer();
        mDoNotDisturb = getBWServiceMgtController().getDoNotDisturb();
        mRemoteOffice = getBWServiceMgtController().getRemoteOffice();
        mSimultaneousRing = getBWServiceMgtController().getSimultaneousRingPersonal();
    }

    @Override
    protected String getStringValue(IGuiElement key) {
        // Summary rows show localized active or inactive text, and a null model reads as inactive.
        // Leaf keys return null when their model or the account is absent, and unknown keys also
        // return null instead of asking the base class.
        if (key == EGuiElement.BroadworksCallForwardAlways) {
            return getString(mCallForwardingAlways != null && mCallForwardingAlways.isActive() ?
                    R.string.t_active : R.string.t_inactive);
        } else if (key == EGuiElement.BroadworksCallForwardBusy) {
            return getString(mCallForwardingBusy != null && mCallForwardingBusy.isActive() ?
                    R.string.t_active : R.string.t_inactive);
        } else if (key == EGuiElement.BroadworksCallForwardNoAnswer) {
            return getString(mCallForwardingNoAnswer != null && mCallForwardingNoAnswer.isActive() ?
                    R.string.t_active : R.string.t_inactive);
        } else if (key == EGuiElement.BroadworksDoNotDisturb) {
            return getString(mDoNotDisturb != null && mDoNotDisturb.isActive() ?
                    R.string.t_active : R.string.t_inactive);
        } else if (key == EGuiElement.BroadworksRemoteOffice) {
            return getString(mRemoteOffice != null && mRemoteOffice.isActive() ?
                    R.string.t_active : R.string.t_inactive);
        } else if (key == EGuiElement.BroadworksSimultaneousRing) {
            return getString(mSimultaneousRing != null && mSimultaneousRing.isActive() ?
                    R.string.t_active : R.string.t_inactive);
        } else if (key == EGuiElement.BWXspServer) {
            return getSettings().getStr(ESetting.BroadWorksXsiServer);
        } else if (key == EGuiElement.BWChooseAccount) {
            if (mBWAccount != null) {
                return mBWAccount.getNickname();
            }
        } else if (key == EGuiElement.BWUsername) {
            if (mBWAccount != null) {
                // Credentials are read from the pending transaction rather than the saved account
                // data, so a typed value shows at once, before the delayed commit has run.
                return mTransaction.getStr(EAccountSetting.BwUserName);
            }
        } else if (key == EGuiElement.BWPassword) {
            if (mBWAccount != null) {
                return mTransaction.getStr(EAccountSetting.BwPassword);
            }
        } else if (key == EGuiElement.BWCFAlwaysNumber) {
            if (mCallForwardingAlways != null) {
                return mCallForwardingAlways.getForwardToPhoneNumber();
            }
        } else if (key == EGuiElement.BWCFBusyNumber) {
            if (mCallForwardingBusy != null) {
                return mCallForwardingBusy.getForwardToPhoneNumber();
            }
        } else if (key == EGuiElement.BWCFNoAnswerNumber) {
            if (mCallForwardingNoAnswer != null) {
                return mCallForwardingNoAnswer.getForwardToPhoneNumber();
            }
        } else if (key == EGuiElement.BWCFNoAnswerNumOfRings) {
            if (mCallForwardingNoAnswer != null) {
                return mCallForwardingNoAnswer.getNumberOfRings();
            }
        } else if (key == EGuiElement.BWRemoteOfficeNumber) {
            if (mRemoteOffice != null) {
                return mRemoteOffice.getRemoteOfficeNumber();
            }
        }
        return null;
    }

    @Override
    protected String getStringValue(IGuiElement key, int index) {
        // Indexed rows read the phone number or address at that position of the cached list; other
        // keys defer to the base class.
        if (key == EGuiElement.BWAnywhereNumbers) {
            if (mAnywhere != null) {
                return mAnywhere.getLocations().getLocation(index).getPhoneNumber();
            }
        } else if (key == EGuiElement.BWSimultaneousRingNumbers) {
            if (mSimultaneousRing != null) {
                return mSimultaneousRing.getSimRingLocations().getSimRingLocation(index)
                        .getAddress();
            }
        }
        return super.getStringValue(key, index);
    }

    @Override
    protected boolean getBoolValue(IGuiElement key) {
        // The enterprise-call flag is a local app setting. The remaining flags reflect the cached
        // models and read false when the model is null.
        if (key == EGuiElement.BWEnterpriseCallsEnabled) {
            return getSettings().getBool(ESetting.BroadWorksEnterpriseCall);
        } else if (key == EGuiElement.BWAnywhereEnabled) {
            if (mAnywhere != null) {
                return mAnywhere.isAlertAllLocationsForClickToDialCalls();
            }
        } else if (key == EGuiElement.BWCFAlwaysEnabled) {
            if (mCallForwardingAlways != null) {
                return mCallForwardingAlways.isActive();
            }
        } else if (key == EGuiElement.BWCFAlwaysRingSplash) {
            if (mCallForwardingAlways != null) {
                return mCallForwardingAlways.isRingSplash();
            }
        } else if (key == EGuiElement.BWCFBusyEnabled) {
            if (mCallForwardingBusy != null) {
                return mCallForwardingBusy.isActive();
            }
        } else if (key == EGuiElement.BWCFNoAnswerEnabled) {
            if (mCallForwardingNoAnswer != null) {
                return mCallForwardingNoAnswer.isActive();
            }
        } else if (key == EGuiElement.BWDndEnabled) {
            if (mDoNotDisturb != null) {
                return mDoNotDisturb.isActive();
            }
        } else if (key == EGuiElement.BWDndRingSplash) {
            if (mDoNotDisturb != null) {
                return mDoNotDisturb.isRingSplash();
            }
        } else if (key == EGuiElement.BWRemoteOfficeEnabled) {
            if (mRemoteOffice != null) {
                return mRemoteOffice.isActive();
            }
        } else if (key == EGuiElement.BWSimultaneousRingEnabled) {
            if (mSimultaneousRing != null) {
                return mSimultaneousRing.isActive();
            }
        } else if (key == EGuiElement.BWSimultaneousRingDoNotRingOnCall) {
            if (mSimultaneousRing != null) {
                // The do-not-ring flag is stored on the model as localized text. It reads true
                // only when that text matches the localized do-not-ring string, ignoring case, and
                // that is the same string updateBoolValue writes.
                return mSimultaneousRing.getIncomingCalls().equalsIgnoreCase(
                        getString(R.string.t_do_not_ring_if_i_am_already_on_call));
            }
        }
        return false;
    }

    @Override
    protected void updateStringValue(IGuiElement key, String value) {
        // The server address is written straight to settings with no push. Every other branch
        // changes the cached object or transaction, then its helper reschedules the push.
        // Afterwards the base class sees every call through super.
        if (key == EGuiElement.BWXspServer) {
            getSettings().set(ESetting.BroadWorksXsiServer, value);
        } else if (key == EGuiElement.BWChooseAccount) {
            // A new account is taken only when none is held or the nickname differs, so choosing
            // the current account again does nothing. REFRESH fires before the delayed commit, so
            // the credential rows show the new account's transaction values right away.
            if (mBWAccount == null ||
                    !mBWAccount.getNickname().equals(value)) {
                mBWAccount = getAccounts().getAccountByNickname(value);
                mTransaction = mBWAccount.getData().getTransaction();
                firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
                updateAccount();
            }
        } else if (key == EGuiElement.BWUsername) {
            if (mBWAccount != null) {
                mTransaction.set(EAccountSetting.BwUserName, value);
                updateAccount();
            }
        } else if (key == EGuiElement.BWPassword) {
            if (mBWAccount != null) {
                mTransaction.set(EAccountSetting.BwPassword, value);
                updateAccount();
            }
        } else if (key == EGuiElement.BWCFAlwaysNumber) {
            if (mCallForwardingAlways != null) {
                mCallForwardingAlways.setForwardToPhoneNumber(value);
                updateCFAlways();
            }
        } else if (key == EGuiElement.BWCFBusyNumber) {
            if (mCallForwardingBusy != null) {
                mCallForwardingBusy.setForwardToPhoneNumber(value);
                updateCFBusy();
            }
        } else if (key == EGuiElement.BWCFNoAnswerNumber) {
            if (mCallForwardingNoAnswer != null) {
                mCallForwardingNoAnswer.setForwardToPhoneNumber(value);
                updateCFNoAnswer();
            }
        } else if (key == EGuiElement.BWCFNoAnswerNumOfRings) {
            if (mCallForwardingNoAnswer != null) {
                mCallForwardingNoAnswer.setNumberOfRings(value);
                updateCFNoAnswer();
            }
        } else if (key == EGuiElement.BWRemoteOfficeNumber) {
            if (mRemoteOffice != null) {
                mRemoteOffice.setRemoteOfficeNumber(value);
                updateRemoteOffice();
            }
        }
        // Runs for every key, including those handled above.
        super.updateStringValue(key, value);
    }

    @Override
    protected void updateStringValue(IGuiElement key, int index, String value) {
        // Indexed edits replace the number or address in place. Locations are matched only by
        // phone number, so changing 111 to 222 makes the anywhere sync create 222 and delete 111.
        if (key == EGuiElement.BWAnywhereNumbers) {
            if (mAnywhere != null) {
                mAnywhere.getLocations().getLocation(index).setPhoneNumber(value);
                updateBwAnywhere();
            }
        } else if (key == EGuiElement.BWSimultaneousRingNumbers) {
            if (mSimultaneousRing != null) {
                mSimultaneousRing.getSimRingLocations().getSimRingLocation(index).setAddress(value);
                updateSimultaneousRing();
            }
        }
    }

    @Override
    protected void updateBoolValue(IGuiElement key, boolean value) {
        // Same pattern as the string overload: change the setting or the cached model, then
        // reschedule that service's push.
        if (key == EGuiElement.BWEnterpriseCallsEnabled) {
            getSettings().set(ESetting.BroadWorksEnterpriseCall, value);
        } else if (key == EGuiElement.BWAnywhereEnabled) {
            if (mAnywhere != null) {
                mAnywhere.setAlertAllLocationsForClickToDialCalls(value);
                updateBwAnywhere();
            }
        } else if (key == EGuiElement.BWCFAlwaysEnabled) {
            if (mCallForwardingAlways != null) {
                mCallForwardingAlways.setActive(value);
                updateCFAlways();
            }
        } else if (key == EGuiElement.BWCFAlwaysRingSplash) {
            if (mCallForwardingAlways != null) {
                mCallForwardingAlways.setRingSplash(value);
                updateCFAlways();
            }
        } else if (key == EGuiElement.BWCFBusyEnabled) {
            if (mCallForwardingBusy != null) {
                mCallForwardingBusy.setActive(value);
                updateCFBusy();
            }
        } else if (key == EGuiElement.BWCFNoAnswerEnabled) {
            if (mCallForwardingNoAnswer != null) {
                mCallForwardingNoAnswer.setActive(value);
                updateCFNoAnswer();
            }
        } else if (key == EGuiElement.BWDndEnabled) {
            if (mDoNotDisturb != null) {
                mDoNotDisturb.setActive(value);
                updateDnd();
            }
        } else if (key == EGuiElement.BWDndRingSplash) {
            if (mDoNotDisturb != null) {
                mDoNotDisturb.setRingSplash(value);
                updateDnd();
            }
        } else if (key == EGuiElement.BWRemoteOfficeEnabled) {
            if (mRemoteOffice != null) {
                mRemoteOffice.setActive(value);
                updateRemoteOffice();
            }
        } else if (key == EGuiElement.BWSimultaneousRingEnabled) {
            if (mSimultaneousRing != null) {
                mSimultaneousRing.setActive(value);
                updateSimultaneousRing();
            }
        } else if (key == EGuiElement.BWSimultaneousRingDoNotRingOnCall) {
            if (mSimultaneousRing != null) {
                // Writes one of two localized strings as the incoming-calls policy; getBoolValue
                // reads it back by comparing it with the first.
                mSimultaneousRing.setIncomingCalls(getString(value ?
                        R.string.t_do_not_ring_if_i_am_already_on_call :
                        R.string.t_ring_for_all_incoming_calls));
                updateSimultaneousRing();
            }
        }
        super.updateBoolValue(key, value);
    }

    @Override
    protected ValidateResult validate(IGuiElement key, Object value) {
        // The toggle's own value is not inspected: the stored forwarding number must be non-empty,
        // and a null number is treated as empty, so it fails.
        if (key instanceof EGuiElement) {
            switch ((EGuiElement) key) {
                case BWCFAlwaysEnabled:
                    String cfNumber = getStringValue(EGuiElement.BWCFAlwaysNumber);
                    cfNumber = cfNumber == null ? "" : cfNumber;
                    return validatePhoneNumber(cfNumber);
            }
        }

        // Keys not handled by the switch use the map. A key with no entry of its own whose
        // getParent() is BWAnywhereNumbers, for example, gets PhoneNumber. Keys with no rule at
        // either level go to the base class.
        EValidateMethod method = mValidateMethods.get(key);

        // if key doesn't have own method, try to get parent's
        if (method == null) {
            method = mValidateMethods.get(key.getParent());
        }

        if (method != null) {
            switch (method) {
                case PhoneNumber:
                    return validatePhoneNumber(value);
            }
        }
        return super.validate(key, value);
    }

    /**
     * One constant per validation rule; the switch in validate maps each to its check.
     */
    private enum EValidateMethod {
        PhoneNumber,
    }

    /**
     * Only an empty String marks the result invalid, with a message asking for the phone number.
     * Null and non-String values return the result as ValidateResult constructs it.
     */
    private ValidateResult validatePhoneNumber(Object value) {
        ValidateResult result = new ValidateResult();
        if (value instanceof String && TextUtils.isEmpty((String) value)) {
            result.valid = false;
            result.message = getString(R.string.tEnterThe, getString(R.string.tEnterPhoneNumber));
        }
        return result;
    }

    private void updateAccount() {
        // Every update helper debounces the same way: cancel the pending Runnable for that
        // service, then post it again UPDATE_DELAY ms later. Edits at 0 ms and 600 ms give one
        // push at 1600 ms. Each service has its own Runnable, so edits to different services never
        // cancel one another.
        mUpdateHandler.removeCallbacks(mUpdateAccountRunnable);
        mUpdateHandler.postDelayed(mUpdateAccountRunnable, UPDATE_DELAY);
    }

    private void updateBwAnywhere() {
        mUpdateHandler.removeCallbacks(mUpdateBwAnywhereRunnable);
        mUpdateHandler.postDelayed(mUpdateBwAnywhereRunnable, UPDATE_DELAY);
    }

    private void updateCFAlways() {
        mUpdateHandler.removeCallbacks(mUpdateCFAlwaysRunnable);
        mUpdateHandler.postDelayed(mUpdateCFAlwaysRunnable, UPDATE_DELAY);
    }

    private void updateCFBusy() {
        mUpdateHandler.removeCallbacks(mUpdateCFBusyRunnable);
        mUpdateHandler.postDelayed(mUpdateCFBusyRunnable, UPDATE_DELAY);
    }

    private void updateCFNoAnswer() {
        mUpdateHandler.removeCallbacks(mUpdateCFNoAnswerRunnable);
        mUpdateHandler.postDelayed(mUpdateCFNoAnswerRunnable, UPDATE_DELAY);
    }

    private void updateDnd() {
        mUpdateHandler.removeCallbacks(mUpdateDndRunnable);
        mUpdateHandler.postDelayed(mUpdateDndRunnable, UPDATE_DELAY);
    }

    private void updateRemoteOffice() {
        mUpdateHandler.removeCallbacks(mUpdateRemoteOfficeRunnable);
        mUpdateHandler.postDelayed(mUpdateRemoteOfficeRunnable, UPDATE_DELAY);
    }

    private void updateSimultaneousRing() {
        mUpdateHandler.removeCallbacks(mUpdateSimRingRunnable);
        mUpdateHandler.postDelayed(mUpdateSimRingRunnable, UPDATE_DELAY);
    }

    /**
     * Commits the account choice after the debounce. It stores the nickname in settings, applies
     * the pending transaction to the account, then asks the controller to reload all service data.
     */
    private Runnable mUpdateAccountRunnable = new Runnable() {
        @Override
        public void run() {
            getSettings().set(ESetting.BroadWorksAccountId, mBWAccount.getNickname());
            getAccounts().updateAccount(mBWAccount, mTransaction);
            getBWServiceMgtController().reloadAllBroadWorksData();
        }
    };

    private Runnable mUpdateBwAnywhereRunnable = new Runnable() {
        @Override
        public void run() {
            // Syncs anywhere locations by comparing the controller's current object with the
            // locally edited mAnywhere, matching locations only by phone number; nothing happens
            // if either is null. Local numbers 111, blank and 222 against server numbers 111 and
            // 333 create 222, delete 333, keep 111 and ignore the blank entry.
            BroadWorksAnywhere anywhere = getBWServiceMgtController().getBroadWorksAnywhere();
            if (anywhere == null || mAnywhere == null) {
                return;
            }
            // An absent container is replaced here so both loops below can iterate it.
            if (anywhere.getLocations() == null) {
                anywhere.setLocations(new Locations());
            }
            // Only the alert flag is copied onto this object; location changes go through the
            // create and delete calls below.
            anywhere.setAlertAllLocationsForClickToDialCalls(
                    mAnywhere.isAlertAllLocationsForClickToDialCalls());

            // check if we need to create new locations
            for (Location l : mAnywhere.getLocations().getLocation()) {
                // Blank local numbers never create a location. The inner loop stops at the first
                // server location with the same number.
                if (!TextUtils.isEmpty(l.getPhoneNumber())) {
                    boolean locationFound = false;
                    for (Iterator<Location> i = anywhere.getLocations().iterateLocation();
                            i.hasNext() && !locationFound; ) {
                        Location location = i.next();
                        if (location.getPhoneNumber().equals(l.getPhoneNumber())) {
                            locationFound = true;
                        }
                    }
                    if (!locationFound) {
                        // New server locations start active, with diversion inhibitor, answer
                        // confirmation and call control all off. A failure is logged and the loop
                        // carries on with the next number.
                        BroadWorksAnywhereLocation newLocation = new BroadWorksAnywhereLocation();
                        newLocation.setActive(true);
                        newLocation.setPhoneNumber(l.getPhoneNumber());
                        newLocation.setDescription("BroadWorks anywhere location created from " +
                                "Bria Android for BroadWorks.");
                        newLocation.setUseDiversionInhibitor(false);
                        newLocation.setAnswerConfirmationRequired(false);
                        newLocation.setBroadworksCallControl(false);
                        try {
                            getBWServiceMgtController().createBWBroadWorksAnywhereLocation(newLocation);
                        } catch (BroadWorksException e) {
                            Log.d(TAG, "Error while creating BroadWorks location");
                        }
                    }
                }
            }

            // check if we need to delete locations
            for (Iterator<Location> i = anywhere.getLocations().iterateLocation(); i.hasNext();) {
                Location location = i.next();
                boolean locationFound = false;
                for (Location l : mAnywhere.getLocations().getLocation()) {
                    if (!TextUtils.isEmpty(l.getPhoneNumber())) {
                        if (location.getPhoneNumber().equals(l.getPhoneNumber())) {
                            locationFound = true;
                            break;
                        }
                    }
                }
                if (!locationFound) {
                    try {
                        getBWServiceMgtController().deleteBWBroadWorksAnywhereLocation(
                                location.getPhoneNumber());
                    } catch (BroadWorksException e) {
                        Log.d(TAG, "Error while deleting BroadWorks location");
                    }
                }
            }

            try {
                // Finally pushes the object carrying the copied alert flag; an error here is only
                // logged.
                getBWServiceMgtController().setBroadWorksAnywhere(anywhere);
            } catch (BroadWorksException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    };

    /**
     * Each of these Runnables pushes its cached model as it stands when it runs, so the latest of
     * several debounced edits is the one sent. Errors are logged and not retried.
     */
    private Runnable mUpdateCFAlwaysRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                getBWServiceMgtController().setCallForwardingAlways(mCallForwardingAlways);
            } catch (BroadWorksException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    };

    private Runnable mUpdateCFBusyRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                getBWServiceMgtController().setCallForwardingBusy(mCallForwardingBusy);
            } catch (BroadWorksException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    };

    private Runnable mUpdateCFNoAnswerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                getBWServiceMgtController().setCallForwardingNoAnswer(mCallForwardingNoAnswer);
            } catch (BroadWorksException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    };

    private Runnable mUpdateDndRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                getBWServiceMgtController().setDoNotDisturb(mDoNotDisturb);
            } catch (BroadWorksException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    };

    private Runnable mUpdateRemoteOfficeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                getBWServiceMgtController().setRemoteOffice(mRemoteOffice);
            } catch (BroadWorksException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    };

    private Runnable mUpdateSimRingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                getBWServiceMgtController().setSimultaneousRingPersonal(mSimultaneousRing);
            } catch (BroadWorksException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    };

    @Override
    public void onDataChanged() {
        // Controller callback: reloads every cached model, then redraws all rows.
        loadBroadworksData();
        firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
    }

    /**
     * Event type alongside the base REFRESH; removeDynamicElement fires it with a message string
     * as its payload.
     */
    public enum Events implements IPresenterEventTypeEnum {
        SHOW_MESSAGE_LONG
    }

    @Override
    public void onReloadDataFinished() {
        // Handled the same way as onDataChanged: reload the cached models, then redraw.
        loadBroadworksData();
        firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
    }
}
