package com.lanvino.common.sdkwrapper;
import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.support.annotation.StringRes;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.rendator.sdk.CpRecording;
import com.rendator.sdk.CpRecordingApi;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Conversation;

import java.io.File;
import java.lang.ref.WeakReference;

public class CallManager implements IObservable<ICallManagerObserver>, SipAudioHandler, SipVideoHandler, ISettingsObserver, IAccountsStateObserver 
{
    private FileObserver mRecordFileObserver;

    private CallRecordings mCallRecordings = new CallRecordings ();
    private WeakReference<Context> mContextRef;
    private SoundManager mSoundManager;
    private final PhoneController mPhoneController;
    private final NetworkModule mNetworkModule;

    /** Starts a new call recording for the specified call(s), or resumes an existing paused one.
     aCallIds holds a single call id, or two call ids for a conference call (second may be -1). */
    public void startOrResumeCallRecording (final int aCallIds[], final boolean abResumedAutomatically)
    {
        // The first id must be valid; a -1 here would otherwise be used as a conversation id for a
        // new recording.
        if (aCallIds [0] == -1)
        {
            // Normally aCallIds[0] must be valid
            Log.e ("CallManager", "callRec: startOrResumeCallRecording() #1 unexpected case: aCallIds[0] is invalid");
            return;
        }

        // One-element arrays let the branches below set the flag and file name on a single shared
        // value read after the if chain.
        final boolean isAdded[] = new boolean[] { false };
        final String[] lFileName = new String[] { "" };

        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (aCallIds);
        // A second id of -1, or a one-element array, means a single-stream request.
        if (aCallIds.length > 1 && aCallIds[1] != -1)
        {
            if (lCallRecordingDescr == null)
            {
                // Add the second audio stream to an existing recording of aCallIds[0], or create a double recording
                CpRecordingApi api = CpRecordingApi.get (getSdk ());
                // When the pair has no recording, an existing single recording of the first id is
                // extended with the second stream instead of starting a second file.
                CallRecordingDescr lCallRecordingDescrWithFirstAudioStream = mCallRecordings.getCallRecDescr (new int[] {aCallIds[0]});
                if (lCallRecordingDescrWithFirstAudioStream != null) {
                    final CpRecording lCpRecording = api.getRecording (lCallRecordingDescrWithFirstAudioStream.getCallRecordingHandle ());
                    lCpRecording.recorderAddConversation (aCallIds[1]);

                    // Add second audio stream to already existing recordingDescr
                    lCallRecordingDescrWithFirstAudioStream.setCallId2 (aCallIds[1]);
                    Log.d ("CallManager", "callRec: startOrResumeCallRecording(): new audio stream added to existing call recording, aCallId=" + aCallIds[1] + " new callRecDescr=" + lCallRecordingDescrWithFirstAudioStream.dumpCallIds ());
                    playRecordingStartedTone(aCallIds[1]);
                    // Set so that the final resume step acts on the extended descriptor; since
                    // isAdded stays false, a running recording reaches _resumeCallRecording and
                    // only logs that it is already resumed.
                    lCallRecordingDescr = lCallRecordingDescrWithFirstAudioStream;
                }
                else
                {
                    if (!initializeCallRecordingStorage ())
                    {
                        Log.d ("CallManager", "callRec: #1 call recording storage could not be initialized, command for start call recording ignored");
                        RecordingUtils.showErrorOfStartingRecord(mContextRef.get());
                        return;
                    }
                    // Get the temp file path for the recording
                    lFileName[0] = RecordingUtils.getTempFileAbsolutePath (getContext (), aCallIds[0]);
                    final CpRecording lCpRecording = api.newRecording (lFileName[0]);
                    lCpRecording.recorderAddConversation(aCallIds[0]);
                    lCpRecording.recorderAddConversation(aCallIds[1]);
                    lCpRecording.recorderStart();

                    // The descriptor is keyed by both ids, so later lookups must pass the same
                    // pair to find it.
                    mCallRecordings.put (aCallIds, lCpRecording.handle ());

                    Log.d ("CallManager", "callRec: startOrResumeCallRecording(): new double (InConference) call recording created and started, callIds=" +getCallRecLogStr(aCallIds));
                    playRecordingStartedTone(aCallIds[0]);
                    playRecordingStartedTone(aCallIds[1]);
                    isAdded[0] = true;
                }
            }
        }
        else if (lCallRecordingDescr == null) // single audio stream, with ID=aCallIds[0]
        {
            if (!initializeCallRecordingStorage ())
            {
                Log.d ("CallManager", "callRec: #2 call recording storage could not be initialized, command for start call recording ignored");
                RecordingUtils.showErrorOfStartingRecord(mContextRef.get());
                return;
            }

            // Get the temp file path for the recording
            lFileName[0] = RecordingUtils.getTempFileAbsolutePath (getContext (), aCallIds[0]);
            final CpRecording lCpRecording = CpRecordingApi.get (getSdk ()).newRecording (lFileName[0]);
            lCpRecording.recorderAddConversation (aCallIds[0]);
            lCpRecording.recorderStart();

            mCallRecordings.put (new int[] {aCallIds[0]}, lCpRecording.handle ());

            Log.d ("CallManager", "callRec: startOrResumeCallRecording(): new single call recording created and started, callIds=" +getCallRecLogStr(aCallIds));
            playRecordingStartedTone(aCallIds[0]);
            isAdded[0] = true;
        }

        // Only a newly created recording gets the file observer; an extended or existing one goes
        // through the resume path instead.
        if (isAdded[0])
            startObserveRecordFileDeletion(lFileName[0], aCallIds);
        else
            _resumeCallRecording (lCallRecordingDescr, abResumedAutomatically);
    }


