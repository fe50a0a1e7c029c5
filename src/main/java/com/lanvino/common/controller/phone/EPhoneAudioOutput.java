/*
 * setPhoneAudioOutput turns the speaker and Bluetooth SCO off alike for the earpiece, the wired
 * headset and the default, leaving the route between those to the platform.
 */
package com.lanvino.common.controller.phone;

/**
 * Where the call audio is played: the phone's speaker, its earpiece, a wired headset, a Bluetooth
 * headset, or whatever the system routes to by default.
 */
public enum EPhoneAudioOutput {
    eSpeakerPhone,
    eHandsetEarpiece,
    eWiredHeadset,
    eBluetooth,
    eDefault
}
