package dev.belderel.vk;

import dev.belderel.Belderel;

import java.nio.LongBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

/**
 * Owns the pool manager and exposes {@link #pushDescriptorSet}, which stands in
 * for {@code vkCmdPushDescriptorSetKHR}: it allocates a set from the given
 * set layout, writes the descriptors into it and binds it.
 */
public final class PushDescriptorEmulation {

    /**
     * Stays null before init and whenever the device supports push descriptors natively;
     * pushDescriptorSet returns false while it is null.
     */
    private static DescriptorPoolManager pools;
    private static VkDevice device;
    /**
     * Whether the created device exposes {@code vkCmdPushDescriptorSetKHR}
     * natively. When {@code true}, {@link #init} creates no pool manager.
     */
    private static boolean nativeAvailable;
    /**
     * Maps a set layout plus its exact writes to a set already written with them, so a repeated
     * push can rebind instead of allocating.
     */
    private static final DescriptorCache cache = new DescriptorCache();

    /** Layout handles registered through {@link #markAllocatable}. */
    private static final Map<Long, Boolean> allocatableLayouts = new ConcurrentHashMap<>();

    /**
     * Counts successful pushes, including cache hits whose bind was skipped.
     */
    private static long pushCount;
    /**
     * Each warned flag keeps its error to one log line; nothing in this class resets them,
     * including shutdown.
     */
    private static boolean warnedNoPool;
    private static boolean warnedAllocFailure;
    private static boolean warnedNoLayout;
    /** Descriptor set allocation failures; each one skips a push. */
    private static long allocFailures;

    /* The last descriptor set bound (command buffer, pipeline layout, slot, set),
     * used to skip rebinding a cached set that is already bound. */
    private static long boundCmd;
    private static long boundLayout;
    private static long boundSet;   // VkDescriptorSet we bound at this slot
    /**
     * -1 means nothing is recorded, since set indices are never negative.
     */
    private static int boundSlot = -1;
    /** Cache hits whose bind was skipped because the same set was already bound. */
    private static long redundantBindsSkipped;

    /** Records the binding just issued. */
    private static void noteBound(VkCommandBuffer cmd, long layout, int slot, long set) {
        // The command buffer is kept by raw address so a later push compares handles, not wrapper
        // objects.
        boundCmd = cmd.address();
        boundLayout = layout;
        boundSlot = slot;
        boundSet = set;
    }

    /** Forgets the recorded binding. */
    private static void clearBound() {
        boundCmd = 0;
        boundLayout = 0;
        boundSet = 0;
        boundSlot = -1;
    }

    private PushDescriptorEmulation() {}

    /**
     * Records the device and, unless it supports push descriptors natively,
     * creates the descriptor-pool manager. An existing pool manager is kept;
     * {@link #shutdown} releases it.
     *
     * @param vkDevice the created device handle
     */
    public static void init(VkDevice vkDevice) {
        device = vkDevice;
        // A null device keeps the previous flag value rather than resetting it.
        if (vkDevice != null) nativeAvailable = vkDevice.getCapabilities().vkCmdPushDescriptorSetKHR != 0L;
        if (nativeAvailable) {
            if (pools == null) {
                Belderel.LOGGER.info("[Belderel] VK_KHR_push_descriptor available natively on the created device; passing through (no pool emulation)");
            }
            return;
        }
        // A repeated init keeps the existing manager, so sets it already handed out stay valid.
        if (pools == null) {
            pools = new DescriptorPoolManager(vkDevice);
            Belderel.LOGGER.info("[Belderel] Descriptor pool manager initialised");
        }
    }

    /**
     * Returns whether the device natively supports
     * {@code VK_KHR_push_descriptor}.
     */
    public static boolean nativePushDescriptorAvailable() { return nativeAvailable; }

    /**
     * Waits for the device to go idle, logs the session statistics and destroys
     * the pool manager, then clears the caches. Safe to call multiple times.
     */
    public static void shutdown() {
        if (pools != null) {
            try {
                // Waiting for idle first means no in-flight work still uses a descriptor set when
                // its pool is destroyed.
                if (device != null) VK10.vkDeviceWaitIdle(device);
            } catch (Throwable ignored) {
                // The pools are destroyed below regardless.
            }
            Belderel.LOGGER.info("[Belderel] {}", cache.stats());
            Belderel.LOGGER.info("[Belderel] descriptor binds: {} pushes, {} redundant binds skipped, {} allocation failure(s)", pushCount, redundantBindsSkipped, allocFailures);
            pools.destroy();
            pools = null;
        }
        cache.invalidate();
        allocatableLayouts.clear();
        // Cleared so the next init queries the device again.
        nativeAvailable = false;
    }

