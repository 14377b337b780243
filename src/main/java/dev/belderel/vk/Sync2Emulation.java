package dev.belderel.vk;

import dev.belderel.Belderel;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.KHRSwapchain;
import org.lwjgl.vulkan.KHRSynchronization2;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferMemoryBarrier;
import org.lwjgl.vulkan.VkBufferMemoryBarrier2;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDependencyInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageMemoryBarrier2;
import org.lwjgl.vulkan.VkImageSubresourceRange;
import org.lwjgl.vulkan.VkMemoryBarrier;
import org.lwjgl.vulkan.VkMemoryBarrier2;

/**
 * Translates a sync2 {@link VkDependencyInfo} into Vulkan 1.0 {@code vkCmdPipelineBarrier}.
 *
 * <p>sync2's {@code VkPipelineStageFlags2} uses a 64-bit mask, while the Vulkan 1.0 entry point
 * takes 32-bit {@code VkPipelineStageFlags}. For every stage bit 1.0 defines, the old value equals
 * the new one, so the mask is truncated. The sync2-only bits (all above bit 31) have no 1.0 bit of
 * their own: those 1.0 covers with a wider stage or access bit take it (see {@link #stageFlags} and
 * {@link #accessFlags}); the rest are dropped with a one-time warning.
 */
public final class Sync2Emulation {

    /**
     * Upper 32 bits of a 64-bit sync2 stage mask. Only sync2-only stages live here; any bit in this
     * range that {@link #stageFlags} does not widen is lost when the mask is narrowed to 32-bit
     * Vulkan 1.0 flags.
     */
    private static final long HIGH_BITS = 0xFFFFFFFF_00000000L;
    private static final long TRANSFER_STAGES = KHRSynchronization2.VK_PIPELINE_STAGE_2_COPY_BIT_KHR
            | KHRSynchronization2.VK_PIPELINE_STAGE_2_RESOLVE_BIT_KHR | KHRSynchronization2.VK_PIPELINE_STAGE_2_BLIT_BIT_KHR
            | KHRSynchronization2.VK_PIPELINE_STAGE_2_CLEAR_BIT_KHR;
    private static final long VERTEX_INPUT_STAGES = KHRSynchronization2.VK_PIPELINE_STAGE_2_INDEX_INPUT_BIT_KHR
            | KHRSynchronization2.VK_PIPELINE_STAGE_2_VERTEX_ATTRIBUTE_INPUT_BIT_KHR;
    /** The sync2-only stages that {@link #stageFlags} widens to a Vulkan 1.0 stage. */
    private static final long WIDENED_STAGES = TRANSFER_STAGES | VERTEX_INPUT_STAGES
            | KHRSynchronization2.VK_PIPELINE_STAGE_2_PRE_RASTERIZATION_SHADERS_BIT_KHR;
    /**
     * Set once and never cleared. Both the timestamp path and the barrier path share this flag, so
     * only the first high-bit mask seen by either path is reported.
     */
    private static boolean warnedHighStageBits;
    private static boolean warnedTimestampsDisabled;
    /**
     * Counts only barriers actually recorded through vkCmdPipelineBarrier. Native sync2 calls,
     * coalescer skips and failures are not counted.
     */
    private static long barrierCount;

    private Sync2Emulation() {}

    /**
     * Writes a timestamp through sync2 when the device provides it, otherwise through
     * {@code vkCmdWriteTimestamp} using the highest stage bit of the mask. When timestamps are
     * disabled in the config, the write is skipped and reported as handled.
     *
     * @param stageMask sync2 {@code VkPipelineStageFlags2} value
     * @return true if the timestamp was written or deliberately skipped, false on failure
     */
    public static boolean writeTimestamp(VkCommandBuffer cmd, long stageMask, long queryPool, int query) {
        // Nothing can be recorded without a command buffer, so this is reported as a failure
        // rather than a skip.
        if (cmd == null) {
            return false;
        }
        // Returns true so callers treat the skipped write as handled. The info line is logged only
        // on the first skip.
        if (Belderel.config().disableTimestamps) {
            if (!warnedTimestampsDisabled) {
                warnedTimestampsDisabled = true;
                Belderel.LOGGER.info("[Belderel] Timestamp queries skipped (driver reports timestampValidBits=0)");
            }
            return true;
        }
        VkDevice device = cmd.getDevice();
        // The native path gets the full 64-bit mask. Truncation and high-bit checks apply only to
        // the Vulkan 1.0 fallback.
        if (device != null && device.getCapabilities().vkCmdWriteTimestamp2KHR != MemoryUtil.NULL) {
            KHRSynchronization2.vkCmdWriteTimestamp2KHR(cmd, stageMask, queryPool, query);
            return true;
        }
        Trace.mark("vkCmdWriteTimestamp", "stage=0x" + Long.toHexString(stageMask));
        try {
            checkHighBits(stageMask);
            // vkCmdWriteTimestamp takes exactly one stage bit, so only the highest set bit is
            // kept. For example, 0x408 becomes 0x400. A mask of 0, or one holding only high bits
            // that stageFlags drops, narrows to 0 and falls back to BOTTOM_OF_PIPE.
            int stage = stageFlags(stageMask);
            if (stage == 0) {
                stage = VK10.VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT;
            } else {
                stage = Integer.highestOneBit(stage);
            }
            VK10.vkCmdWriteTimestamp(cmd, stage, queryPool, query);
            return true;
        } catch (Throwable e) {
            Belderel.LOGGER.error("[Belderel] Timestamp translation failed", e);
            return false;
        }
    }

