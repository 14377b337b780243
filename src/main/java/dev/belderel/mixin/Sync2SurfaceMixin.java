/*
 * Routes the pipeline barrier issued by the surface's blitFromTexture through Sync2Emulation
 * rather than vkCmdPipelineBarrier2KHR, passing the command buffer and dependency info unchanged.
 * This covers the surface-side barrier, while Sync2RedirectMixin redirects the encoder's barriers.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanGpuSurface;

import dev.belderel.vk.Sync2Emulation;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDependencyInfo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(VulkanGpuSurface.class)
public abstract class Sync2SurfaceMixin {

    @Redirect(
            method = "blitFromTexture",
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/vulkan/KHRSynchronization2;vkCmdPipelineBarrier2KHR"
                    + "(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/vulkan/"
                    + "VkDependencyInfo;)V"),
            require = 0)
    private void belderel$surfaceBarrier(VkCommandBuffer cmd, VkDependencyInfo info) {
        Sync2Emulation.pipelineBarrier(cmd, info);
    }
}
