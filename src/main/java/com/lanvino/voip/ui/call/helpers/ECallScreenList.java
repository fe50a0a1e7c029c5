/*
 * Maps each call-related screen constant to the screen class the UI framework creates for it,
 * answering the framework's parent and screen-set questions the same way for all constants.
 * Several constants share a class, the three dialer constants and two of the phone coordinator
 * constants, so code that must tell those screens apart compares constants, not classes.
 */
package com.lanvino.voip.ui.call.helpers;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSet;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.call.screens.CallPhoneCoordinatorScreen;
import com.lanvino.voip.ui.call.screens.CallPhoneScreen;
import com.lanvino.voip.ui.call.screens.CallPipCoordinatorScreen;
import com.lanvino.voip.ui.call.screens.CallTabletCoordinatorScreen;
import com.lanvino.voip.ui.call.screens.DoNotDisturbScreen;
import com.lanvino.voip.ui.call.screens.DtmfScreen;
import com.lanvino.voip.ui.call.screens.GenbandCallPhoneScreen;
import com.lanvino.voip.ui.call.screens.GenbandCallTabletCoordinatorScreen;
import com.lanvino.voip.ui.call.screens.QuickResponseScreen;
import com.lanvino.voip.ui.call.screens.VideoPhoneScreen;
import com.lanvino.voip.ui.call.screens.VideoTabletScreen;
import com.lanvino.voip.ui.call.vccs.VccsParticipantListScreen;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.im.ConvScreen;
import com.lanvino.voip.ui.main.settings.collaboration.CollabSettingsScreen;
import com.lanvino.voip.ui.shared.callstats.CallStatsScreen;
import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen;

/**
 * The screens of the call activity: the coordinators (phone, tablet, picture-in-picture), the pages
 * they host, and the screens and dialogs opened from a call. None has a parent or a screen set.
 * ADD_CALL, TRANSFER_CALL and DIALER_DTMF are the dialer in its add-call, transfer and tone-pad
 * modes.
 */
public enum ECallScreenList implements IScreenEnum {
    CALL_COORDINATOR_PHONE(CallPhoneCoordinatorScreen.class),
    CALL_COORDINATOR_TABLET(CallTabletCoordinatorScreen.class),
    CALL_COORDINATOR_PIP(CallPipCoordinatorScreen.class),
    GENBAND_CALL_COORDINATOR_PHONE(CallPhoneCoordinatorScreen.class),
    GENBAND_CALL_COORDINATOR_TABLET(GenbandCallTabletCoordinatorScreen.class),

    CALL(CallPhoneScreen.class),
    GENBAND_CALL(GenbandCallPhoneScreen.class),
    VIDEO(VideoPhoneScreen.class),
    VIDEO_TABLET(VideoTabletScreen.class),

    ADD_CALL(DialerScreen.class),
    TRANSFER_CALL(DialerScreen.class),
    DIALER_DTMF(DialerScreen.class),
    DTMF(DtmfScreen.class),
    QUICK_RESPONSES(QuickResponseScreen.class),
    DND(DoNotDisturbScreen.class),
    CALL_STATS(CallStatsScreen.class),

    /**
     * Screens reached from a call that belong to other UI areas: conversation, buddy picker,
     * collaboration participants and video settings.
     */
    CONVERSATION(ConvScreen.class),
    BUDDY_PICKER(BuddyPickerScreen.class),
    COLLAB_PARTICIPANT_LIST(VccsParticipantListScreen.class),
    COLLAB_VIDEO_SETTINGS(CollabSettingsScreen.class);

    /**
     * Set once per constant; getScreenClass hands it to the framework unchanged.
     */
    private final Class<? extends AbstractScreen> mClass;

    /**
     * Any AbstractScreen subclass is accepted; nothing checks that a class fits its constant.
     */
    ECallScreenList(final Class<? extends AbstractScreen> clazz) {
        mClass = clazz;
    }

    @Override
    public Class<? extends AbstractScreen> getScreenClass() {
        return mClass;
    }

    @Override
    public IScreenEnum getParent() {
        return null;
    }

    @NonNull
    @Override
    public IScreenSetEnum getScreenSet() {
        return DefaultScreenSet.NONE;
    }

    @Override
    public String toString() {
        // Includes the constant name, since several constants print the same class: ADD_CALL gives
        // "Screen name: ADD_CALL | Class: DialerScreen".
        return "Screen name: " + name() + " | Class: " + mClass.getSimpleName();
    }
}
