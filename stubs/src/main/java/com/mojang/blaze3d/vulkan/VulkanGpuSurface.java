package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRSwapchain;
import org.lwjgl.vulkan.KHRSynchronization2;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDependencyInfo;
import org.lwjgl.vulkan.VkImageBlit;
import org.lwjgl.vulkan.VkImageMemoryBarrier2;

/**
 * Stand-in for Minecraft's window surface (not part of the mod). Headless: offscreen images stand in for the
 * swapchain; the blit into them ends with the image in PRESENT_SRC, and present submits the frame.
 */
public class VulkanGpuSurface {
    private static final int IMAGE_COUNT = 2;

    private final VulkanDevice device;
    private final VulkanCommandEncoder encoder;
    private VulkanGpuTexture[] images = new VulkanGpuTexture[0];
    private int current;

    public VulkanGpuSurface(VulkanDevice device, VulkanCommandEncoder encoder) {
        this.device = device;
        this.encoder = encoder;
    }

    /** (Re)creates the swapchain images; the GPU must be idle. */
    public void configure(int width, int height) {
        destroy();
        images = new VulkanGpuTexture[IMAGE_COUNT];
        for (int i = 0; i < IMAGE_COUNT; i++) {
            images[i] = new VulkanGpuTexture(device, TextureFormat.RGBA8, width, height,
                    VK_IMAGE_USAGE_TRANSFER_DST_BIT | VK_IMAGE_USAGE_TRANSFER_SRC_BIT);
        }
    }

    public void acquireNextTexture() {
        current = (current + 1) % images.length;
    }

    /** Scales the texture into the acquired image and hands the image over for presentation. */
    public void blitFromTexture(GpuTexture source) {
        VulkanGpuTexture target = images[current];
        VkCommandBuffer cmd = encoder.commandBuffer();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            KHRSynchronization2.vkCmdPipelineBarrier2KHR(cmd, VkDependencyInfo.calloc(stack).sType$Default()
                    .pImageMemoryBarriers(transition(stack, target, VK13.VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT, 0,
                            VK_IMAGE_LAYOUT_UNDEFINED, VK13.VK_PIPELINE_STAGE_2_ALL_TRANSFER_BIT,
                            VK13.VK_ACCESS_2_TRANSFER_WRITE_BIT, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)));
            VkImageBlit.Buffer blit = VkImageBlit.calloc(1, stack);
            blit.srcSubresource().set(VK_IMAGE_ASPECT_COLOR_BIT, 0, 0, 1);
            blit.srcOffsets(1).set(source.getWidth(0), source.getHeight(0), 1);
            blit.dstSubresource().set(VK_IMAGE_ASPECT_COLOR_BIT, 0, 0, 1);
            blit.dstOffsets(1).set(target.getWidth(0), target.getHeight(0), 1);
            vkCmdBlitImage(cmd, ((VulkanGpuTexture) source).vkImage(), VK_IMAGE_LAYOUT_GENERAL,
                    target.vkImage(), VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, blit, VK_FILTER_NEAREST);
            KHRSynchronization2.vkCmdPipelineBarrier2KHR(cmd, VkDependencyInfo.calloc(stack).sType$Default()
                    .pImageMemoryBarriers(transition(stack, target, VK13.VK_PIPELINE_STAGE_2_ALL_TRANSFER_BIT,
                            VK13.VK_ACCESS_2_TRANSFER_WRITE_BIT, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                            VK13.VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT, 0, KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR)));
        }
    }

    private static VkImageMemoryBarrier2.Buffer transition(MemoryStack stack, VulkanGpuTexture image,
                                                           long srcStage, long srcAccess, int oldLayout,
                                                           long dstStage, long dstAccess, int newLayout) {
        VkImageMemoryBarrier2.Buffer barrier = VkImageMemoryBarrier2.calloc(1, stack).sType$Default()
                .srcStageMask(srcStage).srcAccessMask(srcAccess).dstStageMask(dstStage).dstAccessMask(dstAccess)
                .oldLayout(oldLayout).newLayout(newLayout)
                .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED).dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .image(image.vkImage());
        barrier.subresourceRange().set(VK_IMAGE_ASPECT_COLOR_BIT, 0, 1, 0, 1);
        return barrier;
    }

    /** Submits the frame; a window system would now show the image. */
    public void present() {
        encoder.submit();
    }

    public void destroy() {
        for (VulkanGpuTexture image : images) {
            image.destroy();
        }
        images = new VulkanGpuTexture[0];
    }
}
