/*
 * Starts the mod's client code on Forge/NeoForge by reflectively creating two classes with
 * no-argument constructors and calling each one's onInitializeClient, Belderel first. The
 * compare-and-set guard turns repeat calls into no-ops; any failure clears the guard so a later
 * call can retry.
 */
package dev.belderel.loader;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LoaderBootstrap {
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    public static void start() {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }

        try {
            initialize("dev.belderel.Belderel");
            initialize("dev.belderel.enhanced.TerrainRebuildEnhancement");
            System.out.println("[Belderel] Forge/NeoForge 26.3 loader bridge active.");
        } catch (Throwable e) {
            STARTED.set(false);
            // InvocationTargetException wraps whatever onInitializeClient threw, so its cause is
            // rethrown to show the real error.
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            throw new RuntimeException("Unable to initialize Belderel 26.3 loader bridge", cause);
        }
    }

    private static void initialize(String className) throws Exception {
        Class<?> clazz = Class.forName(className);
        Object instance = clazz.getDeclaredConstructor().newInstance();
        clazz.getMethod("onInitializeClient").invoke(instance);
    }

    private LoaderBootstrap() {
    }
}
