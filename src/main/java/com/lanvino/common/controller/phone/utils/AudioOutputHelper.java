/*
 * Builds the set of audio outputs a call can use right now and marks which one carries the audio.
 * It works from the route, wired headset and Bluetooth state reported by the phone controller's
 * events listener, plus the device's telephony feature. getAvailableDevices produces the set and
 * getActiveDevice reads the marked entry back out of it. The speaker is always listed, at most one
 * of wired headset or earpiece is added, and Bluetooth is added only while connected.
 */
package com.lanvino.common.controller.phone.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.modules.BriaGraph;

import java.util.HashSet;
import java.util.Set;

public class AudioOutputHelper {
    /**
     * Set elements compare and hash by device alone, so isActive does not affect membership and a
     * set holds each output at most once.
     */
    public static final class AudioOutputInfo {
        public boolean isActive;
        public EPhoneAudioOutput device;

        AudioOutputInfo(@NonNull EPhoneAudioOutput device, boolean isActive) {
            this.device = device;
            this.isActive = isActive;
        }

        AudioOutputInfo(@NonNull EPhoneAudioOutput device) {
            this(device, false);
        }

        public int hashCode() {
            return device.name().hashCode();
        }

        public boolean equals(Object o) {
            if (!(o instanceof AudioOutputInfo)) {
                return false;
            }
            AudioOutputInfo otherAudioOutput = (AudioOutputInfo) o;
            return otherAudioOutput.device == device;
        }

        public String toString() {
            return "" + device.name() + (isActive ? ": ACTIVE" : ": INACTIVE");
        }
    }

    public static @NonNull Set<AudioOutputInfo> getAvailableDevices(@NonNull Context context, @NonNull IPhoneCtrlEvents eventsListener) {
        Set<AudioOutputInfo> outputs = new HashSet<>(EPhoneAudioOutput.values().length);
        boolean hasTelephony = BriaGraph.INSTANCE.getDeviceFeatures().getHasTelephony();

        EPhoneAudioOutput activeRoute = eventsListener.getPhoneAudioOutput();
        // eDefault resolves to the earpiece on telephony devices and to the speaker otherwise, so
        // the comparisons below always see a concrete route.
        if (activeRoute == EPhoneAudioOutput.eDefault) {
            activeRoute = hasTelephony ? EPhoneAudioOutput.eHandsetEarpiece : EPhoneAudioOutput.eSpeakerPhone;
        }
        boolean hasWiredHeadset = eventsListener.isWiredHeadsetOn();
        boolean isBluetoothConnected = eventsListener.isBluetoothConnected();

        // Tablet mode means no telephony and no wired headset. Outside it, an earpiece is assumed
        // to exist even if the listener reports none.
        boolean isTabletMode = !hasTelephony && !hasWiredHeadset;

        boolean isBluetoothHeadsetActive =
                isBluetoothConnected &&
                        activeRoute == EPhoneAudioOutput.eBluetooth;

        boolean hasEarpiece = eventsListener.hasEarpiece() || !isTabletMode;

        // In tablet mode the speaker is also active when nothing else can take the audio: no
        // active Bluetooth and no earpiece reported.
        boolean isSpeakerPhoneActive =
                activeRoute == EPhoneAudioOutput.eSpeakerPhone ||
                        (isTabletMode &&
                                !isBluetoothHeadsetActive &&
                                !eventsListener.hasEarpiece());

        outputs.add(new AudioOutputInfo(EPhoneAudioOutput.eSpeakerPhone, isSpeakerPhoneActive));
        boolean isExternalInputEnabled =
                activeRoute == EPhoneAudioOutput.eHandsetEarpiece ||
                        activeRoute == EPhoneAudioOutput.eWiredHeadset;
        boolean isExternalInputActive =
                !isSpeakerPhoneActive &&
                        isExternalInputEnabled;
        // A wired headset replaces the earpiece entry, and both share one active flag, set only
        // for an earpiece or wired route while the speaker is not active. Example: a telephony
        // device with route eDefault, no headset and no Bluetooth gives speaker inactive and
        // earpiece active.
        if (hasWiredHeadset) {
            outputs.add(new AudioOutputInfo(EPhoneAudioOutput.eWiredHeadset, isExternalInputActive));
        } else if (hasEarpiece) {
            outputs.add(new AudioOutputInfo(EPhoneAudioOutput.eHandsetEarpiece, isExternalInputActive));
        }

        if (isBluetoothConnected) {
            outputs.add(new AudioOutputInfo(EPhoneAudioOutput.eBluetooth, activeRoute == EPhoneAudioOutput.eBluetooth));
        }

        return outputs;
    }

    /**
     * The flags above mark at most one entry active, so set order does not change the result.
     * Returns null when none is active, for example on a Bluetooth route while Bluetooth is
     * disconnected.
     */
    public static @Nullable
    EPhoneAudioOutput getActiveDevice(@NonNull Set<AudioOutputInfo> devices) {
        for (AudioOutputInfo device : devices) {
            if (device.isActive) {
                return device.device;
            }
        }
        return null;
    }
}
