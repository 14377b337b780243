package dev.belderel.mixin;

import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import dev.belderel.vk.DynamicRenderingEmulation;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkRenderingInfo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the encoder's render-pass begin and end through DynamicRenderingEmulation, which records a classic
 * render pass when VK_KHR_dynamic_rendering is emulated.
 */
@Mixin(VulkanCommandEncoder.class)
public abstract class DynamicRenderingMixin {

	/**
	 * Stashed at HEAD, so the attachment formats are known when the begin below arrives.
	 */
	@Inject(method = "createRenderPass", at = @At("HEAD"), require = 0)
	private void belderel$stashDescriptor(RenderPassDescriptor descriptor, CallbackInfoReturnable<?> cir) {
		DynamicRenderingEmulation.stashDescriptor(descriptor);
	}

	@Redirect(method = "createRenderPass",
		at = @At(value = "INVOKE",
			target = "Lorg/lwjgl/vulkan/KHRDynamicRendering;vkCmdBeginRenderingKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/vulkan/VkRenderingInfo;)V"),
		require = 0)
	private void belderel$beginRendering(VkCommandBuffer cmd, VkRenderingInfo info) {
		DynamicRenderingEmulation.beginRendering(cmd, info);
	}

	@Redirect(method = "submitRenderPass",
		at = @At(value = "INVOKE",
			target = "Lorg/lwjgl/vulkan/KHRDynamicRendering;vkCmdEndRenderingKHR(Lorg/lwjgl/vulkan/VkCommandBuffer;)V"),
		require = 0)
	private void belderel$endRendering(VkCommandBuffer cmd) {
		DynamicRenderingEmulation.endRendering(cmd);
	}
}
