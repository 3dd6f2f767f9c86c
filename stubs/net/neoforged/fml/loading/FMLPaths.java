// Stand-in for NeoForge FML's FMLPaths: the game folder is the working directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    CONFIGDIR;

    public Path get() { return Paths.get("config").toAbsolutePath(); }
}
