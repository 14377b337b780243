package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;

/** Stand-in for Minecraft's command pool (not part of the mod): one primary command buffer, reset per submit. */
public class VulkanCommandPool implements Destroyable {
    private final VulkanDevice device;
    private final long pool;
    private final VkCommandBuffer commandBuffer;

    public VulkanCommandPool(VulkanDevice device, VulkanQueue queue) {
        this.device = device;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer handle = stack.mallocLong(1);
            VulkanBackend.check(vkCreateCommandPool(device.vkDevice(), VkCommandPoolCreateInfo.calloc(stack).sType$Default()
                    .queueFamilyIndex(queue.familyIndex()), null, handle), "vkCreateCommandPool");
            pool = handle.get(0);
            PointerBuffer buffer = stack.mallocPointer(1);
            vkAllocateCommandBuffers(device.vkDevice(), VkCommandBufferAllocateInfo.calloc(stack).sType$Default()
                    .commandPool(pool).level(VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1), buffer);
            commandBuffer = new VkCommandBuffer(buffer.get(0), device.vkDevice());
        }
    }

    /** Resets the pool (its last submit must have completed) and begins recording its command buffer. */
    VkCommandBuffer begin() {
        vkResetCommandPool(device.vkDevice(), pool, 0);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            vkBeginCommandBuffer(commandBuffer, VkCommandBufferBeginInfo.calloc(stack).sType$Default()
                    .flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT));
        }
        return commandBuffer;
    }

    @Override
    public void destroy() {
        vkDestroyCommandPool(device.vkDevice(), pool, null);
    }
}
