package com.mojang.blaze3d.vertex;

/** Stand-in for Minecraft's TLSF allocator (not part of the mod): it holds the heap it was made for and hands out nothing. */
public class TlsfAllocator {
    private final UberGpuBuffer.UberGpuBufferHeap heap;

    public TlsfAllocator(UberGpuBuffer.UberGpuBufferHeap heap) {
        this.heap = heap;
    }
}
