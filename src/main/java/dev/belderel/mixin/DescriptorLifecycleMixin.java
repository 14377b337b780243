/*
 * Keeps push-descriptor pools and deferred destroys in step with VulkanCommandEncoder's submit
 * counters, which it reads through the shadowed fields.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import dev.belderel.vk.DynamicRenderingEmulation;
import dev.belderel.vk.Emulation;
import dev.belderel.vk.PushDescriptorEmulation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanCommandEncoder.class)
public abstract class DescriptorLifecycleMixin {
	@Shadow private long currentSubmitIndex;
	@Shadow private long completedSubmitIndex;

	/**
	 * At the head of submit, both indices still hold the values they had before the stock body
	 * runs.
	 */
	@Inject(method = "submit", at = @At("HEAD"), require = 0)
	private void belderel$advancePools(CallbackInfo ci) {
		if (Emulation.isExtensionEmulated("VK_KHR_push_descriptor")) {
			PushDescriptorEmulation.beginSubmit(currentSubmitIndex, completedSubmitIndex);
		}
	}

	/**
	 * A render pass submission advances the pools the same way, and only while
	 * VK_KHR_push_descriptor is emulated.
	 */
	@Inject(method = "submitRenderPass", at = @At("HEAD"), require = 0)
	private void belderel$advancePoolsRenderPass(CallbackInfo ci) {
		if (Emulation.isExtensionEmulated("VK_KHR_push_descriptor")) {
			PushDescriptorEmulation.beginSubmit(currentSubmitIndex, completedSubmitIndex);
		}
	}

	/**
	 * Runs at RETURN, so completedSubmitIndex reflects whatever submit updated. This drain does
	 * not depend on push-descriptor emulation.
	 */
	@Inject(method = "submit", at = @At("RETURN"), require = 0)
	private void belderel$drainDeferredDestroys(CallbackInfo ci) {
		DynamicRenderingEmulation.drainPendingDestroys(completedSubmitIndex);
	}
}
