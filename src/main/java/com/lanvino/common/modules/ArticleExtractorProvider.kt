package com.lanvino.common.modules

import com.lanvino.common.controller.im.articles.ArticleExtractor

/**
 * Registers the extractor so it is finished at shutdown; it uses the app cache directory.
 */
internal object ArticleExtractorProvider : () -> ArticleExtractor {
    override fun invoke() =
        BriaGraph.registerForShutdown(
                ArticleExtractor(50,
                        BriaGraph.application.getCacheDir().getAbsolutePath()), ArticleExtractorFinisher)
}
