/*
 * Wires the emulation layers to MC's Vulkan device. After VulkanDevice's constructor returns, it
 * resolves function and capability data, then creates the pipeline cache and the emulation pools.
 * At the head of close it shuts them down and logs each layer's counters.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanDevice;

import dev.belderel.Belderel;
import dev.belderel.vk.BarrierCoalescer;
import dev.belderel.vk.Core12Emulation;
import dev.belderel.vk.DynamicRenderingEmulation;
import dev.belderel.vk.MultiDrawEmulation;
import dev.belderel.vk.NativeCaps;
import dev.belderel.vk.PipelineCache;
import dev.belderel.vk.PipelineDepth;
import dev.belderel.vk.PresentBarrierNarrowing;
import dev.belderel.vk.PushDescriptorEmulation;
import dev.belderel.vk.VulkanProbe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Initializes emulation pools from the Vulkan device MC already owns. */
@Mixin(VulkanDevice.class)
public abstract class DeviceInitMixin {
	@Inject(method = "<init>", at = @At("RETURN"), require = 0)
	private void belderel$initPools(CallbackInfo ci) {
		VulkanDevice self = (VulkanDevice) (Object) this;
		// Resolution comes first; the initializations below run only after these two calls return.
		Core12Emulation.resolve(self.vkDevice(), self.graphicsQueue().vkQueue());
		NativeCaps.resolve(self.vkDevice());
		// Pipeline cache failures are caught inside initPipelineCache, so they do not stop the
		// pools below from being initialized.
		initPipelineCache(self);
		MultiDrawEmulation.init(driverHasMultiDrawIndirect());
		PushDescriptorEmulation.init(self.vkDevice());
		if (DynamicRenderingEmulation.active()) DynamicRenderingEmulation.init(self.vkDevice());
	}

	@Inject(method = "close", at = @At("HEAD"), require = 0)
	private void belderel$destroyPools(CallbackInfo ci) {
		// Runs before the stock close body, so the cache and pools are shut down before anything
		// close itself releases.
		PipelineCache.shutdown();
		PushDescriptorEmulation.shutdown();
		DynamicRenderingEmulation.shutdown();
		Belderel.LOGGER.info("[Belderel] {}", MultiDrawEmulation.stats());
		Belderel.LOGGER.info("[Belderel] {}", BarrierCoalescer.stats());
		Belderel.LOGGER.info("[Belderel] {}", PresentBarrierNarrowing.stats());
		Belderel.LOGGER.info("[Belderel] {}", PipelineDepth.stats());
	}

	private static void initPipelineCache(VulkanDevice self) {
		try {
			VulkanProbe.Result r = Belderel.probeResult();
			long nameHash = 0, api = 0;
			int driverHash = 0;
			if (r != null) {
				nameHash = r.deviceName() == null ? 0 : r.deviceName().hashCode();
				// Packs major into bits 32 and up, minor shifted left by 16 and patch in the low
				// bits. For 1.3.250 that is 4294967296 + 196608 + 250 = 4295164154.
				api = ((long) r.apiMajor() << 32) | (r.apiMinor() << 16) | r.apiPatch();
				driverHash = r.driverInfo() == null ? 0 : r.driverInfo().hashCode();
			}
			PipelineCache.init(self.vkDevice(), nameHash, api, driverHash);
		} catch (Throwable t) {
			Belderel.LOGGER.warn("[Belderel] Pipeline cache init failed", t);
		}
	}

	private static boolean driverHasMultiDrawIndirect() {
		VulkanProbe.Result r = Belderel.probeResult();
		if (r == null) return false;
		// A missing key, or any value other than Boolean.TRUE, counts as no multiDrawIndirect.
		Object v = r.features().get("multiDrawIndirect");
		return Boolean.TRUE.equals(v);
	}
}
