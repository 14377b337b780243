package dev.belderel.vk;

import dev.belderel.Belderel;

import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;

/**
 * Coalesces redundant barriers.
 *
 * <p>When two adjacent barriers in a command buffer have identical source/destination stages and
 * access masks, the second is redundant: the first already synchronized that traffic.
 *
 * <p>This coalescer is deliberately CONSERVATIVE:
 * <ul>
 *   <li>It only suppresses a barrier that has no image or buffer barriers, when the immediately
 *       preceding barrier in the same command buffer was also such a pure barrier with identical
 *       stage and access masks.</li>
 *   <li>Any difference in any mask, or any image/buffer barrier, causes the barrier to be
 *       issued normally.</li>
 *   <li>Activity recorded in between invalidates the "previous barrier" memory, so a barrier
 *       following real activity is always issued.</li>
 * </ul>
 *
 * <p>Statistics are kept on how many barriers were issued and how many were coalesced.
 */
public final class BarrierCoalescer {

    /** Fully-permissive stage mask. */
    public static final int ALL_COMMANDS = VK10.VK_PIPELINE_STAGE_ALL_COMMANDS_BIT;
    public static final int MEMORY_RW = VK10.VK_ACCESS_MEMORY_READ_BIT
            | VK10.VK_ACCESS_MEMORY_WRITE_BIT;

    /**
     * Single static memory shared by every command buffer. lastCmd holds the buffer's address, so
     * a barrier is never matched against one recorded into a different buffer.
     */
    private static long lastCmd;
    private static int lastSrcStage, lastDstStage, lastSrcAccess, lastDstAccess;
    /**
     * True only after a pure barrier was issued and no command has been recorded since. Every
     * match in shouldSkip requires it.
     */
    private static boolean barrierIsCurrent;

    private static long issued;
    private static long coalesced;

    private BarrierCoalescer() {}

    public static boolean enabled() {
        return Belderel.config().coalesceBarriers;
    }

    /**
     * Decide whether a barrier can be skipped, updating internal state.
     * Call this once per barrier immediately before recording it.
     * Returns {@code true} if the barrier is redundant and can be skipped, {@code false} if it
     * must be issued.
     *
     * @param cmd            the command buffer the barrier will be recorded into
     * @param srcStage       combined first-scope stage mask
     * @param dstStage       combined second-scope stage mask
     * @param srcAccess      combined first-scope access mask
     * @param dstAccess      combined second-scope access mask
     * @param imageCount     number of image barriers
     * @param bufferCount    number of buffer barriers
     */
    public static boolean shouldSkip(VkCommandBuffer cmd,
                                     int srcStage, int dstStage,
                                     int srcAccess, int dstAccess,
                                     int imageCount, int bufferCount) {
        // When disabled, every barrier is counted as issued and the previous-barrier memory is
        // left untouched.
        if (!enabled()) {
            issued++;
            return false;
        }
        // Image layout transitions are not pure synchronization; never skip them.
        boolean hasLayoutSemantics = imageCount != 0;

        boolean skip = false;
        if (!hasLayoutSemantics && bufferCount == 0) {
            // Pure execution/memory barrier. Check against the last issued barrier.
            boolean sameShape = barrierIsCurrent
                    && lastCmd == cmd.address()
                    && lastSrcStage == srcStage && lastDstStage == dstStage
                    && lastSrcAccess == srcAccess && lastDstAccess == dstAccess;
            // A skipped barrier leaves the memory unchanged, so a run of identical pure barriers
            // collapses to the first. Three in a row with no command between give 1 issued and 2
            // coalesced.
            if (sameShape) {
                skip = true;
                coalesced++;
            } else {
                note(cmd, srcStage, dstStage, srcAccess, dstAccess, true);
                issued++;
                return false;
            }
        }
        if (!skip) {
            // Buffer or image barriers are recorded with coalescable=false, so the next pure
            // barrier is issued even if its masks match.
            note(cmd, srcStage, dstStage, srcAccess, dstAccess, false);
            issued++;
        }
        return skip;
    }

    private static void note(VkCommandBuffer cmd,
                             int srcStage, int dstStage, int srcAccess, int dstAccess,
                             boolean coalescable) {
        lastCmd = cmd.address();
        lastSrcStage = srcStage;
        lastDstStage = dstStage;
        lastSrcAccess = srcAccess;
        lastDstAccess = dstAccess;
        barrierIsCurrent = coalescable;
    }

    /**
     * Call this for any command that performs observable work (draw, dispatch,
     * blit, clear, transfer, query, etc.) to invalidate the "previous barrier"
     * memory. After real activity, the next barrier must be issued.
     */
    public static void commandRecorded() {
        // Only clears the flag. The stored masks stay, but they cannot match until a new pure
        // barrier is issued.
        barrierIsCurrent = false;
    }

    /**
     * Forget the last issued barrier (the counters are kept).
     */
    public static void reset() {
        lastCmd = 0;
        barrierIsCurrent = false;
    }

    public static long issuedCount() { return issued; }
    public static long coalescedCount() { return coalesced; }

    /** Human-readable one-line summary. */
    public static String stats() {
        // A zero total returns before the division. Example: 30 issued and 10 coalesced gives
        // "25.0% removed".
        long total = issued + coalesced;
        if (total == 0) return "barriers: none issued";
        return String.format("barriers: %d issued, %d coalesced (%.1f%% removed)",
                issued, coalesced, 100.0 * coalesced / total);
    }
}
