package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.uiframework.screens.ICoordinator;
import com.lanvino.common.uiframework.screens.INavigationFlow;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.presenters.AbstractCallCoordinatorPresenter;
import com.lanvino.voip.ui.main.dialer.DialerScreen;

/**
 * Base of the call activity's coordinators. The call and video pages go into the coordinator's
 * active slot (see setActiveScreen); every other call screen is shown over it in a dialog, the
 * dialer with the flag of the mode it is opened in (add call, transfer, tone pad).
 */
public abstract class AbstractCallCoordinatorScreen<Presenter extends AbstractCallCoordinatorPresenter>
        extends AbstractCallScreen<Presenter> implements ICoordinator, INavigationFlow {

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
        Bundle data = args != null ? args : new Bundle();
        data.putBoolean(INSIDE_CALL_SCREEN, true);
        switch ((ECallScreenList) screen) {
            case CALL:
            case GENBAND_CALL:
            case VIDEO:
            case VIDEO_TABLET:
                if (screen != getActiveScreen()) {
                    setActiveScreen(screen);
                }
                return;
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
        return goBack(args);
    }
}
