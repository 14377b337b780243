/*
 * Checks device creation on a driver reporting Vulkan 1.1. It covers rejection with the version
 * check kept, what the probe reports, the gate opening when every gap can be emulated, and
 * rejection when one gap cannot be. The tests run in their Order and share static state: later
 * tests read the probe result and config left by the start attempted in the first. They also
 * change that config in place, so reordering them changes what each one sees.
 */
package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vulkan.VulkanBackend;
import com.mojang.blaze3d.vulkan.VulkanDevice;

import dev.belderel.vk.Emulation;
import dev.belderel.vk.VulkanProbe;

import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.vulkan.VKCapabilitiesDevice;

/** The device gate on the old driver (Vulkan 1.1, three extensions and multiDrawIndirect missing). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceStartOldDriverTest {

    /** Job 5: with the API version check kept, the 1.1 device stays rejected. */
    @Test
    @Order(1)
    void rejectedWithoutTheBypass() throws Exception {
        // With the version check kept, the start attempt fails at device creation.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> TestGame.start("{\"bypassApiVersionCheck\": false}"));
        assertTrue(e.getMessage().startsWith("No suitable Vulkan device"));
        // The gate stays shut and no bypass line is logged, because the emulation path was never
        // taken.
        assertFalse(Emulation.gateOpened());
        assertEquals(0, TestGame.count("Bypassing"));
    }

    /** Job 4: the probe sees the old driver as it is. */
    @Test
    @Order(2)
    void probeSeesTheGaps() {
        VulkanProbe.Result probe = Belderel.probeResult();
        // The version is compared as a [major, minor] pair, so a failure shows both numbers.
        assertEquals(List.of(1, 1), List.of(probe.apiMajor(), probe.apiMinor()));
        for (String missing : List.of("VK_KHR_dynamic_rendering", "VK_KHR_push_descriptor", "VK_KHR_synchronization2", "multiDrawIndirect")) {
            // Each line must appear exactly once, from the probe logged at the first test's start.
            // The name is the failure message.
            assertEquals(1, TestGame.count("  [NO ] " + missing), missing);
        }
        for (String present : List.of("VK_KHR_swapchain", "VK_EXT_multi_draw", "VK_KHR_timeline_semaphore", "VK_EXT_host_query_reset")) {
            assertEquals(1, TestGame.count("  [YES] " + present), present);
        }
    }

    /** Job 5: with the bypass, the gaps are claimed, the gate opens and the device is created without them. */
    @Test
    @Order(3)
    void gateOpensForEmulatableGaps() {
        // config() returns the same instance, so setting the field here is what createDevice
        // reads. The device is created directly instead of restarting the game.
        Belderel.config().bypassApiVersionCheck = true;
        VulkanDevice device = VulkanBackend.createDevice();
        try {
            assertTrue(Emulation.gateOpened());
            // describe lists extensions before features, each in the order shown.
            assertEquals("extensions=[VK_KHR_dynamic_rendering, VK_KHR_push_descriptor, VK_KHR_synchronization2] "
                    + "features=[multiDrawIndirect]", Emulation.describe());
            assertEquals(1, TestGame.count("[Belderel] Stripped 3 emulated extension(s) from vkCreateDevice: "
                    + "[VK_KHR_dynamic_rendering, VK_KHR_push_descriptor, VK_KHR_synchronization2]"));
            assertEquals(1, TestGame.count("[Belderel] Stripped 1 emulated feature(s) from vkCreateDevice: [multiDrawIndirect]"));
            VKCapabilitiesDevice caps = device.vkDevice().getCapabilities();
            // The stripped extensions are missing from the created device, while the others the
            // game asked for are still enabled.
            assertFalse(caps.VK_KHR_push_descriptor || caps.VK_KHR_dynamic_rendering || caps.VK_KHR_synchronization2);
            assertTrue(caps.VK_EXT_host_query_reset && caps.VK_KHR_timeline_semaphore);
        } finally {
            // Closed in finally so a failed assertion does not leave the device open for the next
            // test.
            device.close();
        }
    }

    /** Job 5: a gap that cannot be emulated keeps the device rejected, bypass or not. */
    @Test
    @Order(4)
    void unemulatableGapStaysRejected() {
        // The bypass is still on from the previous test. Turning this off makes
        // canEmulateExtension false for VK_KHR_dynamic_rendering alone, which leaves one gap
        // without emulation.
        Belderel.config().emulateDynamicRendering = false;
        assertThrows(IllegalStateException.class, VulkanBackend::createDevice);
        // Exactly one such line, since earlier tests never logged a "Cannot emulate" message.
        assertEquals(1, TestGame.count("[Belderel] Cannot emulate: [VK_KHR_dynamic_rendering] -- device will be rejected"));
        assertEquals(1, TestGame.count("non-emulatable gaps; leaving rejection intact"));
    }
}
