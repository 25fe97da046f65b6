/*
 * Loads the service through ServiceLoader and checks its name and the static DEDICATED_SERVER flag
 * it derives from the launch target: forgeserver gives true, forgeclient false, and no target
 * true.
 */
package com.almefen.invincibleconquestpatches;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.modlauncher.api.ITransformationService;

import java.util.Optional;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class InvincibleConquestPatchesTest {

    // Found as the host finds it, through META-INF/services.
    @Test
    void registeredServiceTellsDedicatedServerFromLaunchTarget() {
        ITransformationService service = ServiceLoader.load(ITransformationService.class).findFirst().orElseThrow();
        assertEquals("invincibleconquestpatches", service.name());
        service.initialize(key -> Optional.of("forgeserver"));
        // The flag is static and each initialize overwrites it, so every assertion depends on the
        // call just before it.
        assertTrue(InvincibleConquestPatches.DEDICATED_SERVER);
        service.initialize(key -> Optional.of("forgeclient"));
        assertFalse(InvincibleConquestPatches.DEDICATED_SERVER);
        service.initialize(key -> Optional.empty());
        assertTrue(InvincibleConquestPatches.DEDICATED_SERVER);
    }
}
