package com.mojang.blaze3d.vulkan;

import static org.lwjgl.util.shaderc.Shaderc.*;
import static org.lwjgl.vulkan.VK10.*;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkPipelineColorBlendAttachmentState;
import org.lwjgl.vulkan.VkPipelineColorBlendStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDynamicStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineInputAssemblyStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPipelineMultisampleStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineRasterizationStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineRenderingCreateInfoKHR;
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo;
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineViewportStateCreateInfo;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;

/**
 * Stand-in for Minecraft's Vulkan pipeline (not part of the mod): GLSL compiled with shaderc, a push-descriptor
 * set 0 of uniform buffers, one colour attachment described through VkPipelineRenderingCreateInfoKHR.
 */
public class VulkanRenderPipeline implements Destroyable {
    private final VulkanDevice device;
    private final VulkanBindGroupLayout layout;
    private final long descriptorSetLayout;
    private final long pipelineLayout;
    private final long pipeline;

    public VulkanRenderPipeline(VulkanDevice device, String vertexGlsl, String fragmentGlsl, int uniformBuffers, int colorFormat) {
        this.device = device;
        this.layout = VulkanBindGroupLayout.create(device, uniformBuffers);
        this.descriptorSetLayout = layout.handle();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer handle = stack.mallocLong(1);
            VulkanBackend.check(vkCreatePipelineLayout(device.vkDevice(), VkPipelineLayoutCreateInfo.calloc(stack)
                    .sType$Default().pSetLayouts(stack.longs(descriptorSetLayout)), null, handle), "vkCreatePipelineLayout");
            pipelineLayout = handle.get(0);
            long vertex = shaderModule(vertexGlsl, shaderc_vertex_shader);
            long fragment = shaderModule(fragmentGlsl, shaderc_fragment_shader);
            VkPipelineShaderStageCreateInfo.Buffer stages = VkPipelineShaderStageCreateInfo.calloc(2, stack);
            stages.get(0).sType$Default().stage(VK_SHADER_STAGE_VERTEX_BIT).module(vertex).pName(stack.UTF8("main"));
            stages.get(1).sType$Default().stage(VK_SHADER_STAGE_FRAGMENT_BIT).module(fragment).pName(stack.UTF8("main"));
            VkPipelineRenderingCreateInfoKHR rendering = VkPipelineRenderingCreateInfoKHR.calloc(stack).sType$Default()
                    .colorAttachmentCount(1).pColorAttachmentFormats(stack.ints(colorFormat));
            VkGraphicsPipelineCreateInfo.Buffer info = VkGraphicsPipelineCreateInfo.calloc(1, stack).sType$Default()
                    .pNext(rendering.address())
                    .pStages(stages)
                    .pVertexInputState(VkPipelineVertexInputStateCreateInfo.calloc(stack).sType$Default())
                    .pInputAssemblyState(VkPipelineInputAssemblyStateCreateInfo.calloc(stack).sType$Default()
                            .topology(VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST))
                    .pViewportState(VkPipelineViewportStateCreateInfo.calloc(stack).sType$Default()
                            .viewportCount(1).scissorCount(1))
                    .pRasterizationState(VkPipelineRasterizationStateCreateInfo.calloc(stack).sType$Default()
                            .polygonMode(VK_POLYGON_MODE_FILL).cullMode(VK_CULL_MODE_NONE).lineWidth(1f))
                    .pMultisampleState(VkPipelineMultisampleStateCreateInfo.calloc(stack).sType$Default()
                            .rasterizationSamples(VK_SAMPLE_COUNT_1_BIT))
                    .pColorBlendState(VkPipelineColorBlendStateCreateInfo.calloc(stack).sType$Default()
                            .pAttachments(VkPipelineColorBlendAttachmentState.calloc(1, stack).colorWriteMask(0xF)))
                    .pDynamicState(VkPipelineDynamicStateCreateInfo.calloc(stack).sType$Default()
                            .pDynamicStates(stack.ints(VK_DYNAMIC_STATE_VIEWPORT, VK_DYNAMIC_STATE_SCISSOR)))
                    .layout(pipelineLayout);
            VulkanBackend.check(vkCreateGraphicsPipelines(device.vkDevice(), VK_NULL_HANDLE, info, null, handle),
                    "vkCreateGraphicsPipelines");
            pipeline = handle.get(0);
            vkDestroyShaderModule(device.vkDevice(), vertex, null);
            vkDestroyShaderModule(device.vkDevice(), fragment, null);
        }
    }

    private long shaderModule(String glsl, int kind) {
        long compiler = shaderc_compiler_initialize();
        long result = shaderc_compile_into_spv(compiler, glsl, kind, "pipeline", "main", 0L);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            if (shaderc_result_get_compilation_status(result) != shaderc_compilation_status_success) {
                throw new IllegalStateException("Shader compilation failed: " + shaderc_result_get_error_message(result));
            }
            ByteBuffer spirv = shaderc_result_get_bytes(result);
            LongBuffer handle = stack.mallocLong(1);
            VulkanBackend.check(vkCreateShaderModule(device.vkDevice(), VkShaderModuleCreateInfo.calloc(stack)
                    .sType$Default().pCode(spirv), null, handle), "vkCreateShaderModule");
            return handle.get(0);
        } finally {
            shaderc_result_release(result);
            shaderc_compiler_release(compiler);
        }
    }

    /** The layout of descriptor set 0. */
    public VulkanBindGroupLayout layout() {
        return layout;
    }

    long pipelineLayout() {
        return pipelineLayout;
    }

    long vkPipeline() {
        return pipeline;
    }

    @Override
    public void destroy() {
        vkDestroyPipeline(device.vkDevice(), pipeline, null);
        vkDestroyPipelineLayout(device.vkDevice(), pipelineLayout, null);
        layout.destroy();
    }
}
