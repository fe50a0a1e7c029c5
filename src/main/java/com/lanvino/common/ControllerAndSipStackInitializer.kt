/*
 * Starts the app's controllers and the SIP SDK on two daemon threads and reports their progress
 * through two BehaviorSubjects that count up to CONTROLLER_INIT_STEPS and SDK_INIT_STEPS. The SDK
 * thread waits until READ_PHONE_STATE is reported granted and then creates the SDK. It then waits
 * for ControllerObservable, which the controller thread feeds once phoneCtrl has started. Only
 * after that does it build SipStackManager, start account registration and hand the manager to the
 * dependent controllers. destroy stops the stack manager before it destroys the SDK.
 */
package com.lanvino.common

import android.Manifest
import android.app.Application
import android.support.v4.os.UserManagerCompat
import com.lanvino.common.controller.ControllerObservable
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.ILicenseChecker
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.NoncriticalComponentsInitializer
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.permission.PhoneStatePermissionObservable
import com.lanvino.common.sdkwrapper.SipPhoneAndroidManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.rendator.sdk.android.SipPhoneAndroid
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kotlin.concurrent.thread

object ControllerAndSipStackInitializer {
    private var TAG = "ControllerAndSipStackInitializer"
    /**
     * Equals the last value sdkInitStepsSubject emits, so step divided by this gives a fraction:
     * for example 3 of 6 is 0.5, reached just after SipStackManager is built.
     */
    const val SDK_INIT_STEPS = 6
    const val CONTROLLER_INIT_STEPS = 4

    /**
     * Written by the SDK thread and read by destroy; a null here makes destroy skip the part that
     * was never built.
     */
    private var mSipPhoneAndroid: SipPhoneAndroid? = null
    private var mSipStackManager: SipStackManager? = null
    private var mLicenseChecker: ILicenseChecker? = null
    /**
     * Starts at 0, meaning not begun, and replays the latest step to anyone who subscribes late.
     */
    private val controllerInitStepsSubject = BehaviorSubject.createDefault<Int>(0)
    val controllerInitStepsObservable: Observable<Int> = controllerInitStepsSubject
    private val sdkInitStepsSubject = BehaviorSubject.createDefault<Int>(0)
    val sdkInitStepsObservable: Observable<Int> = sdkInitStepsSubject

    @JvmField
    var controllersCreated = false

