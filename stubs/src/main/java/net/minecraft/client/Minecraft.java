package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;

/** Stand-in for Minecraft's client (not part of the mod): the level the player is in, and a tick run once a frame. */
public class Minecraft {
    /** Null until a world is joined. */
    public ClientLevel level;

    /** The game tick; the mod fires the end-of-tick listeners when it returns. */
    public void tick() {
    }
}
