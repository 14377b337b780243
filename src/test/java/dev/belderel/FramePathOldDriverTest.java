package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import dev.belderel.vk.BarrierCoalescer;
import dev.belderel.vk.Core12Emulation;
import dev.belderel.vk.DynamicRenderingEmulation;
import dev.belderel.vk.MultiDrawEmulation;
import dev.belderel.vk.NativeCaps;
import dev.belderel.vk.PipelineCache;
import dev.belderel.vk.PresentBarrierNarrowing;
import dev.belderel.vk.PushDescriptorEmulation;
import dev.belderel.vk.SubmitEmulation;
import dev.belderel.vk.Sync2Emulation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.KHRSynchronization2;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VKCapabilitiesDevice;
import org.lwjgl.vulkan.VkDependencyInfo;
import org.lwjgl.vulkan.VkMemoryBarrier2;

/** One session of the client on the old driver, default config: every emulation in the frame path. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FramePathOldDriverTest {
    private static Main game;

    @BeforeAll
    static void start() throws Exception {
        game = TestGame.start(null);
        game.frame();
    }

    private static long narrowed() {
        String stats = PresentBarrierNarrowing.stats();
        return stats.contains("none") ? 0 : Long.parseLong(stats.replaceAll("\\D", ""));
    }

    /** Job 3: every end-of-tick listener runs once per tick, after a failing one too. */
    @Test
    @Order(1)
    void tickListenersRunAtTheEndOfEveryTick() {
        AtomicInteger ticks = new AtomicInteger();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            throw new IllegalStateException("listener fails");
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> ticks.incrementAndGet());
        for (int i = 0; i < 3; i++) game.frame();
        assertEquals(3, ticks.get());
        assertEquals(3, TestGame.count("[Belderel Loader Bridge] END_CLIENT_TICK listener failed: java.lang.IllegalStateException: listener fails"));
    }

    /** Job 6: the uniform colour reaches the pixels through emulated push descriptors. */
    @Test
    @Order(2)
    void pushDescriptorsBindTheUniforms() {
        game.drawColour.set(0.25f, 0.75f, 0.5f, 1f);
        game.frame();
        TestGame.assertFrame(game);

        long hits = PushDescriptorEmulation.cacheHits();
        long skipped = PushDescriptorEmulation.redundantBindsSkipped();
        try (VulkanRenderPass pass = game.beginPass()) {
            pass.setPipeline(game.pipeline);
            pass.pushDescriptors(game.uniform);
            pass.pushDescriptors(game.uniform);
            pass.drawIndirect(game.drawCommands, 0, Main.DRAWS, 16);
        }
        game.encoder.submit();
        assertEquals(hits + 1, PushDescriptorEmulation.cacheHits());
        assertEquals(skipped + 1, PushDescriptorEmulation.redundantBindsSkipped());
        // A frame's sets stay in their pool until the frame's submit completes, so three pools take turns, not two.
        assertEquals(3, PushDescriptorEmulation.pools().poolsCreated());
    }

    /** Job 6: a set cached for a destroyed buffer is evicted, so a new buffer under its handle gets its own. */
    @Test
    @Order(3)
    void destroyingABufferEvictsItsSets() {
        VulkanGpuBuffer.Direct old = game.uniform;
        try (VulkanRenderPass pass = game.beginPass()) {
            pass.setPipeline(game.pipeline);
        }
        try (VulkanRenderPass pass = game.beginPass()) {
            // The second pass of a submit: its set stays cached after the pass.
            pass.setPipeline(game.pipeline);
            pass.pushDescriptors(old);
        }
        game.encoder.submit();
        VK10.vkDeviceWaitIdle(game.device.vkDevice());
        old.destroy();
        VulkanGpuBuffer.Direct fresh = new VulkanGpuBuffer.Direct(game.device,
                VK10.VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT | VK10.VK_BUFFER_USAGE_TRANSFER_DST_BIT, 16, false);
        game.uniform = fresh;
        assumeTrue(fresh.vkBuffer() == old.vkBuffer(), "the driver gave the new buffer another handle");
        long hits = PushDescriptorEmulation.cacheHits();
        long misses = PushDescriptorEmulation.cacheMisses();
        game.drawColour.set(0.5f, 0.25f, 1f, 1f);
        game.frame();
        assertEquals(hits, PushDescriptorEmulation.cacheHits());
        assertEquals(misses + 1, PushDescriptorEmulation.cacheMisses());
        TestGame.assertFrame(game);
    }

    /** Job 7: begin/end rendering become a render pass and framebuffer; a resize retires the old framebuffer. */
    @Test
    @Order(4)
    void dynamicRenderingBecomesRenderPasses() {
        // One render pass for the pipeline (LOAD) and one for the passes that clear; one framebuffer.
        assertEquals(2, DynamicRenderingEmulation.renderPassCount());
        assertEquals(1, DynamicRenderingEmulation.framebufferCount());
        game.resize(120, 80);
        game.frame();
        game.frame();
        TestGame.assertFrame(game);
        assertEquals(2, DynamicRenderingEmulation.renderPassCount());
        assertEquals(2, DynamicRenderingEmulation.framebufferCount());
    }

    /** Job 8: barriers, timestamps and submits take their Vulkan 1.0 forms. */
    @Test
    @Order(5)
    void synchronization2IsTranslated() {
        long barriers = Sync2Emulation.barriersTranslated();
        long submits = SubmitEmulation.submitsTranslated();
        game.frame();
        // Upload, pass end and the blit's two transitions; the renderer's repeated barrier is coalesced.
        assertEquals(barriers + 4, Sync2Emulation.barriersTranslated());
        assertEquals(submits + 2, SubmitEmulation.submitsTranslated());
        long before = game.encoder.getTimestampNow();
        long after = game.encoder.getTimestampNow();
        assertTrue(before > 0 && after > before, before + " then " + after);
        TestGame.assertFrame(game);

        // Copy to index input, storage write to sampled read: sync2-only bits that Vulkan 1.0 names transfer to
        // vertex input, shader write to shader read, so the second barrier repeats the first and is coalesced.
        long[][] barriers2 = {{VK10.VK_PIPELINE_STAGE_TRANSFER_BIT, VK10.VK_ACCESS_SHADER_WRITE_BIT,
                VK10.VK_PIPELINE_STAGE_VERTEX_INPUT_BIT, VK10.VK_ACCESS_SHADER_READ_BIT},
                {KHRSynchronization2.VK_PIPELINE_STAGE_2_COPY_BIT_KHR, KHRSynchronization2.VK_ACCESS_2_SHADER_STORAGE_WRITE_BIT_KHR,
                KHRSynchronization2.VK_PIPELINE_STAGE_2_INDEX_INPUT_BIT_KHR, KHRSynchronization2.VK_ACCESS_2_SHADER_SAMPLED_READ_BIT_KHR}};
        long coalesced = BarrierCoalescer.coalescedCount();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            for (long[] masks : barriers2) {
                VkMemoryBarrier2.Buffer barrier = VkMemoryBarrier2.calloc(1, stack).sType$Default()
                        .srcStageMask(masks[0]).srcAccessMask(masks[1]).dstStageMask(masks[2]).dstAccessMask(masks[3]);
                assertTrue(Sync2Emulation.pipelineBarrier(game.encoder.commandBuffer(),
                        VkDependencyInfo.calloc(stack).sType$Default().pMemoryBarriers(barrier)));
            }
        }
        game.encoder.submit();
        assertEquals(coalesced + 1, BarrierCoalescer.coalescedCount());
    }

    /** Job 9: the device has no Vulkan 1.2 core entry points; waits and resets use the extension forms. */
    @Test
    @Order(6)
    void core12CallsUseTheExtensions() {
        VKCapabilitiesDevice caps = game.device.vkDevice().getCapabilities();
        assertTrue(caps.vkWaitSemaphores == 0 && caps.vkResetQueryPool == 0);
        assertTrue(Core12Emulation.needsTimelineExtension());
        assertEquals(1, TestGame.count("vkResetQueryPool=EXT_host_query_reset, vkWaitSemaphores=KHR_timeline_semaphore"));
        game.frame();
        // Every submit goes through SubmitEmulation, so this is the frame's last one, which submit() does not wait for.
        assertTrue(game.encoder.awaitSubmitCompletion(SubmitEmulation.submitsTranslated() - 1, Long.MAX_VALUE));
    }

    /** Job 10: the batch of three indirect draws is unrolled into three draws, all visible. */
    @Test
    @Order(7)
    void multiDrawIsUnrolled() {
        long draws = MultiDrawEmulation.unrolledDrawCount();
        game.frame();
        assertEquals(draws + Main.DRAWS, MultiDrawEmulation.unrolledDrawCount());
        TestGame.assertFrame(game);
    }

    /** Job 11: a repeated pure barrier is skipped, unless a command was recorded in between. */
    @Test
    @Order(8)
    void repeatedBarriersCoalesce() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long issued = BarrierCoalescer.issuedCount();
            long coalesced = BarrierCoalescer.coalescedCount();
            VulkanCommandEncoder.memoryBarrier(game.encoder.commandBuffer(), stack);
            VulkanCommandEncoder.memoryBarrier(game.encoder.commandBuffer(), stack);
            assertEquals(issued + 1, BarrierCoalescer.issuedCount());
            assertEquals(coalesced + 1, BarrierCoalescer.coalescedCount());

            game.encoder.clearColorTexture(game.target, game.clearColour);
            VulkanCommandEncoder.memoryBarrier(game.encoder.commandBuffer(), stack);
            game.encoder.clearColorTexture(game.target, game.clearColour);
            assertEquals(issued + 3, BarrierCoalescer.issuedCount());
            assertEquals(coalesced + 2, BarrierCoalescer.coalescedCount());
        }
        game.encoder.submit();
    }

    /** Job 12: the blit's transition to PRESENT_SRC is narrowed, unless switched off. */
    @Test
    @Order(9)
    void presentBarrierIsNarrowed() {
        long before = narrowed();
        game.frame();
        assertEquals(before + 1, narrowed());
        Belderel.config().narrowPresentBarrier = false;
        game.frame();
        Belderel.config().narrowPresentBarrier = true;
        assertEquals(before + 1, narrowed());
    }

    /** Job 20: none of the KHR entry points exists on the old driver's device. */
    @Test
    @Order(10)
    void nativeCapsRecordTheMissingEntryPoints() {
        assertFalse(NativeCaps.pushDescriptor || NativeCaps.sync2Barrier || NativeCaps.sync2Timestamp
                || NativeCaps.submit2 || NativeCaps.dynamicRendering);
    }

    /** Jobs 13 and 18: with the defaults, no pipeline cache while emulating, and no trace marks. */
    @Test
    @Order(11)
    void noPipelineCacheAndNoTraceByDefault() {
        assertEquals(0, PipelineCache.handle());
        assertEquals(0, TestGame.count("[Belderel][trace"));
    }

    /** Job 19: closing the device logs every emulation's statistics and releases their objects; with the defaults no cache file is saved. */
    @Test
    @Order(12)
    void closingLogsTheStatistics() throws Exception {
        game.close(Path.of("screenshot.png"));
        for (String line : new String[] {"descriptor cache: ", "descriptor binds: ",
                "Dynamic rendering shutdown: 2 render pass(es), 2 framebuffer(s) created, 1 evicted",
                "multiDrawIndirect: unrolled ", "barriers: ", "present barriers: ", "pipeline depth: unchanged"}) {
            assertEquals(1, TestGame.count("[Belderel] " + line), line);
        }
        assertNull(PushDescriptorEmulation.pools());
        assertFalse(Files.exists(Path.of("belderel")));
    }
}
