package standin.host;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collection;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for the loading half of Fabric Loader and Forge (not part of the mod): a java agent that
 * bootstraps Mixin with {@link HostMixinService}, adds the mods' mixin configs ({@link ModLoader#prepare}) and
 * hands every class the system class loader defines to Mixin's transformer.
 */
public final class MixinAgent {
    /** Mixin itself and what it runs on: transforming these would re-enter the transformer. */
    private static final String[] HOST_PACKAGES = {"org/objectweb/asm/", "org/spongepowered/", "com/google/", "standin/host/"};
    private static IMixinTransformer transformer;

    private MixinAgent() {
    }

    /** {@code -javaagent:belderel-host.jar=forge} loads the mods as Forge does; the default is Fabric. */
    public static void premain(String args, Instrumentation inst) throws Exception {
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || loader != ClassLoader.getSystemClassLoader() || transformer == null) {
                    return null;
                }
                for (String host : HOST_PACKAGES) {
                    if (name.startsWith(host)) return null;
                }
                try {
                    String dotted = name.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // The JVM swallows a transformer's exception and loads the class untransformed.
                    System.err.println("[host] mixin transformation of " + name + " failed");
                    t.printStackTrace();
                    Runtime.getRuntime().halt(70);
                    return null;
                }
            }
        });
        ModLoader.prepare(args == null || args.isEmpty() ? "fabric" : args);
    }

    /** Adds the mods' mixin configs and moves Mixin to the DEFAULT phase, so they apply from now on. */
    static void addConfigs(Collection<String> configs) {
        for (String config : configs) {
            Mixins.addConfiguration(config);
        }
        HostMixinService.enterDefaultPhase();
    }

    static void offer(IMixinTransformer created) {
        transformer = created;
    }
}
