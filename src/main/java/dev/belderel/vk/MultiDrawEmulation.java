package dev.belderel.vk;

import dev.belderel.Belderel;

import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDrawIndexedIndirectCommand;
import org.lwjgl.vulkan.VkDrawIndirectCommand;

/**
 * Emulation of the {@code multiDrawIndirect} device feature for drivers that do not
 * support it.
 *
 * <p>When active: {@code draw/drawIndexedIndirect} with drawCount &gt; 1 (valid only with
 * the feature) are unrolled into count individual single draws, reading consecutive structs
 * at the given stride (or the 16/20-byte tight stride for stride 0) and issuing them in order.
 * Calls with a drawCount of one or less, or when the driver has the feature, pass straight
 * through.
 */
public final class MultiDrawEmulation {
    /**
     * Tight sizes of the two Vulkan indirect command structs, used when the caller passes stride
     * 0.
     */
    public static final int DRAW_INDIRECT_STRIDE = VkDrawIndirectCommand.SIZEOF;
    public static final int DRAW_INDEXED_INDIRECT_STRIDE = VkDrawIndexedIndirectCommand.SIZEOF;

    private static boolean active;
    private static boolean loggedFirstUnroll;
    private static long unrolledBatches;
    private static long unrolledDraws;
    private static int largestBatch;

    private MultiDrawEmulation() {
    }

    public static void init(boolean driverHasMultiDrawIndirect) {
        active = !driverHasMultiDrawIndirect;
        if (active) {
            Belderel.LOGGER.info("[Belderel] multiDrawIndirect emulation armed (batched indirect draws will be unrolled)");
        }
    }

    public static boolean active() {
        return active;
    }

    public static void  drawIndirect(VkCommandBuffer cmd, long buffer, long offset, int drawCount, int stride) {
        // A single draw, or any draw when the feature exists, needs no unrolling. The timer is not
        // started here, so pass-through calls cost the profiler nothing.
        if (!active || drawCount <= 1) {
            VK10.vkCmdDrawIndirect(cmd, buffer, offset, drawCount, stride);
            return;
        }
        long t = System.nanoTime();
        int s = stride > 0 ? stride : DRAW_INDIRECT_STRIDE;
        record(drawCount);
        for (int i = 0; i < drawCount; i++) {
            // The long cast keeps i * s from overflowing int on large batches. With stride 20,
            // draw 3 reads at offset + 60.
            VK10.vkCmdDrawIndirect(cmd, buffer, offset + (long) i * s, 1, s);
        }
        FrameProfiler.addEmulation(t);
    }

    public static void drawIndexedIndirect(VkCommandBuffer cmd, long buffer, long offset, int drawCount, int stride) {
        if (!active || drawCount <= 1) {
            VK10.vkCmdDrawIndexedIndirect(cmd, buffer, offset, drawCount, stride);
            return;
        }
        long t = System.nanoTime();
        int s = stride > 0 ? stride : DRAW_INDEXED_INDIRECT_STRIDE;
        record(drawCount);
        for (int i = 0; i < drawCount; i++) {
            VK10.vkCmdDrawIndexedIndirect(cmd, buffer, offset + (long) i * s, 1, s);
        }
        FrameProfiler.addEmulation(t);
    }

    /**
     * Updates the counters reported by stats() and Metrics, and logs only the first unrolled
     * batch.
     */
    private static void record(int drawCount) {
        unrolledBatches++;
        unrolledDraws += drawCount;
        if (drawCount > largestBatch) {
            largestBatch = drawCount;
        }
        if (!loggedFirstUnroll) {
            loggedFirstUnroll = true;
            Belderel.LOGGER.info("[Belderel] First multi-draw unrolled: {} draws in one batch. (Expected with Sodium; vanilla does not batch.)", drawCount);
        }
    }

    public static long unrolledDrawCount() {
        return unrolledDraws;
    }

    public static String stats() {
        return unrolledBatches == 0
                ? "multiDrawIndirect: no batches needed unrolling"
                : "multiDrawIndirect: unrolled " + unrolledBatches + " batch(es) into " + unrolledDraws
                + " draw(s), largest batch " + largestBatch;
    }
}
