// Stand-in for NeoForge's IModInfo: a loaded mod's id and the jar it was loaded from.
package net.neoforged.neoforgespi.language;

import java.nio.file.Path;

public interface IModInfo {
    String getModId();

    ModFileInfo getOwningFile();

    /** Stands in for IModFileInfo. */
    record ModFileInfo(ModFile getFile) {}

    /** Stands in for IModFile. */
    record ModFile(Path getFilePath) {}
}
