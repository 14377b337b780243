/*
 * Filters the physical device's extension checks. Extensions reported missing that Belderel can
 * emulate are marked in Emulation and removed from the missing set. hasDeviceExtension reports
 * true for any extension Emulation has already marked, as getMissingExtensions does.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanPhysicalDevice;

import dev.belderel.Belderel;
import dev.belderel.vk.Emulation;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanPhysicalDevice.class)
public abstract class VulkanPhysicalDeviceMixin {

    @Inject(method = "getMissingExtensions", at = @At("RETURN"), cancellable = true, require = 0)
    private void belderel$hideEmulatedExtensions(Collection<String> requested,
                                              CallbackInfoReturnable<Set<String>> cir) {
        Set<String> missing = cir.getReturnValue();
        // A null or empty result passes through unchanged and marks nothing.
        if (missing == null || missing.isEmpty()) return;
        Set<String> stillMissing = new LinkedHashSet<>();
        Set<String> newlyEmulated = new LinkedHashSet<>();
        for (String ext : missing) {
            if (Belderel.canEmulateExtension(ext)) {
                Emulation.markExtension(ext);
                newlyEmulated.add(ext);
                continue;
            }
            stillMissing.add(ext);
        }
        if (!newlyEmulated.isEmpty()) {
            Belderel.LOGGER.info("[Belderel] Claiming {} extension(s) as emulated: {}",
                    newlyEmulated.size(), newlyEmulated);
        }
        // A single unemulatable extension is enough to call markUnemulatable, while the emulatable
        // ones in the same call are still marked. For example, missing {A, B} with only A
        // emulatable marks A and returns {B}.
        if (!stillMissing.isEmpty()) {
            Emulation.markUnemulatable();
            Belderel.LOGGER.warn("[Belderel] Cannot emulate: {} -- device will be rejected", stillMissing);
        }
        cir.setReturnValue(stillMissing);
    }

    @Inject(method = "hasDeviceExtension", at = @At("RETURN"), cancellable = true, require = 0)
    private void belderel$claimEmulatedExtension(String name, CallbackInfoReturnable<Boolean> cir) {
        // A real true result is kept; a false result becomes true only for an extension already
        // marked in Emulation.
        if (cir.getReturnValueZ()) return;
        if (Emulation.isExtensionEmulated(name)) cir.setReturnValue(true);
    }
}
