/*
 * Holds an Android proximity screen-off wake lock during phone calls so the display can go dark
 * against the ear. Call-API callbacks, a settings observer and accelerometer readings push values
 * into BehaviorSubjects. Two combineLatest pipelines read those subjects: one registers or
 * unregisters the accelerometer listener, the other acquires or releases the wake lock using
 * shouldTurnOffScreenOnProximity. The constructor wires everything up, and destroy() must be
 * called to detach the listeners, dispose both pipelines and release a held lock. The nested
 * ProximityWeakLock class finds the wake-lock level and a release(int) overload through
 * reflection.
 */
package com.lanvino.common.uiframework.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApi;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.Set;

public class ProximityManager {

    private static final String TAG = "ProximityManager";

    private ICallsApi mCallsApi;
    private Settings mSettings;
    private ProximityWeakLock mProximityWakeLock;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private ICallsApiListener mCallsApiListener;
    private SensorEventListener mSensorEventListener;
    /**
     * Supplied by the caller and combined in both pipelines. combineLatest emits nothing until
     * every source has emitted once, so neither the sensor nor the wake lock changes before this
     * observable produces its first value.
     */
    private Observable<Boolean> mCallUiActiveObservable;


    private final CompositeDisposable mDisposables = new CompositeDisposable();

    /**
     * Kept in a field so the same instance can be handed to detachObserver in destroy().
     */
    private ISettingsObserver mSettingsListener = new ISettingsObserver() {

        @Override
        public void onSettingsChanged(Set<ESetting> settings) {
            // Only UseProximitySensor is re-read, and only when the changed set includes it; other
            // setting changes are ignored.
            if (settings.contains(ESetting.UseProximitySensor)) {
                mSettingUseProximitySensorObservable.onNext(mSettings.getBool(ESetting.UseProximitySensor));
            }
        }
    };

    /**
     * Each subject starts with a default so combineLatest has a value from it at once. With no
     * call ("missing") isCallActive gives false, and eDefault output counts as not speaker, so the
     * first combined result keeps the lock off.
     */
    private BehaviorSubject<Optional<ECallState>> mCallStateObservable = BehaviorSubject.createDefault(Optional.missing());
    private BehaviorSubject<Boolean> mIsVideoCallObservable = BehaviorSubject.createDefault(false);
    private BehaviorSubject<Boolean> mSettingUseProximitySensorObservable = BehaviorSubject.createDefault(false);
    private BehaviorSubject<EPhoneAudioOutput> mOutputDeviceObservable = BehaviorSubject.createDefault(EPhoneAudioOutput.eDefault);
    private BehaviorSubject<Boolean> mIsDeviceHorizontalObservable = BehaviorSubject.createDefault(false);

