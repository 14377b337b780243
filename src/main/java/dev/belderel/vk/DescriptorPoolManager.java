package dev.belderel.vk;

import dev.belderel.Belderel;

import java.nio.LongBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkDevice;

/**
 * Per-submit descriptor pool management used to emulate push descriptors: instead of
 * {@code vkCmdPushDescriptorSet}, a descriptor set is allocated from a per-submit descriptor pool
 * and bound with {@code vkCmdBindDescriptorSets}.
 *
 * <h3>Per-submit lifetime</h3>
 * Each submit gets its own logical pool. A pool is reused only after the submit that used it has
 * completed on the GPU.
 *
 * <h3>Block-chain pools</h3>
 * Each logical pool owns a chain of fixed-size blocks. Blocks are created lazily when the current
 * block is exhausted and are kept (and reset) when the pool is reused by a later submit.
 *
 * <h3>Free list</h3>
 * Once its submit completes, a whole logical pool returns to the free list and is reused instead of
 * being destroyed and recreated. Individual descriptor sets are never freed, only whole pools reset.
 */
public final class DescriptorPoolManager {

    /** Sets per block. */
    private static final int SETS_PER_BLOCK = 2048;
    /** Uniform buffer descriptors per block. */
    private static final int UNIFORM_BUFFERS_PER_BLOCK = 4096;
    /** Combined image sampler descriptors per block. */
    private static final int SAMPLERS_PER_BLOCK = 4096;
    /** Uniform texel buffer descriptors per block. */
    private static final int TEXEL_BUFFERS_PER_BLOCK = 4096;

    private final VkDevice device;

    /** Pools whose submits have completed, ready for reuse. */
    private final Deque<Pool> free = new ArrayDeque<>();
    /** Pools whose submits the GPU has not yet confirmed complete. */
    private final List<Pool> inFlight = new ArrayList<>();
    /** The pool currently being allocated from. */
    private Pool current;

    private long setsAllocated;
    private long poolsCreated;
    private boolean loggedFirstUse;

    public DescriptorPoolManager(VkDevice device) {
        this.device = device;
    }

    /** Submit index of the pool currently being allocated from, or {@link Long#MIN_VALUE} when idle. */
    public long currentSubmitIndex() {
        // Long.MIN_VALUE means no pool has been started yet, or destroy has run.
        return current == null ? Long.MIN_VALUE : current.submitIndex;
    }

    /**
     * Begin a pool for submit {@code submitIndex}. Pools of submits before {@code completedIndex} are
     * returned to the free list first. If the current pool belongs to another submit, it becomes
     * in-flight and a free (or new) pool is taken, with all of its blocks reset.
     */
    public void beginSubmit(long submitIndex, long completedIndex) {
        // Recycling first lets a pool whose submit just completed be taken for this submit instead
        // of creating a new one.
        recycle(completedIndex);
        // Repeated calls with the same submit index keep allocating from the current pool without
        // resetting it.
        if (current == null || current.submitIndex != submitIndex) {
            // The outgoing pool may still be in use by the GPU, so it waits in inFlight until a
            // completed index covers its submit and the next one (see recycle).
            if (current != null) inFlight.add(current);
            // push and pop make the free list LIFO, so the most recently completed pool is reused
            // first.
            current = free.isEmpty() ? new Pool() : free.pop();
            current.submitIndex = submitIndex;
            current.currentBlock = current.blocks.isEmpty() ? -1 : 0;
            current.setsUsedInCurrentBlock = 0;
            // Reset every block we carry so they start empty for this submit.
            if (!current.blocks.isEmpty()) {
                for (long block : current.blocks) {
                    VK10.vkResetDescriptorPool(device, block, 0);
                }
                StutterLog.notePoolReset(current.blocks.size());
                current.currentBlock = 0;
            }
        }
    }

    /**
     * Move every in-flight pool whose submit index is below {@code completedIndex} to the free list.
     * A pool also holds the sets of the first render pass recorded after its submit, since the next
     * pool is begun only when that pass ends, so it waits for the next submit to complete too.
     */
    private void recycle(long completedIndex) {
        // Iterating backwards keeps remove(i) from skipping the element that shifts into slot i.
        for (int i = inFlight.size() - 1; i >= 0; i--) {
            Pool p = inFlight.get(i);
            if (p.submitIndex < completedIndex) {
                inFlight.remove(i);
                free.push(p);
            }
        }
    }

