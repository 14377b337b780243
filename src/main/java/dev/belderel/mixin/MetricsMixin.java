/*
 * Calls Metrics.frame() each time present returns normally on a VulkanGpuSurface, so a present
 * that throws is not counted.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanGpuSurface;

import dev.belderel.vk.Metrics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanGpuSurface.class)
public abstract class MetricsMixin {
	@Inject(method = "present", at = @At("RETURN"), require = 0)
	private void belderel$frame(CallbackInfo ci) {
		Metrics.frame();
	}
}
