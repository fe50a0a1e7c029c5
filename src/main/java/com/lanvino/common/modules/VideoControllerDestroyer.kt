/*
 * Shutdown action that destroys a VideoController; VideoControllerProvider registers it with
 * BriaGraph.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.video.VideoController

internal object VideoControllerDestroyer : (VideoController) -> Unit {
  override fun invoke(videoController: VideoController) {
    videoController.destroy()
  }
}