    /**
     * Allocate one descriptor set with the given layout from the current submit window.
     * Returns a descriptor set handle, or 0 on failure.
     */
    public long allocate(long layout) {
        // Starts implicitly as submit 0. A completedIndex of -1 recycles nothing.
        if (current == null) beginSubmit(0, -1);
        // Counting sets cannot detect per-type exhaustion; that case is caught by the error check
        // below.
        if (current.currentBlock < 0 || current.setsUsedInCurrentBlock >= SETS_PER_BLOCK) {
            if (!advanceBlock()) return 0L;
        }
        long block = current.blocks.get(current.currentBlock);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkDescriptorSetAllocateInfo info = VkDescriptorSetAllocateInfo.calloc(stack)
                    .sType$Default()
                    .descriptorPool(block)
                    .pSetLayouts(stack.longs(layout));
            LongBuffer result = stack.mallocLong(1);
            int err = VK10.vkAllocateDescriptorSets(device, info, result);
            // Per-type limits can run out before maxSets. A layout with 3 uniform buffers exhausts
            // the block's 4096 after 1365 sets, short of 2048. Only one retry is made; a second
            // failure is logged and returns 0.
            if (err == VK11.VK_ERROR_OUT_OF_POOL_MEMORY || err == VK10.VK_ERROR_FRAGMENTED_POOL) {
                // Block exhausted: append a fresh one and retry once.
                if (!advanceBlock()) return 0L;
                block = current.blocks.get(current.currentBlock);
                info.descriptorPool(block);
                err = VK10.vkAllocateDescriptorSets(device, info, result);
            }
            if (err != VK10.VK_SUCCESS) {
                Belderel.LOGGER.error("[Belderel] vkAllocateDescriptorSets failed (code={}, layout=0x{})",
                        err, Long.toHexString(layout));
                return 0L;
            }
            // Counted only on success, so the count tracks sets actually taken from the block.
            current.setsUsedInCurrentBlock++;
            setsAllocated++;
            if (!loggedFirstUse) {
                loggedFirstUse = true;
                Belderel.LOGGER.info("[Belderel] push-descriptor emulation active (descriptor pool "
                        + "+ vkCmdBindDescriptorSets)");
            }
            return result.get(0);
        } catch (Throwable t) {
            Belderel.LOGGER.error("[Belderel] Descriptor allocation failed", t);
            return 0L;
        }
    }

    /**
     * Advance to the next block in the chain, creating one if needed. Returns false if a new block
     * could not be created.
     */
    private boolean advanceBlock() {
        int next = current.currentBlock + 1;
        // A pool reused from the free list walks its existing, already reset blocks before any new
        // block is created.
        if (next >= current.blocks.size()) {
            long block = createBlock();
            if (block == 0L) return false;
            current.blocks.add(block);
        }
        current.currentBlock = next;
        current.setsUsedInCurrentBlock = 0;
        return true;
    }

    private long createBlock() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Only these three descriptor types are provided. A layout using any other type fails
            // in vkAllocateDescriptorSets, and allocate returns 0.
            VkDescriptorPoolSize.Buffer sizes = VkDescriptorPoolSize.calloc(3, stack);
            sizes.get(0).type(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER).descriptorCount(UNIFORM_BUFFERS_PER_BLOCK);
            sizes.get(1).type(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER).descriptorCount(SAMPLERS_PER_BLOCK);
            sizes.get(2).type(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER).descriptorCount(TEXEL_BUFFERS_PER_BLOCK);

            // Flags are left zero, with no free-descriptor-set bit, so sets cannot be freed one by
            // one; blocks are only reset whole.
            VkDescriptorPoolCreateInfo info = VkDescriptorPoolCreateInfo.calloc(stack)
                    .sType$Default()
                    .maxSets(SETS_PER_BLOCK)
                    .pPoolSizes(sizes);
            LongBuffer result = stack.mallocLong(1);
            int err = VK10.vkCreateDescriptorPool(device, info, null, result);
            if (err != VK10.VK_SUCCESS) {
                Belderel.LOGGER.error("[Belderel] vkCreateDescriptorPool failed: {}", err);
                return 0L;
            }
            poolsCreated++;
            StutterLog.notePoolCreate();
            return result.get(0);
        } catch (Throwable t) {
            Belderel.LOGGER.error("[Belderel] Descriptor pool creation failed", t);
            return 0L;
        }
    }

    /** Destroy every chain, after the device is idle. */
    public void destroy() {
        // Gathers the current, in-flight and free pools so every block is destroyed. The device
        // must be idle because in-flight blocks are destroyed too.
        List<Pool> all = new ArrayList<>(inFlight);
        all.addAll(free);
        if (current != null) all.add(current);
        for (Pool p : all) {
            for (long b : p.blocks) {
                // A failure on one block is swallowed so the remaining blocks are still destroyed.
                try {
                    VK10.vkDestroyDescriptorPool(device, b, null);
                } catch (Throwable ignored) {}
            }
        }
        inFlight.clear();
        free.clear();
        current = null;
    }

    public long setsAllocated() { return setsAllocated; }
    public long poolsCreated() { return poolsCreated; }

    /**
     * A logical descriptor pool: a chain of fixed-size blocks tied to one submit. Blocks are created
     * lazily and reused across submits.
     */
    private static final class Pool {
        /** Block handles in allocation order, block 0 is used first each submit. */
        final List<Long> blocks = new ArrayList<>();
        /**
         * Stays -1 until beginSubmit assigns a submit.
         */
        long submitIndex = -1;
        int setsUsedInCurrentBlock;
        /** Index into {@link #blocks} currently being allocated from for the owning submit. -1 if none. */
        int currentBlock = -1;
    }
}
