package com.lanvino.common.sdkwrapper;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.ThreadExecutors;
import com.rendator.sdk.SipAudio;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipVideo;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CallManager implements IObservable<ICallManagerObserver>, SipAudioHandler, SipVideoHandler, ISettingsObserver, IAccountsStateObserver {
    private Settings settings;

    private CallData mLastCallData;
    private Conversation.ConversationStatistics conversationStatistics = new Conversation.ConversationStatistics();
    private Conversation.JitterBufferStatistics jitterBufferStatistics = new Conversation.JitterBufferStatistics();
    private String mLastAudioStatus = "";

    private Map<ECodecType, Integer> sdkCodecMap = new HashMap<ECodecType, Integer>(10);


    /**
     * Builds a multi-line, tab-separated report for call id from the statistics held in
     * conversationStatistics and jitterBufferStatistics. It returns "" when there is no call data,
     * no audio or video channel, or the call was never answered. The figures reflect the previous
     * refresh, because a new refresh is only requested at the end of this method.
     */
    public String getCallStatistics(int id) {
        SipConversation conversation = getConversation(id);
        // When the conversation no longer exists, the report is built from mLastCallData, so the
        // last call can still be shown after it has ended.
        CallData call = (conversation != null) ? getCall(conversation) : mLastCallData;
        if (call == null || conversationStatistics.getAudioChannelsCount() < 1 && conversationStatistics.getVideoChannelsCount() < 1
                || call.getCallAnswerTimestamp() == 0) return "";

        StringBuilder sb = new StringBuilder(400);
        // A GMT calendar lets the %tH/%tM/%tS fields show elapsed time rather than a local clock
        // time. For example, 3725000 ms prints as 01h:02m:05s. The hour field is an hour of day,
        // so it wraps after 24 hours.
        Calendar duration = Calendar.getInstance(TimeZone.getTimeZone("GMT+00"));

        // A live call measures up to now; an ended call measures up to its disconnect timestamp.
        if (conversation != null) {
            duration.setTimeInMillis(System.currentTimeMillis() - call.getCallAnswerTimestamp());
        }
        else {
            duration.setTimeInMillis(mLastCallData.getCallDisconnectTimestamp() - mLastCallData.getCallAnswerTimestamp());
        }

        // The audio path description can only be read from settings while the call is live. It is
        // cached in mLastAudioStatus so the report for an ended call repeats the last known text.
        if (conversation != null) {
            sb.append(getString(R.string.tCSAudio)).append("\t");
            sb.append(settings.getBool(ESetting.ForceAudioTrackApi) ? "AudioTrack " : "OpenSLES ");
            // Hardware AEC is reported only when the device offers it and software AEC is not
            // forced. Otherwise the software path is named.
            sb.append(settings.getBool(ESetting.EchoCancellation) ? (BriaGraph.INSTANCE.getAndroidSoundInfo().isAcousticEchoCancelerAvailable() && !settings.getBool(ESetting.ForceSoftwareAEC) ? "+ HW AEC" : "+ SW AEC") : "");
            sb.append(settings.getBool(ESetting.NoiseReduction) ? (BriaGraph.INSTANCE.getAndroidSoundInfo().isNoiseSuppressorAvailable() && !settings.getBool(ESetting.ForceSoftwareNS) ? " + HW NS" : " + SW NS") : "");
            mLastAudioStatus = sb.toString();
        }
        else {
            sb.append(mLastAudioStatus);
        }
        boolean showRFactors = settings.getBool(ESetting.FeatureVQmon);
        // Integer seconds; a call shorter than one second gives 0, and throughput then stays 0.
        long durationInSec = (duration.getTimeInMillis() / 1000);

            // Audio statistics
            if (conversationStatistics.getAudioChannelsCount() > 0) {
                Conversation.ConversationStatistics.AudioStatistics audio = conversationStatistics.getAudioChannels(0);

                Conversation.ConversationStatistics.RemoteAudioStatistics remoteAudioStats = null;
                if (conversationStatistics.getRemoteAudioChannelsCount() > 0) {
                    remoteAudioStats = conversationStatistics.getRemoteAudioChannels(0);
                }

                Conversation.JitterBufferStatistics.AudioJitterBufferStatistics jitterBufferStats = null;
                if (jitterBufferStatistics.getAudioChannelsCount() > 0) {
                    jitterBufferStats = jitterBufferStatistics.getAudioChannels(0);
                }

                int packetsReceivedTotalBytes, packetsSentTotalBytes;
                long packetsReceivedThroughputBps = 0, packetsSentThroughputBps = 0;
                // Each packet is charged a fixed 40 bytes on top of its payload to approximate
                // network headers. For example, 1000 packets with 160000 payload bytes give 200000
                // bytes in total.
                final int avgNetworkOverheadPerPacket = 40;
                packetsReceivedTotalBytes = (int) audio.getStreamDataCounters().getBytesReceived() + (int) audio.getStreamDataCounters().getPacketsReceived() * avgNetworkOverheadPerPacket;
                packetsSentTotalBytes = (int) audio.getStreamDataCounters().getBytesSent() + (int) audio.getStreamDataCounters().getPacketsSent() * avgNetworkOverheadPerPacket;

                // Throughput is total bytes times 8 divided by call seconds. For example, 200000 B
                // over 20 s gives 80000 bps.
                if(durationInSec > 0){
                    packetsReceivedThroughputBps = ((packetsReceivedTotalBytes * 8) / durationInSec);
                    packetsSentThroughputBps = ((packetsSentTotalBytes * 8) / durationInSec);
                }

                Conversation.ConversationStatistics.XRVoipMetrics xRvoipMetricAudioLocal = audio.getXRvoipMetrics();
                Conversation.ConversationStatistics.XRVoipMetrics xRvoipMetricAudioRemote = null;
                if (remoteAudioStats != null) {
                    xRvoipMetricAudioRemote = remoteAudioStats.getXRvoipMetrics();
                }

                // "(na)" stays in place for any metric that is missing or reported as 127 or 0.
                String mosLqAudioRemote = "(na)";
                String mosCqAudioRemote = "(na)";
                String mosLqAudioLocal = "(na)";
                String mosCqAudioLocal = "(na)";
                String rFactorAudio = "(na)";

                // MOS values arrive scaled by 10 and are printed with two decimals. For example,
                // 42 prints as "4.20".
                if (xRvoipMetricAudioLocal != null && ((int) xRvoipMetricAudioLocal.getMOSLQ()) != 127 && ((int) xRvoipMetricAudioLocal.getMOSLQ()) != 0) {
                    mosLqAudioLocal = String.format("%.2f", xRvoipMetricAudioLocal.getMOSLQ() / 10.0);
                }
                if (xRvoipMetricAudioLocal != null && ((int) xRvoipMetricAudioLocal.getMOSCQ()) != 127 && ((int) xRvoipMetricAudioLocal.getMOSCQ()) != 0) {
                    mosCqAudioLocal = String.format("%.2f", xRvoipMetricAudioLocal.getMOSCQ() / 10.0);
                }
                if (xRvoipMetricAudioRemote != null && ((int) xRvoipMetricAudioRemote.getMOSLQ()) != 127 && ((int) xRvoipMetricAudioRemote.getMOSLQ()) != 0) {
                    mosLqAudioRemote = String.format("%.2f", xRvoipMetricAudioRemote.getMOSLQ() / 10.0);
                }
                if (xRvoipMetricAudioRemote != null && ((int) xRvoipMetricAudioRemote.getMOSCQ()) != 127 && ((int) xRvoipMetricAudioRemote.getMOSCQ()) != 0) {
                    mosCqAudioRemote = String.format("%.2f", xRvoipMetricAudioRemote.getMOSCQ() / 10.0);
                }
                // The R factor is printed as an integer with the same 127 and 0 exclusions as the
                // MOS values.
                if (xRvoipMetricAudioLocal != null && ((int) xRvoipMetricAudioLocal.getRfactor()) != 127 && ((int) xRvoipMetricAudioLocal.getRfactor()) != 0) {
                    rFactorAudio = String.format("%d", xRvoipMetricAudioLocal.getRfactor());
                }
                sb.append("\n");
                sb.append(String.format(getString(R.string.tCSRemotePeer) + "\tsip:%s\n", call.getRemoteUserWithDomain()));

                // Argument index 1$ reuses the single duration calendar for the hour, minute and
                // second fields.
                sb.append(String.format(getString(R.string.tCSCallTime) + "\t%1$tHh:%1$tMm:%1$tSs\n", duration));


                sb.append(getString(R.string.tCSAudio).toUpperCase());
                sb.append("\n");
                sb.append(String.format("  " + getString(R.string.tCSCodec) + "\t%s @%dkHz\n", getAudioCodecName(audio.getEncoder()), audio.getEncoder().getPlfreq() / 1000));
                sb.append(remoteAudioStats != null ? String.format("  " + getString(R.string.tCSPeerIP) + "\t%s:%d\n", remoteAudioStats.getEndpoint().getIpAddress(), remoteAudioStats.getEndpoint().getPort()) : "");
                sb.append(String.format("  " + getString(R.string.tCSEncryption) + "\t%s\n", getString(call.getIsAudioEncrypted() ? R.string.tCSYes : R.string.tCSNo)));
                sb.append("  ").append(getString(R.string.tCSDataReceived)).append("\n");
                sb.append(String.format("    " + getString(R.string.tCSPackets) + "\t%s\n", getGoodNumber(audio.getStreamDataCounters().getPacketsReceived())));
                sb.append(String.format("    " + getString(R.string.tCSTotalSize) + "\t%sB\n", getGoodNumber(packetsReceivedTotalBytes)));
                sb.append(String.format("    " + getString(R.string.tCSThroughput) + "\t%sbps\n", getGoodNumber(packetsReceivedThroughputBps)));
                // Loss percentage is lost divided by (received + lost). For example, 10 lost with
                // 990 received gives 1.0%. It is 0 when nothing was lost, which also avoids
                // dividing by zero.
                sb.append(String.format("    " + getString(R.string.tCSLost) + "\t%d( %3.1f%%)\n", audio.getStreamStatistics().getCumulativeLost(),
                        (audio.getStreamStatistics().getCumulativeLost() > 0) ? audio.getStreamStatistics().getCumulativeLost() * 100.0 /
                                ((float) audio.getStreamDataCounters().getPacketsReceived() + audio.getStreamStatistics().getCumulativeLost()) : 0));
                // Discarded packets use the same denominator as lost packets, received + lost.
                sb.append(String.format("    " + getString(R.string.tCSDiscarded) + "\t%d (%3.1f%%)\n",audio.getDiscardedPackets(), audio.getDiscardedPackets()>0? (audio.getDiscardedPackets()*100.0/((float) audio.getStreamDataCounters().getPacketsReceived()+audio.getStreamStatistics().getCumulativeLost())):0));

                // Jitter arrives in RTP samples and is converted using the decoder clock rate. For
                // example, 160 samples at 8000 Hz give 20.0 ms. The line is skipped when the rate
                // is 0.
                sb.append((audio.getDecoder().getPlfreq() != 0) ? String.format("    " + getString(R.string.tCSJitter) + "\t%.1fms\n", (audio.getStreamStatistics().getJitterSamples()/(float) audio.getDecoder().getPlfreq())*1000) : "");

                sb.append("  ").append(getString(R.string.tCSDataSent)).append("\n");
                sb.append(String.format("    " + getString(R.string.tCSPackets) + "\t%s\n", getGoodNumber(audio.getStreamDataCounters().getPacketsSent())));
                sb.append(String.format("    " + getString(R.string.tCSTotalSize) + "\t%sB\n", getGoodNumber(packetsSentTotalBytes)));
                sb.append(String.format("    " + getString(R.string.tCSThroughput) + "\t%sbps\n", getGoodNumber(packetsSentThroughputBps)));
                // Outgoing loss comes from the peer's report and is divided by packets sent, not
                // by sent + lost. It is 0 when nothing has been sent yet.
                sb.append(remoteAudioStats != null ? String.format("    " + getString(R.string.tCSLost) + "\t%d( %3.1f%%)\n",
                        remoteAudioStats.getStreamStatistics().getCumulativeLost(), (audio.getStreamDataCounters().getPacketsSent() > 0) ? remoteAudioStats.getStreamStatistics().getCumulativeLost() * 100.0 / (float) audio.getStreamDataCounters().getPacketsSent() : 0) : "");
                // Remote jitter is converted with the encoder clock rate, because it measures the
                // stream this side sends.
                sb.append(((audio.getEncoder().getPlfreq() != 0) && (remoteAudioStats != null)) ? String.format("    " + getString(R.string.tCSJitter) + "\t%.1fms\n", (remoteAudioStats.getStreamStatistics().getJitterSamples()/(float) audio.getEncoder().getPlfreq()*1000.0)) : "");

                // The extended MOS, R factor and jitter buffer block is shown only when the
                // FeatureVQmon setting is on. The same local R factor is printed on both local MOS
                // lines.
                if (showRFactors) {
                    sb.append("  ").append(getString(R.string.tCSExtendedStats)).append("\n");
                    sb.append(String.format("    MOS LQ L\t%s R:%s\n", mosLqAudioLocal, rFactorAudio));
                    sb.append(String.format("    MOS CQ L\t%s R:%s\n", mosCqAudioLocal, rFactorAudio));
                    sb.append(String.format("    MOS LQ R\t%s\n", mosLqAudioRemote));
                    sb.append(String.format("    MOS CQ R\t%s\n", mosCqAudioRemote));
                    sb.append(jitterBufferStats != null ? String.format("    JB Length\t%dms\n", jitterBufferStats.getCurrentBufferSizeMs()) : "");
                }
                sb.append(String.format("  " + getString(R.string.tCSRoundTrip) + "\t%dms\n", audio.getStreamStatistics().getRttMs()));
            }



        // While the call is still connected but video is neither active nor active-on-hold, the
        // video channels are cleared from the shared statistics object. This keeps video figures
        // from a stopped stream out of the report.
        if (getCall(id) != null && conversation != null) {
            ICallStateObserver.EMediaStatus callMediStatus = getCall(id).getVideoMediaStatus();
            if (getCall(id).getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED
                    && callMediStatus != ICallStateObserver.EMediaStatus.ACTIVE && callMediStatus != ICallStateObserver.EMediaStatus.ACTIVE_HOLD) {
                conversationStatistics.clearVideoChannels();
            }
        }

            // Video statistics
            if (conversationStatistics.getVideoChannelsCount() > 0) {

                Conversation.ConversationStatistics.VideoStatistics video = conversationStatistics.getVideoChannels(0);

                Conversation.ConversationStatistics.RemoteVideoStatistics remoteVideoStats = null;
                if (conversationStatistics.getRemoteVideoChannelsCount() > 0) {
                    remoteVideoStats = conversationStatistics.getRemoteVideoChannels(0);
                }

                int packetsReceivedTotalBytes, packetsSentTotalBytes;

                final int avgNetworkOverheadPerPacket = 40;
                packetsReceivedTotalBytes = (int) video.getStreamDataCounters().getBytesReceived() + (int) video.getStreamDataCounters().getPacketsReceived() * avgNetworkOverheadPerPacket;
                packetsSentTotalBytes = (int) video.getStreamDataCounters().getBytesSent() + (int) video.getStreamDataCounters().getPacketsSent() * avgNetworkOverheadPerPacket;

                sb.append(" \n").append(getString(R.string.tCSVideo)).append("\n");
                // The decoder codec name is preferred; the encoder name is used when the decoder
                // has none, such as when only sending.
                sb.append(String.format("  " + getString(R.string.tCSCodec) + "\t%s\n", TextUtils.isEmpty(video.getDecoder().getPlname()) ? video.getEncoder().getPlname() : video.getDecoder().getPlname()));
                sb.append(remoteVideoStats != null ? String.format("  " + getString(R.string.tCSPeerIP) + "\t%s:%d\n", remoteVideoStats.getEndpoint().getIpAddress(), remoteVideoStats.getEndpoint().getPort()) : "");
                sb.append(String.format("  " + getString(R.string.tCSEncryption) + "\t%s\n",call.getIsVideoEncrypted()?"YES":"NO"));

                // Show only if there is a decoder
                if (video.getDecoder().getWidth() > 0 && video.getDecoder().getHeight() > 0) {
                    sb.append(String.format("  " + getString(R.string.tCSDecoder) + "\t%s\n", video.getDecoder().getHadwareAccelerated() ? "hardware" : "software"));
                    sb.append("  ").append(getString(R.string.tCSDataReceived)).append("\n");
                    sb.append(String.format("    " + getString(R.string.tCSPackets) + "\t%s\n", getGoodNumber(video.getStreamDataCounters().getPacketsReceived())));
                    sb.append(String.format("    " + getString(R.string.tCSTotalSize) + "\t%sB\n", getGoodNumber(packetsReceivedTotalBytes)));
                    sb.append(String.format("    " + getString(R.string.tCSLost) + "\t%d (%3.1f%%)\n", video.getStreamStatistics().getCumulativeLost(), (video.getStreamStatistics().getCumulativeLost() > 0) ? video.getStreamStatistics().getCumulativeLost() * 100.0 / ((float) video.getStreamDataCounters().getPacketsReceived() + video.getStreamStatistics().getCumulativeLost()) : 0));
                    // Video jitter samples are divided by 90, which treats them as ticks of a 90
                    // kHz clock. For example, 900 samples give 10.0 ms.
                    sb.append(video.getDecoder().getMaxFramerate() != 0 ? String.format("    " + getString(R.string.tCSJitter) + "\t%.1fms\n", (float) video.getStreamStatistics().getJitterSamples()/90.0) : "");
                    sb.append(String.format("    " + getString(R.string.tCSImageSize) + "\t%dx%d\n", video.getDecoder().getWidth(), video.getDecoder().getHeight()));
                    sb.append(String.format("    " + getString(R.string.tCSFramesPerSecond) + "\t%.2f\n", video.getDecoder().getMaxFramerate()));
                }
                if (video.getEncoder().getWidth() > 0 && video.getEncoder().getHeight() > 0) {
                    sb.append(String.format("  " + getString(R.string.tCSEncoder) + "\t%s\n", video.getEncoder().getHadwareAccelerated() ? "hardware" : "software"));
                    sb.append("  ").append(getString(R.string.tCSDataSent)).append("\n");
                    sb.append(String.format("    " + getString(R.string.tCSPackets) + "\t%s\n", getGoodNumber(video.getStreamDataCounters().getPacketsSent())));
                    sb.append(String.format("    " + getString(R.string.tCSTotalSize) + "\t%sB\n", getGoodNumber(packetsSentTotalBytes)));
                    sb.append(remoteVideoStats != null ? String.format("    " + getString(R.string.tCSLost) + "\t%d (%3.1f%%)\n", remoteVideoStats.getStreamStatistics().getCumulativeLost(), (video.getStreamDataCounters().getPacketsSent() > 0) ? remoteVideoStats.getStreamStatistics().getCumulativeLost() * 100.0 / (float) video.getStreamDataCounters().getPacketsSent() : 0) : "");
                    sb.append((video.getDecoder().getMaxFramerate() != 0) && (remoteVideoStats != null) ? String.format("    " + getString(R.string.tCSJitter) + "\t%.1fms\n", (float) remoteVideoStats.getStreamStatistics().getJitterSamples()/90.0) : "");
                    sb.append(String.format("    " + getString(R.string.tCSImageSize) + "\t%dx%d\n", video.getEncoder().getWidth(), video.getEncoder().getHeight()));
                    sb.append(String.format("    " + getString(R.string.tCSFramesPerSecond) + "\t%.2f\n", video.getEncoder().getMaxFramerate()));
                }

                sb.append(String.format("  " + getString(R.string.tCSRoundTrip) + "\t%dms\n", video.getStreamStatistics().getRttMs()));
            }

        // A refresh is requested only for a live conversation, and its results are used by the
        // next call to this method.
        if (conversation != null) {
            conversation.refreshConversationStatistics(true, true, true);
        }
        return sb.toString();
    }

    public Conversation.ConversationStatistics getConversationStatistics() {
        return conversationStatistics;
    }

    /**
     * Refreshes all statistics only when the conversation exists and its state equals 1040. It
     * returns whether a refresh was requested.
     */
    public boolean updateCallStatistics(int id) {
        SipConversation conversation = getConversation(id);
        if (conversation != null && conversation.getState().getConversationState() == 1040) {
            conversation.refreshConversationStatistics(true, true, true);
            return true;
        }
        return false;
    }

    @Override
    public void onAudioDeviceListUpdatedEvent(SipAudio sipApi, Audio.AudioEvents.AudioDeviceListUpdatedEvent audioDeviceListUpdatedEvent) {
        List<Audio.AudioDeviceInfo> audioDeviceInfoList = audioDeviceListUpdatedEvent.getDeviceInfoList();
        if (audioDeviceInfoList.isEmpty()) {
            Log.i("CallManager", "No audio devices available");
        } else {
            if (audioDeviceInfoList.size() > 1) {
                Log.i("CallManager", "Audio device info: " + audioDeviceInfoList);
            }
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onAudioCodecListUpdatedEvent(SipAudio sipApi, Audio.AudioEvents.AudioCodecListUpdatedEvent audioCodecListUpdatedEvent) {
        // Codec handling runs on a background executor, so sdkCodecMap is filled asynchronously
        // after the event returns.
        ThreadExecutors.scheduleLightWork(()->{
            List<Audio.AudioCodecInfo> audioCodecInfoList = audioCodecListUpdatedEvent.getCodecInfoList();
            if (audioCodecInfoList.isEmpty()) {
                Log.i("CallManager", "No audio codec available");
            } else {

                for (Audio.AudioCodecInfo info : audioCodecInfoList) {
                    Log.i("CallManager", "Codec : " + info.getCodecName() + " : " + info.getPayloadType() + " enabled : " + info.getEnabled());
                    ECodecType codecs = TypeMapping.mapCodecType(info);
                    // The map is keyed by codec type, so a later entry that maps to the same type
                    // replaces the earlier payload type. Audio and video events write into the
                    // same map.
                    this.sdkCodecMap.put(codecs, info.getPayloadType());
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    @Override
    public void onVideoCodecListUpdatedEvent(SipVideo sipApi, Video.VideoEvents.VideoCodecListUpdatedEvent videoCodecListUpdatedEvent) {
        ThreadExecutors.scheduleLightWork(()->{
            List<Video.VideoCodecInfo> videoCodecInfoList = videoCodecListUpdatedEvent.getCodecInfoList();
            if (videoCodecInfoList.isEmpty()) {
                Log.i("CallManager", "No video codec available");
            } else {
                for (Video.VideoCodecInfo info : videoCodecInfoList) {
                    Log.i("CallManager", "Codec : " + info.getCodecName() + " : " + info.getPayloadType() + " enabled : " + info.getEnabled());
                    ECodecType codecs = TypeMapping.mapCodecType(info);
                    this.sdkCodecMap.put(codecs, info.getPayloadType());
                }
            }
        });
    }

}
