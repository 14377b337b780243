package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft's client world (not part of the mod): only its clock. */
public class ClientLevel {
    private long gameTime;

    public void tick() {
        gameTime++;
    }
}
