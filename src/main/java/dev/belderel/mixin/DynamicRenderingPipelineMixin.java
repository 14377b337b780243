/*
 * Redirects the vkCreateGraphicsPipelines call in VulkanRenderPipeline's constructor to
 * DynamicRenderingEmulation. Every argument is passed through, and the result code is returned in
 * place of the game's own call.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;

import dev.belderel.vk.DynamicRenderingEmulation;

import java.nio.LongBuffer;

import org.lwjgl.vulkan.VkAllocationCallbacks;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Creates pipelines through DynamicRenderingEmulation, which substitutes a render pass when
 * VK_KHR_dynamic_rendering is emulated and supplies the pipeline cache.
 */
@Mixin(VulkanRenderPipeline.class)
public abstract class DynamicRenderingPipelineMixin {

	/**
	 * With require = 0, a missing call site is not an error, and the game's own call then runs.
	 */
	@Redirect(method = "<init>",
		at = @At(value = "INVOKE",
			target = "Lorg/lwjgl/vulkan/VK10;vkCreateGraphicsPipelines(Lorg/lwjgl/vulkan/VkDevice;JLorg/lwjgl/vulkan/VkGraphicsPipelineCreateInfo$Buffer;Lorg/lwjgl/vulkan/VkAllocationCallbacks;Ljava/nio/LongBuffer;)I"),
		require = 0)
	private int belderel$createGraphicsPipelines(VkDevice device, long cache, VkGraphicsPipelineCreateInfo.Buffer infos,
			VkAllocationCallbacks allocator, LongBuffer pipelines) {
		// The returned VkResult goes back to the constructor, which treats it as the result of its
		// own call.
		return DynamicRenderingEmulation.createGraphicsPipelines(device, cache, infos, allocator, pipelines);
	}
}
