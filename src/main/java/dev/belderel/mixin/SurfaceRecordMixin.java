/*
 * Tells BarrierCoalescer at the start of the surface's blit, acquire and present calls that a
 * command is being recorded. On surface configure it resets BarrierCoalescer and invalidates the
 * DynamicRenderingEmulation and PushDescriptorEmulation caches. Every hook runs at method HEAD,
 * before the surface's own work, and require = 0 lets a missing target be skipped.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanGpuSurface;

import dev.belderel.vk.BarrierCoalescer;
import dev.belderel.vk.DynamicRenderingEmulation;
import dev.belderel.vk.PushDescriptorEmulation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanGpuSurface.class)
public abstract class SurfaceRecordMixin {

    @Inject(method = "blitFromTexture", at = @At("HEAD"), require = 0)
    private void belderel$blitRecorded(CallbackInfo ci) {
        BarrierCoalescer.commandRecorded();
    }

    @Inject(method = "acquireNextTexture", at = @At("HEAD"), require = 0)
    private void belderel$acquireRecorded(CallbackInfo ci) {
        BarrierCoalescer.commandRecorded();
    }

    @Inject(method = "present", at = @At("HEAD"), require = 0)
    private void belderel$presentRecorded(CallbackInfo ci) {
        BarrierCoalescer.commandRecorded();
    }

    @Inject(method = "configure", at = @At("HEAD"), require = 0)
    private void belderel$swapchainReset(CallbackInfo ci) {
        // Configure resets the coalescer and invalidates both emulation caches in one place,
        // before the surface's own configure code runs.
        BarrierCoalescer.reset();
        DynamicRenderingEmulation.invalidateAll();
        PushDescriptorEmulation.invalidateCaches();
    }
}
