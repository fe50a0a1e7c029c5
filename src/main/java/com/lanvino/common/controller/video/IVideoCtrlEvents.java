/*
 * The video operations that the rest of the app calls. Per-call work is keyed by the integer call
 * id. The local capture surface and the remote render surface each have a create, get and destroy
 * method. Camera permission results are passed in here from the permission request. Codecs come
 * back asynchronously through a VideoController callback.
 */
package com.lanvino.common.controller.video;

import android.support.annotation.NonNull;
import android.view.SurfaceView;

import com.lanvino.common.controller.accounts.core.Account;


/**
 * The video side of calls: per-call video data, the local capture and remote render surfaces,
 * the camera and the device orientation.
 */
public interface IVideoCtrlEvents {

    /** Whether calls on this account may carry video on the current network. */
    boolean isVideoEnabled(Account account);

    VideoData getVideoData(int callId);

    void addVideo(int callId);

    void removeVideo(int callId);

    SurfaceView getCapturingSurface();

    SurfaceView createCapturingSurface();

    void destroyCapturingSurface();

    void startCapturing(int callId);

    void stopCapturing(int callId);

    void swapCapturingDevice(int callId);

    boolean isSwapCapturingDeviceSupported();

    SurfaceView getRemoteVideoSurface();

    SurfaceView createRemoteVideoSurface();

    void destroyRemoteVideoSurface();

    void setupDeviceOrientation();

    VideoData.EOrientation getDeviceOrientation();

    void cameraPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    /**
     * The codec list arrives through the callback, not as a return value.
     */
    void getCodecs(VideoController.VideoCodecCallback callback);

    void reInit();
}