    private void _resumeCallRecording (CallRecordingDescr aCallRecordingDescr, boolean abResumedAutomatically)
    {
        if (!aCallRecordingDescr.isCallRecordingPaused ())
        {
            Log.e ("CallManager", "callRec: _resumeCallRecording2(): Unexpected case - recording is already resumed; callIds=" + aCallRecordingDescr.dumpCallIds ());
            return;
        }

        boolean lbAutoResumePossible = aCallRecordingDescr.isAutomaticResumePossible ();
        // An automatic resume applies only to a recording paused with auto resume allowed, and a
        // manual resume only to one paused without it; a mismatch is ignored, and only the
        // auto-paused, manually-resumed case is logged.
        if (lbAutoResumePossible != abResumedAutomatically)
        {
            if (lbAutoResumePossible)
                Log.e ("CallManager", "callRec: unexpected case: call recording is automatically paused, and resumed not-automatically: bAutoResumeIsPossible=" + lbAutoResumePossible + " abResumedAutomatically=" + abResumedAutomatically);

            return;
        }

        CpRecordingApi api = CpRecordingApi.get (getSdk ());
        final CpRecording lCpRecording = api.getRecording (aCallRecordingDescr.getCallRecordingHandle ());
        lCpRecording.recorderStart();

        // Resuming also clears the auto-resume flag, so a later automatic resume needs a new pause
        // that allows it.
        aCallRecordingDescr.setCallRecordingPaused (false, false);

        Log.d ("CallManager", "callRec: _resumeCallRecording(): callRecording resumed, callIds=" + aCallRecordingDescr.dumpCallIds () + " resumedAutomatically=" + abResumedAutomatically);
        playRecordingStartedTone(aCallRecordingDescr.getCallId1());
        // For a single recording the second id is -1, and this passes it unchanged.
        playRecordingStartedTone(aCallRecordingDescr.getCallId2());
    }


    public void resumeCallRecording (int[] aCallIds, boolean abResumedAutomatically)
    {
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (aCallIds);
        if (lCallRecordingDescr == null)
        {
            Log.e ("CallManager", "callRec: called resumeCallRecording() when recording is not active: callIds=" + getCallRecLogStr(aCallIds));
            return;
        }

        _resumeCallRecording (lCallRecordingDescr, abResumedAutomatically);
    }