    /**
     * The call subjects are not seeded from existing calls here; they keep their defaults until
     * the first call callback. The pipelines are subscribed last, after the current setting has
     * been pushed.
     */
    public ProximityManager(Context ctx, ICallsApi callsApi, Settings settings, Observable<Boolean> isCallUiActiveObsirvable, SensorManager sensorManager) {
        mCallsApi = callsApi;
        mSettings = settings;
        mCallUiActiveObservable = isCallUiActiveObsirvable;
        mProximityWakeLock = new ProximityWeakLock(ctx);
        mSensorManager = sensorManager;
        // The accelerometer, not the proximity sensor, is read here; it only feeds the
        // horizontal-orientation flag.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The four lifecycle callbacks ignore the CallInfo they receive and recompute from
        // getMostImportantCall(), so the subjects track the most important call rather than
        // whichever call changed.
        mCallsApiListener = new CallsApiAdapter() {
            @Override
            public void onActiveCallChanged(@NonNull CallInfo call) {
                calcNextItemForCallStateObservable();
                calcNextValueForIsVideoCallObservable();
                mOutputDeviceObservable.onNext(mCallsApi.getOutputDevice());
            }

            @Override
            public void onCallUpdated(@NonNull CallInfo call) {
                calcNextItemForCallStateObservable();
                calcNextValueForIsVideoCallObservable();
                mOutputDeviceObservable.onNext(mCallsApi.getOutputDevice());
            }

            @Override
            public void onNewCall(@NonNull CallInfo call, boolean onlyCall) {
                calcNextItemForCallStateObservable();
                calcNextValueForIsVideoCallObservable();
                mOutputDeviceObservable.onNext(mCallsApi.getOutputDevice());
            }

            @Override
            public void onCallEnded(@NonNull CallInfo call, boolean lastCall) {
                calcNextItemForCallStateObservable();
                calcNextValueForIsVideoCallObservable();
                mOutputDeviceObservable.onNext(mCallsApi.getOutputDevice());
            }

            @Override
            public void onOutputChanged(@NonNull EPhoneAudioOutput newDevice) {
                // Here the new device is taken from the callback rather than queried from
                // mCallsApi.
                mOutputDeviceObservable.onNext(newDevice);
            }

            @Override
            public void onInputChanged(boolean muted) {
            }
            
            
        };
        
        mSensorEventListener = new SensorEventListener() {
            // Maximum tilt (in degrees) from lying flat for the device to still count as horizontal
            private static final int HORIZONTAL_DETECTION_MAX_TILT_ANGLE = 40;

            @Override
            public void onSensorChanged(SensorEvent event) {
                double x = event.values[0];
                double y = event.values[1];
                double z = event.values[2];
                // g is the length of the acceleration vector, and acos(z / g) is the angle between
                // the screen normal and vertical. Lying flat gives z ≈ g and 0°, which counts as
                // horizontal. Standing upright gives z ≈ 0 and 90°. A 45° tilt gives 45, which is
                // not below 40, so it is not horizontal. If g is 0, z / g is NaN and
                // Math.round(NaN) yields 0, so the reading counts as horizontal.
                double g = Math.sqrt(x * x + y * y + z * z);
                int inclination = (int) Math.round(Math.toDegrees(Math.acos(z / g)));
                boolean isDeviceHorizontal = inclination < HORIZONTAL_DETECTION_MAX_TILT_ANGLE;

                mIsDeviceHorizontalObservable.onNext(isDeviceHorizontal);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        mCallsApi.addListener(mCallsApiListener);
        mSettingUseProximitySensorObservable.onNext(mSettings.getBool(ESetting.UseProximitySensor));
        mSettings.attachWeakObserver(mSettingsListener, EnumSet.of(ESetting.UseProximitySensor));

        initSensorSubscriber();
        initWakeLockSubscriber();
    }

    /**
     * The flag is true only if the call is video and is also sending video. With no call the
     * previous value is kept, not reset to false.
     */
    private void calcNextValueForIsVideoCallObservable() {
        CallInfo call = mCallsApi.getMostImportantCall();
        if (call != null) {
            mIsVideoCallObservable.onNext(call.isVideo() && call.isSendingVideo());
        }
    }

    /**
     * Pipelines are disposed before the lock is released, so no late emission can re-acquire it. A
     * disposed CompositeDisposable stays disposed, so the instance cannot be reused after this.
     */
    public void destroy() {
        Log.d(TAG, "destroying");
        if (mSettings != null) { mSettings.detachObserver(mSettingsListener); }
        mDisposables.dispose();
        if (mCallsApi != null) { mCallsApi.removeListener(mCallsApiListener);}
        if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
            mProximityWakeLock.release();
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        Log.d(TAG, "destroyed");
    }

    /**
     * Any state, including non-active ones, is published; isCallActive turns it into a boolean
     * later. No call becomes Optional.missing().
     */
    private void calcNextItemForCallStateObservable() {
        CallInfo callInfo = mCallsApi.getMostImportantCall();
        ECallState callState = null;
        if (callInfo != null) {
            callState = callInfo.getState();
        }
        mCallStateObservable.onNext(Optional.fromNullable(callState));
    }

    private void initWakeLockSubscriber() {
        // Taking Output Device into consideration
        Observable<Boolean> outputDeviceObservable = mOutputDeviceObservable
                .doOnNext(val -> Log.d(TAG, "output device: " + val))
                .map(it -> it == EPhoneAudioOutput.eSpeakerPhone || it == EPhoneAudioOutput.eWiredHeadset)
                .distinctUntilChanged();


        // Taking Settings.UseProximitySensor into consideration
        Observable<Boolean> useProximitySensorObservable = mSettingUseProximitySensorObservable
                .doOnNext(val -> Log.d(TAG, "SettingUseProximitySensor is " + val));

        // Taking call state into consideration
        Observable<Boolean> isCallActiveObservable = mCallStateObservable
                .doOnNext(val -> Log.d(TAG, "call is in state: " + val))
                .map(it -> isCallActive(it))
                .distinctUntilChanged();

        // Taking call's video state into consideration
        Observable<Boolean> isSendingVideoObservable = mIsVideoCallObservable
                .doOnNext(val -> Log.d(TAG, "isSendingVideo: " + val))
                .distinctUntilChanged();

        // Taking call UI state into consideration
        Observable<Boolean> isCallUiActiveObservable = mCallUiActiveObservable
                .doOnNext(val -> Log.d(TAG, "isCallUiActive: " + val))
                .distinctUntilChanged();

        // Taking device horizontal state into consideration
        Observable<Boolean> isDeviceHorizontalObservable = mIsDeviceHorizontalObservable
                .distinctUntilChanged()
                .doOnNext(val -> Log.d(TAG, "isDeviceHorizontal: " + val));

        // Emits a fresh decision whenever any of the six inputs changes, once all six have
        // emitted. For example: earpiece, setting on, ACTIVE call, no video, call UI shown, device
        // flat gives true, so the lock is acquired.
        Disposable disposable = Observable.combineLatest(
                outputDeviceObservable,
                useProximitySensorObservable,
                isCallActiveObservable,
                isSendingVideoObservable,
                isCallUiActiveObservable,
                isDeviceHorizontalObservable,
                (isSpeakerOrSuch, isUseProximitySensor, callInfoIsCallActive, isSendingVideo, isCallUiActive, isDeviceHorizontal) -> {
                    Log.d(TAG, String.format("speakerOrSuch: %1$s, settingUseProximitySensor: %2$s, isCallActive: %3$s, isSendingVideo: %4$s, isCallUiActive: %5$s, isDeviceHorizontal: %6$s", isSpeakerOrSuch, isUseProximitySensor, callInfoIsCallActive, isSendingVideo, isCallUiActive, isDeviceHorizontal));
                    boolean shouldBeTurnedOff = shouldTurnOffScreenOnProximity(isSpeakerOrSuch, isUseProximitySensor, callInfoIsCallActive, isSendingVideo, isCallUiActive, isDeviceHorizontal);
                    Log.d(TAG, "activateProximityWakeLock: " + shouldBeTurnedOff);
                    return shouldBeTurnedOff;
                })
                .distinctUntilChanged()
                .subscribe(
                        proximityActive -> {
                            // The decision is compared with the lock's real state. When the lock
                            // is unsupported, isHeld() stays false, and acquire() does nothing.
                            boolean isHeld = mProximityWakeLock.isHeld();
                            if (proximityActive != isHeld) {
                                if (proximityActive) {
                                    mProximityWakeLock.acquire();
                                    Log.d(TAG, "mProximityWakeLock is acquired");
                                } else {
                                    mProximityWakeLock.release();
                                    Log.d(TAG, "mProximityWakeLock is released");
                                }
                            } else {
                                Log.d(TAG, "proximityActive == mProximityWakeLock.isHeld() - no change needed");
                            }
                        },
                        e -> CrashInDebug.with(TAG, e));
        mDisposables.add(disposable);
    }

    private void initSensorSubscriber() {

        // Listens only when the setting is on, a call is active and the call UI is not shown. That
        // is the only case in which the horizontal flag can change shouldTurnOffScreenOnProximity,
        // through its last term. After unregistering, mIsDeviceHorizontalObservable keeps its last
        // value.
        Observable<Boolean> shouldListenObservable = Observable
                .combineLatest(
                        mSettingUseProximitySensorObservable,
                        mCallStateObservable.map(it -> isCallActive(it)),
                        mCallUiActiveObservable,
                        (isUseProximitySensor, isCallActive, isCallUiActive) -> isUseProximitySensor && isCallActive && !isCallUiActive)
                .distinctUntilChanged();

        Disposable disposable = shouldListenObservable
                .subscribe(
                shouldListen -> {
                    if (shouldListen) {
                        Log.d(TAG, "Registering sensor listener");
                        // Unregistering first keeps this listener registered at most once, even if
                        // a true decision arrives again.
                        mSensorManager.unregisterListener(mSensorEventListener);
                        mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_UI);
                    } else {
                        Log.d(TAG, "Unregistering sensor listener");
                        mSensorManager.unregisterListener(mSensorEventListener);
                    }
                },
                e -> CrashInDebug.with(TAG, e));
        mDisposables.add(disposable);
    }

    /**
     * OUTGOING counts as active so the lock can engage while dialing. Any other state, or no call,
     * gives false.
     */
    private static boolean isCallActive(Optional<ECallState> callState) {
        return callState.getHasValue() && (callState.getValue() == ECallState.ACTIVE || callState.getValue() == ECallState.OUTGOING);
    }

    /**
     * Private static class to handle wake lock
     */
    private static class ProximityWeakLock {
        /**
         * Passed as the flags argument of release(int) when that overload is found.
         */
        private static final int RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY = 0x00000001;

        private static final String TAG = "ProximityWeakLock";

        /**
         * Static, so it is shared by all instances and only looked up while it is still null.
         */
        private static Method mWakeLockReleaseIntMethod;

        private PowerManager.WakeLock mWakeLock;

        /**
         * Any exception from the reflective lookup, the support check or lock creation is caught
         * and leaves mWakeLock null. acquire() and release() then do nothing, and isHeld() returns
         * false.
         */
        ProximityWeakLock(Context ctx) {
            try {
                PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
                int proximityValue = 0;
                // Use 4.2 way of detecting proximity screen lock
                Field proximityField = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                proximityValue = (Integer)proximityField.get(null);
                Log.d(TAG, "Use 4.2 detection way for proximity sensor detection");
                // The support check is invoked reflectively; a false result leaves mWakeLock null,
                // just like a failure.
                Boolean supported = (Boolean)pm.getClass().getDeclaredMethod("isWakeLockLevelSupported", Integer.TYPE).invoke(pm,
                        proximityValue);
                if (supported) {
                    mWakeLock = pm.newWakeLock(proximityValue, this.getClass().getName());
                    // Not reference counted, so a single release undoes any number of acquires.
                    mWakeLock.setReferenceCounted(false);
                    Log.i(TAG, "Proximity wakelock supported and created");
                } else {
                    Log.i(TAG, "Proximity wakelock unsupported on this device!");
                }

            } catch (Exception e) {
                Log.e(TAG, "Failed to create proximity lock" + e);
            }

            if (mWakeLockReleaseIntMethod == null) {
                try {
                    // If exists, great, otherwise we ignore - exception is already logged there for debugging
                    mWakeLockReleaseIntMethod = PowerManager.WakeLock.class.getDeclaredMethod("release", Integer.TYPE);
                } catch (NoSuchMethodException e) {
                    Log.i(TAG, "Wakelock release(int) method not available on this device!");
                }
            }
        }

        public void acquire() {
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        }

        /**
         * Prefers release(int) with the flag. The plain release() runs only if that overload is
         * absent or the reflective call throws one of the two caught exceptions; other runtime
         * exceptions propagate to the caller.
         */
        public void release() {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                boolean releaseOnWithReleaseFlag = false;
                if (mWakeLockReleaseIntMethod != null) {
                    try {
                        mWakeLockReleaseIntMethod.invoke(mWakeLock, RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                        releaseOnWithReleaseFlag = true;
                        Log.d(TAG, "Wakelock released using new release(int) method");
                    } catch (IllegalAccessException e) {
                        Log.d(TAG, "Failed to invoke release(int) method: " + e);
                    } catch (InvocationTargetException e) {
                        Log.d(TAG, "Failed to invoke release(int) method: " + e);
                    }
                }
                if (!releaseOnWithReleaseFlag) {
                    mWakeLock.release();
                    Log.d(TAG, "Wakelock released using default release() method");
                }
            }
        }

        public boolean isHeld() {
            return mWakeLock != null && mWakeLock.isHeld();
        }
    }

    /**
     * Pure rule, public and static. The screen turns off only if the setting is on, audio is not
     * on speaker or headset, and the call is ACTIVE or OUTGOING. A video call that is sending
     * video with the call UI shown blocks it, and so does a device lying flat while the call UI is
     * hidden. Example: earpiece, setting on, active call, call UI hidden, device flat gives false.
     */
    public static boolean shouldTurnOffScreenOnProximity(
            boolean isSpeakerOrSuch,
            boolean settingUseProximitySensor,
            boolean callInfoIsCallActive,
            boolean isSendingVideo,
            boolean isCallUiActive,
            boolean isDeviceHorizontal) {
        return settingUseProximitySensor &&
                !isSpeakerOrSuch &&
                callInfoIsCallActive &&
                !(isSendingVideo && isCallUiActive) &&
                !(!isCallUiActive && isDeviceHorizontal);
    }
}
