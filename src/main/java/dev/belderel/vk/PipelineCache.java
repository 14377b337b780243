package dev.belderel.vk;

import dev.belderel.Belderel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPipelineCacheCreateInfo;

/**
 * VkPipelineCache persistence: pipelines compiled in one session are kept on disk so a later
 * launch can seed the driver's cache instead of re-compiling them.
 *
 * <p>Gate: {@code usePipelineCache} forces it on; otherwise {@code pipelineCacheAuto}
 * enables it on Vulkan 1.2+ when Belderel is not emulating. The file starts with a 24-byte
 * header so a file from another device or driver version is discarded rather than fed to
 * the driver.
 *
 * <p>Saves only in {@link #shutdown}; a crash loses the new compiles from that session.
 */
public final class PipelineCache {
    /**
     * Stored as the first header field. Changing it makes existing cache files fail the header
     * match and be discarded.
     */
    private static final int FORMAT_VERSION = 1;
    private static final String FILE_NAME = "belderel-pipeline-cache.bin";

    private static VkDevice device;
    private static long handle;
    private static Path cachePath;
    private static int loadedBytes;
    /** Byte-exact validation header expected at the start of a cache file. */
    private static byte[] currentHeader = new byte[24];

    private PipelineCache() {
    }

    /** Effective gate: {@code usePipelineCache} forces it on; otherwise {@code pipelineCacheAuto}
    * enables it on Vulkan 1.2 and newer when not emulating. */
    public static boolean enabled() {
        if (Belderel.config().usePipelineCache) {
            return true;
        }
        if (!Belderel.config().pipelineCacheAuto) {
            return false;
        }
        if (Belderel.isEmulating()) {
            return false;
        }
        var probe = Belderel.probeResult();
        // With no probe result the automatic path stays off. Versions 1.2, 1.3 and 2.x qualify;
        // 1.1 does not.
        return probe != null && (probe.apiMajor() > 1 || probe.apiMajor() == 1 && probe.apiMinor() >= 2);
    }

    public static long handle() {
        return handle;
    }

    /**
     * Creates the cache, seeded from disk when the stored header matches the given device name
     * hash, API version and driver hash. On any failure the handle stays 0 and pipelines
     * compile uncached.
     */
    public static void init(VkDevice device, long deviceNameHash, long apiVersion, int driverHash) {
        // A created cache is kept; init does nothing again until shutdown clears the handle.
        if (!enabled() || handle != 0) {
            return;
        }
        PipelineCache.device = device;
        byte[] initialData = null;
        // A read failure only logs a warning. The cache is then created without seed data.
        try {
            cachePath = FabricLoader.getInstance().getGameDir().resolve("belderel").resolve(FILE_NAME);
            initialData = readSeed(cachePath, deviceNameHash, apiVersion, driverHash);
        } catch (Throwable t) {
            Belderel.LOGGER.warn("[Belderel] Could not read pipeline cache; starting empty", t);
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkPipelineCacheCreateInfo info = VkPipelineCacheCreateInfo.calloc(stack)
                    .sType$Default();
            ByteBuffer seed = null;
            if (initialData != null && initialData.length > 0) {
                seed = MemoryUtil.memAlloc(initialData.length);
                seed.put(initialData).flip();
                info.pInitialData(seed);
                loadedBytes = initialData.length;
            }
            LongBuffer pCache = stack.callocLong(1);
            int result = VK10.vkCreatePipelineCache(device, info, null, pCache);
            // Vulkan does not keep pInitialData after vkCreatePipelineCache returns, so the seed
            // copy can be freed right away.
            if (seed != null) {
                MemoryUtil.memFree(seed);
            }
            // On any result but VK_SUCCESS the handle stays 0, so callers pass no cache and
            // shutdown does nothing.
            if (result != VK10.VK_SUCCESS) {
                Belderel.LOGGER.warn("[Belderel] vkCreatePipelineCache failed ({}); pipelines will compile uncached", result);
                handle = 0;
                return;
            }
            handle = pCache.get(0);
            if (loadedBytes > 0) {
                Belderel.LOGGER.info("[Belderel] Pipeline cache primed from disk ({} KiB) — shader compiles should not stall the first frames", loadedBytes / 1024);
            } else {
                Belderel.LOGGER.info("[Belderel] Pipeline cache created empty; it will be saved on exit and reused next launch");
            }
        } catch (Throwable t) {
            Belderel.LOGGER.warn("[Belderel] Pipeline cache unavailable", t);
            handle = 0;
        }
    }

