/*
 * Maps each phone audio output device to the UI pieces used to show it: a plain icon, a spinner
 * icon and a menu item id. The load methods fetch one of those icons and wrap it in a contrast
 * state drawable tinted from settings colors. findByMediaInfo maps a device reported by the phone
 * controller back to its UI entry.
 */
package com.lanvino.voip.ui.call.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.voip.R;

public enum EAudioOutput {
    BLUETOOTH(EPhoneAudioOutput.eBluetooth, R.drawable.ic_icon_bluetooth, R.drawable.ic_icon_bluetooth_spinner, R.id.audio_output_bluetooth),
    HEADSET(EPhoneAudioOutput.eWiredHeadset, R.drawable.ic_icon_wired_headset, R.drawable.ic_icon_wired_headset_spinner, R.id.audio_output_headset),
    EARPIECE(EPhoneAudioOutput.eHandsetEarpiece, R.drawable.ic_icon_handset_earpiece, R.drawable.ic_icon_handset_earpiece_spinner, R.id.audio_output_earpiece),
    SPEAKER(EPhoneAudioOutput.eSpeakerPhone, R.drawable.ic_btn_speakerphone_on, R.drawable.ic_icon_speaker_spinner, R.id.audio_output_speaker);

    /**
     * Each constant fixes its device, two drawable resources and a menu id at construction; these
     * never change afterwards.
     */
    private @NonNull EPhoneAudioOutput mDevice;
    private @DrawableRes int mPlainIcon;
    private @DrawableRes int mSpinnerIcon;
    private @IdRes int mMenuId;

    EAudioOutput(@NonNull EPhoneAudioOutput device, @DrawableRes int plainIcon, @DrawableRes int spinnerIcon, @IdRes int menuId) {
        mDevice = device;
        mPlainIcon = plainIcon;
        mSpinnerIcon = spinnerIcon;
        mMenuId = menuId;
    }

    public @NonNull EPhoneAudioOutput getDevice() {
        return mDevice;
    }

    public @DrawableRes int getPlainIcon() {
        return mPlainIcon;
    }

    public @DrawableRes int getSpinnerIcon() {
        return mSpinnerIcon;
    }

    /**
     * The configured color for colorSetting is passed as the first color and the brand default
     * color as the second to the coloring helper, which builds the state drawable around the plain
     * icon.
     */
    public @NonNull Drawable loadPlainIcon(@NonNull Context context, @NonNull ESetting colorSetting, @NonNull Coloring coloring, @NonNull ISettingsReader<ESetting> settings) {
        Drawable plainIcon = ContextCompat.getDrawable(context, getPlainIcon());
        return coloring.createContrastStateDrawable(
                Coloring.decodeColor(settings.getStr(colorSetting)),
                Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)),
                plainIcon);
    }

    /**
     * Same coloring as loadPlainIcon, applied to the spinner-sized icon instead.
     */
    public @NonNull Drawable loadSpinnerIcon(@NonNull Context context, @NonNull ESetting colorSetting, @NonNull Coloring coloring, @NonNull ISettingsReader<ESetting> settings) {
        Drawable spinnerIcon = ContextCompat.getDrawable(context, getSpinnerIcon());
        return coloring.createContrastStateDrawable(
                Coloring.decodeColor(settings.getStr(colorSetting)),
                Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)),
                spinnerIcon);
    }

    /**
     * Differs from loadPlainIcon only in the first color: it uses the contrast color of
     * colorSetting's color, for icons drawn on a background of that color.
     */
    public @NonNull Drawable loadContrastIcon(@NonNull Context context, @NonNull ESetting colorSetting, @NonNull Coloring coloring, @NonNull ISettingsReader<ESetting> settings) {
        Drawable plainIcon = ContextCompat.getDrawable(context, getPlainIcon());
        return coloring.createContrastStateDrawable(
                Coloring.getContrastColor(Coloring.decodeColor(settings.getStr(colorSetting))),
                Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)),
                plainIcon);
    }

    /**
     * Contrast-colored counterpart of loadSpinnerIcon, using the spinner icon resource.
     */
    public @NonNull Drawable loadContrastSpinnerIcon(@NonNull Context context, @NonNull ESetting colorSetting, @NonNull Coloring coloring, @NonNull ISettingsReader<ESetting> settings) {
        Drawable spinnerIcon = ContextCompat.getDrawable(context, getSpinnerIcon());
        return coloring.createContrastStateDrawable(
                Coloring.getContrastColor(Coloring.decodeColor(settings.getStr(colorSetting))),
                Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)),
                spinnerIcon);
    }

    public @IdRes int getMenuId() {
        return mMenuId;
    }

    /**
     * Any device value not listed, including eSpeakerPhone, maps to SPEAKER. A null argument
     * throws NullPointerException, because switching on a null enum does so in Java.
     */
    public static @NonNull EAudioOutput findByMediaInfo(EPhoneAudioOutput output) {
        switch (output) {
            case eBluetooth:
                return BLUETOOTH;
            case eHandsetEarpiece:
                return EARPIECE;
            case eWiredHeadset:
                return HEADSET;
            default:
                return SPEAKER;
        }
    }

}
