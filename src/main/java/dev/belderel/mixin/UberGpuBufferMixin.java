package dev.belderel.mixin;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.TlsfAllocator;
import com.mojang.blaze3d.vertex.UberGpuBuffer;
import com.mojang.datafixers.util.Pair;

import dev.belderel.Belderel;

import java.util.List;
import java.util.Locale;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pre-creates GPU heaps for the "UberBuffer solid" buffer so that allocations
 * find space instead of lazily creating a heap later.
 */
@Mixin(UberGpuBuffer.class)
public abstract class UberGpuBufferMixin {

    @Shadow private int bufferUsage;
    @Shadow private int heapSize;
    @Shadow private String name;
    @Shadow private List<Pair<TlsfAllocator, UberGpuBuffer.UberGpuBufferHeap>> nodes;

    /**
     * Adds {@code Belderel.preallocateHeapCount()} heaps to the "UberBuffer solid" buffer.
     *
     * <p>Skipped when Belderel is disabled, preallocation is off, a shader mod is installed
     * or no render device exists yet. A failure is logged and lazy allocation stays in place.
     */
    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void belderel$preCreateSolidHeap(CallbackInfo ci) {
        if (!Belderel.config().enabled) {
            return;
        }
        if (!Belderel.shouldPreallocateChunkHeaps()) {
            return;
        }
        if (Belderel.isShaderModInstalled()) {
            return;
        }
        // Only the solid buffer is preallocated. A null name is skipped rather than throwing.
        if (name == null || !name.equals("UberBuffer solid")) {
            return;
        }
        if (RenderSystem.getDevice() == null) {
            return; // device not up yet; lazy allocation will fire normally
        }
        try {
            int count = Belderel.preallocateHeapCount();
            // A count of zero or less adds no heaps and logs nothing.
            if (count <= 0) {
                return;
            }
            // If a heap fails partway, the heaps already added stay in nodes and only the warning
            // is logged.
            for (int i = 0; i < count; i++) {
                belderel$addHeap();
            }
            Belderel.LOGGER.info("[Belderel] Pre-created {} GPU heap(s) of {} bytes at startup", count, heapSize);
        } catch (Throwable t) {
            // Fall back to lazy allocation.
            Belderel.LOGGER.warn("[Belderel] Could not pre-create GPU heap; leaving lazy allocation ({} bytes)", heapSize, t);
        }
    }

    /**
     * Adds one heap and its TLSF allocator to {@code nodes}; the heap name is
     * suffixed with the current node count.
     */
    private void belderel$addHeap() {
        // The suffix is the node count before adding, so an empty list yields "UberBuffer solid
        // 0", then "UberBuffer solid 1", and so on.
        String nodeName = String.format(Locale.ROOT, "%s %d", name, nodes.size());
        // Uses this buffer's own heapSize and bufferUsage fields for every added heap.
        UberGpuBuffer.UberGpuBufferHeap heap = new UberGpuBuffer.UberGpuBufferHeap(heapSize, RenderSystem.getDevice(), bufferUsage, nodeName);
        TlsfAllocator allocator = new TlsfAllocator(heap);
        nodes.add(new Pair<>(allocator, heap));
    }
}
