/*
 * Replaces the command encoder's direct calls to the KHR synchronization2 entry points with calls
 * into the emulation layer. Pipeline barriers and timestamp writes go to Sync2Emulation, and queue
 * submits go to SubmitEmulation. Each redirect keeps the original argument list, so the emulation
 * receives exactly what the encoder would have passed to the driver. The submit redirect returns
 * the emulation's result as the encoder's return value. With require = 0, a target the encoder
 * lacks is skipped without error.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import dev.belderel.vk.SubmitEmulation;
import dev.belderel.vk.Sync2Emulation;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDependencyInfo;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkSubmitInfo2;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Routes the encoder's synchronization2 commands through Sync2Emulation. */
@Mixin(VulkanCommandEncoder.class)
public abstract class Sync2RedirectMixin {

    /**
     * The full descriptor binds only the memoryBarrier overload that takes a command buffer and a
     * MemoryStack; the handler is static to match its static target method.
     */
    @Redirect(
            method = "memoryBarrier(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/system/MemoryStack;)V",
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/vulkan/KHRSynchronization2;vkCmdPipelineBarrier2KHR"
                    + "(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/vulkan/"
                    + "VkDependencyInfo;)V"),
            require = 0)
    private static void belderel$barrier(VkCommandBuffer cmd, VkDependencyInfo info) {
        Sync2Emulation.pipelineBarrier(cmd, info);
    }

    @Redirect(
            method = "writeTimestamp",
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/vulkan/KHRSynchronization2;vkCmdWriteTimestamp2KHR"
                    + "(Lorg/lwjgl/vulkan/VkCommandBuffer;JJI)V"),
            require = 0)
    private void belderel$timestamp(VkCommandBuffer cmd, long stage, long pool, int query) {
        Sync2Emulation.writeTimestamp(cmd, stage, pool, query);
    }

    /**
     * getTimestampNow issues the same vkCmdWriteTimestamp2KHR call as writeTimestamp, so it needs
     * its own redirect to the same emulation entry.
     */
    @Redirect(
            method = "getTimestampNow",
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/vulkan/KHRSynchronization2;vkCmdWriteTimestamp2KHR"
                    + "(Lorg/lwjgl/vulkan/VkCommandBuffer;JJI)V"),
            require = 0)
    private void belderel$timestampNow(VkCommandBuffer cmd, long stage, long pool, int query) {
        Sync2Emulation.writeTimestamp(cmd, stage, pool, query);
    }

    /**
     * The int returned here is the result the encoder's submit sees in place of the driver's, and
     * the fence is forwarded unchanged.
     */
    @Redirect(
            method = "submit",
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/vulkan/KHRSynchronization2;vkQueueSubmit2KHR"
                    + "(Lorg/lwjgl/vulkan/VkQueue;Lorg/lwjgl/vulkan/VkSubmitInfo2$Buffer;J)I"),
            require = 0)
    private int belderel$queueSubmit(VkQueue queue, VkSubmitInfo2.Buffer submits, long fence) {
        return SubmitEmulation.queueSubmit(queue, submits, fence);
    }
}
