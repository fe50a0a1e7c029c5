/*
 * Shutdown hook that calls finish on an article extractor.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.articles.ArticleExtractor

internal object ArticleExtractorFinisher : (ArticleExtractor) -> Unit {
    override fun invoke(obj: ArticleExtractor) { obj.finish() }
}