    /**
     * Drops cached descriptor sets and the recorded binding without destroying
     * the pool.
     */
    public static void invalidateCaches() {
        cache.invalidate();
        clearBound();
    }

    /**
     * Drops cache entries that reference {@code handle} and forgets the recorded
     * binding, since a freed handle may be reused for a new object.
     */
    public static void onResourceDestroyed(long handle) {
        cache.invalidateResource(handle);
        clearBound();
    }

    /** Registers a descriptor set layout handle as allocatable. */
    public static void markAllocatable(long layout) {
        allocatableLayouts.put(layout, Boolean.TRUE);
    }

    /**
     * Passes the current submit index and the last completed index to the pool
     * manager.
     *
     * @param submitIndex    value identifying the current submission
     * @param completedIndex value the GPU has most recently completed
     */
    public static void beginSubmit(long submitIndex, long completedIndex) {
        if (pools != null) {
            // Compared before pools.beginSubmit is called with the new index, so it reflects
            // whether the index changed.
            boolean newFrame = pools.currentSubmitIndex() != submitIndex;
            pools.beginSubmit(submitIndex, completedIndex);
            // A new submit index makes previously cached descriptor sets stale.
            if (newFrame) {
                cache.invalidate();
                clearBound();
            }
        }
    }

    /**
     * Emulates {@code vkCmdPushDescriptorSetKHR} by allocating (or reusing a
     * cached) descriptor set, updating it and binding it.
     *
     * @param cmd         command buffer in recording state
     * @param bindPoint   {@code VK10.VK_PIPELINE_BIND_POINT_GRAPHICS} or compute
     * @param pipelineLayout bound pipeline layout
     * @param set         descriptor set index in the layout
     * @param writes      descriptor writes (image/buffer info must be valid until return)
     * @param setLayout   descriptor set layout for the target set; {@code 0} disables allocate-and-bind
     * @return {@code true} if the descriptors were bound
     */
    public static boolean pushDescriptorSet(VkCommandBuffer cmd,
                                            int bindPoint,
                                            long pipelineLayout,
                                            int set,
                                            VkWriteDescriptorSet.Buffer writes,
                                            long setLayout) {
        // Null arguments return before the timer starts, so they are not counted or profiled.
        if (cmd == null || writes == null) return false;
        // The finally block records the elapsed time on every later return, including early
        // failures.
        long start = System.nanoTime();
        try {
            if (pools == null) {
                if (!warnedNoPool) {
                    warnedNoPool = true;
                    Belderel.LOGGER.error("[Belderel] Push descriptor called before pool init — descriptors will be missing this frame");
                }
                return false;
            }
            if (setLayout == 0L) {
                if (!warnedNoLayout) {
                    warnedNoLayout = true;
                    // The write types are gathered only for the single logged error, to show which
                    // object lacked a layout.
                    StringBuilder types = new StringBuilder();
                    for (int i = 0; i < writes.remaining(); i++) {
                        if (i > 0) types.append(',');
                        types.append(writes.get(i).descriptorType());
                    }
                    Belderel.LOGGER.error("[Belderel] No descriptor set layout available for push emulation (bindPoint={}, set={}, writeTypes=[{}]); descriptors will be missing for this object",
                            bindPoint, set, types);
                }
                return false;
            }

            // Reuse a set already written with the same descriptors, when caching is on.
            long reuse = Belderel.config().cacheDescriptors
                    ? cache.lookup(setLayout, writes) : 0L;
            if (reuse != 0L) {
                // Skip the bind if this exact set is already bound at this slot
                // and layout on this command buffer.
                if (boundSet == reuse && boundSlot == set && boundLayout == pipelineLayout && boundCmd == cmd.address()) {
                    redundantBindsSkipped++;
                    pushCount++;
                    return true;
                }
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    LongBuffer p = stack.longs(reuse);
                    VK10.vkCmdBindDescriptorSets(cmd, bindPoint, pipelineLayout, set, p, null);
                    noteBound(cmd, pipelineLayout, set, reuse);
                    pushCount++;
                }
                return true;
            }

            // Miss (or caching off): allocate a fresh set. A zero handle means the
            // allocation failed, so this push is skipped.
            long freshSet = pools.allocate(setLayout);
            if (freshSet == 0L) {
                if (!warnedAllocFailure) {
                    warnedAllocFailure = true;
                    Belderel.LOGGER.error("[Belderel] Descriptor allocation FAILED (pool exhausted or driver error); skipping push. Affected object will be invisible this frame. bindPoint={} set={} writes={}", bindPoint, set, writes.remaining());
                }
                allocFailures++;
                // Dropping the recorded binding means a later cache hit binds again instead of
                // trusting a binding this call did not make.
                clearBound();
                return false;
            }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                int n = writes.remaining();
                // The copied writes live on the stack frame, which is popped only after
                // vkUpdateDescriptorSets has read them.
                VkWriteDescriptorSet.Buffer updates = VkWriteDescriptorSet.calloc(n, stack);
                for (int i = 0; i < n; i++) {
                    VkWriteDescriptorSet src = writes.get(i);
                    VkWriteDescriptorSet dst = updates.get(i);
                    dst.sType$Default()
                       .dstSet(freshSet)
                       .dstBinding(src.dstBinding())
                       .dstArrayElement(src.dstArrayElement())
                       .descriptorCount(src.descriptorCount())
                       .descriptorType(src.descriptorType());
                    if (src.pBufferInfo() != null) dst.pBufferInfo(src.pBufferInfo());
                    if (src.pImageInfo() != null) {
                        // Combined image sampler, sampled image and storage image writes
                        // get a copy of their image infos with the layout rewritten to GENERAL,
                        // the layout emulated render passes keep every image in and the one
                        // storage images need; other types pass their image infos through
                        // unchanged.
                        int dt = src.descriptorType();
                        int infoCount = src.descriptorCount();
                        // A descriptor count of 0 or less still copies one image info; for
                        // example, a count of 0 copies entry 0 only.
                        if (infoCount <= 0) infoCount = 1;
                        if (dt == VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER
                                || dt == VK10.VK_DESCRIPTOR_TYPE_SAMPLED_IMAGE
                                || dt == VK10.VK_DESCRIPTOR_TYPE_STORAGE_IMAGE) {
                            VkDescriptorImageInfo.Buffer fixed =
                                    VkDescriptorImageInfo.calloc(infoCount, stack);
                            VkDescriptorImageInfo.Buffer origSrc = src.pImageInfo();
                            for (int e = 0; e < infoCount; e++) {
                                VkDescriptorImageInfo s = origSrc.get(e);
                                fixed.get(e)
                                     .sampler(s.sampler())
                                     .imageView(s.imageView())
                                     .imageLayout(VK10.VK_IMAGE_LAYOUT_GENERAL);
                            }
                            dst.pImageInfo(fixed);
                        } else {
                            dst.pImageInfo(src.pImageInfo());
                        }
                    }
                    if (src.pTexelBufferView() != null) dst.pTexelBufferView(src.pTexelBufferView());
                }
                Trace.mark("vkUpdateDescriptorSets", "writes=" + n);
                VK10.vkUpdateDescriptorSets(device, updates, null);

                LongBuffer p = stack.longs(freshSet);
                Trace.mark("vkCmdBindDescriptorSets", "set=" + set);
                VK10.vkCmdBindDescriptorSets(cmd, bindPoint, pipelineLayout, set, p, null);

                // The cache key is the caller's writes, not the rewritten copies, so the next
                // lookup with the same writes finds this set.
                if (Belderel.config().cacheDescriptors) cache.store(setLayout, writes, freshSet);
                noteBound(cmd, pipelineLayout, set, freshSet);
                pushCount++;
                return true;
            } catch (Throwable t) {
                Belderel.LOGGER.error("[Belderel] Push descriptor emulation failed", t);
                return false;
            }
        } finally {
            FrameProfiler.addEmulation(start);
        }
    }

    /** Returns the running emulation push counter. */
    public static long pushCount() { return pushCount; }

    public static long cacheHits() { return cache.hits(); }

    public static long cacheMisses() { return cache.misses(); }

    /** Cache hits whose vkCmdBindDescriptorSets was skipped as redundant. */
    public static long redundantBindsSkipped() { return redundantBindsSkipped; }

    /** Returns the descriptor pool manager, or {@code null} if none exists. */
    public static DescriptorPoolManager pools() { return pools; }
}
