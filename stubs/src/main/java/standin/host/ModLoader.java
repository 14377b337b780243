package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Stand-in for the mod-loading half of Fabric Loader and Forge (not part of the mod), the loader chosen by the
 * agent's argument. Fabric: every {@code fabric.mod.json} on the class path, its mixin configs, then its client
 * entrypoints. Forge: every {@code META-INF/mods.toml}, the mixin configs of its jar manifest's
 * {@code MixinConfigs}, then the class of its jar annotated {@code @Mod} with the mod id, constructed once.
 */
public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod;";

    private static final List<JsonObject> fabricMods = new ArrayList<>();
    private static final Map<URL, List<String>> forgeMods = new LinkedHashMap<>();

    private ModLoader() {
    }

    /** Reads the loader's metadata and adds the mods' mixin configs, before any game class is loaded. */
    static void prepare(String name) throws Exception {
        List<String> configs = new ArrayList<>();
        if ("fabric".equals(name)) {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    fabricMods.add(mod);
                    configs.addAll(strings(mod.get("mixins")));
                }
            }
        } else if ("forge".equals(name)) {
            for (URL toml : Collections.list(ClassLoader.getSystemResources("META-INF/mods.toml"))) {
                List<String> modIds = new ArrayList<>();
                try (InputStream in = toml.openStream()) {
                    Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) modIds.add(m.group(1));
                }
                forgeMods.put(toml, modIds);
                try (InputStream in = new URL(toml, "MANIFEST.MF").openStream()) {
                    String listed = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (listed != null) configs.addAll(List.of(listed.split("\\s*,\\s*")));
                }
            }
        } else {
            throw new IllegalArgumentException("Unknown loader: " + name);
        }
        MixinAgent.addConfigs(configs);
    }

    /** Fabric: each mod's client entrypoints; Forge: each mod's {@code @Mod} class, constructed once. */
    public static void runEntrypoints() throws Exception {
        for (JsonObject mod : fabricMods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            for (String name : strings(entrypoints == null ? null : entrypoints.get("client"))) {
                ((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        for (Map.Entry<URL, List<String>> mod : forgeMods.entrySet()) {
            for (String modClass : modClasses(mod.getKey(), mod.getValue())) {
                Class.forName(modClass).getDeclaredConstructor().newInstance();
            }
        }
    }

    private static List<String> strings(JsonElement array) {
        List<String> out = new ArrayList<>();
        if (array != null) array.getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        return out;
    }

    /** The classes beside the mods.toml annotated {@code @Mod} with one of the ids, read without loading them. */
    private static List<String> modClasses(URL toml, List<String> modIds) throws Exception {
        Path root;
        if (toml.openConnection() instanceof JarURLConnection jar) {
            root = FileSystems.newFileSystem(Path.of(jar.getJarFileURL().toURI())).getPath("/");
        } else {
            root = Path.of(toml.toURI()).getParent().getParent();
        }
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                String annotated = annotatedModId(file);
                if (annotated != null && modIds.contains(annotated)) {
                    found.add(root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", ""));
                }
            }
        }
        return found;
    }

    private static String annotatedModId(Path classFile) throws IOException {
        String[] value = new String[1];
        new ClassReader(Files.readAllBytes(classFile)).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!MOD_ANNOTATION.equals(descriptor)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object v) {
                        if ("value".equals(name)) value[0] = (String) v;
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return value[0];
    }
}
