package com.mojang.blaze3d.vulkan;

import org.lwjgl.vulkan.VkQueue;

/** Stand-in for Minecraft's queue wrapper (not part of the mod). */
public record VulkanQueue(VkQueue vkQueue, int familyIndex) {
}
