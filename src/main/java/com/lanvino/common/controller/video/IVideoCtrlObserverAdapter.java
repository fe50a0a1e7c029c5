/*
 * Gives an empty body to all three observer callbacks. A subclass overrides only the events it
 * reacts to and inherits silent handling for the rest.
 */
package com.lanvino.common.controller.video;

/**
 * An IVideoCtrlObserver that ignores every event; observers override the ones they need.
 */
public class IVideoCtrlObserverAdapter implements IVideoCtrlObserver {

    @Override
    public void onVideoStateChanged(VideoData.EVideoState state, VideoData videoData) {
    }

    @Override
    public void onDeviceOrientationChanged(VideoData.EOrientation orientation) {
    }

    @Override
    public void onCaptureDevicesListUpdated() {
    }
}