    /** @return true if aCallIds corresponds to callRecording that previously was paused,
     so there is possible to turn On called recording.
     If specified aCallIds corresponds to non-existing recording, method also returns true. */
    public boolean isTurnOnRecordingPossible (int aCallIds[])
    {
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (aCallIds);
        // A missing recording counts as possible because startOrResumeCallRecording would create
        // one.
        return lCallRecordingDescr == null || lCallRecordingDescr.isCallRecordingPaused ();
    }


    /** @return true if aCallIds corresponds to callRecording that is non paused, so there is possible to turn Off called recording.
     Otherwise method returns false (wrong CallId specified or call recording non exist). */
    public boolean isTurnOffRecordingPossible (final int aCallIds[])
    {
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (aCallIds);
        return lCallRecordingDescr != null && !lCallRecordingDescr.isCallRecordingPaused ();
    }


    /** aCallIds can be {id} or two elements {id1, id2} */
    public void pauseCallRecording (int[] aCallIds, boolean abResumeIsPossible)
    {
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (aCallIds);
        if (lCallRecordingDescr == null)
        {
            Log.e ("CallManager", "callRec: called pauseCallRecording() when recording is not active: aCallIds=" + getCallRecLogStr(aCallIds));
            return;
        }

        if (lCallRecordingDescr.isCallRecordingPaused ())
        {
            // Recording is already paused: at most its auto resume flag is cleared
            if (!abResumeIsPossible && lCallRecordingDescr.isAutomaticResumePossible ())
            {
                // Only change this flag
                lCallRecordingDescr.setCallRecordingPaused (true, false);

                Log.d ("CallManager", "callRec: existing callRecording is already paused, only its 'autoResume' flag is changed to 'false'; callIds=" +
                            lCallRecordingDescr.dumpCallIds ());
            }
            else
                Log.d ("CallManager", "callRec: called pauseCallRecording() for call(s) whose callRecording is already paused. This call is ignored. callIds=" + lCallRecordingDescr.dumpCallIds ());

            return;
        }

        CpRecordingApi api = CpRecordingApi.get (getSdk ());
        CpRecording lCpRecording = api.getRecording (lCallRecordingDescr.getCallRecordingHandle ());
        lCpRecording.recorderPause();

        lCallRecordingDescr.setCallRecordingPaused (true, abResumeIsPossible);

        Log.d ("CallManager", "callRec: pauseCallRecording(): callRecording paused; callIds=" + getCallRecLogStr(aCallIds)+ " autoResume=" + abResumeIsPossible);
    }


