/*
 * Measures how long awaitSubmitCompletion blocks and reports it to FrameProfiler as GPU wait time.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import dev.belderel.vk.FrameProfiler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanCommandEncoder.class)
public abstract class GpuWaitProfileMixin {

	/**
	 * Start time in nanoseconds, stored per encoder between the head and return injectors.
	 */
	private long belderel$waitStart;

	@Inject(method = "awaitSubmitCompletion", at = @At("HEAD"), require = 0)
	private void belderel$beginWait(long index, long timeoutNs, CallbackInfoReturnable<Boolean> cir) {
		belderel$waitStart = System.nanoTime();
	}

	/**
	 * Both handlers list the target's index and timeout parameters before the callback, as Mixin
	 * allows; neither handler uses them.
	 */
	@Inject(method = "awaitSubmitCompletion", at = @At("RETURN"), require = 0)
	private void belderel$endWait(long index, long timeoutNs, CallbackInfoReturnable<Boolean> cir) {
		FrameProfiler.addGpuWait(belderel$waitStart);
	}
}
