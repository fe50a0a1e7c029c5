/*
 * Plays tones for sound requests and tracks microphone mute and the codec list. start registers
 * the instance as the SDK's audio handler, and stop unregisters it and releases every tone still
 * held. playSound creates one ToneGenerator per sound and stores it under a new handle; only
 * stopSound or stop releases it. getCodecs and the codec list event share the cached list and a
 * queue of waiting listeners, so each caller is answered once, whether the list is cached or
 * arrives later.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.SparseArray;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.android.SipAudioAndroid;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Audio.AudioEvents.AudioDeviceLevelChangeEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.AudioDeviceVolumeEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.BTHeadsetStatusEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.PlaySoundCompleteEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.PlaySoundFailureEvent;
import com.rendator.sdk.pb.Audio.AudioEvents.SystemAudioServiceErrorEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Call sounds and the microphone: plays call progress tones ("tone:36" US ringback, "tone:37" UK,
 * "tone:38" EU) with Android's ToneGenerator, mutes the microphone through the AudioManager and
 * keeps the audio codec list the SDK reports.
 */
public class SoundManager implements SipAudioHandler {

    private static final String LOG_TAG = "SoundManager";
    /**
     * Volume given to each ToneGenerator, on its 0 to 100 scale.
     */
    private static final int TONE_VOLUME = 80;

    /** Receives the audio codecs of the SDK. */
    public interface ICodecsListener {
        void onCodecs(List<Audio.AudioCodecInfo> codecs);
    }

    private final SipPhoneAndroid mSipPhone;
    private final AudioManager mAudioManager;

    /**
     * SparseArray is not thread-safe, so every access locks on it. Entries map handles to
     * generators that are still allocated.
     */
    private final SparseArray<ToneGenerator> mPlaying = new SparseArray<>();
    /**
     * Starts at 1 and only grows, so a handle that playSound hands out is never -1, its failure
     * value.
     */
    private int mNextHandle = 1;
    /**
     * A cached value: isMicrophoneMuted returns it and does not ask the AudioManager.
     */
    private boolean mMicrophoneMuted;
    private boolean mBTMicrophoneMuted;
    /**
     * Null until the first codec list event; getCodecs uses the null to decide whether to queue
     * the listener.
     */
    private List<Audio.AudioCodecInfo> mCodecs;
    private final List<ICodecsListener> mPendingCodecListeners = new ArrayList<>();

    public SoundManager(SipStackManager sipStackManager, SipPhoneAndroid sipPhone, Context context, Settings settings,
                        PhoneController phoneController, AudioManager audioManager) {
        mSipPhone = sipPhone;
        mAudioManager = audioManager;
    }

    public void start() {
        SipAudioAndroid.get(mSipPhone).addHandler(this);
    }

    public void stop() {
        SipAudioAndroid.get(mSipPhone).removeHandler(this);
        synchronized (mPlaying) {
            // A non-looped tone stays in mPlaying after it finishes, so this loop releases
            // finished tones as well as playing ones.
            for (int i = 0; i < mPlaying.size(); i++) {
                mPlaying.valueAt(i).release();
            }
            mPlaying.clear();
        }
    }

