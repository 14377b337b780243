/*
 * Replaces the single VK12 indirect draw call in each of VulkanRenderPass's two indirect draw
 * methods with the matching MultiDrawEmulation method. Command buffer, buffer, offset, draw count
 * and stride are passed unchanged.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import dev.belderel.vk.MultiDrawEmulation;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the render pass's indirect draw calls through {@link MultiDrawEmulation}.
 */
@Mixin(VulkanRenderPass.class)
public abstract class MultiDrawMixin {
	/**
	 * How a drawCount above one is carried out is up to MultiDrawEmulation, which DeviceInitMixin
	 * initializes with the driver's multiDrawIndirect feature.
	 */
	@Redirect(method = "drawIndirect", at = @At(value = "INVOKE",
		target = "Lorg/lwjgl/vulkan/VK12;vkCmdDrawIndirect(Lorg/lwjgl/vulkan/VkCommandBuffer;JJII)V"), require = 0)
	private void belderel$drawIndirect(VkCommandBuffer cmd, long buffer, long offset, int drawCount, int stride) {
		MultiDrawEmulation.drawIndirect(cmd, buffer, offset, drawCount, stride);
	}

	@Redirect(method = "drawIndexedIndirect", at = @At(value = "INVOKE",
		target = "Lorg/lwjgl/vulkan/VK12;vkCmdDrawIndexedIndirect(Lorg/lwjgl/vulkan/VkCommandBuffer;JJII)V"), require = 0)
	private void belderel$drawIndexedIndirect(VkCommandBuffer cmd, long buffer, long offset, int drawCount, int stride) {
		MultiDrawEmulation.drawIndexedIndirect(cmd, buffer, offset, drawCount, stride);
	}
}
