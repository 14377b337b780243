/*
 * Holds the mod's settings as public mutable fields that Gson fills from JSON, and creates that
 * JSON from the field defaults when the file is absent. load is the only way in. Every write or
 * read failure is logged and answered with a fresh default instance, so callers never get null.
 */
package dev.belderel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Belderel's settings, read from {@code config/belderel.json} under the game directory. A missing file is
 * written with the defaults; a file that cannot be read is logged and the defaults are used.
 */
public final class BelderelConfig {
    /**
     * The initializers are the defaults. Gson builds the object through the no-argument
     * constructor, so a key missing from the file keeps the value set here.
     */
    public boolean enabled = true;
    public boolean trace = false;
    public boolean bypassApiVersionCheck = true;
    public boolean emulateDynamicRendering = true;
    public boolean cacheDescriptors = true;
    public boolean coalesceBarriers = true;
    public boolean narrowPresentBarrier = true;
    public boolean disableTimestamps = false;
    public boolean usePipelineCache = false;
    public boolean pipelineCacheAuto = true;
    public boolean deeperPipeline = false;
    public int extraFramesInFlight = 1;
    public boolean bufferAutoSize = true;
    public boolean autoTunePreallocation = true;
    public boolean preallocateChunkHeaps = true;
    public int preallocateHeapCount = 1;
    public boolean profileFrames = false;
    public boolean metrics = false;
    public boolean stutterLog = false;

    static BelderelConfig load(Path file) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // The defaults are returned even when writing them fails, so a missing file never stops
        // start-up.
        if (Files.notExists(file)) {
            BelderelConfig defaults = new BelderelConfig();
            try {
                // Creates the config directory first, because newBufferedWriter does not create
                // parent directories.
                Files.createDirectories(file.getParent());
                try (Writer out = Files.newBufferedWriter(file)) {
                    gson.toJson(defaults, out);
                }
            } catch (Exception e) {
                Belderel.LOGGER.warn("[Belderel] Could not write default config {}", file, e);
            }
            return defaults;
        }
        try (Reader in = Files.newBufferedReader(file)) {
            BelderelConfig config = gson.fromJson(in, BelderelConfig.class);
            // Gson returns null for an empty file, and this falls back to defaults so callers are
            // not handed null.
            return config != null ? config : new BelderelConfig();
        } catch (Exception e) {
            // Malformed JSON or an I/O error lands here, and the bad file is left untouched rather
            // than overwritten.
            Belderel.LOGGER.warn("[Belderel] Could not read config {}; using defaults", file, e);
            return new BelderelConfig();
        }
    }
}
