/*
 * Keeps one shared list of end-of-tick listeners and calls them in registration order when
 * fireEndClientTick runs. Registration ignores null and duplicates, and a listener that throws is
 * reported on stderr while the rest still run.
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Minimal Forge-compatible facade for Fabric's client tick event.
 *
 * <p>{@link dev.belderel.mixin.LoaderTickBridgeMixin} calls {@link #fireEndClientTick} so the
 * registered end-of-tick listeners run on Forge/NeoForge.</p>
 */
public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Object client);
    }

    public static final class Event<T> {
        /**
         * CopyOnWriteArrayList lets listeners register while a tick is iterating without
         * disturbing that loop.
         */
        private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

        public void register(T listener) {
            if (listener != null) {
                listeners.addIfAbsent(listener);
            }
        }

        private Object[] snapshot() {
            return listeners.toArray();
        }
    }

    public static void fireEndClientTick(Object minecraft) {
        // The array is taken once here, so a listener registered during this loop first runs on
        // the next tick.
        for (Object listener : END_CLIENT_TICK.snapshot()) {
            try {
                ((EndTick) listener).onEndTick(minecraft);
            } catch (Throwable t) {
                System.err.println("[Belderel Loader Bridge] END_CLIENT_TICK listener failed: " + t);
            }
        }
    }

    private ClientTickEvents() {
    }
}
