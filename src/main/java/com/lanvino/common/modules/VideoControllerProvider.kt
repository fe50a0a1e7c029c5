/*
 * Builds a VideoController from BriaGraph dependencies and registers it so that BriaGraph's
 * shutdown hands it to VideoControllerDestroyer. License, collaboration and phone controllers go
 * in as suppliers, each read only when its get is called.
 */
package com.lanvino.common.modules

import android.content.Context
import com.lanvino.common.controller.video.VideoController

internal object VideoControllerProvider : () -> VideoController {
  override fun invoke(): VideoController = BriaGraph.registerForShutdown(
      VideoController(
          BriaGraph.application as Context,
          BriaGraph.settings,
          BriaGraph.accounts,
          BriaGraph.networkModule,
          VideoControllerLicenseSupplier,
          VideoControllerCollaborationSupplier,
          VideoControllerPhoneSupplier,
          BriaGraph.deviceInteractivityObservable,
      ),
      VideoControllerDestroyer)
}
