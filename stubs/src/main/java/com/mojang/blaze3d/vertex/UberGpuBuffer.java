package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's terrain buffer (not part of the mod): a list of GPU heaps of {@code heapSize} bytes,
 * each with its allocator. Only the mod's heap pre-creation adds heaps; nothing is allocated from them.
 */
public class UberGpuBuffer {
    private int bufferUsage;
    private int heapSize;
    private String name;
    private List<Pair<TlsfAllocator, UberGpuBufferHeap>> nodes = new ArrayList<>();

    public UberGpuBuffer(String name, int heapSize, int bufferUsage) {
        this.name = name;
        this.heapSize = heapSize;
        this.bufferUsage = bufferUsage;
    }

    public int heapSize() {
        return heapSize;
    }

    public int heapCount() {
        return nodes.size();
    }

    public void destroy() {
        for (Pair<TlsfAllocator, UberGpuBufferHeap> node : nodes) {
            node.second().buffer.destroy();
        }
        nodes.clear();
    }

    /** One GPU heap. */
    public static class UberGpuBufferHeap {
        private final VulkanGpuBuffer.Direct buffer;

        public UberGpuBufferHeap(int size, VulkanDevice device, int usage, String name) {
            this.buffer = new VulkanGpuBuffer.Direct(device, usage, size, false);
        }
    }
}
