package com.mojang.blaze3d.buffers;

/** Stand-in for Minecraft's GPU buffer (not part of the mod). */
public abstract class GpuBuffer {
    private final long size;

    protected GpuBuffer(long size) {
        this.size = size;
    }

    public long size() {
        return size;
    }
}
