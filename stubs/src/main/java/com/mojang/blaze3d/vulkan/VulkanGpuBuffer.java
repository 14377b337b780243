package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;

/** Stand-in for Minecraft's Vulkan buffer (not part of the mod). */
public abstract class VulkanGpuBuffer extends GpuBuffer implements Destroyable {
    protected final VulkanDevice device;
    private final long buffer;
    protected final long memory;
    private final ByteBuffer mapped;

    protected VulkanGpuBuffer(VulkanDevice device, int usage, long size, boolean hostVisible) {
        super(size);
        this.device = device;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer handle = stack.mallocLong(1);
            VulkanBackend.check(vkCreateBuffer(device.vkDevice(), VkBufferCreateInfo.calloc(stack).sType$Default()
                    .size(size).usage(usage).sharingMode(VK_SHARING_MODE_EXCLUSIVE), null, handle), "vkCreateBuffer");
            buffer = handle.get(0);
            VkMemoryRequirements requirements = VkMemoryRequirements.malloc(stack);
            vkGetBufferMemoryRequirements(device.vkDevice(), buffer, requirements);
            memory = device.allocate(requirements, hostVisible
                    ? VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT
                    : VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT);
            vkBindBufferMemory(device.vkDevice(), buffer, memory, 0);
            if (hostVisible) {
                PointerBuffer pointer = stack.mallocPointer(1);
                vkMapMemory(device.vkDevice(), memory, 0, size, 0, pointer);
                mapped = pointer.getByteBuffer(0, (int) size);
            } else {
                mapped = null;
            }
        }
    }

    public long vkBuffer() {
        return buffer;
    }

    /** The buffer's contents, for a host-visible buffer. */
    public ByteBuffer map() {
        return mapped;
    }

    /** A buffer with its own memory. */
    public static class Direct extends VulkanGpuBuffer {
        public Direct(VulkanDevice device, int usage, long size, boolean hostVisible) {
            super(device, usage, size, hostVisible);
        }

        @Override
        public void destroy() {
            vkDestroyBuffer(device.vkDevice(), vkBuffer(), null);
            vkFreeMemory(device.vkDevice(), memory, null);
        }
    }
}
