/*
 * Creates an article extractor whose cache lives under the app's cache directory, and registers it
 * for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.util.GlobalConstants

internal object ArticleExtractorProvider : () -> ArticleExtractor {
    /**
     * The cache size comes from GlobalConstants; registerForShutdown pairs the extractor with
     * ArticleExtractorFinisher, and its result is what this returns.
     */
    override fun invoke() =
        BriaGraph.registerForShutdown(
                ArticleExtractor(GlobalConstants.ARTICLE_EXTRACTOR_CACHE_SIZE,
                        BriaGraph.application.getCacheDir().getAbsolutePath()), ArticleExtractorFinisher)
}
