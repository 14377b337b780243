/*
 * Holds a format and base size; each mip level halves, floored at one.
 */
package com.mojang.blaze3d.textures;

/** Stand-in for Minecraft's GPU texture (not part of the mod). */
public abstract class GpuTexture {
    private final TextureFormat format;
    private final int width;
    private final int height;

    protected GpuTexture(TextureFormat format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public TextureFormat getFormat() {
        return format;
    }

    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }
}
