package com.mojang.blaze3d.vulkan;

/** Stand-in for Minecraft's destroyable GPU object (not part of the mod). */
public interface Destroyable {
    void destroy();
}
