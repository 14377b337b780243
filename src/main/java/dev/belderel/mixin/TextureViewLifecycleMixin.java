/*
 * Before a texture view is destroyed, passes its Vulkan image view handle to
 * DynamicRenderingEmulation and PushDescriptorEmulation.
 */
package dev.belderel.mixin;

import com.mojang.blaze3d.vulkan.VulkanGpuTextureView;

import dev.belderel.vk.DynamicRenderingEmulation;
import dev.belderel.vk.PushDescriptorEmulation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanGpuTextureView.class)
public abstract class TextureViewLifecycleMixin {

    @Inject(method = "destroy", at = @At("HEAD"), require = 0)
    private void belderel$evictFramebuffers(CallbackInfo ci) {
        VulkanGpuTextureView self = (VulkanGpuTextureView) (Object) this;
        // Read at HEAD, before the original destroy runs, so the handle is taken while the view
        // still holds it.
        long view = self.vkImageView();
        DynamicRenderingEmulation.onImageViewDestroyed(view);
        PushDescriptorEmulation.onResourceDestroyed(view);
    }
}
