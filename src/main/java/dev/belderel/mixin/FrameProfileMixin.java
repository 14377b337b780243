/*
 * Times frames on the surface: a frame opens at the head of acquireNextTexture and closes when
 * present returns. The acquire itself is timed in between.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanGpuSurface;

import dev.belderel.vk.FrameProfiler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanGpuSurface.class)
public abstract class FrameProfileMixin {

	/**
	 * Start time in nanoseconds, kept per surface, set at the head of acquire and passed to
	 * FrameProfiler when acquire returns.
	 */
	private long belderel$acquireStart;

	@Inject(method = "acquireNextTexture", at = @At("HEAD"), require = 0)
	private void belderel$beginFrame(CallbackInfo ci) {
		FrameProfiler.beginFrame();
		belderel$acquireStart = System.nanoTime();
	}

	@Inject(method = "acquireNextTexture", at = @At("RETURN"), require = 0)
	private void belderel$endAcquire(CallbackInfo ci) {
		FrameProfiler.addAcquire(belderel$acquireStart);
	}

	@Inject(method = "present", at = @At("RETURN"), require = 0)
	private void belderel$endFrame(CallbackInfo ci) {
		FrameProfiler.endFrame();
	}
}
