/*
 * Routes two Vulkan 1.2 core calls inside VulkanCommandEncoder through Core12Emulation, passing
 * every argument unchanged.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import dev.belderel.vk.Core12Emulation;

import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkSemaphoreWaitInfo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(VulkanCommandEncoder.class)
public abstract class Core12RedirectMixin {

	/**
	 * The int returned by Core12Emulation.waitSemaphores replaces the vkWaitSemaphores result that
	 * awaitSubmitCompletion goes on to use.
	 */
	@Redirect(method = "awaitSubmitCompletion",
		at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkWaitSemaphores(Lorg/lwjgl/vulkan/VkDevice;Lorg/lwjgl/vulkan/VkSemaphoreWaitInfo;J)I"),
		require = 0)
	private int belderel$waitSemaphores(VkDevice device, VkSemaphoreWaitInfo waitInfo, long timeout) {
		return Core12Emulation.waitSemaphores(device, waitInfo, timeout);
	}

	/**
	 * The query pool reset in the timestamp path goes to Core12Emulation with the same device,
	 * pool, first query and count.
	 */
	@Redirect(method = "writeTimestamp",
		at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkResetQueryPool(Lorg/lwjgl/vulkan/VkDevice;JII)V"),
		require = 0)
	private void belderel$resetQueryPool(VkDevice device, long pool, int firstQuery, int queryCount) {
		Core12Emulation.resetQueryPool(device, pool, firstQuery, queryCount);
	}
}