    /**
     * Starts a sound on the given stream and returns its handle for stopSound, or -1 when the
     * sound is not known. The tone plays on the output the call uses now.
     */
    public int playSound(EPhoneAudioOutput output, int streamType, String sound, boolean loop) {
        int tone = toToneType(sound);
        if (tone < 0) {
            Log.w(LOG_TAG, "playSound: unknown sound " + sound);
            return -1;
        }
        ToneGenerator generator;
        try {
            // The ToneGenerator constructor throws a RuntimeException when no generator can be
            // made for the stream. That case returns -1, like an unknown sound.
            generator = new ToneGenerator(streamType, TONE_VOLUME);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "playSound: no tone generator for stream " + streamType, e);
            return -1;
        }
        // Supervisory tones repeat by themselves; a tone that is not looped plays one second.
        generator.startTone(tone, loop ? -1 : 1000);
        synchronized (mPlaying) {
            int handle = mNextHandle++;
            mPlaying.put(handle, generator);
            Log.d(LOG_TAG, "playSound: " + sound + " on " + output + ", handle " + handle);
            return handle;
        }
    }

    public void stopSound(int handle) {
        ToneGenerator generator;
        synchronized (mPlaying) {
            // The handle is read and removed under the lock, so two stopSound calls for one handle
            // release it only once. An unknown or already stopped handle does nothing.
            generator = mPlaying.get(handle);
            mPlaying.remove(handle);
        }
        if (generator != null) {
            generator.stopTone();
            generator.release();
        }
    }

    private static int toToneType(String sound) {
        // Only "tone:" followed by a number the switch knows maps to a tone type. Null, other
        // prefixes and unknown numbers give -1.
        if (sound == null || !sound.startsWith("tone:")) {
            return -1;
        }
        switch (sound.substring("tone:".length())) {
            case "36":
                return ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK;
            case "37":
            case "38":
                return ToneGenerator.TONE_SUP_RINGTONE;
            default:
                return -1;
        }
    }

    public void setMicrophoneMute(boolean muted) {
        mMicrophoneMuted = muted;
        // AudioManager.setMicrophoneMute mutes the device microphone system-wide, not per call.
        mAudioManager.setMicrophoneMute(muted);
    }

    public boolean isMicrophoneMuted() {
        return mMicrophoneMuted;
    }

    /** The mute state a Bluetooth headset reports for its own microphone. */
    public void setBTMicrophoneMute(boolean muted) {
        // Only stored; nothing is sent to the headset or the SDK.
        mBTMicrophoneMuted = muted;
    }

    public boolean isBTMicrophoneMuted() {
        return mBTMicrophoneMuted;
    }

    /**
     * Hands the SDK's audio codecs to the listener: at once when they are known, else when the
     * SDK reports them.
     */
    public void getCodecs(ICodecsListener listener) {
        List<Audio.AudioCodecInfo> codecs;
        // The cache check and the queuing happen under one lock, so a codec event arriving between
        // them cannot be missed. Either the list is seen here, or the listener is already in the
        // queue that the event drains.
        synchronized (mPendingCodecListeners) {
            codecs = mCodecs;
            if (codecs == null) {
                mPendingCodecListeners.add(listener);
            }
        }
        if (codecs != null) {
            listener.onCodecs(codecs);
        } else {
            // Each call made while the list is unknown sends a new query. The listener is called
            // later from onAudioCodecListUpdatedEvent, on the thread that delivers that event.
            SipAudioAndroid.get(mSipPhone).queryCodecList();
        }
    }

    @Override
    public void onAudioCodecListUpdatedEvent(SipAudio sipApi, Audio.AudioEvents.AudioCodecListUpdatedEvent event) {
        List<ICodecsListener> listeners;
        List<Audio.AudioCodecInfo> codecs = event.getCodecInfoList();
        synchronized (mPendingCodecListeners) {
            mCodecs = codecs;
            // Listeners are copied and the queue is cleared under the lock, then called outside
            // it, so listener code never runs while the lock is held. A listener that calls
            // getCodecs again gets the cached list at once.
            listeners = new ArrayList<>(mPendingCodecListeners);
            mPendingCodecListeners.clear();
        }
        for (ICodecsListener listener : listeners) {
            listener.onCodecs(codecs);
        }
    }

    /**
     * The remaining SipAudioHandler events are not acted on; their bodies are empty.
     */
    @Override
    public void onAudioDeviceListUpdatedEvent(SipAudio sipApi, Audio.AudioEvents.AudioDeviceListUpdatedEvent event) {
    }

    @Override
    public void onBTHeadsetStatusChangedEvent(SipAudio sipAudio, BTHeadsetStatusEvent event) {
    }

    @Override
    public void onAudioDeviceVolumeEvent(SipAudio audio, AudioDeviceVolumeEvent event) {
    }

    @Override
    public void onPlaySoundCompleteEvent(SipAudio audio, PlaySoundCompleteEvent event) {
    }

    @Override
    public void onPlaySoundFailureEvent(SipAudio audio, PlaySoundFailureEvent event) {
    }

    @Override
    public void onSystemAudioServiceErrorEvent(SipAudio audio, SystemAudioServiceErrorEvent event) {
    }

    @Override
    public void onAudioDeviceLevelChangeEvent(SipAudio audio, AudioDeviceLevelChangeEvent event) {
    }
}
