package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanBindGroupLayout;

import dev.belderel.Belderel;
import dev.belderel.vk.Emulation;
import dev.belderel.vk.PushDescriptorEmulation;

import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Strips the push-descriptor bit from descriptor set layout flags while {@code VK_KHR_push_descriptor}
 * is emulated and the driver offers no native push descriptors, and registers every created layout
 * with {@link PushDescriptorEmulation}.
 */
@Mixin(VulkanBindGroupLayout.class)
public abstract class BindGroupLayoutMixin {
	/**
	 * Counts layouts that actually lost the bit; only the first one is logged, and later ones only
	 * advance the count.
	 */
	private static int belderel$stripCount;

	@Redirect(method = "create",
		at = @At(value = "INVOKE",
			target = "Lorg/lwjgl/vulkan/VkDescriptorSetLayoutCreateInfo;flags(I)Lorg/lwjgl/vulkan/VkDescriptorSetLayoutCreateInfo;"),
		require = 0)
	private static VkDescriptorSetLayoutCreateInfo belderel$stripPushDescriptorFlag(
			VkDescriptorSetLayoutCreateInfo instance, int flags) {
		// The bit is kept whenever emulation is off or the driver has native push descriptors, so
		// those paths pass flags through unchanged.
		if (Emulation.isExtensionEmulated("VK_KHR_push_descriptor") && !PushDescriptorEmulation.nativePushDescriptorAvailable()) {
			// bit 0 is VK_DESCRIPTOR_SET_LAYOUT_CREATE_PUSH_DESCRIPTOR_BIT
			int stripped = flags & ~1;
			// The count only moves when the bit was set, e.g. flags 0x3 become 0x2, while flags
			// 0x2 stay 0x2 and are not counted.
			if (stripped != flags && ++belderel$stripCount == 1) {
				Belderel.LOGGER.info(
					"[Belderel] Stripping PUSH_DESCRIPTOR_BIT from descriptor set layouts (flags 0x{} -> 0x{}); further occurrences counted silently",
					Integer.toHexString(flags), Integer.toHexString(stripped));
			}
			return instance.flags(stripped);
		}
		return instance.flags(flags);
	}

	/** Marks each created layout as allocatable for the push-descriptor emulation. */
	@Inject(method = "create", at = @At("RETURN"), require = 0)
	private static void belderel$recordLayout(CallbackInfoReturnable<VulkanBindGroupLayout> cir) {
		VulkanBindGroupLayout layout = cir.getReturnValue();
		// A null result from create is skipped.
		if (layout == null) return;
		if (Emulation.isExtensionEmulated("VK_KHR_push_descriptor")) {
			// Layouts are registered whenever the extension is emulated, even when native push
			// descriptors left the flag intact above.
			PushDescriptorEmulation.markAllocatable(layout.handle());
		}
	}
}
