/*
 * Sends the render pass's timestamp writes to Sync2Emulation instead of calling
 * vkCmdWriteTimestamp2KHR directly. Stage, query pool and query index pass through unchanged, and
 * require = 0 skips the redirect if the call is absent.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import dev.belderel.vk.Sync2Emulation;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(VulkanRenderPass.class)
public abstract class Sync2RenderPassMixin {

    @Redirect(
            method = "writeTimestamp",
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/vulkan/KHRSynchronization2;vkCmdWriteTimestamp2KHR"
                    + "(Lorg/lwjgl/vulkan/VkCommandBuffer;JJI)V"),
            require = 0)
    private void belderel$timestamp(VkCommandBuffer cmd, long stage, long pool, int query) {
        Sync2Emulation.writeTimestamp(cmd, stage, pool, query);
    }
}
