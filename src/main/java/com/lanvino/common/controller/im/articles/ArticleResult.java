/*
 * Value object for one link extraction. The public constructors build either a conference result
 * or a preview result, never both, and isSuccess tells a real result from the empty one.
 */
package com.lanvino.common.controller.im.articles;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * What was extracted from a link in a message: the article preview (photo, title, details), or the
 * fact that the link is a conference (VCCS) link. A result with neither is a failed extraction.
 */
public class ArticleResult
{
    public final String url;
    public final String messageId;
    public final boolean isVccs;
    @Nullable public final String photoUrl;
    @Nullable public final String title;
    @Nullable public final String details;

    /** Nothing could be extracted. */
    public ArticleResult(@NonNull String url, String messageId)
    {
        this(url, messageId, false, null, null, null);
    }

    public ArticleResult(@NonNull String url, String messageId, boolean isVccs)
    {
        this(url, messageId, isVccs, null, null, null);
    }

    public ArticleResult(@NonNull String url, String messageId, @Nullable String photoUrl,
                         @Nullable String title, @Nullable String details)
    {
        this(url, messageId, false, photoUrl, title, details);
    }

    /**
     * All fields are final and set only here, so a result never changes after it is built.
     */
    private ArticleResult(String url, String messageId, boolean isVccs, String photoUrl, String title, String details)
    {
        this.url = url;
        this.messageId = messageId;
        this.isVccs = isVccs;
        this.photoUrl = photoUrl;
        this.title = title;
        this.details = details;
    }

    public boolean isSuccess()
    {
        // Empty strings count as missing: title "" with details null and photoUrl "x" still
        // succeeds through the photo, while all three empty and isVccs false fails.
        return isVccs || !TextUtils.isEmpty(title) || !TextUtils.isEmpty(details) || !TextUtils.isEmpty(photoUrl);
    }
}
