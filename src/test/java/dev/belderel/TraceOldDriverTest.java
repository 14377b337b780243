/*
 * Starts the client with trace on, renders one frame, and checks the printed trace marks: they
 * must be numbered from 0 without gaps in print order, and must include one exact mark for each of
 * five calls.
 */
package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Job 18: with trace on, the emulations log consecutively numbered marks. */
class TraceOldDriverTest {
    private static final Pattern MARK = Pattern.compile("\\[Belderel\\]\\[trace (\\d+)\\] (.*)");

    @Test
    void marksAreNumberedConsecutively() throws Exception {
        Main game = TestGame.start("{\"trace\": true}");
        game.frame();
        // Only lines holding a mark are kept, in print order, so the i-th entry must carry number
        // i; group 2 is the rest of the line after the mark's prefix.
        List<Matcher> marks = TestGame.printed().lines().map(MARK::matcher).filter(Matcher::find).toList();
        for (int i = 0; i < marks.size(); i++) {
            assertEquals(i, Integer.parseInt(marks.get(i).group(1)));
        }
        for (String expected : List.of("vkQueueSubmit : count=1", "barrier src=0x10000 dst=0x10000 mem=1 buf=0 img=0",
                "vkUpdateDescriptorSets : writes=1", "vkCmdBindDescriptorSets : set=0", "vkCmdBeginRenderPass")) {
            // The text must equal the expected string as a whole, so a mark with any extra field
            // fails the check.
            assertTrue(marks.stream().anyMatch(m -> m.group(2).equals(expected)), expected);
        }
    }
}
