package com.mojang.blaze3d.textures;

/** Stand-in for Minecraft's texture formats (not part of the mod). */
public enum TextureFormat {
    RGBA8,
    DEPTH32
}
