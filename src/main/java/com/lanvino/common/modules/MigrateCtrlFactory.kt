/*
 * Builds a MigrateCtrl from the application, settings and accounts held by BriaGraph.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.migrate.MigrateCtrl

object MigrateCtrlFactory : () -> MigrateCtrl {
    override fun invoke(): MigrateCtrl = MigrateCtrl(BriaGraph.application, BriaGraph.settings, BriaGraph.accounts)
}