    /**
     * Returns at once; the two threads run concurrently and are ordered only where the SDK thread
     * blocks on ControllerObservable.
     */
    fun initialize(application: Application) {
        Log.i(TAG, "isUserUnlocked: " + UserManagerCompat.isUserUnlocked(application))
        thread(name = "Controller-init-thread", isDaemon = true) {
            controllerInitStepsSubject.onNext(1)
            Log.d(TAG, "Controller Constructor")
            BriaGraph.billingCtrl.onStartCtrl()
            BriaGraph.licenseController.onStartCtrl()

            BriaGraph.phoneCtrl.onStartCtrl()

            // Leftover temporary recording files are removed only when call recording is enabled.
            if (BriaGraph.phoneCtrl.callRecordingEnabled())
                RecordingUtils.deleteTempFiles(BriaGraph.application)
            controllerInitStepsSubject.onNext(2)
            // This emission lets the SDK thread get past its wait on ControllerObservable, so
            // SipStackManager is built only after phoneCtrl.onStartCtrl has run.
            ControllerObservable.notifyNewValue(Any())

            // Each feature is checked against licenseController at the moment the check is made.
            BriaGraph.buddyRequests.additionalInit { feature -> BriaGraph.licenseController.checkFeature(feature) }
            BriaGraph.xmppBuddies.additionalInit(BriaGraph.billingCtrl.observable)
            controllerInitStepsSubject.onNext(3)
            // Touch the lazily created controllers so they get instantiated on this thread
            val ignored0 = BriaGraph.sipBuddyPresenceController


            val ignored1 = BriaGraph.chatApi
            val ignored2 = BriaGraph.goodController
            val ignored3 = BriaGraph.bwServiceMgtController
            val ignored4 = BriaGraph.onboardingCtrl
            val ignored5 = BriaGraph.ssmController
            val ignored6 = BriaGraph.collaborationController
            val ignored7 = BriaGraph.genericAnalyticsController
            val ignored8 = BriaGraph.remoteDebugController

            controllerInitStepsSubject.onNext(4)
            controllersCreated = true
        }

        thread(name = "SDK-init-thread", isDaemon = true) {
            Log.i(TAG, "initializeFramework: waiting on PHONE_STATE permission")
            // Seeds the current permission state, so a permission that is already held passes the
            // filter below straight away.
            PhoneStatePermissionObservable.setNewValue(PermissionHandler.checkPermission(application,
                    Manifest.permission.READ_PHONE_STATE))
            // Blocks this thread until a true value arrives; if the permission is never granted,
            // the SDK is never created and the SDK step count stays at 0.
            PhoneStatePermissionObservable.getObservable().filter { granted -> granted }.blockingFirst()
            Log.i(TAG, "initializeFramework: PHONE_STATE permission granted.")
            sdkInitStepsSubject.onNext(1)
            mSipPhoneAndroid = SipPhoneAndroidManager.create(application, Settings.get(application))
            Thread.sleep(1)
            Log.d(TAG, "initializeFramework: SDK available")

            // Waits for the controller thread's signal, because the SipStackManager constructor
            // below takes phoneCtrl and other controllers.
            ControllerObservable.observable.blockingFirst()
            sdkInitStepsSubject.onNext(2)
            mSipStackManager = SipStackManager(application,
                    BriaGraph.videoController,
                    BriaGraph.phoneCtrl,
                    mSipPhoneAndroid!!,
                    BriaGraph.settings,
                    BriaGraph.accounts,
                    BriaGraph.ownPresenceManager,
                    BriaGraph.systemServices.audioManager,
                    BriaGraph.mediaEncryption,
                    BriaGraph.toaster)
            Log.d(TAG, "initializeFramework: SipStackManager initialized")
            sdkInitStepsSubject.onNext(3)
            // Publishes the manager to its observers before account registration begins.
            SipStackManagerInstanceObservable.notifyNewValue(mSipStackManager!!)
            sdkInitStepsSubject.onNext(4)
            // Defers the licence check to licenseController at the time of the call, not when the
            // checker is created.
            mLicenseChecker = ILicenseChecker { BriaGraph.licenseController.isLicensed() }
            (Accounts.get(BriaGraph.application) as Accounts).initRegistration(
                    mSipStackManager!!.sipPhone,
                    mLicenseChecker!!,
                    BackgroundOrForegroundObservable.getCurrentState() == BackgroundOrForegroundState.Background)
            BriaGraph.phoneCtrl.onReadyCtrl()
            BriaGraph.callHeads.start()
            sdkInitStepsSubject.onNext(5)
            // Each dependent controller receives the manager only after registration has started
            // and callHeads is running.
            BriaGraph.licenseController.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.chatApi.stackManager = mSipStackManager!!
            BriaGraph.collaborationController.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.remoteSyncMessages.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.remoteSyncCallLog.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.videoController.onStackManagerInitialized(mSipStackManager!!)
            BriaGraph.phoneCtrl.onStackManagerInitialized(mSipStackManager!!)
            sdkInitStepsSubject.onNext(6)
            // This runs after step 6 is emitted, so a progress value of 6 does not mean these
            // components have finished.
            NoncriticalComponentsInitializer.initialize(application, mSipPhoneAndroid!!)
        }

    }

    /**
     * Stops the manager first and then destroys the SDK it wraps; because both share one try, an
     * exception from stop skips SDK destruction, and every error is logged rather than thrown.
     */
    fun destroy() {
        try {
            if (mSipStackManager != null) {
                Log.d(TAG, "die: Destroying SipStackManager")
                mSipStackManager?.stop()
                Log.d(TAG, "die: Destroyed SipStackManager")
            }

            if (mSipPhoneAndroid != null) {
                Log.d(TAG, "die: Destroying SDK")
                SipPhoneAndroidManager.destroy(mSipPhoneAndroid!!)
                Log.d(TAG, "die: Destroyed SDK")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Non fatal error during shutdown.", e)
        }
    }
}
