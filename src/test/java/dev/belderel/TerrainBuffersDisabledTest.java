package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.UberGpuBuffer;

import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Job 15: with Belderel disabled the terrain buffers keep the stock sizes and no heap is pre-created. */
class TerrainBuffersDisabledTest {
    @Test
    void stockSizesStay() throws Exception {
        Main game = TestGame.start("{\"enabled\": false, \"preallocateHeapCount\": 2}");
        game.joinWorld();
        assertEquals(102760448L, game.sections.stagingSize());
        List<UberGpuBuffer> buffers = game.sections.buffers();
        assertEquals(List.of(134217728, 33554432), List.of(buffers.get(0).heapSize(), buffers.get(1).heapSize()));
        assertEquals(0, buffers.get(0).heapCount());
    }
}
