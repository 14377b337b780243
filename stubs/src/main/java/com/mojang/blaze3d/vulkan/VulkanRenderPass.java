package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.buffers.GpuBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.KHRSynchronization2;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

/** Stand-in for Minecraft's Vulkan render pass (not part of the mod): records into the encoder's command buffer. */
public class VulkanRenderPass implements AutoCloseable {
    private final VulkanCommandEncoder encoder;
    private final VkCommandBuffer commandBuffer;
    protected VulkanRenderPipeline pipeline;

    VulkanRenderPass(VulkanCommandEncoder encoder, VkCommandBuffer commandBuffer) {
        this.encoder = encoder;
        this.commandBuffer = commandBuffer;
    }

    public void setPipeline(VulkanRenderPipeline pipeline) {
        this.pipeline = pipeline;
        vkCmdBindPipeline(commandBuffer, VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline.vkPipeline());
    }

    /** Binds the buffers, one per binding, to set 0 of the bound pipeline. */
    public void pushDescriptors(GpuBuffer... uniforms) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkWriteDescriptorSet.Buffer writes = VkWriteDescriptorSet.calloc(uniforms.length, stack);
            for (int i = 0; i < uniforms.length; i++) {
                writes.get(i).sType$Default().dstBinding(i).descriptorCount(1)
                        .descriptorType(VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER)
                        .pBufferInfo(VkDescriptorBufferInfo.calloc(1, stack)
                                .buffer(((VulkanGpuBuffer) uniforms[i]).vkBuffer()).range(VK_WHOLE_SIZE));
            }
            KHRPushDescriptor.vkCmdPushDescriptorSetKHR(commandBuffer, VK_PIPELINE_BIND_POINT_GRAPHICS,
                    pipeline.pipelineLayout(), 0, writes);
        }
    }

    public void drawIndirect(GpuBuffer commands, long offset, int drawCount, int stride) {
        VK12.vkCmdDrawIndirect(commandBuffer, ((VulkanGpuBuffer) commands).vkBuffer(), offset, drawCount, stride);
    }

    public void drawIndexedIndirect(GpuBuffer commands, long offset, int drawCount, int stride) {
        VK12.vkCmdDrawIndexedIndirect(commandBuffer, ((VulkanGpuBuffer) commands).vkBuffer(), offset, drawCount, stride);
    }

    /** Writes the pass's timestamp (the second query of the frame) once colour output is done. */
    public void writeTimestamp() {
        KHRSynchronization2.vkCmdWriteTimestamp2KHR(commandBuffer, VK13.VK_PIPELINE_STAGE_2_COLOR_ATTACHMENT_OUTPUT_BIT,
                encoder.queryPool(), encoder.frameQuery() + 1);
    }

    @Override
    public void close() {
        encoder.submitRenderPass();
    }
}