    public boolean stopCallRecording (int aCallId)
    {
        // Any stop ends file-deletion watching for every recording, since only one observer is
        // held; a later start of a new recording installs a fresh one.
        stopObserveRecordFileDeletion ();

        boolean lbCallRecHasBeenDestroyedOrConferencePaused = false;

        // Check case when aCallId is part of two-leaved recording
        CallRecordingDescr lCallRecordingDescrWithTwoAudioStreams = mCallRecordings.getCallRecDescrWithTwoAudioStreams (aCallId);
        if (lCallRecordingDescrWithTwoAudioStreams != null)
        {
            // The id in the first slot owns the double recording, so stopping it destroys the
            // whole recording; stopping the second id only detaches that stream.
            if (lCallRecordingDescrWithTwoAudioStreams.getCallId1 () == aCallId)
            {
                CpRecordingApi api = CpRecordingApi.get (getSdk ());
                CpRecording lCpRecording = api.getRecording (lCallRecordingDescrWithTwoAudioStreams.getCallRecordingHandle ());
                lCpRecording.recorderDestroy();

                mCallRecordings.remove (lCallRecordingDescrWithTwoAudioStreams); // remove whole 'lCallRecordingDescrWithTwoAudioStreams' descr object from 'mCallRecordings'

                Log.d ("CallManager", "callRec: stopCallRecording(): aCallId=" + aCallId +  "; double callRecording destroyed; callIds=" + lCallRecordingDescrWithTwoAudioStreams.dumpCallIds ());
                lbCallRecHasBeenDestroyedOrConferencePaused = true;
            }
            else
            {
                CpRecordingApi api = CpRecordingApi.get (getSdk ());
                CpRecording lCpRecording = api.getRecording (lCallRecordingDescrWithTwoAudioStreams.getCallRecordingHandle ());

                // Remove from the call recording leaf
                lCpRecording.recorderRemoveConversation(aCallId);
                // The descriptor now holds a single id, so the lookup below for { aCallId } finds
                // it only when aCallId was the first id, which was already removed; a second id
                // therefore never destroys the shared recording.
                lCallRecordingDescrWithTwoAudioStreams.setCallId2 (-1);

                // Pause the remaining recording; auto resume is not possible
                lCpRecording.recorderPause();
                // A recording paused here can only be resumed manually, because
                // _resumeCallRecording rejects an automatic resume when the auto-resume flag is
                // false.
                lCallRecordingDescrWithTwoAudioStreams.setCallRecordingPaused (true, false);

                Log.d ("CallManager", "callRec: stopCallRecording(): aCallId=" + aCallId + "; audio stream for specified call is removed from double call recording, and recording is paused so auto resume is NOT possible");
            }
        }

        // Check case when aCallId corresponds to single callRecording
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (new int[] { aCallId });
        if (lCallRecordingDescr != null)
        {
            CpRecordingApi api = CpRecordingApi.get (getSdk ());
            CpRecording lCpRecording = api.getRecording(lCallRecordingDescr.getCallRecordingHandle());

            // destroy the 'CpRecording' object
            lCpRecording.recorderDestroy();
            mCallRecordings.remove (lCallRecordingDescr); // remove whole 'lCallRecordingDescr' descr object from 'mCallRecordings'
            lbCallRecHasBeenDestroyedOrConferencePaused = true;

            Log.d ("CallManager", "callRec: stopCallRecording(): single callRecording destroyed; aCallId=" + aCallId);
        }

        // Returns false when only a conference leg was detached, and true when a recording was
        // destroyed; false is also returned when no recording held aCallId.
        if (lCallRecordingDescrWithTwoAudioStreams != null || lCallRecordingDescr != null)
            return lbCallRecHasBeenDestroyedOrConferencePaused;

        // CallId aCallId is not used in any call recording - DO NOTHING
        Log.e ("CallManager", "callRec: called stopCallRecording() for callId whose call recording is not active: callId=" + aCallId);
        return false;
    }


    /** Removes the second audio stream from the call recording of aCallIds and pauses the recording,
        so auto resume is not possible afterwards. */
    public void splitAndPauseConferenceCallRecording (final int aCallIds[])
    {
        CallRecordingDescr lCallRecordingDescr = mCallRecordings.getCallRecDescr (aCallIds);
        if (lCallRecordingDescr == null)
        {
            Log.e ("CallManager", "callRec: splitConferenceCallRecording(): call recording is not active for specified aCallIds=" + getCallRecLogStr(aCallIds));
            return;
        }

        CpRecordingApi api = CpRecordingApi.get (getSdk ());
        CpRecording lCpRecording = api.getRecording (lCallRecordingDescr.getCallRecordingHandle ());

        // Assumes the descriptor has a second id; with -1 the removal is passed straight to the
        // SDK.
        lCpRecording.recorderRemoveConversation(lCallRecordingDescr.getCallId2 ());
        lCallRecordingDescr.setCallId2 (-1);

        // Now pause the call recording
        lCpRecording.recorderPause();
        lCallRecordingDescr.setCallRecordingPaused (true, false);
    }


    private void _stopCallRecordingAll ()
    {
        Log.d ("CallManager", "callRec: stopCallRecordingAll() called: callRecordings cnt=" + mCallRecordings.size ());

        CpRecordingApi api = CpRecordingApi.get (getSdk ());

        // Index-based walk over the descriptors; the list is cleared only after every SDK
        // recording is destroyed, so no handle is lost from the list while still live.
        for (int i = 0; i < mCallRecordings.size (); i++)
        {
            CallRecordingDescr lCallRecordingDescr = mCallRecordings.getAtIndex (i);
            CpRecording lCpRecording = api.getRecording (lCallRecordingDescr.getCallRecordingHandle());

            // destroy the 'CpRecording' object
            lCpRecording.recorderDestroy();
        }

        mCallRecordings.removeAllCallRecDescr ();
    }

