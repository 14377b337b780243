/*
 * Starts the client once on lavapipe, a driver that has everything the game requires, and checks
 * start-up from the outside. It checks the default config written to disk, the single tick
 * listener registered, the probe report, and that nothing was emulated. Every test shares the one
 * game started in @BeforeAll and only reads from it, so the tests do not depend on order.
 */
package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import dev.belderel.vk.Emulation;
import dev.belderel.vk.VulkanProbe;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.vulkan.VKCapabilitiesDevice;

/** The client on lavapipe, loaded by Fabric in a fresh game directory. */
class FabricStartTest {
    private static Main game;

    @BeforeAll
    static void start() throws Exception {
        // Passing null gives no config text, so BelderelConfig.load writes the defaults that the
        // first test reads back.
        game = TestGame.start(null);
    }

    /** Job 1: both client entrypoints ran, the mixins applied, and the config was written with the defaults. */
    @Test
    void loadsOnFabric() throws Exception {
        // Gson reads JSON numbers into a raw Map as Double, which is why the two int fields are
        // expected as 1.0.
        Map<?, ?> written = new Gson().fromJson(Files.readString(Path.of("config", "belderel.json")), Map.class);
        // Map equality also fails on an extra or missing key, so a field added to BelderelConfig
        // needs its entry here.
        assertEquals(Map.ofEntries(Map.entry("enabled", true), Map.entry("trace", false),
                Map.entry("bypassApiVersionCheck", true), Map.entry("emulateDynamicRendering", true),
                Map.entry("cacheDescriptors", true), Map.entry("coalesceBarriers", true),
                Map.entry("narrowPresentBarrier", true), Map.entry("disableTimestamps", false),
                Map.entry("usePipelineCache", false), Map.entry("pipelineCacheAuto", true),
                Map.entry("deeperPipeline", false), Map.entry("extraFramesInFlight", 1.0),
                Map.entry("bufferAutoSize", true), Map.entry("autoTunePreallocation", true),
                Map.entry("preallocateChunkHeaps", true), Map.entry("preallocateHeapCount", 1.0),
                Map.entry("profileFrames", false), Map.entry("metrics", false), Map.entry("stutterLog", false)), written);
        // Belderel's entrypoint logged the probe; TerrainRebuildEnhancement's registered its tick listener.
        assertEquals(1, TestGame.count("=== Belderel Vulkan Probe ==="));
        // The event's listeners list is private, so it is read by reflection to count
        // registrations.
        Field listeners = ClientTickEvents.Event.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        List<?> registered = (List<?>) listeners.get(ClientTickEvents.END_CLIENT_TICK);
        // Exactly one listener means TerrainRebuildEnhancement's entrypoint ran once and nothing
        // else registered at the end of the tick.
        assertEquals(1, registered.size());
        // A lambda's generated class name begins with its enclosing class's name, which shows who
        // registered it.
        assertTrue(registered.get(0).getClass().getName().startsWith("dev.belderel.enhanced.TerrainRebuildEnhancement"));
        // VulkanBackendMixin's handler ran when the game created its device.
        assertEquals(1, TestGame.count("[Belderel] ****  vkCreateDevice SUCCEEDED  ****"));
    }

    /** Job 4: lavapipe has all that the game requires. */
    @Test
    void probeFindsEverythingRequired() {
        VulkanProbe.Result probe = Belderel.probeResult();
        assertTrue(probe.vulkanAvailable());
        // Here the driver reports 1.3, while the old-driver test sees 1.1.
        assertEquals(List.of(1, 3), List.of(probe.apiMajor(), probe.apiMinor()));
        for (String required : List.of("VK_KHR_swapchain", "VK_KHR_dynamic_rendering", "VK_KHR_push_descriptor",
                "VK_KHR_synchronization2", "VK_EXT_multi_draw", "VK_EXT_vertex_attribute_divisor", "multiDrawIndirect")) {
            // One [YES] line per required name, with the name as the failure message.
            assertEquals(1, TestGame.count("  [YES] " + required), required);
        }
    }

    /** Job 5: nothing to emulate; the device gets the extensions the game asks for. */
    @Test
    void nothingIsEmulated() {
        assertEquals("nothing emulated (driver supports everything required)", Emulation.describe());
        // With no gap, the gate stays shut and no "Stripped" line is logged.
        assertEquals(false, Emulation.gateOpened());
        assertEquals(0, TestGame.count("Stripped"));
        // Reads the game's own device: the three extensions the old driver lacks are enabled
        // natively here.
        VKCapabilitiesDevice caps = game.device.vkDevice().getCapabilities();
        assertTrue(caps.VK_KHR_push_descriptor && caps.VK_KHR_dynamic_rendering && caps.VK_KHR_synchronization2);
    }
}
