package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.UberGpuBuffer;

import dev.belderel.vk.DynamicRenderingEmulation;
import dev.belderel.vk.MultiDrawEmulation;
import dev.belderel.vk.NativeCaps;
import dev.belderel.vk.PushDescriptorEmulation;
import dev.belderel.vk.SubmitEmulation;
import dev.belderel.vk.Sync2Emulation;

import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A session of the client on lavapipe, which has everything natively. */
class FramePathTest {
    private static final int MIB = 1024 * 1024;
    private static Main game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(null);
        for (int i = 0; i < 3; i++) game.frame();
    }

    /** Every emulation passes through to the native entry points, and the frame looks the same. */
    @Test
    void everyPathPassesThroughNatively() {
        assertTrue(NativeCaps.pushDescriptor && NativeCaps.sync2Barrier && NativeCaps.sync2Timestamp
                && NativeCaps.submit2 && NativeCaps.dynamicRendering);
        assertEquals(0, SubmitEmulation.submitsTranslated());
        assertEquals(0, Sync2Emulation.barriersTranslated());
        assertEquals(0, MultiDrawEmulation.unrolledDrawCount());
        assertEquals(0, DynamicRenderingEmulation.renderPassCount());
        assertNull(PushDescriptorEmulation.pools());
        TestGame.assertFrame(game);
    }

    /** Job 15: on 2 GiB of device-local memory the regular sizes; the solid buffer gets its heap at once. */
    @Test
    void terrainBuffersAreEnlarged() {
        game.joinWorld();
        assertEquals(192L * MIB, game.sections.stagingSize());
        List<UberGpuBuffer> buffers = game.sections.buffers();
        for (int layer = 0; layer < 3; layer++) {
            assertEquals(256 * MIB, buffers.get(2 * layer).heapSize());
            assertEquals(64 * MIB, buffers.get(2 * layer + 1).heapSize());
        }
        // Only "UberBuffer solid" (the solid layer's vertex buffer) is preallocated.
        assertEquals(List.of(1, 0, 0, 0, 0, 0), buffers.stream().map(UberGpuBuffer::heapCount).toList());
    }
}
