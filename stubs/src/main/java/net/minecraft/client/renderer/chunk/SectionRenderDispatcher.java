package net.minecraft.client.renderer.chunk;

import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.vertex.UberGpuBuffer;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for Minecraft's terrain section renderer (not part of the mod), created on world join: a staging
 * buffer for section uploads and, per render layer, a vertex and an index {@link UberGpuBuffer}.
 */
public class SectionRenderDispatcher {
    private static final String[] LAYERS = {"solid", "cutout", "translucent"};

    private final VulkanGpuBuffer.Direct stagingBuffer;
    private final List<UberGpuBuffer> buffers = new ArrayList<>();

    public SectionRenderDispatcher(VulkanDevice device) {
        int stagingSize = 102760448;
        stagingBuffer = new VulkanGpuBuffer.Direct(device, VK_BUFFER_USAGE_TRANSFER_SRC_BIT, stagingSize, true);
        Function<String, List<UberGpuBuffer>> layerBuffers = layer -> List.of(
                new UberGpuBuffer("UberBuffer " + layer, 134217728,
                        VK_BUFFER_USAGE_VERTEX_BUFFER_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT),
                new UberGpuBuffer("UberBuffer " + layer + " index", 33554432,
                        VK_BUFFER_USAGE_INDEX_BUFFER_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT));
        for (String layer : LAYERS) {
            buffers.addAll(layerBuffers.apply(layer));
        }
    }

    public long stagingSize() {
        return stagingBuffer.size();
    }

    /** Per layer (solid, cutout, translucent): the vertex buffer, then the index buffer. */
    public List<UberGpuBuffer> buffers() {
        return buffers;
    }

    public void close() {
        stagingBuffer.destroy();
        buffers.forEach(UberGpuBuffer::destroy);
    }
}
