package dev.belderel.vk;

/**
 * Narrowing of the end-of-frame image barrier.
 *
 * <p>A transition to {@code PRESENT_SRC_KHR} recorded with {@code dstStageMask = ALL_COMMANDS}
 * and a source stage that includes {@code TRANSFER} is recorded with {@code BOTTOM_OF_PIPE}
 * instead, so the barrier does not hold back later work and the next frame's commands can
 * overlap the present. Controlled by the {@code narrowPresentBarrier} config option.
 */
public final class PresentBarrierNarrowing {
    /**
     * These match the Vulkan values of VK_IMAGE_LAYOUT_PRESENT_SRC_KHR and the TRANSFER,
     * BOTTOM_OF_PIPE and ALL_COMMANDS pipeline stage bits.
     */
    public static final int LAYOUT_PRESENT_SRC = 1000001002;
    public static final int STAGE_TRANSFER = 0x00001000;
    public static final int STAGE_BOTTOM_OF_PIPE = 0x00002000;
    public static final int STAGE_ALL_COMMANDS = 0x00010000;

    private static long narrowed;
    private static boolean loggedFirst;

    private PresentBarrierNarrowing() {
    }

    public static boolean enabled() {
        return dev.belderel.Belderel.config().narrowPresentBarrier;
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
            dev.belderel.Belderel.LOGGER.info(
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