    /** Saves to disk and destroys the cache. */
    public static void shutdown() {
        if (handle == 0 || device == null) {
            return;
        }
        try {
            // Lets in-flight device work finish before the cache data is read and the cache
            // destroyed.
            VK10.vkDeviceWaitIdle(device);
        } catch (Throwable ignored) {
            // A failed idle wait should not prevent saving the cache.
        }
        try {
            save();
        } catch (Throwable t) {
            Belderel.LOGGER.warn("[Belderel] Could not save pipeline cache", t);
        }
        VK10.vkDestroyPipelineCache(device, handle, null);
        handle = 0;
        device = null;
    }

    private static void save() throws IOException {
        if (cachePath == null) {
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer size = stack.mallocPointer(1);
            // Standard two-call query: first get the size with a null buffer, then fill a buffer
            // of that size.
            if (VK10.vkGetPipelineCacheData(device, handle, size, null) != VK10.VK_SUCCESS) {
                return;
            }
            int dataSize = (int) size.get(0);
            if (dataSize <= 0) {
                return;
            }
            ByteBuffer data = MemoryUtil.memAlloc(dataSize);
            try {
                // Resets the in/out size to the buffer capacity before the second call.
                size.put(0, dataSize);
                if (VK10.vkGetPipelineCacheData(device, handle, size, data) != VK10.VK_SUCCESS) {
                    return;
                }
                byte[] out = new byte[dataSize];
                data.get(out);
                Files.createDirectories(cachePath.getParent());
                // Writes to a temp file and then replaces the real one, so a failed write leaves
                // the previous cache intact.
                Path tmp = cachePath.resolveSibling(FILE_NAME + ".tmp");
                try (OutputStream os = Files.newOutputStream(tmp)) {
                    // The header must come first; readSeed compares the first 24 bytes against it.
                    os.write(header());
                    os.write(out);
                }
                Files.move(tmp, cachePath, StandardCopyOption.REPLACE_EXISTING);
                Belderel.LOGGER.info("[Belderel] Pipeline cache saved ({} KiB, was {} KiB at load)", dataSize / 1024, loadedBytes / 1024);
            } finally {
                MemoryUtil.memFree(data);
            }
        }
    }

    /** version(4) | driverHash(4) | deviceNameHash(8) | apiVersion(8), built in {@link #readSeed}: 24 bytes total. */
    private static byte[] header() {
        return currentHeader;
    }

    private static byte[] readSeed(Path path, long deviceNameHash, long apiVersion, int driverHash) throws IOException {
        // ByteBuffer defaults to big-endian, so the header layout is fixed regardless of platform.
        ByteBuffer h = ByteBuffer.allocate(24);
        h.putInt(FORMAT_VERSION);
        h.putInt(driverHash);
        h.putLong(deviceNameHash);
        h.putLong(apiVersion);
        currentHeader = h.array();
        if (!Files.isReadable(path)) {
            return null;
        }
        byte[] file = Files.readAllBytes(path);
        // A file of only the header, or shorter, gives no seed data.
        if (file.length <= 24) {
            return null;
        }
        // Any differing byte (format version, driver hash, device name hash or API version)
        // discards the whole file.
        for (int i = 0; i < 24; i++) {
            if (file[i] != currentHeader[i]) {
                Belderel.LOGGER.info("[Belderel] Pipeline cache is from a different device or driver version; starting fresh");
                return null;
            }
        }
        byte[] data = new byte[file.length - 24];
        System.arraycopy(file, 24, data, 0, data.length);
        return data;
    }
}
