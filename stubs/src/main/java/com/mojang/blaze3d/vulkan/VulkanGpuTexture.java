package com.mojang.blaze3d.vulkan;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.LongBuffer;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkMemoryRequirements;

/** Stand-in for Minecraft's Vulkan texture (not part of the mod): one mip level, kept in the GENERAL layout. */
public class VulkanGpuTexture extends GpuTexture implements Destroyable {
    private final VulkanDevice device;
    private final long image;
    private final long memory;

    public VulkanGpuTexture(VulkanDevice device, TextureFormat format, int width, int height, int usage) {
        super(format, width, height);
        this.device = device;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkImageCreateInfo info = VkImageCreateInfo.calloc(stack).sType$Default()
                    .imageType(VK_IMAGE_TYPE_2D).format(VulkanConst.toVk(format)).mipLevels(1).arrayLayers(1)
                    .samples(VK_SAMPLE_COUNT_1_BIT).tiling(VK_IMAGE_TILING_OPTIMAL).usage(usage)
                    .sharingMode(VK_SHARING_MODE_EXCLUSIVE).initialLayout(VK_IMAGE_LAYOUT_UNDEFINED);
            info.extent().set(width, height, 1);
            LongBuffer handle = stack.mallocLong(1);
            VulkanBackend.check(vkCreateImage(device.vkDevice(), info, null, handle), "vkCreateImage");
            image = handle.get(0);
            VkMemoryRequirements requirements = VkMemoryRequirements.malloc(stack);
            vkGetImageMemoryRequirements(device.vkDevice(), image, requirements);
            memory = device.allocate(requirements, VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT);
            vkBindImageMemory(device.vkDevice(), image, memory, 0);
        }
        int aspect = aspect();
        device.submitNow(cmd -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkImageMemoryBarrier.Buffer barrier = VkImageMemoryBarrier.calloc(1, stack).sType$Default()
                        .dstAccessMask(VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT)
                        .oldLayout(VK_IMAGE_LAYOUT_UNDEFINED).newLayout(VK_IMAGE_LAYOUT_GENERAL)
                        .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED).dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                        .image(image);
                barrier.subresourceRange().set(aspect, 0, 1, 0, 1);
                vkCmdPipelineBarrier(cmd, VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, 0,
                        null, null, barrier);
            }
        });
    }

    public long vkImage() {
        return image;
    }

    int aspect() {
        return getFormat() == TextureFormat.DEPTH32 ? VK_IMAGE_ASPECT_DEPTH_BIT : VK_IMAGE_ASPECT_COLOR_BIT;
    }

    public VulkanGpuTextureView createView() {
        return new VulkanGpuTextureView(device, this);
    }

    @Override
    public void destroy() {
        vkDestroyImage(device.vkDevice(), image, null);
        vkFreeMemory(device.vkDevice(), memory, null);
    }
}
