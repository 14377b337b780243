package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanCommandPool;

import java.lang.reflect.Field;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Job 14: with deeperPipeline, three command pools rotate and a submit waits for one submit earlier. */
class DeeperPipelineOldDriverTest {
    private static long field(VulkanCommandEncoder encoder, String name) throws Exception {
        Field f = VulkanCommandEncoder.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getLong(encoder);
    }

    @Test
    void threeFramesInFlight() throws Exception {
        Main game = TestGame.start("{\"deeperPipeline\": true}");
        assertEquals(1, TestGame.count("[Belderel] Deeper pipeline armed: 3 frames in flight (3 command pool(s))"));
        VulkanCommandEncoder encoder = game.encoder;
        VulkanCommandPool[] pools = new VulkanCommandPool[4];
        for (int i = 0; i < pools.length; i++) {
            pools[i] = encoder.currentCommandPool();
            game.frame();
            // A frame submits twice; the wait targets the submit three before the next one.
            assertEquals(field(encoder, "currentSubmitIndex") - 3, field(encoder, "completedSubmitIndex"));
        }
        assertNotSame(pools[0], pools[1]);
        assertNotSame(pools[1], pools[2]);
        assertNotSame(pools[0], pools[2]);
        // Two submits a frame: frame i starts on submit 2i, so its pool is (2i) mod 3.
        assertSame(pools[0], pools[3]);
        TestGame.assertFrame(game);
    }
}
