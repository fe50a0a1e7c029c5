/*
 * Single-method callback that takes one finished extraction, annotated as non-null.
 */
package com.lanvino.common.controller.im.articles;

import android.support.annotation.NonNull;

/**
 * Receives the result of an article extraction, on the UI thread.
 */
public interface OnArticleExtractedListener
{
    void onArticleExtracted(@NonNull ArticleResult result);
}
