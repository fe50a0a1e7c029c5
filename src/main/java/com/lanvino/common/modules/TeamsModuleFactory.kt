/*
 * Creates the Teams module from the accounts alone, with no shutdown callback.
 */
package com.lanvino.common.modules

import com.lanvino.common.teams.TeamsModule

internal object TeamsModuleFactory: BriaFactory<TeamsModule>({
    TeamsModule(
            BriaGraph.accounts
    )
})
