/*
 * Checks that EMigrateApp maps an installed app version to the service class path used to reach
 * it, with the path depending on the version range.
 */
package com.lanvino.common.controller.migrate;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EMigrateAppTest
{
    @Test
    public void servicePathChangesAtTheFirstVersionOfTheNextRange()
    {
        assertEquals("com.lanvino.voip.controller.service.BriaVoipService", EMigrateApp.Bria.getServicePath(196));
        assertEquals("com.lanvino.voip.controller.service.BriaVoipService", EMigrateApp.Bria.getServicePath(355));
        // 355 still gives the older path and 356 the newer one, so the boundary lies between them;
        // each enum constant has its own paths.
        assertEquals("com.lanvino.voip.service.BriaVoipService", EMigrateApp.Bria.getServicePath(356));
        assertEquals("com.cpc.tablet.service.BriaService", EMigrateApp.BriaTablet.getServicePath(162));
    }
}
