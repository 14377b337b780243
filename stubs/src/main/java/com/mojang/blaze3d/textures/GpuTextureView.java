package com.mojang.blaze3d.textures;

/** Stand-in for Minecraft's texture view (not part of the mod). */
public abstract class GpuTextureView {
    private final GpuTexture texture;

    protected GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    public int getWidth(int mipLevel) {
        return texture.getWidth(mipLevel);
    }

    public int getHeight(int mipLevel) {
        return texture.getHeight(mipLevel);
    }
}
