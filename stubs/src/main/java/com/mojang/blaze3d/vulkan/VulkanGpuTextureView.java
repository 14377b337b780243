package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkImageViewCreateInfo;

/** Stand-in for Minecraft's Vulkan texture view (not part of the mod). */
public class VulkanGpuTextureView extends GpuTextureView implements Destroyable {
    private final VulkanDevice device;
    private final long imageView;

    VulkanGpuTextureView(VulkanDevice device, VulkanGpuTexture texture) {
        super(texture);
        this.device = device;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkImageViewCreateInfo info = VkImageViewCreateInfo.calloc(stack).sType$Default()
                    .image(texture.vkImage()).viewType(VK_IMAGE_VIEW_TYPE_2D).format(VulkanConst.toVk(texture.getFormat()));
            info.subresourceRange().set(texture.aspect(), 0, 1, 0, 1);
            LongBuffer handle = stack.mallocLong(1);
            VulkanBackend.check(vkCreateImageView(device.vkDevice(), info, null, handle), "vkCreateImageView");
            imageView = handle.get(0);
        }
    }

    public long vkImageView() {
        return imageView;
    }

    @Override
    public void destroy() {
        vkDestroyImageView(device.vkDevice(), imageView, null);
    }
}
