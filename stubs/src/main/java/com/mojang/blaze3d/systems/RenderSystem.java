package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vulkan.VulkanDevice;

/** Stand-in for Minecraft's RenderSystem (not part of the mod): holds the game's render device. */
public final class RenderSystem {
    private static VulkanDevice device;

    private RenderSystem() {
    }

    /** The game's device, or null before the renderer is up. */
    public static VulkanDevice getDevice() {
        return device;
    }

    public static void initRenderer(VulkanDevice created) {
        device = created;
    }
}
