/*
 * Keeps the call activity alive only while there are calls. A local broadcast receiver, registered
 * in onCreate and unregistered in onDestroy, finishes the task, and a NO_CALLS event from the
 * presenter sends that same broadcast. Navigation goes through goTo, which either swaps the active
 * slot or opens a popup screen with flags added to its arguments. Subclasses supply the slot
 * through getActiveScreen and setActiveScreen.
 */
package com.lanvino.voip.ui.call.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.presenters.AbstractCallCoordinatorPresenter;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.main.dialer.DialerScreen;

/**
 * Base of the call activity's coordinators. The call and video pages go into the coordinator's
 * active slot (see setActiveScreen); every other call screen is shown over it in a dialog, the
 * dialer with the flag of the mode it is opened in (add call, transfer, tone pad).
 * The call heads show while the call screen is out of sight, and the screen closes when no call
 * is left (NO_CALLS) or a conference ends it (ACTION_KILL_CALL_ACTIVITY).
 */
public abstract class AbstractCallCoordinatorScreen<Presenter extends AbstractCallCoordinatorPresenter>
        extends AbstractCallScreen<Presenter> implements ICoordinator, INavigationFlow {

    /**
     * Any matching broadcast ends the activity and removes its task, whichever coordinator sent
     * it.
     */
    private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().finishAndRemoveTask();
        }
    };

    @Override
    @MainThread
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once per screen instance; the matching unregister in onDestroy keeps the
        // receiver from outliving the screen.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mKillReceiver, new IntentFilter(CallActivity.ACTION_KILL_CALL_ACTIVITY));
    }

    @Override
    @MainThread
    public void onStart(@Nullable Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Runs after super, and onStop reverses it before calling super, so the two calls bracket
        // the span in which the screen is visible.
        getPresenter().setCallHeadsVisible(false);
    }

    @Override
    @MainThread
    public void onStop(boolean finishing) {
        getPresenter().setCallHeadsVisible(true);
        super.onStop(finishing);
    }

    @Override
    @MainThread
    public void onDestroy(boolean finishing) {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mKillReceiver);
        super.onDestroy(finishing);
    }

    @Override
    public void onPresenterEvent(@NonNull PresenterEvent event) {
        super.onPresenterEvent(event);
        if (event.getType() == AbstractCallPresenter.Events.NO_CALLS) {
            // Sent through the local broadcast instead of finishing directly, so mKillReceiver and
            // any other receiver of this action handle it the same way.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(CallActivity.ACTION_KILL_CALL_ACTIVITY));
        }
    }

    /**
     * The screen shown in the coordinator's active slot, or null when it has none.
     */
    @Nullable
    protected abstract IScreenEnum getActiveScreen();

    /**
     * Puts the screen into the coordinator's active slot.
     */
    protected abstract void setActiveScreen(@NonNull IScreenEnum screen);

    @Override
    @MainThread
    public void goTo(@NonNull IScreenEnum screen, @Nullable Bundle args) {
        // When the caller passes a Bundle, that Bundle itself is written to; only a null one is
        // replaced with a new Bundle.
        Bundle data = args != null ? args : new Bundle();
        data.putBoolean(INSIDE_CALL_SCREEN, true);
        // The cast needs an ECallScreenList; any other screen enum throws ClassCastException here.
        switch ((ECallScreenList) screen) {
            case CALL:
            case GENBAND_CALL:
            case VIDEO:
            case VIDEO_TABLET:
                // Asking for the screen that is already in the slot does nothing, and args are not
                // used for slot screens.
                if (screen != getActiveScreen()) {
                    setActiveScreen(screen);
                }
                return;
            // Each dialer case sets one mode flag and leaves the switch; other screens get no mode
            // flag but are still shown as a popup.
            case ADD_CALL:
                data.putBoolean(DialerScreen.Companion.getKEY_ADD_CALL(), true);
                break;
            case TRANSFER_CALL:
                data.putBoolean(DialerScreen.Companion.getKEY_TRANSFER_CALL(), true);
                break;
            case DIALER_DTMF:
                data.putBoolean(DialerScreen.Companion.getKEY_DTMF_MODE(), true);
                break;
            default:
                break;
        }
        // Every screen outside the slot reaches this point; for example, TRANSFER_CALL ends up
        // with INSIDE_CALL_SCREEN, the transfer key and shownInPopup all set to true.
        data.putBoolean("shownInPopup", true);
        showScreenForResult(screen, 8, data);
    }

    /**
     * The call screens keep no history: back and up leave the coordinator to the activity.
     */
    @Override
    public boolean goBack(@Nullable Bundle args) {
        return false;
    }

    @Override
    public boolean goUp(@Nullable Bundle args) {
        // Delegates to goBack, so a subclass that overrides goBack changes up as well.
        return goBack(args);
    }
}
