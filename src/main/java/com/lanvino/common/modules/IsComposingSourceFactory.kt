/*
 * Each invocation returns a fresh IsComposingSource built without any graph dependencies.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.IsComposingSource

object IsComposingSourceFactory : () -> IsComposingSource {
    override fun invoke(): IsComposingSource = IsComposingSource()
}
