package dev.belderel.vk;

import org.lwjgl.vulkan.VkDevice;

/**
 * Records once which KHR device functions have a function pointer in the
 * device's capabilities.
 */
public final class NativeCaps {

    private static boolean resolved;

    /** {@code vkCmdPushDescriptorSetKHR} is available. */
    public static boolean pushDescriptor;
    /** {@code vkCmdPipelineBarrier2KHR} is available. */
    public static boolean sync2Barrier;
    /** {@code vkCmdWriteTimestamp2KHR} is available. */
    public static boolean sync2Timestamp;
    /** {@code vkQueueSubmit2KHR} is available. */
    public static boolean submit2;
    /** {@code vkCmdBeginRenderingKHR} is available. */
    public static boolean dynamicRendering;

    private NativeCaps() {}

    public static void resolve(VkDevice device) {
        // A null device leaves resolved false, so a later call with a real device still records
        // the flags.
        if (resolved || device == null) return;
        // Only the first non-null device is recorded; any later device is ignored.
        resolved = true;
        // A zero function pointer means the function was not loaded for this device.
        pushDescriptor = device.getCapabilities().vkCmdPushDescriptorSetKHR != 0L;
        sync2Barrier = device.getCapabilities().vkCmdPipelineBarrier2KHR != 0L;
        sync2Timestamp = device.getCapabilities().vkCmdWriteTimestamp2KHR != 0L;
        submit2 = device.getCapabilities().vkQueueSubmit2KHR != 0L;
        dynamicRendering = device.getCapabilities().vkCmdBeginRenderingKHR != 0L;
    }
}
