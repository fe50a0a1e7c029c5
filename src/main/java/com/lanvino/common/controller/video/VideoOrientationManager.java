/*
 * Tracks the device orientation for video. It listens for display changes on the main looper, maps
 * the display rotation plus the device's natural orientation to an EOrientation, and notifies the
 * listener only when the value changes. The constructor works out the natural orientation before
 * it creates the rotation handler, because that handler reads the result. enableListener and
 * disableListener attach and detach the display listener, and destroy detaches it before clearing
 * references. The context is held through a WeakReference and fetched again on each use.
 */
package com.lanvino.common.controller.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.video.VideoData.EOrientation;
import com.lanvino.common.javashims.JavaSupplier;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;

public class VideoOrientationManager {

    private static final String LOG_TAG = "VideoOrientationManager";
    
    private WeakReference<Context> mAppContext;
    private DisplayManager.DisplayListener mDisplayListener;
    private OrientationEventListener mOrientationEventListener;
    private BroadcastReceiver mBroadcastReceiver;
    private IOrientationChangedListener mListener;
    private VideoData.EOrientation mOrientation;
    private JavaSupplier<IPhoneCtrlEvents> mPhoneCtrlSupplier;
    
    /**
     * Decides orientations. Only OrientationHandlerSystemDisplay is created here, and it reads the
     * outer instance's natural-orientation flag and window manager.
     */
    private IOrientationHandler mOrientationHandler;

    private boolean mNaturalOrientationLandscape;

    private static final boolean USE_ACCELEROMETER = false;

    public VideoOrientationManager(Context appContext, JavaSupplier<IPhoneCtrlEvents> phoneCtrlSupplier, IOrientationChangedListener listener) {

        mAppContext = new WeakReference<Context>(appContext);
        mPhoneCtrlSupplier = phoneCtrlSupplier;
        mListener = listener;
        initNaturalOrientation();

        mOrientationHandler = new OrientationHandlerSystemDisplay();
        mOrientation = mOrientationHandler.getInitialOrientation();

        // Display-change callbacks alone drive updates: every change calls updateOrientation(0),
        // while display additions and removals are ignored.
        mDisplayListener = new DisplayManager.DisplayListener() {
            
            @Override
            public void onDisplayRemoved(int arg0) {}
            
            @Override
            public void onDisplayChanged(int arg0) {
                updateOrientation(0);
            }
            
            @Override
            public void onDisplayAdded(int arg0) {}
        };
    }

    /**
     * disableListener has to run before mDisplayListener is nulled, since unregistering needs the
     * same listener object that was registered.
     */
    public void destroy() {

        Log.d(LOG_TAG, "destroy()");

        disableListener();
        mOrientationEventListener = null;
        mDisplayListener = null;
        mPhoneCtrlSupplier = null;
        mOrientationHandler = null;
    }

    /**
     * Natural orientation is landscape when the screen reads taller than wide while rotated 90 or
     * 270, or wider than tall while at 0 or 180. Example: a screen size of 1280x800 at ROTATION_0
     * gives true. A square size matches neither branch and gives false.
     */
    @SuppressWarnings("deprecation")
    public void initNaturalOrientation() {

        int windowRotation = getWindowManager().getDefaultDisplay().getRotation();
        Point screenSize = AndroidUtils.Screen.getScreenSize(mAppContext.get());
        if ((screenSize.y > screenSize.x && (windowRotation == Surface.ROTATION_90 || windowRotation == Surface.ROTATION_270))
         || (screenSize.y < screenSize.x && (windowRotation == Surface.ROTATION_0 || windowRotation == Surface.ROTATION_180))) {
            mNaturalOrientationLandscape = true;
        } else {
            mNaturalOrientationLandscape = false;
        }
    }

    /**
     * Reads the orientation again and notifies only on a non-null change, so calling it twice in a
     * row sends at most one callback.
     */
    public void setInitialOrientation() {

        VideoData.EOrientation orientation = mOrientationHandler.getInitialOrientation();
        if (orientation != null && orientation != mOrientation) {

            mOrientation = orientation;
            if (mListener != null) {
                mListener.onOrientationChanged(mOrientation);
            }
        }
    }

