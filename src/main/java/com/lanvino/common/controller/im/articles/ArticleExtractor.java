package com.lanvino.common.controller.im.articles;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import com.lanvino.common.util.Log;

public class ArticleExtractor implements OnArticleExtractedListener
{
    private static final String TAG = "ArticleExtractor";

    private LruCache<String, ArticleResult> mCache;
    private HandlerThread mWorkerThread;
    private Handler mWorkerHandler;
    private Handler mUiHandler;
    private OnArticleExtractedListener mListener;
    private String mCacheDir;

    /**
     * Creates an {@link ArticleExtractor}, a class which can extract provided URLs asynchronously and return its cached results.
     * Extraction results are returned through {@link OnArticleExtractedListener#onArticleExtracted(ArticleResult)}.
     *
     * @param maxCacheSize Maximum LRU cache size
     * @param cacheDir Cache directory
     */
    public ArticleExtractor(@IntRange(from = 0) int maxCacheSize, @NonNull String cacheDir)
    {
        // Also handed to every task as the extractor's working directory.
        mCacheDir = cacheDir;

        // Entries are keyed by message id, not by URL, so two messages with the same link are
        // cached separately.
        mCache = new LruCache<>(maxCacheSize);
        mUiHandler = new Handler(Looper.getMainLooper());
        // A single worker thread, so extractions run one at a time and never in parallel.
        mWorkerThread = new HandlerThread("ArticleExtractor_Thread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    /**
     * Sets {@link OnArticleExtractedListener} to this instance. Pass {@link Nullable} to sever connection to existing listener.
     *
     * @param listener Listener
     */
    public void setListener(@Nullable OnArticleExtractedListener listener)
    {
        mListener = listener;
    }

    /**
     * Loads a article data using provided URL.
     *
     * @param url URL
     * @param messageId message id
     *
     * @return true if the extraction was scheduled, false if no listener is set.
     * @throws RuntimeException if {@link #finish()} was already called
     */
    public boolean loadArticleData(@NonNull String url, String messageId)
    {
        // Without a listener the result would have nowhere to go, so nothing is scheduled.
        if (mListener == null)
        {
            Log.w(TAG, "Cannot do article extraction, listener needs to be set prior to this call");
            return false;
        }

        // finish() nulls the handlers, which is how a call after it is detected here.
        if (mUiHandler == null || mWorkerHandler == null || mWorkerThread == null || mWorkerThread.isInterrupted())
        {
            throw new RuntimeException("Cannot load article data after #finish() has been called");
        }

        Runnable runnable = new ArticleExtractorTask(url, mCacheDir, messageId, mUiHandler, this);
        Log.d(TAG, "Starting worker for URL ");

        // Front of queue, so the most recent request runs before older pending ones.
        mWorkerHandler.postAtFrontOfQueue(runnable);
        return true;
    }

    /**
     * Returns article info data check for this class' cache. May return null, which means
     * {@link #loadArticleData(String, String)} needs to be called instead, after which a proper
     * article will be returned.
     *
     * @param messageId messageId for ArticleResult
     * @return Result or null
     */
    @CheckResult
    public ArticleResult getArticleInfo(String messageId)
    {
        return mCache == null ? null : mCache.get(messageId);
    }

    @Override
    public void onArticleExtracted(@NonNull ArticleResult info)
    {
        Log.d(TAG, "Extracted ");
        // The cache is filled before the listener runs, so the listener can already read the
        // result back through getArticleInfo().
        if (mCache != null)
        {
            mCache.put(info.messageId, info);
        }

        if (mListener != null)
        {
            mListener.onArticleExtracted(info);
        }
    }

    /**
     * Stops operations without finishing the whole class off, by removing pending work from the Worker thread and optionally clearing the cache.
     *
     * @param clearCache Whether the cache should be cleared
     */
    public void stop(boolean clearCache)
    {
        // stop work from being done by any means
        mWorkerHandler.removeCallbacksAndMessages(null);

        if (clearCache && mCache != null)
        {
            mCache.evictAll();
        }
    }

    /**
     * Finishes up operations, which means - stops the worker thread and then clears fields
     *
     * @return Whether the worker thread was quit successfully or not
     */
    public boolean finish()
    {
        // stop work from being done by any means
        mWorkerHandler.removeCallbacksAndMessages(null);
        mWorkerHandler = null;

        // The looper stops without draining its queue. Calling loadArticleData() after this throws
        // instead of posting to a dead thread.
        boolean quit = mWorkerThread.quit();
        mUiHandler = null;

        if (mCache != null)
        {
            mCache.evictAll();
            mCache = null;
        }
        mListener = null;

        return quit;
    }
}
