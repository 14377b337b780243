package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;

/** Stand-in for Minecraft's client (not part of the mod): the level the player is in, ticked once a frame. */
public class Minecraft {
    /** Null until a world is joined. */
    public ClientLevel level;

    public void tick() {
        if (level != null) {
            level.tick();
        }
    }
}
