package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import net.minecraft.client.main.Main;

import org.joml.Vector4fc;
import org.lwjgl.vulkan.VK10;

/**
 * Starts the stand-in client in this test JVM (loaded through the host agent) in a fresh game directory, the
 * JVM's working directory, and records everything it prints.
 */
final class TestGame {
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
    }

    private TestGame() {
    }

    private static PrintStream tee(PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                synchronized (printed) {
                    printed.write(b, off, len);
                }
            }
        }, true, StandardCharsets.UTF_8);
    }

    /** Empties the game directory, writes the given config (null: none), and starts the client. */
    static Main start(String configJson) throws Exception {
        freshGameDir(configJson);
        return Main.start();
    }

    static void freshGameDir(String configJson) throws Exception {
        for (String dir : new String[] {"config", "belderel"}) {
            Path path = Path.of(dir);
            if (Files.exists(path)) {
                try (Stream<Path> files = Files.walk(path)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
        if (configJson != null) {
            Files.createDirectories(Path.of("config"));
            Files.writeString(Path.of("config", "belderel.json"), configJson);
        }
    }

    static String printed() {
        synchronized (printed) {
            return printed.toString(StandardCharsets.UTF_8);
        }
    }

    static long count(String text) {
        return printed().lines().filter(l -> l.contains(text)).count();
    }

    /** Asserts the pixel at (x, y) of the last frame has the colour, within rounding. */
    static void assertPixel(Main game, ByteBuffer pixels, int x, int y, Vector4fc colour) {
        int at = (y * game.target.getWidth(0) + x) * 4;
        float[] expected = {colour.x(), colour.y(), colour.z(), colour.w()};
        for (int c = 0; c < 4; c++) {
            assertEquals(Math.round(expected[c] * 255), pixels.get(at + c) & 0xFF, 1.0, "channel " + c + " at " + x + "," + y);
        }
    }

    /** Asserts the last frame shows the clear colour around the three triangles of the draw batch. */
    static void assertFrame(Main game) {
        ByteBuffer pixels = game.readPixels();
        int width = game.target.getWidth(0);
        int height = game.target.getHeight(0);
        assertPixel(game, pixels, 1, 1, game.clearColour);
        for (int draw = 0; draw < Main.DRAWS; draw++) {
            assertPixel(game, pixels, width * (2 * draw + 1) / (2 * Main.DRAWS), height / 2, game.drawColour);
        }
    }

    /** Renders a frame whose batch has the given number of draws; returns how long it took, in ms. */
    static long bigBatchFrame(Main game, int draws) {
        VulkanGpuBuffer.Direct commands = new VulkanGpuBuffer.Direct(game.device, VK10.VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT, draws * 16L, true);
        for (int i = 0; i < draws; i++) commands.map().putInt(3).putInt(1).putInt(0).putInt(i);
        long start = System.nanoTime();
        game.surface.acquireNextTexture();
        try (VulkanRenderPass pass = game.beginPass()) {
            pass.setPipeline(game.pipeline);
            pass.pushDescriptors(game.uniform);
            pass.drawIndirect(commands, 0, draws, 16);
        }
        game.encoder.submit();
        game.surface.blitFromTexture(game.target);
        game.surface.present();
        long ms = (System.nanoTime() - start) / 1_000_000;
        game.encoder.destroyLater(commands);
        return ms;
    }
}
