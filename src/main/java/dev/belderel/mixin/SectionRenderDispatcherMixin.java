package dev.belderel.mixin;

import dev.belderel.Belderel;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Enlarges the terrain staging buffer and the UberGpuBuffer vertex / index heaps
 * by rewriting their byte-count constants.
 *
 * When {@code bufferAutoSize} and {@code autoTunePreallocation} are set and the
 * device-local memory is at least 4 GiB, the big sizes (384 MiB staging /
 * 512 MiB vertex / 128 MiB index) are used; otherwise the regular sizes
 * (192 / 256 / 64 MiB). With {@code enabled} off the original constants are kept.
 */
@Mixin(SectionRenderDispatcher.class)
public abstract class SectionRenderDispatcherMixin {

    // Regular sizes.
    private static final int STAGING_BYTES      = 192 * 1024 * 1024;
    private static final int VERTEX_HEAP_BYTES  = 256 * 1024 * 1024;
    private static final int INDEX_HEAP_BYTES   = 64 * 1024 * 1024;

    // Sizes for devices with at least 4 GiB of device-local memory.
    private static final int BIG_STAGING_BYTES     = 384 * 1024 * 1024;
    /**
     * Sizes are int byte counts: 512 MiB is 536870912, well under Integer.MAX_VALUE, but 2048 MiB
     * would overflow int.
     */
    private static final int BIG_VERTEX_HEAP_BYTES = 512 * 1024 * 1024;
    private static final int BIG_INDEX_HEAP_BYTES  = 128 * 1024 * 1024;

    /** True when the device-local memory is large enough to use the big buffer sizes. */
    private static boolean bigBuffers() {
        // Both config flags must be set; if either is off, the regular sizes are used. The long
        // literal 4L keeps 4 GiB (4294967296) from overflowing int.
        return Belderel.config().bufferAutoSize
                && Belderel.config().autoTunePreallocation
                && Belderel.deviceLocalBytes() >= 4L * (1024L * 1024L * 1024L);
    }

    /** Staging buffer size in the constructor. */
    @ModifyConstant(
            method = "<init>",
            constant = @Constant(intValue = 102760448),
            require = 0
    )
    private static int belderel$biggerStagingBuffer(int original) {
        // The config is read on every call. With require = 0, a literal not found in the target
        // leaves that size unchanged instead of failing.
        if (!Belderel.config().enabled) {
            return original;
        }
        return bigBuffers() ? BIG_STAGING_BYTES : STAGING_BYTES;
    }

    /** UberGpuBuffer vertex heap size in {@code lambda$new$0}. */
    @ModifyConstant(
            method = "lambda$new$0",
            constant = @Constant(intValue = 134217728),
            require = 0
    )
    private static int belderel$biggerVertexHeap(int original) {
        if (!Belderel.config().enabled) {
            return original;
        }
        // The vertex and index rewrites match different literals in the same lambda, so each
        // replaces only its own size.
        return bigBuffers() ? BIG_VERTEX_HEAP_BYTES : VERTEX_HEAP_BYTES;
    }

    /** UberGpuBuffer index heap size in {@code lambda$new$0}. */
    @ModifyConstant(
            method = "lambda$new$0",
            constant = @Constant(intValue = 33554432),
            require = 0
    )
    private static int belderel$biggerIndexHeap(int original) {
        if (!Belderel.config().enabled) {
            return original;
        }
        // The big sizes keep the same 4:1 vertex-to-index ratio as the regular ones (512:128 and
        // 256:64).
        return bigBuffers() ? BIG_INDEX_HEAP_BYTES : INDEX_HEAP_BYTES;
    }
}
