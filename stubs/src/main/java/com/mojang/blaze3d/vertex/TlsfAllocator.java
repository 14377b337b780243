package com.mojang.blaze3d.vertex;

/** Stand-in for Minecraft's TLSF allocator (not part of the mod): it hands out space in one heap. */
public class TlsfAllocator {
    private final UberGpuBuffer.UberGpuBufferHeap heap;

    public TlsfAllocator(UberGpuBuffer.UberGpuBufferHeap heap) {
        this.heap = heap;
    }
}
