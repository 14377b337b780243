package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.textures.TextureFormat;

import org.lwjgl.vulkan.VK10;

/** Stand-in for Minecraft's Vulkan constant mapping (not part of the mod). */
public final class VulkanConst {
    private VulkanConst() {
    }

    public static int toVk(TextureFormat format) {
        return switch (format) {
            case RGBA8 -> VK10.VK_FORMAT_R8G8B8A8_UNORM;
            case DEPTH32 -> VK10.VK_FORMAT_D32_SFLOAT;
        };
    }
}