    /**
     * Whenever device orientation is changed, onOrientationChanged should be called on registered listener.
     */
    public void enableListener() {

        Log.d(LOG_TAG, "enableListener()");

        DisplayManager dm = (DisplayManager) mAppContext.get().getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) {
            // The handler is bound to the main looper, so display callbacks, and the listener
            // notifications they trigger, run on the main thread.
            dm.registerDisplayListener(mDisplayListener, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Unregisters the listener registered by {@link #enableListener()}
     */
    public void disableListener() {

        Log.d(LOG_TAG, "disableListener()");

        DisplayManager dm = (DisplayManager) mAppContext.get().getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) {
            dm.unregisterDisplayListener(mDisplayListener);
        }
    }

    /**
     * Return current device orientation.
     * 
     * @return current device orientation.
     */
    public VideoData.EOrientation getOrientation() {
        return mOrientation;
    }

    /**
     *  Return true if natural device orientation is landscape, false otherwise.<br/>
     *  
     *  Natural orientation means the default orientation when options in settings are set to default values.
     * 
     * @return true if natural device orientation is landscape, false otherwise.
     */
    public boolean isNaturalOrientationLandscape() {
        return mNaturalOrientationLandscape;
    }

    public interface IOrientationChangedListener {
        
        /**
         * Implement to handle device orientation changed.
         * @param newOrientation current device orientation.
         */
        public void onOrientationChanged(EOrientation newOrientation);
    }

    /**
     * Returns early with no update while there is no phone controller or it reports vibrating. A
     * change seen then is dropped, not deferred: mOrientation keeps its old value until the next
     * display change or setInitialOrientation. Null results and unchanged values do not notify.
     */
    private void updateOrientation(int delayMS) {

        if (getPhoneCtrl() == null) {
            return; // safety check
        }
        if (getPhoneCtrl().isVibrating()) {
            return;
        }

        EOrientation orient = mOrientationHandler.getOrientation(delayMS);
        if (orient != null && orient != mOrientation) {

            mOrientation = orient;
            if (mListener != null) {
                mListener.onOrientationChanged(mOrientation);
            }
        }
    }

    private IPhoneCtrlEvents getPhoneCtrl() {
        return mPhoneCtrlSupplier.get();
    }

    public interface IOrientationHandler {

        public EOrientation getInitialOrientation();
        public EOrientation getOrientation(int delayMS);
    }

    private WindowManager getWindowManager() {
        return (WindowManager) mAppContext.get().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     *  Determines device orientation from the rotation of the default display.
     */
    public class OrientationHandlerSystemDisplay implements IOrientationHandler {

        /**
         * The Display is cached and fetched again only when it is null or no longer valid.
         */
        private Display mDisplay = null;

        @Override
        public EOrientation getOrientation(int delayMS) {
                
            if (mDisplay == null || !mDisplay.isValid()) {
                mDisplay = getWindowManager().getDefaultDisplay();
            }
            
            int rotation = mDisplay.getRotation();

            // Rotation is counted from the natural orientation. On a natural-portrait device 0,
            // 90, 180 and 270 map to Portariat, Landscape, PortariatRreverse and LandscapeReverse.
            // On a natural-landscape device the sequence starts from Landscape instead: Landscape,
            // PortariatRreverse, LandscapeReverse, Portariat.
            if (rotation == Surface.ROTATION_0) {
                return mNaturalOrientationLandscape ? 
                                                 EOrientation.Landscape : EOrientation.Portariat;
            }
            if (rotation == Surface.ROTATION_90) {
                return mNaturalOrientationLandscape ?
                                                 EOrientation.PortariatRreverse : EOrientation.Landscape;
            }
            if (rotation == Surface.ROTATION_180) {
                return mNaturalOrientationLandscape ?
                                                 EOrientation.LandscapeReverse : EOrientation.PortariatRreverse;
            }
            if (rotation == Surface.ROTATION_270) {
                return mNaturalOrientationLandscape ?
                                                 EOrientation.Portariat : EOrientation.LandscapeReverse;
            }
            
            // Any other rotation value yields null, which both callers treat as no change.
            return null; 
        }

        @Override
        public EOrientation getInitialOrientation() {
            return getOrientation(0);
        }
    }

    private boolean isSystemScreenRotationEnabled() {

        // The setting defaults to 0 when absent, so rotation counts as enabled only when it is
        // stored as exactly 1.
        return Settings.System.getInt(mAppContext.get().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }
}
