package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.belderel.loader.LoaderBootstrap;

import org.junit.jupiter.api.Test;

/** Job 2: Forge constructs the @Mod class, which starts both initializers once; mixins come from the manifest. */
class ForgeLoadTest {
    @Test
    void startsOnceThroughTheModClass() throws Exception {
        TestGame.start(null);

        assertEquals(1, TestGame.count("[Belderel] Forge/NeoForge 26.3 loader bridge active."));
        assertEquals(1, TestGame.count("=== Belderel Vulkan Probe ==="));
        assertEquals(1, TestGame.count("[Belderel] ****  vkCreateDevice SUCCEEDED  ****"));

        LoaderBootstrap.start();
        assertEquals(1, TestGame.count("[Belderel] Forge/NeoForge 26.3 loader bridge active."));
        assertEquals(1, TestGame.count("=== Belderel Vulkan Probe ==="));
    }
}
