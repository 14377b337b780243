package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Job 16: metrics every 30 s with the frame-profile summary, and slow frames with their breakdown. */
class MetricsOldDriverTest {
    private static final Pattern SLOW = Pattern.compile(
            "\\[Belderel\\] SLOW FRAME ([\\d.]+)ms = emulation ([\\d.]+)ms \\+ gpuWait [\\d.]+ms \\+ acquire [\\d.]+ms \\+ other [\\d.]+ms");

    @Test
    void reportsEveryThirtySeconds() throws Exception {
        Main game = TestGame.start("{\"metrics\": true, \"profileFrames\": true}");
        long start = System.nanoTime();
        while (System.nanoTime() - start < 31_000_000_000L) {
            game.frame();
        }
        // Per frame: one push (never cached: each submit starts afresh), four barriers issued and the
        // renderer's repeated one coalesced, three draws unrolled; two render passes and one framebuffer.
        assertEquals(1, TestGame.printed().lines().filter(l -> l.matches(
                ".*\\[Belderel\\] [\\d.]+ fps \\| desc 1/frame \\(0% cached, 0 binds skipped\\) \\| barrier 4/frame "
                + "\\(20% coalesced\\) \\| unrolled 3/frame \\| rp=2 fb=1")).count());
        assertEquals(1, TestGame.count("[Belderel] frame profile: "));

        long slowBefore = TestGame.count("SLOW FRAME");
        long ms = TestGame.bigBatchFrame(game, 200_000);
        assertTrue(ms >= 33, "the frame took " + ms + " ms");
        assertEquals(slowBefore + 1, TestGame.count("SLOW FRAME"));
        String last = TestGame.printed().lines().filter(l -> l.contains("SLOW FRAME")).reduce((a, b) -> b).orElseThrow();
        Matcher m = SLOW.matcher(last);
        assertTrue(m.find(), last);
        assertTrue(Double.parseDouble(m.group(1)) >= 33 && Double.parseDouble(m.group(2)) > 0, last);
    }
}
