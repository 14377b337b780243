/*
 * Builds a push-descriptor set layout holding uniform buffers at bindings 0 to n-1, each visible
 * to the vertex and fragment stages; destroy frees it on the device that created it.
 */
package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;

/** Stand-in for Minecraft's bind group layout (not part of the mod): a push-descriptor set layout. */
public class VulkanBindGroupLayout implements Destroyable {
    private final VulkanDevice device;
    private final long handle;

    private VulkanBindGroupLayout(VulkanDevice device, long handle) {
        this.device = device;
        this.handle = handle;
    }

    /** A layout with one uniform buffer per binding, for the vertex and fragment stages. */
    public static VulkanBindGroupLayout create(VulkanDevice device, int uniformBuffers) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkDescriptorSetLayoutBinding.Buffer bindings = VkDescriptorSetLayoutBinding.calloc(uniformBuffers, stack);
            for (int i = 0; i < uniformBuffers; i++) {
                bindings.get(i).binding(i).descriptorType(VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER).descriptorCount(1)
                        .stageFlags(VK_SHADER_STAGE_VERTEX_BIT | VK_SHADER_STAGE_FRAGMENT_BIT);
            }
            VkDescriptorSetLayoutCreateInfo info = VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default()
                    .flags(KHRPushDescriptor.VK_DESCRIPTOR_SET_LAYOUT_CREATE_PUSH_DESCRIPTOR_BIT_KHR)
                    .pBindings(bindings);
            LongBuffer handle = stack.mallocLong(1);
            VulkanBackend.check(vkCreateDescriptorSetLayout(device.vkDevice(), info, null, handle), "vkCreateDescriptorSetLayout");
            return new VulkanBindGroupLayout(device, handle.get(0));
        }
    }

    public long handle() {
        return handle;
    }

    @Override
    public void destroy() {
        vkDestroyDescriptorSetLayout(device.vkDevice(), handle, null);
    }
}
