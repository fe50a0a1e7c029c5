/*
 * Supplies BriaGraph's collaboration controller, reading it at each get rather than when the
 * supplier is passed on.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.javashims.JavaSupplier

internal object VideoControllerCollaborationSupplier : JavaSupplier<CollaborationController> {
  override fun get(): CollaborationController = BriaGraph.collaborationController
}
