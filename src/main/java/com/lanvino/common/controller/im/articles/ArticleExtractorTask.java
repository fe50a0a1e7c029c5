/*
 * Extracts link-preview data for one URL on the worker thread and posts exactly one ArticleResult
 * back through the supplied handler. run() checks, in order, for thread interruption, a
 * collaboration link recognised by the collaboration controller, a URL that java.net.URL cannot
 * parse, and a failed or null extraction; each of these ends early with a result carrying only the
 * URL and message id (or the boolean variant for collaboration links). Otherwise it builds title,
 * description and image URL from the extracted article. Every exit path calls notifyListener and
 * then clear(), which drops the handler, so a second run() posts nothing.
 */
package com.lanvino.common.controller.im.articles;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipVccsAccountApi;

import java.net.MalformedURLException;
import java.net.URL;

import me.angrybyte.goose.Article;
import me.angrybyte.goose.Configuration;
import me.angrybyte.goose.ContentExtractor;
import me.angrybyte.goose.images.Image;

public class ArticleExtractorTask implements Runnable
{
    private static final String TAG = "ArticleExtractorTask";
    /**
     * Cap on the description built from the cleaned article text; longer text is cut to its first
     * 80 characters.
     */
    private static final int TEXT_MAX_LENGTH = 80;

    private OnArticleExtractedListener mListener;
    private Handler mHandler;
    private String mUrl;
    private String mMessageId;
    private String mCache;

    private long mStartTime;

    public ArticleExtractorTask(@NonNull String url,
                                @NonNull String cache,
                                String messageId,
                                @NonNull Handler handler,
                                @Nullable OnArticleExtractedListener listener)
    {
        mUrl = url;
        mCache = cache;
        mMessageId = messageId;
        mHandler = handler;
        mListener = listener;
    }

    @Override
    public void run()
    {
        // Checked before any network work so an interrupted worker still reports back, but with an
        // empty result instead of extracting.
        if (Thread.currentThread().isInterrupted())
        {
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        // proceed by checking for AG-VCCS link
        if (BriaGraph.INSTANCE.getCollaborationController().isCollabAvailable())
        {
            // A non-null result with a non-empty WebSocket URL marks the link as a collaboration
            // link; that case reports the flagged result and skips article extraction entirely.
            SipVccsAccountApi.CrackVCCSURLResult crackUrlRes = BriaGraph.INSTANCE.getCollaborationController().parseLink(mUrl);
            if (crackUrlRes != null && !TextUtils.isEmpty(crackUrlRes.outWebSocketURL))
            {
                Log.d(TAG, "Article extraction: found VCCS link");
                notifyListener(new ArticleResult(mUrl, mMessageId, true));
                clear();
                return;
            }
        }

        // check if url can actually be converted to java.net.URL type
        try
        {
            // The URL object is discarded; it is built only so that a string java.net.URL rejects
            // ends with an empty result before the extractor is ever created.
            new URL(mUrl);
        }
        catch (MalformedURLException e)
        {
            Log.w(TAG, "Cannot parse url");
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        // proceed by trying to extract article
        startTimer();
        Article article;
        try
        {
            // The cache path given by ArticleExtractor becomes the extractor's configuration;
            // image fetching is switched off, so only the top image's reference is read below.
            Configuration configuration = new Configuration(mCache);
            configuration.setEnableImageFetching(false);

            ContentExtractor extractor = new ContentExtractor(configuration);
            article = extractor.extractContent(mUrl);
        }
        catch (Throwable e)
        {
            // Catching Throwable means any error from the extraction library, not only checked
            // exceptions, ends in an empty result rather than escaping run().
            Log.w(TAG, "Cannot load article info " + mUrl, e);
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }
        stopTimer("Article extraction complete. Success: " + (article != null));

        // proceed with getting the info from an article that was extracted
        if (article == null || Thread.currentThread().isInterrupted())
        {
            // A null article or an interrupt that arrived during the long extraction both end here
            // with the empty result.
            notifyListener(new ArticleResult(mUrl, mMessageId));
            clear();
            return;
        }

        startTimer();
        String title = article.getTitle();
        String description = article.getMetaDescription();

        // create our own description based on the article text, falling back to the meta description
        String text = article.getCleanedArticleText();

        // The emptiness check uses the trimmed text, but the substring comes from the untrimmed
        // text, so leading whitespace stays in the description; if the text is null or blank the
        // meta description is kept.
        if (text != null && !text.trim().isEmpty())
        {
            // For example a 200-character text yields its first 80 characters, while a
            // 30-character text is used whole.
            int limit = Math.min(text.length(), TEXT_MAX_LENGTH);
            description = text.substring(0, limit);
        }

        Image topImage = article.getTopImage();
        // A missing top image leaves imageUrl null in the final result.
        String imageUrl = topImage == null ? null : topImage.getImageSrc();

        stopTimer("Data prepared for given url");

        // Interruption is checked once more after preparing the data, so a cancelled task reports
        // an empty result rather than a full one.
        if (Thread.currentThread().isInterrupted())
        {
            notifyListener(new ArticleResult(mUrl, mMessageId));
        }
        else
        {
            notifyListener(new ArticleResult(mUrl, mMessageId, imageUrl, title, description));
        }

        clear();
    }

    /**
     * Results should always be posted back to UI thread. This can be done via {@link #mHandler}, which is connected to UI thread's
     * {@link android.os.Looper}. If listener is set to null or handler is finished, nothing will happen.
     *
     * @param result Result
     */
    private void notifyListener(@NonNull final ArticleResult result)
    {
        // The listener is copied into a final local before posting, because clear() runs right
        // after this call and nulls mListener before the posted Runnable executes on the UI
        // thread.
        final OnArticleExtractedListener finalListener = mListener;
        if (mHandler != null)
        {
            Runnable finalRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (finalListener != null)
                    {
                        finalListener.onArticleExtracted(result);
                    }
                }
            };

            // Once clear() has nulled mHandler, this branch is skipped and the result is silently
            // dropped.
            mHandler.post(finalRunnable);
        }
    }

    private void startTimer()
    {
        mStartTime = System.currentTimeMillis();
    }

    private void stopTimer(@NonNull String text)
    {
        long currentTime = System.currentTimeMillis();
        if (ClientConfig.get().isDebugMode())
        {
            Log.d(TAG, text + " took " + (currentTime - mStartTime) + "ms");
        }
        // Resetting the start time lets consecutive stopTimer calls measure successive segments;
        // the elapsed time is logged only in debug mode.
        mStartTime = currentTime;
    }

    private void clear()
    {
        // Nulling the handler and listener makes this task single-use: any later notifyListener
        // call does nothing.
        mUrl = null;
        mListener = null;
        mHandler = null;
    }
}
