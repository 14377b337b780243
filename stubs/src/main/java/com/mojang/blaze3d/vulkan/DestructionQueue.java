package com.mojang.blaze3d.vulkan;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for Minecraft's deferred destruction (not part of the mod): objects queued during a submit are
 * destroyed when the ring comes back to their slot, one slot per submit in flight.
 */
public class DestructionQueue {
    private final List<List<Object>> slots = new ArrayList<>();
    private final Consumer<Object> destroyer;
    private int current;

    public DestructionQueue(int slotCount, Consumer<Object> destroyer) {
        for (int i = 0; i < slotCount; i++) slots.add(new ArrayList<>());
        this.destroyer = destroyer;
    }

    public void add(Object object) {
        slots.get(current).add(object);
    }

    /** Moves to the next slot, destroying what was queued there one full ring ago. */
    public void rotate() {
        current = (current + 1) % slots.size();
        drain(slots.get(current));
    }

    /** Destroys everything queued; the device must be idle. */
    public void destroyAll() {
        slots.forEach(this::drain);
    }

    private void drain(List<Object> slot) {
        slot.forEach(destroyer);
        slot.clear();
    }
}
