package dev.belderel.loader;

import net.minecraftforge.fml.common.Mod;

@Mod("belderel")
public final class ForgeBelderelMod {
    public ForgeBelderelMod() {
        // Forge constructs this for mod id "belderel"; start() ignores any repeat call.
        LoaderBootstrap.start();
    }
}
