package com.lanvino.common.sdkwrapper;

import android.support.annotation.Nullable;

import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.observers.ICallStateObserver;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Video;

import java.util.Locale;

/**
 * Maps the SDK's codec descriptions and conversation states to the app's own types.
 */
public final class TypeMapping {

    private TypeMapping() {
    }

    @Nullable
    public static ECodecType mapCodecType(Audio.AudioCodecInfo codec) {
        return mapCodecName(codec.getCodecName());
    }

    @Nullable
    public static ECodecType mapCodecType(Video.VideoCodecInfo codec) {
        return mapCodecName(codec.getCodecName());
    }

    /**
     * The codec a name stands for, compared without case, spaces or punctuation ("G.711 uLaw",
     * "PCMU" and "g711u" are the same codec); null for a codec the app does not switch.
     */
    @Nullable
    private static ECodecType mapCodecName(@Nullable String codecName) {
        if (codecName == null) {
            return null;
        }
        String name = codecName.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        switch (name) {
            case "PCMU":
            case "G711ULAW":
                return ECodecType.G711u;
            case "PCMA":
            case "G711ALAW":
                return ECodecType.G711a;
            case "OPUS":
                return ECodecType.OPUSFB;
            default:
                for (ECodecType type : ECodecType.values()) {
                    if (type.name().toUpperCase(Locale.US).equals(name)) {
                        return type;
                    }
                }
                return null;
        }
    }

    /** The call state of an SDK conversation state; an unknown state gives STATE_NULL. */
    public static ICallStateObserver.ECallStates mapCallState(int conversationState) {
        switch (conversationState) {
            case 1010: // local originated
                return ICallStateObserver.ECallStates.STATE_CALLING;
            case 1020: // remote ringing
            case 1050: // early media
                return ICallStateObserver.ECallStates.STATE_EARLY;
            case 1030: // remote originated
                return ICallStateObserver.ECallStates.STATE_INCOMING;
            case 1040: // connected
                return ICallStateObserver.ECallStates.STATE_CONFIRMED;
            case 1060: // ended
                return ICallStateObserver.ECallStates.STATE_DISCONNECTED;
            default:
                return ICallStateObserver.ECallStates.STATE_NULL;
        }
    }
}
