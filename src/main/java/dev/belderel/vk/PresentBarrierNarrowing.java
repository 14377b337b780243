package dev.belderel.vk;

import dev.belderel.Belderel;

import org.lwjgl.vulkan.KHRSwapchain;
import org.lwjgl.vulkan.VK10;

/**
 * Narrowing of the end-of-frame image barrier.
 *
 * <p>A transition to {@code PRESENT_SRC_KHR} recorded with {@code dstStageMask = ALL_COMMANDS}
 * and a source stage that includes {@code TRANSFER} is recorded with {@code BOTTOM_OF_PIPE}
 * instead, so the barrier does not hold back later work and the next frame's commands can
 * overlap the present. Controlled by the {@code narrowPresentBarrier} config option.
 */
public final class PresentBarrierNarrowing {
    public static final int LAYOUT_PRESENT_SRC = KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR;
    public static final int STAGE_TRANSFER = VK10.VK_PIPELINE_STAGE_TRANSFER_BIT;
    public static final int STAGE_BOTTOM_OF_PIPE = VK10.VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT;
    public static final int STAGE_ALL_COMMANDS = VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT;

    private static long narrowed;
    private static boolean loggedFirst;

    private PresentBarrierNarrowing() {
    }

    public static boolean enabled() {
        return Belderel.config().narrowPresentBarrier;
    }

    /**
     * Returns the dstStage to record for a transition, narrowed to BOTTOM_OF_PIPE when
     * applicable. Call sites pass the computed dstStage and must use the return value
     * for the vkCmdPipelineBarrier call.
     */
    public static int narrowDstStage(int dstStage, int srcStage, int newLayout) {
        // Every condition must hold to narrow: option on, dstStage exactly ALL_COMMANDS (not just
        // containing it), target layout PRESENT_SRC, and TRANSFER among the source stages.
        // Otherwise dstStage is returned unchanged.
        if (!enabled()) {
            return dstStage;
        }
        if (dstStage != STAGE_ALL_COMMANDS) {
            return dstStage;
        }
        if (newLayout != LAYOUT_PRESENT_SRC) {
            return dstStage;
        }
        if ((srcStage & STAGE_TRANSFER) == 0) {
            return dstStage;
        }
        // Logs only the first narrowing; later ones only add to the count reported by stats().
        if (!loggedFirst) {
            loggedFirst = true;
            Belderel.LOGGER.info(
                    "[Belderel] Present barrier narrowed: dstStage ALL_COMMANDS -> BOTTOM_OF_PIPE "
                            + "(lets the next frame's tiling overlap the present)");
        }
        narrowed++;
        return STAGE_BOTTOM_OF_PIPE;
    }

    /** Whole-run count of narrowed barriers. */
    public static String stats() {
        return narrowed == 0 ? "present barriers: none narrowed" : "present barriers: " + narrowed + " narrowed";
    }
}
