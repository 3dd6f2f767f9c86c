// Stand-in for NeoForge FML's ModList: one mod for each jar in the game folder's mods/, its id read
// from the jar's META-INF/neoforge.mods.toml.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Unlike FML, which builds its mod list once during loading, this stub rescans mods/ on every
 * getMods call and keeps only the first modId in each jar's toml.
 */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private record Mod(String getModId, ModFileInfo getOwningFile) implements IModInfo {}

    public static ModList get() { return INSTANCE; }

    public List<IModInfo> getMods() {
        List<IModInfo> mods = new ArrayList<>();
        Path dir = Paths.get("mods").toAbsolutePath();
        if (!Files.isDirectory(dir)) return mods;
        try (Stream<Path> jars = Files.list(dir)) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try (ZipFile zip = new ZipFile(jar.toFile())) {
                    ZipEntry toml = zip.getEntry("META-INF/neoforge.mods.toml");
                    if (toml == null) continue;
                    Matcher m = MOD_ID.matcher(new String(zip.getInputStream(toml).readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) mods.add(new Mod(m.group(1), new IModInfo.ModFileInfo(new IModInfo.ModFile(jar))));
                }
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return mods;
    }
}
