package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belderel.vk.VulkanProbe;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 13: the pipeline cache is saved at exit, with a header naming the device and driver, and reused. */
class PipelineCacheTest {
    private static final Path FILE = Path.of("belderel", "belderel-pipeline-cache.bin");

    /** Launches the client in this game directory, as this JVM was launched, and returns what it printed. */
    private static String launch() throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(a -> a.startsWith("-javaagent")).toList());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main", "--frames", "2"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), printed);
        return printed;
    }

    /** version 1, driver hash, device-name hash, API version (major << 32 | minor << 16 | patch). */
    private static byte[] expectedHeader() {
        VulkanProbe.Result probe = VulkanProbe.probe();
        return ByteBuffer.allocate(24).putInt(1).putInt(probe.driverInfo().hashCode())
                .putLong(probe.deviceName().hashCode())
                .putLong((long) probe.apiMajor() << 32 | probe.apiMinor() << 16 | probe.apiPatch()).array();
    }

    @Test
    void savedAndReused() throws Exception {
        TestGame.freshGameDir("{\"usePipelineCache\": true}");
        assertTrue(launch().contains("[Belderel] Pipeline cache created empty"));
        byte[] saved = Files.readAllBytes(FILE);
        assertArrayEquals(expectedHeader(), Arrays.copyOf(saved, 24));

        String second = launch();
        assertTrue(second.contains("[Belderel] Pipeline cache primed from disk"), second);

        // A file from another driver is discarded, and a fresh one saved.
        saved[4] ^= 1;
        Files.write(FILE, saved);
        String third = launch();
        assertTrue(third.contains("[Belderel] Pipeline cache is from a different device or driver version; starting fresh"), third);
        assertTrue(third.contains("[Belderel] Pipeline cache created empty"), third);
        assertArrayEquals(expectedHeader(), Arrays.copyOf(Files.readAllBytes(FILE), 24));
    }
}