    private void startObserveRecordFileDeletion(final String filePath, final int[] callIds) {
        Log.d("CallManager", "startObserveRecordFileDeletion: filePath " + filePath);
        final File file = Factories.getIOFactory().newFile(filePath);
        // The observer is attached only when the recording file already exists after
        // recorderStart; otherwise a later deletion goes unnoticed and the recording keeps its
        // descriptor.
        if (!file.exists()) {
            Log.w("CallManager", "startObserveRecordFileDeletion: file do not exists, do nothing");
            return;
        }
        // Must be created on a thread with a Looper, since the handler binds to the calling
        // thread's looper.
        final Handler handler = new Handler();
        // The observer fires on any event for this path; deletion is detected by checking that the
        // file no longer exists rather than by the event code, so a delete, a move or an unlinked
        // inode all end the recording the same way.
        mRecordFileObserver = new FileObserver(filePath, FileObserver.ALL_EVENTS) {
            @Override
            public void onEvent(int event, String path) {
                // Masks off flag bits outside ALL_EVENTS, so an event carrying only such flags
                // becomes zero and is ignored instead of triggering the existence check.
                event &= ALL_EVENTS;
                if (event != 0 && !file.exists()) {
                    Log.d("CallManager", "RecordFileDeletionObserver: " + String.format("file [%s] deleted!!! last event 0x%08X", filePath, event));
                    // Watching stops on the observer thread before posting, so further events for
                    // the vanished file cannot post handleRecordFileDeleted a second time.
                    stopWatching();
                    // onEvent runs on the FileObserver's own thread; stopping the recordings is
                    // posted to the handler created on the thread that called
                    // startObserveRecordFileDeletion, so the recording state is changed on that
                    // thread.
                    handler.post(()-> handleRecordFileDeleted(callIds));
                }
            }
        };
        mRecordFileObserver.startWatching();
    }

    private void stopObserveRecordFileDeletion() {
        Log.d("CallManager", "stopObserveRecordFileDeletion");
        if (mRecordFileObserver != null) {
            mRecordFileObserver.stopWatching();
            mRecordFileObserver = null;
        }
    }

    private void handleRecordFileDeleted(final int[] callIds) {
        Log.d("CallManager", "handleRecordFileDeleted: stop recording");
        // For a double recording both ids are passed; stopping the first destroys the recording,
        // so the second call finds nothing and only logs an error.
        for (int callId : callIds)
            stopCallRecording(callId);
    }