    /**
     * Issues the sync2 dependency natively if available, otherwise records an equivalent
     * Vulkan 1.0 barrier.
     *
     * @return true if a barrier was issued (or skipped by the coalescer), false on a failure
     */
    public static boolean pipelineBarrier(VkCommandBuffer cmd, VkDependencyInfo info) {
        if (cmd == null || info == null) return false;
        VkDevice device = cmd.getDevice();
        if (device != null && device.getCapabilities().vkCmdPipelineBarrier2KHR != MemoryUtil.NULL) {
            KHRSynchronization2.vkCmdPipelineBarrier2KHR(cmd, info);
            return true;
        }
        // Only the fallback path is timed. The finally block records it even when the barrier is
        // skipped or fails.
        long t0 = System.nanoTime();
        // The converted barrier arrays are stack-allocated, so they must stay live until
        // vkCmdPipelineBarrier has recorded them inside this block.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long src = 0;
            long dst = 0;
            boolean presentLayoutBarrier = false;

            VkMemoryBarrier.Buffer mem = null;
            VkMemoryBarrier2.Buffer mem2 = info.pMemoryBarriers();
            // Vulkan 1.0 takes one src/dst stage pair per call, so stages from every barrier are
            // OR-ed together. Per-barrier stage scoping is lost. accessFlags narrows the access
            // masks to their Vulkan 1.0 bits.
            if (mem2 != null && mem2.remaining() > 0) {
                int n = mem2.remaining();
                mem = VkMemoryBarrier.calloc(n, stack);
                for (int i = 0; i < n; i++) {
                    VkMemoryBarrier2 b = mem2.get(i);
                    src |= b.srcStageMask();
                    dst |= b.dstStageMask();
                    mem.get(i).sType$Default()
                        .srcAccessMask(accessFlags(b.srcAccessMask()))
                        .dstAccessMask(accessFlags(b.dstAccessMask()));
                }
            }

            VkBufferMemoryBarrier.Buffer bufs = null;
            VkBufferMemoryBarrier2.Buffer bufs2 = info.pBufferMemoryBarriers();
            if (bufs2 != null && bufs2.remaining() > 0) {
                int n = bufs2.remaining();
                bufs = VkBufferMemoryBarrier.calloc(n, stack);
                for (int i = 0; i < n; i++) {
                    VkBufferMemoryBarrier2 b = bufs2.get(i);
                    src |= b.srcStageMask();
                    dst |= b.dstStageMask();
                    bufs.get(i).sType$Default()
                        .srcAccessMask(accessFlags(b.srcAccessMask()))
                        .dstAccessMask(accessFlags(b.dstAccessMask()))
                        .srcQueueFamilyIndex(b.srcQueueFamilyIndex())
                        .dstQueueFamilyIndex(b.dstQueueFamilyIndex())
                        .buffer(b.buffer())
                        .offset(b.offset())
                        .size(b.size());
                }
            }

            VkImageMemoryBarrier.Buffer imgs = null;
            VkImageMemoryBarrier2.Buffer imgs2 = info.pImageMemoryBarriers();
            if (imgs2 != null && imgs2.remaining() > 0) {
                int n = imgs2.remaining();
                imgs = VkImageMemoryBarrier.calloc(n, stack);
                for (int i = 0; i < n; i++) {
                    VkImageMemoryBarrier2 b = imgs2.get(i);
                    src |= b.srcStageMask();
                    dst |= b.dstStageMask();
                    // Any transition to PRESENT_SRC is noted here, but narrowing happens later and
                    // only if the whole dependency is that single image barrier.
                    if (b.newLayout() == KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR) presentLayoutBarrier = true;
                    VkImageSubresourceRange range = b.subresourceRange();
                    VkImageMemoryBarrier out = imgs.get(i);
                    out.sType$Default()
                        .srcAccessMask(accessFlags(b.srcAccessMask()))
                        .dstAccessMask(accessFlags(b.dstAccessMask()))
                        .oldLayout(b.oldLayout())
                        .newLayout(b.newLayout())
                        .srcQueueFamilyIndex(b.srcQueueFamilyIndex())
                        .dstQueueFamilyIndex(b.dstQueueFamilyIndex())
                        .image(b.image());
                    out.subresourceRange()
                        .aspectMask(range.aspectMask())
                        .baseMipLevel(range.baseMipLevel())
                        .levelCount(range.levelCount())
                        .baseArrayLayer(range.baseArrayLayer())
                        .layerCount(range.layerCount());
                }
            }

            // Checks the union of src and dst, so a high bit on either side triggers the one-time
            // warning.
            checkHighBits(src | dst);
            int srcStage = stageFlags(src);
            int dstStage = stageFlags(dst);
            // Vulkan 1.0 forbids 0 stage masks; sync2 allowed NONE.
            if (srcStage == 0) srcStage = VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT;
            if (dstStage == 0) dstStage = VK10.VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT;
            // Narrowing applies only when the dependency is exactly one image barrier, with no
            // memory or buffer barriers, and that barrier targets PRESENT_SRC.
            boolean presentOnly = presentLayoutBarrier
                && (mem2 == null || mem2.remaining() == 0)
                && (bufs2 == null || bufs2.remaining() == 0)
                && imgs2 != null && imgs2.remaining() == 1;
            if (presentOnly) {
                dstStage = PresentBarrierNarrowing.narrowDstStage(dstStage, srcStage, KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR);
            }

            int memCount = mem == null ? 0 : mem.remaining();
            int bufCount = bufs == null ? 0 : bufs.remaining();
            int imgCount = imgs == null ? 0 : imgs.remaining();
            Trace.barrier(srcStage, dstStage, memCount, bufCount, imgCount);
            // The coalescer sees only the first memory barrier's access masks. When there are no
            // memory barriers, it sees 0 for both.
            int srcAccess = memCount > 0 ? mem.get(0).srcAccessMask() : 0;
            int dstAccess = memCount > 0 ? mem.get(0).dstAccessMask() : 0;
            // A skip returns true before anything is recorded and before barrierCount is
            // incremented.
            if (BarrierCoalescer.shouldSkip(cmd, srcStage, dstStage, srcAccess, dstAccess, imgCount, bufCount)) {
                return true;
            }
            VK10.vkCmdPipelineBarrier(cmd, srcStage, dstStage, info.dependencyFlags(), mem, bufs, imgs);
            Trace.mark("vkCmdPipelineBarrier returned");

            // Post-increment, so the activation line is logged only for the first recorded
            // fallback barrier.
            if (barrierCount++ == 0) {
                Belderel.LOGGER.info("[Belderel] sync2 barrier emulation active (vkCmdPipelineBarrier2KHR -> vkCmdPipelineBarrier)");
            }
            return true;
        } catch (Throwable e) {
            Belderel.LOGGER.error("[Belderel] Barrier translation failed", e);
            return false;
        } finally {
            FrameProfiler.addEmulation(t0);
        }
    }

    /**
     * Warning only: the high bits that stageFlags does not widen are dropped whether or not this
     * logs.
     */
    private static void checkHighBits(long stageMask) {
        long dropped = stageMask & HIGH_BITS & ~WIDENED_STAGES;
        if (dropped != 0 && !warnedHighStageBits) {
            warnedHighStageBits = true;
            Belderel.LOGGER.warn("[Belderel] Barrier uses sync2-only stage bits above bit 31 (0x{}); these have no Vulkan 1.0 equivalent and were dropped.",
                Long.toHexString(dropped));
        }
    }

    /**
     * Narrows a sync2 stage mask to Vulkan 1.0 flags. Bits 0-31 keep their value; copy, resolve,
     * blit and clear become TRANSFER, index and vertex attribute input become VERTEX_INPUT, and
     * pre-rasterization shaders become ALL_GRAPHICS. Other high bits are dropped.
     */
    static int stageFlags(long stageMask) {
        int flags = (int) stageMask;
        if ((stageMask & TRANSFER_STAGES) != 0) flags |= VK10.VK_PIPELINE_STAGE_TRANSFER_BIT;
        if ((stageMask & VERTEX_INPUT_STAGES) != 0) flags |= VK10.VK_PIPELINE_STAGE_VERTEX_INPUT_BIT;
        if ((stageMask & KHRSynchronization2.VK_PIPELINE_STAGE_2_PRE_RASTERIZATION_SHADERS_BIT_KHR) != 0) {
            flags |= VK10.VK_PIPELINE_STAGE_ALL_GRAPHICS_BIT;
        }
        return flags;
    }

    /**
     * Narrows a sync2 access mask to Vulkan 1.0 flags: sampled and storage reads become
     * SHADER_READ, storage writes SHADER_WRITE. Other high bits are dropped.
     */
    private static int accessFlags(long accessMask) {
        int flags = (int) accessMask;
        if ((accessMask & (KHRSynchronization2.VK_ACCESS_2_SHADER_SAMPLED_READ_BIT_KHR
                | KHRSynchronization2.VK_ACCESS_2_SHADER_STORAGE_READ_BIT_KHR)) != 0) {
            flags |= VK10.VK_ACCESS_SHADER_READ_BIT;
        }
        if ((accessMask & KHRSynchronization2.VK_ACCESS_2_SHADER_STORAGE_WRITE_BIT_KHR) != 0) {
            flags |= VK10.VK_ACCESS_SHADER_WRITE_BIT;
        }
        return flags;
    }

    /** Number of barriers issued through the Vulkan 1.0 fallback so far (diagnostic). */
    public static long barriersTranslated() {
        return barrierCount;
    }
}
