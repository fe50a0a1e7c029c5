package com.lanvino.common.controller.video;

import android.support.annotation.NonNull;
import android.view.SurfaceView;

import com.lanvino.common.controller.accounts.core.Account;
import com.rendator.sdk.pb.Video;

import java.util.List;

/**
 * The video side of calls: per-call video data, the local capture and remote render surfaces,
 * the camera and the device orientation.
 */
public interface IVideoCtrlEvents {

    /** Receives the video codecs of the SDK once they are known. */
    interface VideoCodecCallback {
        void onCodecsLoaded(List<Video.VideoCodecInfo> codecs);
    }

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

    void getCodecs(VideoCodecCallback callback);

    void reInit();
}