    /**
     * Answers the call, configuring audio media encryption from the account's EncryptAudio setting.
     */
    public void answerCall(int callId, boolean enableMedia, boolean fast, boolean microMuted) {
        SdkLog.logArgs(callId, enableMedia, fast);
        final SipConversation conversation;
        Account account = null;
        final IPhoneCtrlEvents phoneCtrlEvents = mPhoneController;
        if (phoneCtrlEvents != null) {
            final CallData call = phoneCtrlEvents.getCall(callId);
            if (call != null) {
                call.setAnswered();
            }
        }
        conversation = getConversation(callId);
        if (conversation == null) {
            Log.w("CallManager", "conversation not found for callId " + callId);
            return;
        }
        final CallData call = getCall(conversation);
        account = Accounts.get(mContextRef.get()).getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(conversation.getApi().getAccount()));
        if (account == null) {
            Log.w("CallManager", "answerCall - account is disabled already");
            return;
        }
        configureCodecs(
                mNetworkModule.isWifiConnected(),
                account, false);
        final boolean hasRemoteMediaInfo = call != null && call.getRemoteMediaInfo() != null;
        boolean isStreamEncrypted = false;
        boolean isVideoMediaStream = false;
        if (hasRemoteMediaInfo) {
            for (Conversation.MediaInfo info : call.getRemoteMediaInfo()) {
                // Video counts when any entry has media type 2 with direction 1; the flag stays
                // true once set.
                isVideoMediaStream = isVideoMediaStream || info.getMediaType() == 2
                        && info.getMediaDirection() == 1;
                // Only the last media entry decides encryption, since each iteration overwrites
                // the value; mode 1 is treated as unencrypted.
                isStreamEncrypted = info.getMediaEncryptionOptions().getMediaEncryptionMode() != 1;
            }
        }
        EEncryptAudio lLocEncryptAudio = (EEncryptAudio) account.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class);
        final boolean isEncEnabled = lLocEncryptAudio == EEncryptAudio.Always || lLocEncryptAudio == EEncryptAudio.Optionally ||
                lLocEncryptAudio == EEncryptAudio.BestEffort;
        // Encryption is offered when the account allows it and either the remote side offered
        // encrypted media or gave no media info at all.
        if (isEncEnabled && (isStreamEncrypted || call.getRemoteMediaInfo() == null || call.getRemoteMediaInfo().isEmpty())) {
            final Conversation.MediaInfo lLocMediaInfo = new Conversation.MediaInfo();
            final Conversation.MediaEncryptionOptions lLocMediaEncryptionOptions = new Conversation.MediaEncryptionOptions();
            lLocMediaEncryptionOptions.setMediaEncryptionMode(2);
            // Secure media is required only for the Always setting; Optionally and BestEffort
            // still accept an unencrypted answer.
            lLocMediaEncryptionOptions.setSecureMediaRequired(lLocEncryptAudio == EEncryptAudio.Always);
            lLocMediaInfo.setMediaEncryptionOptions(lLocMediaEncryptionOptions);
            lLocMediaInfo.setMediaDirection(1);
            lLocMediaInfo.setMediaType(1);
            conversation.setBestEffortMediaEncryption(lLocEncryptAudio == EEncryptAudio.BestEffort);
            conversation.configureMedia(lLocMediaInfo);
        } else {
            final Conversation.MediaInfo lLocMediaInfo = new Conversation.MediaInfo();
            final Conversation.MediaEncryptionOptions lLocMediaEncryptionOptions = new Conversation.MediaEncryptionOptions();
            lLocMediaEncryptionOptions.setMediaEncryptionMode(1);
            lLocMediaEncryptionOptions.setSecureMediaRequired(false);
            lLocMediaInfo.setMediaEncryptionOptions(lLocMediaEncryptionOptions);
            lLocMediaInfo.setMediaDirection(1);
            lLocMediaInfo.setMediaType(1);
            conversation.setBestEffortMediaEncryption(false);
            conversation.configureMedia(lLocMediaInfo);
        }
        if (isVideoMediaStream || enableMedia) {
            conversation.setMediaEnabled(2,
                    enableMedia);
        }
        if (microMuted) {
            mSoundManager.setMicrophoneMute(true);
        }
        conversation.accept();

        Log.d("CallManager", "Current state = " + call.getCallState().name());
        // Keeps the state before connecting, so a repeated answer does not overwrite the previous
        // state with connecting.
        if (call.getCallState() != ICallStateObserver.ECallStates.STATE_CONNECTING) {
            call.setPrevCallState(call.getCallState());
        }
        call.setCallState(ICallStateObserver.ECallStates.STATE_CONNECTING);
    }

    private String getGoodNumber(long l) {
        String s;
        // Three significant ranges: 352 stays 352, 253456 becomes 253.4K (truncated, not rounded),
        // and 1234567 becomes 1.23M.
        if (l < 1000)
            // 352
            s = String.format("%d", l);
        else if (l < 1000000)
            // 253.4K
            s = String.format("%d.%dK", l / 1000, (l % 1000) / 100);
        else {
            // 1.23M
            s = String.format("%d.%02dM", l / 1000000, (l % 1000000) / 10000);
        }

        return s;
    }

    private String getString(@StringRes int resId) {
        // An empty string is returned when the context has been collected.
        String result = "";
        if (mContextRef.get() != null) {
            result = mContextRef.get().getString(resId);
        }
        return result;
    }

}
