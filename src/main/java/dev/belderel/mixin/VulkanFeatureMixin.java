/*
 * Patches each VulkanFeature's query and enable methods so that a feature Belderel can emulate
 * reads as supported but is not enabled through set. The two get overloads turn a false result
 * into true. When asked to enable such a feature, the four set overloads either cancel the write
 * or return false before it happens. Only the get overload that takes a VkPhysicalDeviceFeatures2
 * marks the feature in Emulation, and logging is gated by Belderel.markFirstClaim and
 * markFirstBlock. Disable requests and unnamed features pass through unchanged.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.init.VulkanFeature;

import dev.belderel.Belderel;
import dev.belderel.vk.Emulation;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanFeature.class)
public abstract class VulkanFeatureMixin {

    @Inject(method = "get(Lorg/lwjgl/vulkan/VkPhysicalDeviceFeatures2;)Z",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void belderel$claimFeatureSupported(VkPhysicalDeviceFeatures2 f, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) return;
        String name = belderel$name();
        if (name == null || !Belderel.canEmulateFeature(name)) return;
        Emulation.markFeature(name);
        // Logging depends on markFirstClaim returning true; the feature is marked and reported as
        // supported either way.
        if (Belderel.markFirstClaim(name)) {
            Belderel.LOGGER.info("[Belderel] Feature [{}] reported as supported (emulated)", name);
        }
        cir.setReturnValue(true);
    }

    @Inject(method = "get(J)Z",
            at = @At("RETURN"), cancellable = true, require = 0)
    private void belderel$claimFeatureSupportedRaw(long f, CallbackInfoReturnable<Boolean> cir) {
        // Unlike the structure overload, this long overload never calls Emulation.markFeature, so
        // a claim made only here leaves the feature unrecorded.
        if (cir.getReturnValueZ()) return;
        String name = belderel$name();
        if (name == null || !Belderel.canEmulateFeature(name)) return;
        cir.setReturnValue(true);
    }

    @Inject(method = "set(Lorg/lwjgl/vulkan/VkPhysicalDeviceFeatures2;ZLorg/lwjgl/system/MemoryStack;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void belderel$blockFeatureEnableStack(VkPhysicalDeviceFeatures2 f, boolean enable, MemoryStack stack,
                                               CallbackInfo ci) {
        // Disabling is never blocked, only an enable request for an emulatable feature; cancelling
        // at HEAD keeps the original method from running at all.
        if (!enable) return;
        String name = belderel$name();
        if (name == null || !Belderel.canEmulateFeature(name)) return;
        if (Belderel.markFirstBlock(name)) {
            Belderel.LOGGER.info("[Belderel] Feature [{}] NOT enabled on device (emulated in software)", name);
        }
        ci.cancel();
    }

    @Inject(method = "set(JZLorg/lwjgl/system/MemoryStack;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void belderel$blockFeatureEnableRaw(long f, boolean enable, MemoryStack stack, CallbackInfo ci) {
        if (!enable) return;
        String name = belderel$name();
        if (name == null || !Belderel.canEmulateFeature(name)) return;
        ci.cancel();
    }

    @Inject(method = "set(Lorg/lwjgl/vulkan/VkPhysicalDeviceFeatures2;Z)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void belderel$blockFeatureEnablePlain(VkPhysicalDeviceFeatures2 f, boolean enable,
                                               CallbackInfoReturnable<Boolean> cir) {
        if (!enable) return;
        String name = belderel$name();
        if (name == null || !Belderel.canEmulateFeature(name)) return;
        // Returning false from HEAD skips the original body and reports that nothing was set.
        cir.setReturnValue(false);
    }

    @Inject(method = "set(JZ)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void belderel$blockFeatureEnableRawPlain(long f, boolean enable, CallbackInfoReturnable<Boolean> cir) {
        if (!enable) return;
        String name = belderel$name();
        if (name == null || !Belderel.canEmulateFeature(name)) return;
        cir.setReturnValue(false);
    }

    /**
     * Falls back to null if name() throws; every caller treats null as not emulatable and leaves
     * the original behavior in place.
     */
    private String belderel$name() {
        try {
            return ((VulkanFeature) (Object) this).name();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
