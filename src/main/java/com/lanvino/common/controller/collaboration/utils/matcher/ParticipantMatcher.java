/*
 * Runs participant lookups on a dedicated background thread and caches their results.
 * loadParticipantInfo posts a ParticipantMatcherTask to the worker thread. The task reports back
 * through the main-thread handler to onParticipantMatched, which stores the match in the LRU cache
 * under its key and then passes it to the caller's listener. getMatchedInfo reads that cache. A
 * listener must be set before loading, and finish releases the thread, handlers, cache and
 * listener.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import com.lanvino.common.util.Log;

/**
 * Actor class for performing match operations on participants.
 *
 * Once the {@link #finish()} method has been called, the instance of this class is not supposed to be used anymore.
 *
 * This class doesn't care about the number of times it is assigned a new listener via {@link #setListener(OnParticipantMatchedListener)}
 * or how many times #loadParticipantInfo() is called.
 */
public class ParticipantMatcher implements OnParticipantMatchedListener {

    private static final String TAG = "ParticipantMatcher";

    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private Handler mUiHandler;
    private Context mContext;

    @Nullable private OnParticipantMatchedListener mListener;
    /**
     * Null when the constructor gets a size of zero, which turns caching off: getMatchedInfo then
     * returns null and onParticipantMatched only forwards results.
     */
    @Nullable private LruCache<MatcherKey, ParticipantMatch> mCache;

    public ParticipantMatcher(@IntRange(from = 0) int maxNumEntries, @NonNull Context ctx) {
        if (maxNumEntries > 0) {
            mCache = new LruCache<>(maxNumEntries);
        }
        mContext = ctx;

        mUiHandler = new Handler(Looper.getMainLooper());

        mWorkerThread = new HandlerThread("ParticipantMatcher_Thread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    public void setListener(@Nullable OnParticipantMatchedListener listener) {
        mListener = listener;
    }

    public boolean loadParticipantInfo(@NonNull MatcherKey key, @NonNull String displayName) {

        if (mListener == null) {
            Log.w(TAG, "Cannot do buddy matching, listener needs to be set prior to this call");
            return false;
        }

        // Since finish also clears the listener, this check is reached after finish only when a
        // listener has been set again; it then throws instead of returning false.
        if (mUiHandler == null
                || mWorkerHandler == null
                || mWorkerThread == null
                || mWorkerThread.isInterrupted()) {
            throw new RuntimeException("Cannot load participant info after #finish() has been called");
        }
        if (key.sipNumber == null && key.xmppJid == null) {
            throw new RuntimeException("Cannot use the given key without sipNumber or xmppJid assigned");
        }

        // The matcher itself is the task's listener, so each result passes through
        // onParticipantMatched to be cached before the outer listener sees it.
        ParticipantMatcherTask task = new ParticipantMatcherTask(key, mContext, mUiHandler, this, displayName);
        Log.d(TAG, "Starting worker for participant " + displayName);
        mWorkerHandler.post(task);
        return true;
    }

    @CheckResult
    public ParticipantMatch getMatchedInfo(@NonNull MatcherKey key) {
        if (mCache == null) {
            return null;
        }

        // Tries the exact key first, then a key holding only the SIP number, then one holding only
        // the XMPP JID, stopping at the first hit.
        ParticipantMatch match = mCache.get(key);
        if (match == null && key.sipNumber != null) {
            MatcherKey sipOnly = new MatcherKey();
            sipOnly.sipNumber = key.sipNumber;

            match = mCache.get(sipOnly);
        }
        if (match == null && key.xmppJid != null) {
            MatcherKey xmppOnly = new MatcherKey();
            xmppOnly.xmppJid = key.xmppJid;

            match = mCache.get(xmppOnly);
        }

        return match;
    }

    @Override
    public void onParticipantMatched(@NonNull ParticipantMatch match) {
        Log.d(TAG, "Matched " + match.key + " to " + match);

        // After finish both the cache and the listener are null, so results still posted by a task
        // that was already running are dropped here.
        if (mCache != null) {
            mCache.put(match.key, match);
        }

        if (mListener != null) {
            mListener.onParticipantMatched(match);
        }
    }

    public void stop(boolean clearCache) {
        // Removes only tasks still queued; a task already running on the worker carries on and
        // still reports its result.
        mWorkerHandler.removeCallbacksAndMessages(null);

        if (clearCache && mCache != null) {
            mCache.evictAll();
        }
    }

    public boolean finish() {
        mWorkerHandler.removeCallbacksAndMessages(null);
        mWorkerHandler = null;
        boolean result = mWorkerThread.quit();

        mUiHandler = null;

        if (mCache != null) {
            mCache.evictAll();
            mCache = null;
        }
        mContext = null;
        mListener = null;

        return result;
    }
}
