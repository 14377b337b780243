package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Job 17: joining a world opens the stutter window; a frame of 80 ms or more in it is reported. */
class StutterLogOldDriverTest {
    private static final Pattern STUTTER = Pattern.compile(
            "\\[Belderel\\] STUTTER ([\\d.]+)ms = emu [\\d.]+ms \\+ gpuWait [\\d.]+ms \\+ acquire [\\d.]+ms \\+ other [\\d.]+ms"
            + " \\| pools \\+(\\d+) resets (\\d+) fbEvicts (\\d+)");

    @Test
    void reportsSlowFramesAfterWorldJoin() throws Exception {
        Main game = TestGame.start("{\"stutterLog\": true}");
        game.frame();
        long before = TestGame.bigBatchFrame(game, 400_000);
        assertTrue(before >= 80, "the frame took " + before + " ms");
        assertEquals(0, TestGame.count("STUTTER"));
        // The first block reset (on the first pool taken back for a new submit) reports the churn so far:
        // the two pools that were in use, each with its block.
        assertEquals(1, TestGame.count("[Belderel] descriptor churn: +2 pools, 1 block resets, 0 fb evicts since world join"));

        game.joinWorld();
        game.frame();
        assertEquals(1, TestGame.count("[Belderel] Stutter telemetry armed (120s window after world join)"));
        // A resize retires the framebuffer of the old target; it is destroyed three submits later.
        game.resize(100, 60);
        for (int i = 0; i < 2; i++) game.frame();
        long after = TestGame.bigBatchFrame(game, 400_000);
        assertTrue(after >= 80, "the frame took " + after + " ms");

        assertEquals(1, TestGame.count("STUTTER"));
        String line = TestGame.printed().lines().filter(l -> l.contains("STUTTER")).findFirst().orElseThrow();
        Matcher m = STUTTER.matcher(line);
        assertTrue(m.find(), line);
        assertTrue(Double.parseDouble(m.group(1)) >= 80, line);
        // Every submit since the join began on a recycled pool whose block was reset.
        assertTrue(Long.parseLong(m.group(3)) > 0, line);
        assertEquals("1", m.group(4), line);
    }
}
