/*
 * Three callbacks. A state change carries the new state together with that call's VideoData; an
 * orientation change carries only the new orientation; a camera-list change carries nothing.
 */
package com.lanvino.common.controller.video;

/**
 * Told by the VideoController when the video of a call changes state, when the device turns and
 * when the list of cameras changes.
 */
public interface IVideoCtrlObserver {

    void onVideoStateChanged(VideoData.EVideoState state, VideoData videoData);

    void onDeviceOrientationChanged(VideoData.EOrientation orientation);

    void onCaptureDevicesListUpdated();
}
