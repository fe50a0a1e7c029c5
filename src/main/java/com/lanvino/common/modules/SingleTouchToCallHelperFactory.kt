/*
 * Builds the single-touch call helper from settings, accounts and the video controller, with no
 * shutdown callback.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.video.IVideoCtrlEvents
import com.lanvino.common.util.phone.SingleTouchToCallHelper

internal object SingleTouchToCallHelperFactory: BriaFactory<SingleTouchToCallHelper>({
    SingleTouchToCallHelper(
            BriaGraph.settings as ISettingsReader<ESetting>,
            BriaGraph.accounts,
            BriaGraph.videoController as IVideoCtrlEvents
    )
})
