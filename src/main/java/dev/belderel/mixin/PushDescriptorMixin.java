/*
 * Intercepts the render pass's push-descriptor call and chooses, per call, between the driver's
 * vkCmdPushDescriptorSetKHR and PushDescriptorEmulation. The choice depends on the command
 * buffer's device capabilities and on whether Emulation has marked VK_KHR_push_descriptor as
 * emulated. The shadowed pipeline supplies the layout handle that the emulated path receives.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanRenderPass;
import com.mojang.blaze3d.vulkan.VulkanRenderPipeline;

import dev.belderel.vk.Emulation;
import dev.belderel.vk.PushDescriptorEmulation;

import org.lwjgl.vulkan.KHRPushDescriptor;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkWriteDescriptorSet;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Falls back to emulated push descriptors when the device has no vkCmdPushDescriptorSetKHR. */
@Mixin(VulkanRenderPass.class)
public abstract class PushDescriptorMixin {

    /**
     * Shadowed from the render pass and read only to take the bound pipeline's layout handle for
     * the emulated path.
     */
    @Shadow protected VulkanRenderPipeline pipeline;

    @Redirect(
            method = "pushDescriptors",
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/vulkan/KHRPushDescriptor;vkCmdPushDescriptorSetKHR"
                    + "(Lorg/lwjgl/vulkan/VkCommandBuffer;IJILorg/lwjgl/vulkan/VkWriteDescriptorSet$Buffer;)V"),
            require = 0)
    private void belderel$pushDescriptors(VkCommandBuffer cmd, int bindPoint, long layout, int set,
                                       VkWriteDescriptorSet.Buffer writes) {
        // A nonzero function pointer in the device capabilities means the driver loaded the real
        // entry point; a null command buffer or a null device counts as having no loader.
        boolean hasLoader = cmd != null && cmd.getDevice() != null
                && cmd.getDevice().getCapabilities().vkCmdPushDescriptorSetKHR != 0L;
        // The real call is kept when the driver has the function or the extension was never marked
        // emulated, so emulation runs only when both tests fail.
        if (hasLoader || !Emulation.isExtensionEmulated("VK_KHR_push_descriptor")) {
            KHRPushDescriptor.vkCmdPushDescriptorSetKHR(cmd, bindPoint, layout, set, writes);
            return;
        }
        // Stays 0L when no pipeline or layout is bound, and that zero is passed to the emulation
        // as is.
        long realLayout = 0L;
        if (pipeline != null && pipeline.layout() != null) realLayout = pipeline.layout().handle();
        PushDescriptorEmulation.pushDescriptorSet(cmd, bindPoint, layout, set, writes, realLayout);
    }
}
