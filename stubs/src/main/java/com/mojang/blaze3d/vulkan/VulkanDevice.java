package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import java.nio.LongBuffer;
import java.util.function.Consumer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkSubmitInfo;

/** Stand-in for Minecraft's Vulkan device (not part of the mod): the device, its graphics queue and memory. */
public class VulkanDevice {
    private final VkInstance instance;
    private final VkDevice device;
    private final VulkanQueue graphicsQueue;

    public VulkanDevice(VkInstance instance, VkDevice device, int queueFamily) {
        this.instance = instance;
        this.device = device;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer queue = stack.mallocPointer(1);
            vkGetDeviceQueue(device, queueFamily, 0, queue);
            this.graphicsQueue = new VulkanQueue(new VkQueue(queue.get(0), device), queueFamily);
        }
    }

    public VkDevice vkDevice() {
        return device;
    }

    public VulkanQueue graphicsQueue() {
        return graphicsQueue;
    }

    /** Allocates memory for the requirements, of a type with all the given property flags. */
    long allocate(VkMemoryRequirements requirements, int properties) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPhysicalDeviceMemoryProperties memory = VkPhysicalDeviceMemoryProperties.malloc(stack);
            vkGetPhysicalDeviceMemoryProperties(device.getPhysicalDevice(), memory);
            for (int i = 0; i < memory.memoryTypeCount(); i++) {
                if ((requirements.memoryTypeBits() & (1 << i)) != 0
                        && (memory.memoryTypes(i).propertyFlags() & properties) == properties) {
                    VkMemoryAllocateInfo info = VkMemoryAllocateInfo.calloc(stack).sType$Default()
                            .allocationSize(requirements.size()).memoryTypeIndex(i);
                    LongBuffer handle = stack.mallocLong(1);
                    VulkanBackend.check(vkAllocateMemory(device, info, null, handle), "vkAllocateMemory");
                    return handle.get(0);
                }
            }
            throw new IllegalStateException("No memory type with properties 0x" + Integer.toHexString(properties));
        }
    }

    /** Records commands into a one-off command pool's buffer and waits until the queue has run them. */
    void submitNow(Consumer<VkCommandBuffer> commands) {
        VulkanCommandPool pool = new VulkanCommandPool(this, graphicsQueue);
        VkCommandBuffer cmd = pool.begin();
        commands.accept(cmd);
        vkEndCommandBuffer(cmd);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VulkanBackend.check(vkQueueSubmit(graphicsQueue.vkQueue(),
                    VkSubmitInfo.calloc(stack).sType$Default().pCommandBuffers(stack.pointers(cmd)), VK_NULL_HANDLE), "vkQueueSubmit");
        }
        vkQueueWaitIdle(graphicsQueue.vkQueue());
        pool.destroy();
    }

    public void close() {
        vkDeviceWaitIdle(device);
        vkDestroyDevice(device, null);
        vkDestroyInstance(instance, null);
    }
}
