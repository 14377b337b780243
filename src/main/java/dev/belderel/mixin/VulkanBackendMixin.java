/*
 * Adjusts the backend's device selection and creation so that a device lacking some required
 * Vulkan features or extensions can still be used when those gaps are emulated. The feature-query
 * and suitability checks are overridden only when they return false, and the feature check records
 * each claimed feature in Emulation. At createDevice, the extension list and feature set are
 * rewritten before the original body runs: items Emulation says to strip are dropped, and
 * substitute extensions are appended. The HEAD modifiers read Emulation's shared static state,
 * which the earlier hooks fill.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanBackend;
import com.mojang.blaze3d.vulkan.VulkanPhysicalDevice;
import com.mojang.blaze3d.vulkan.init.VulkanFeature;

import dev.belderel.Belderel;
import dev.belderel.vk.Emulation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanBackend.class)
public abstract class VulkanBackendMixin {

    /** Lets the feature-query gate pass when the API version check is bypassed. */
    @Inject(method = "deviceMeetsFeatureQueryRequirements",
            at = @At("RETURN"), cancellable = true, require = 0)
    private static void belderel$allowVulkan11ForQuery(VkPhysicalDevice physical,
                                                    CallbackInfoReturnable<Boolean> cir) {
        // Only a false result is changed, and only with the bypass option on; a true result passes
        // through untouched.
        if (!cir.getReturnValueZ() && Belderel.config().bypassApiVersionCheck) {
            Belderel.LOGGER.info("[Belderel] Bypassing Vulkan 1.2 feature-query gate (1.1 + KHR/EXT equivalents present)");
            cir.setReturnValue(true);
        }
    }

    /**
     * Forces a rejected device suitable when the version check is bypassed and every remaining gap is emulatable.
     */
    @Inject(method = "isDeviceSuitable",
            at = @At("RETURN"), cancellable = true, require = 0)
    private static void belderel$forceDeviceSuitable(VkPhysicalDevice physical,
                                                  CallbackInfoReturnable<Boolean> cir) {
        // A device the original check accepted, or any device while the bypass is off, is left as
        // is.
        if (cir.getReturnValueZ() || !Belderel.config().bypassApiVersionCheck) return;
        if (Belderel.allRemainingGapsAreEmulatable()) {
            Belderel.LOGGER.info("[Belderel] Forcing device suitable \u2014 all gaps are emulated");
            // Records in Emulation's shared state that this override opened the gate, before the
            // result is flipped to true.
            Emulation.setGateOpened(true);
            cir.setReturnValue(true);
        } else {
            // With any non-emulatable gap, the original false stands and only a warning is logged.
            Belderel.LOGGER.warn("[Belderel] Device has non-emulatable gaps; leaving rejection intact");
        }
    }

    /** Reports a missing feature as supported when it can be emulated. */
    @Inject(method = "isFeatureSupported",
            at = @At("RETURN"), cancellable = true, require = 0)
    private static void belderel$claimEmulatedFeature(VkPhysicalDevice physical, VulkanFeature feature,
                                                   CallbackInfoReturnable<Boolean> cir) {
        // A feature the device really supports is neither marked nor changed; only a missing
        // feature whose name Belderel can emulate is marked and reported as true.
        if (cir.getReturnValueZ()) return;
        String name = Belderel.featureName(feature);
        if (name == null || !Belderel.canEmulateFeature(name)) return;
        Emulation.markFeature(name);
        cir.setReturnValue(true);
    }

    @ModifyVariable(
            method = "createDevice(Ljava/util/Collection;Lcom/mojang/blaze3d/vulkan/VulkanPhysicalDevice;Ljava/util/Set;)Lorg/lwjgl/vulkan/VkDevice;",
            at = @At("HEAD"), argsOnly = true, index = 0,
            require = 0)
    private static Collection<String> belderel$stripEmulatedExtensions(Collection<String> rawExtensions) {
        // index = 0 selects the extension collection argument, and a null collection is returned
        // as is.
        if (rawExtensions == null) return rawExtensions;
        Collection<String> out = new ArrayList<>();
        Set<String> stripped = new LinkedHashSet<>();
        // Each extension is either stripped or copied, in input order. Duplicates stay duplicated
        // in out, while the stripped set names each one once; for example, [A, B, A] with B
        // stripped gives [A, A] and logs one stripped name.
        for (String ext : rawExtensions) {
            if (Emulation.mustStripFromDeviceCreate(ext)) {
                stripped.add(ext);
                continue;
            }
            out.add(ext);
        }
        if (!stripped.isEmpty()) {
            Belderel.LOGGER.info("[Belderel] Stripped {} emulated extension(s) from vkCreateDevice: {}",
                    stripped.size(), stripped);
        }
        // Request the substitute extensions that provide the VK1.2 core functions.
        Set<String> added = new LinkedHashSet<>();
        // A substitute already in out, whether from the input or an earlier pass, is not added
        // again. For example, input [X] with substitutes [X, Y] gives [X, Y] and logs only Y as
        // added.
        for (String substitute : Emulation.substituteExtensions()) {
            if (!out.contains(substitute)) {
                out.add(substitute);
                added.add(substitute);
            }
        }
        if (!added.isEmpty()) {
            Belderel.LOGGER.info("[Belderel] Added {} substitute extension(s) for VK1.2 core functions: {}",
                    added.size(), added);
        }
        return out;
    }

    /** Removes emulated features before vkCreateDevice. */
    @ModifyVariable(
            method = "createDevice(Ljava/util/Collection;Lcom/mojang/blaze3d/vulkan/VulkanPhysicalDevice;Ljava/util/Set;)Lorg/lwjgl/vulkan/VkDevice;",
            at = @At("HEAD"), argsOnly = true, index = 2,
            require = 0)
    private static Set<VulkanFeature> belderel$stripEmulatedFeatures(Set<VulkanFeature> rawFeatures) {
        // index = 2 selects the feature set. When no features are emulated, the very same set is
        // returned; otherwise a new insertion-ordered set is built.
        if (rawFeatures == null || Emulation.features().isEmpty()) return rawFeatures;
        Set<VulkanFeature> out = new LinkedHashSet<>();
        Set<String> stripped = new LinkedHashSet<>();
        for (VulkanFeature f : rawFeatures) {
            String name = Belderel.featureName(f);
            // A feature with no name mapping is always kept.
            if (name != null && Emulation.isFeatureEmulated(name)) {
                stripped.add(name);
                continue;
            }
            out.add(f);
        }
        if (!stripped.isEmpty()) {
            Belderel.LOGGER.info("[Belderel] Stripped {} emulated feature(s) from vkCreateDevice: {}",
                    stripped.size(), stripped);
        }
        return out;
    }

    @Inject(
            method = "createDevice(Ljava/util/Collection;Lcom/mojang/blaze3d/vulkan/VulkanPhysicalDevice;Ljava/util/Set;)Lorg/lwjgl/vulkan/VkDevice;",
            at = @At("RETURN"),
            require = 0)
    private static void belderel$deviceCreated(Collection<String> exts,
                                            VulkanPhysicalDevice physical,
                                            Set<VulkanFeature> feats,
                                            CallbackInfoReturnable<VkDevice> cir) {
        // A null VkDevice means no device was returned, so nothing is logged.
        if (cir.getReturnValue() != null) {
            Belderel.LOGGER.info("[Belderel] ****  vkCreateDevice SUCCEEDED  ****");
            Belderel.LOGGER.info("[Belderel] Emulating: {}", Emulation.describe());
        }
    }
}
