package com.mojang.blaze3d.vulkan.init;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.lwjgl.vulkan.VkPhysicalDeviceHostQueryResetFeatures;
import org.lwjgl.vulkan.VkPhysicalDeviceTimelineSemaphoreFeatures;

/**
 * Stand-in for Minecraft's device features (not part of the mod). Each constant reads and writes its flag in a
 * {@code VkPhysicalDeviceFeatures2} chain: core features in the struct itself, the others in the extension
 * struct chained behind it.
 */
public enum VulkanFeature {
    multiDrawIndirect(0, 0, VkPhysicalDeviceFeatures.MULTIDRAWINDIRECT),
    samplerAnisotropy(0, 0, VkPhysicalDeviceFeatures.SAMPLERANISOTROPY),
    timelineSemaphore(VK12.VK_STRUCTURE_TYPE_PHYSICAL_DEVICE_TIMELINE_SEMAPHORE_FEATURES,
            VkPhysicalDeviceTimelineSemaphoreFeatures.SIZEOF, VkPhysicalDeviceTimelineSemaphoreFeatures.TIMELINESEMAPHORE),
    hostQueryReset(VK12.VK_STRUCTURE_TYPE_PHYSICAL_DEVICE_HOST_QUERY_RESET_FEATURES,
            VkPhysicalDeviceHostQueryResetFeatures.SIZEOF, VkPhysicalDeviceHostQueryResetFeatures.HOSTQUERYRESET);

    /** Every Vulkan struct starts with its sType, followed by pNext at this offset. */
    private static final int PNEXT = VkPhysicalDeviceFeatures2.PNEXT;

    private final int sType;
    private final int structSize;
    private final int offset;

    VulkanFeature(int sType, int structSize, int offset) {
        this.sType = sType;
        this.structSize = structSize;
        this.offset = offset;
    }

    public boolean get(VkPhysicalDeviceFeatures2 features) {
        return read(features.address());
    }

    public boolean get(long features) {
        return read(features);
    }

    /** Writes the flag, chaining this feature's struct (allocated on the stack) when the chain lacks it. */
    public void set(VkPhysicalDeviceFeatures2 features, boolean enable, MemoryStack stack) {
        chain(features.address(), stack);
        write(features.address(), enable);
    }

    public void set(long features, boolean enable, MemoryStack stack) {
        chain(features, stack);
        write(features, enable);
    }

    /** Writes the flag; false when the chain has no struct for this feature. */
    public boolean set(VkPhysicalDeviceFeatures2 features, boolean enable) {
        return write(features.address(), enable);
    }

    public boolean set(long features, boolean enable) {
        return write(features, enable);
    }

    private boolean read(long features) {
        long field = field(features);
        return field != 0 && MemoryUtil.memGetInt(field) != 0;
    }

    private boolean write(long features, boolean enable) {
        long field = field(features);
        if (field == 0) {
            return false;
        }
        MemoryUtil.memPutInt(field, enable ? 1 : 0);
        return true;
    }

    private void chain(long features, MemoryStack stack) {
        if (field(features) == 0) {
            long struct = stack.ncalloc(8, structSize, 1);
            MemoryUtil.memPutInt(struct, sType);
            MemoryUtil.memPutAddress(struct + PNEXT, MemoryUtil.memGetAddress(features + PNEXT));
            MemoryUtil.memPutAddress(features + PNEXT, struct);
        }
    }

    /** Address of this feature's flag in the chain starting at {@code features}, or 0 when absent. */
    private long field(long features) {
        if (sType == 0) {
            return features + VkPhysicalDeviceFeatures2.FEATURES + offset;
        }
        for (long p = MemoryUtil.memGetAddress(features + PNEXT); p != 0; p = MemoryUtil.memGetAddress(p + PNEXT)) {
            if (MemoryUtil.memGetInt(p) == sType) {
                return p + offset;
            }
        }
        return 0;
    }
}
