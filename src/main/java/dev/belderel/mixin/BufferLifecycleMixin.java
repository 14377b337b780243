package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;

import dev.belderel.vk.PushDescriptorEmulation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the push-descriptor emulation about a buffer before it is destroyed, so descriptors
 * referring to it can be evicted.
 */
@Mixin(VulkanGpuBuffer.Direct.class)
public abstract class BufferLifecycleMixin {

	/**
	 * Runs at HEAD so the buffer handle is reported before the stock destroy runs.
	 */
	@Inject(method = "destroy", at = @At("HEAD"), require = 0)
	private void belderel$evictDescriptors(CallbackInfo ci) {
		// Casting through Object is how a mixin reaches the target type it is merged into.
		VulkanGpuBuffer self = (VulkanGpuBuffer)(Object) this;
		PushDescriptorEmulation.onResourceDestroyed(self.vkBuffer());
	}
}
