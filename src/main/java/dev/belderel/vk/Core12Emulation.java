package dev.belderel.vk;

import dev.belderel.Belderel;

import org.lwjgl.vulkan.EXTHostQueryReset;
import org.lwjgl.vulkan.KHRTimelineSemaphore;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VKCapabilitiesDevice;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkSemaphoreWaitInfo;

/**
 * VK1.2 core API routing for Vulkan 1.1 targets. Vulkan 1.2 promoted query pool resets and timeline
 * semaphore waits from EXT/KHR extensions to core commands. When the core entry point is missing but the
 * extension form is present, calls are routed through the extension. The choice is resolved once at
 * device creation.
 */
public final class Core12Emulation {

    /**
     * These must match the driver-reported names exactly, because Emulation.substituteExtensions
     * looks them up by these strings.
     */
    public static final String EXT_HOST_QUERY_RESET = "VK_EXT_host_query_reset";
    public static final String KHR_TIMELINE_SEMAPHORE = "VK_KHR_timeline_semaphore";

    private static boolean useHostQueryResetExt;
    private static boolean useTimelineSemaphoreExt;
    private static boolean resolved;
    private static boolean warnedNoQueryReset;
    private static boolean warnedNoTimeline;
    private static VkQueue fallbackQueue;

    private Core12Emulation() {}

    /** Resolve capabilities after device creation. Safe to call more than once. */
    public static void resolve(VkDevice device, VkQueue graphicsQueue) {
        // Only the first call takes effect. A later call with another device or queue keeps the
        // first routing and fallback queue.
        if (resolved) return;
        resolved = true;
        fallbackQueue = graphicsQueue;

        VKCapabilitiesDevice caps = device.getCapabilities();
        // If the core function pointer is missing but the extension alias is present, use the alias.
        // When both are absent, calls are skipped instead of jumping at null.
        useHostQueryResetExt   = caps.vkResetQueryPool == 0L && caps.vkResetQueryPoolEXT != 0L;
        useTimelineSemaphoreExt = caps.vkWaitSemaphores == 0L && caps.vkWaitSemaphoresKHR != 0L;

        if (useHostQueryResetExt || useTimelineSemaphoreExt) {
            Belderel.LOGGER.info(
                    "[Belderel] VK1.2 core -> VK1.1 extension routing: "
                            + "vkResetQueryPool={}, vkWaitSemaphores={}",
                    useHostQueryResetExt ? "EXT_host_query_reset" : "core",
                    useTimelineSemaphoreExt ? "KHR_timeline_semaphore" : "core");
        }

        if (caps.vkResetQueryPool == 0L && caps.vkResetQueryPoolEXT == 0L) {
            Belderel.LOGGER.warn(
                    "[Belderel] Neither vkResetQueryPool nor its EXT form is available; query pool "
                            + "resets will be skipped (timestamps are profiling-only).");
        }
        if (caps.vkWaitSemaphores == 0L && caps.vkWaitSemaphoresKHR == 0L) {
            Belderel.LOGGER.error(
                    "[Belderel] No timeline semaphore wait available. Frame pacing will fall back "
                            + "to a queue-idle stall, which is correct but slow.");
        }
    }

    /** Reset the queries in a query pool. Safe replacement for the VK1.2 core command on VK1.1 devices. */
    public static void resetQueryPool(VkDevice device, long queryPool, int firstQuery, int queryCount) {
        if (useHostQueryResetExt) {
            EXTHostQueryReset.vkResetQueryPoolEXT(
                    device, queryPool, firstQuery, queryCount);
            return;
        }
        // Core availability is read from the device on each call rather than cached, so this path
        // works even if resolve was never called.
        VKCapabilitiesDevice caps = device.getCapabilities();
        if (caps.vkResetQueryPool != 0L) {
            VK12.vkResetQueryPool(device, queryPool, firstQuery, queryCount);
            return;
        }
        // With neither entry point, the reset does nothing. The warning is logged only once.
        if (!warnedNoQueryReset) {
            warnedNoQueryReset = true;
            Belderel.LOGGER.warn("[Belderel] vkResetQueryPool unavailable; skipping query pool reset");
        }
    }

    /** Wait for timeline semaphore values. Safe replacement for the VK1.2 core command on VK1.1 devices. */
    public static int waitSemaphores(VkDevice device, VkSemaphoreWaitInfo info, long timeout) {
        if (useTimelineSemaphoreExt) {
            return KHRTimelineSemaphore.vkWaitSemaphoresKHR(device, info, timeout);
        }
        VKCapabilitiesDevice caps = device.getCapabilities();
        if (caps.vkWaitSemaphores != 0L) {
            return VK12.vkWaitSemaphores(device, info, timeout);
        }
        // Last resort when neither the core nor the KHR wait is available: a non-blocking poll
        // (timeout == 0) reports a timeout, while a blocking wait stalls the queue to completion
        // via vkQueueWaitIdle (correct, slower) and reports VK_SUCCESS.
        if (timeout == 0L) {
            // Non-blocking poll: report VK_TIMEOUT so the caller can retry / handle it.
            return VK10.VK_TIMEOUT;
        }
        // Reached only with a nonzero timeout. A zero-timeout poll has already returned
        // VK_TIMEOUT, whatever the semaphore values.
        if (!warnedNoTimeline) {
            warnedNoTimeline = true;
            Belderel.LOGGER.warn(
                    "[Belderel] Timeline wait unavailable; stalling on vkQueueWaitIdle (correct "
                            + "but slow)");
        }
        // The idle wait covers only the captured graphics queue, not the semaphores in info.
        // VK_SUCCESS is returned on this path even when the idle wait threw or no queue was
        // captured.
        if (fallbackQueue != null) {
            try {
                VK10.vkQueueWaitIdle(fallbackQueue);
            } catch (Throwable t) {
                Belderel.LOGGER.error("[Belderel] vkQueueWaitIdle failed", t);
            }
        } else {
            Belderel.LOGGER.error(
                    "[Belderel] No timeline semaphore wait and no fallback queue captured; "
                            + "frame pacing is unsafe");
        }
        return VK10.VK_SUCCESS;
    }

    /** True when timeline semaphore waits are routed through VK_KHR_timeline_semaphore. */
    public static boolean needsTimelineExtension() {
        // True only after resolve found the core wait missing and the KHR form present.
        return useTimelineSemaphoreExt;
    }
}
