/*
 * Gives each test a clean game folder, loads the mod against the stub client with the options
 * screen open, and offers helpers. The helpers find widgets by label, click them or type into
 * them, read JSON, and build a SQLite dictionary and mod jars. The task state is static, so
 * emptyGameFolder resets TranslationManager.requestStop and awaitTask polls
 * ConfigScreen.isRunning.
 */
package com.dordebex.autotranslator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** Runs in the game folder that surefire uses as working directory, emptied before each test. */
abstract class GameTest {
    static final Path DIR = Paths.get("config", "autotranslator").toAbsolutePath();
    static final Path CONFIG = DIR.resolve("config.json");
    static final Path LOG = DIR.resolve("debug.log");
    static final Path ZIP = Paths.get("resourcepacks", "AutoTranslation.zip").toAbsolutePath();
    AutoTranslator mod;
    Minecraft minecraft;

    @BeforeEach
    void emptyGameFolder() throws IOException {
        for (String dir : new String[]{"config", "mods", "resourcepacks"}) {
            Path root = Paths.get(dir).toAbsolutePath();
            if (!Files.exists(root)) continue;
            // Reverse order lists each file before its folder, so Files.delete never meets a
            // folder that still has entries in it.
            try (Stream<Path> paths = Files.walk(root)) { for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(p); }
        }
        Files.createDirectories(DIR);
        // The flag is static, so without this a stop pressed in an earlier test would still be set
        // when this one starts.
        TranslationManager.requestStop = false;
    }

    @AfterEach
    void unloadMod() { if (mod != null) NeoForge.EVENT_BUS.unregister(mod); }

    /** Loads the mod as the loader does, then opens the options screen as the launcher does. */
    void startGame() {
        mod = new AutoTranslator(BusBuilder.builder().build());
        // setScreen runs the screen's init, which posts ScreenEvent.Init.Post, and that event is
        // the only way the mod's settings button gets onto the empty options screen.
        minecraft = new Minecraft();
        minecraft.setScreen(new OptionsScreen());
    }

    AbstractWidget widget(String label) {
        // Takes the first widget, in the order they were added, whose label matches exactly; a
        // missing one fails with the label as the message.
        AbstractWidget found = minecraft.screen.children().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst().orElse(null);
        assertNotNull(found, label);
        return found;
    }

    void click(String label) { widget(label).onClick(0, 0); }

    /**
     * The cast means the label must belong to a text box, and text past the box's maximum length
     * is cut off.
     */
    void type(String label, String text) { ((EditBox) widget(label)).setValue(text); }

    String boxValue(String label) { return ((EditBox) widget(label)).getValue(); }

    static JsonObject readJson(Path file) throws IOException { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }

    static void awaitTask() throws InterruptedException {
        // Waits at most 300 times 100 ms, about 30 seconds. It returns at once when the flag is
        // already false, so it only waits for a task that set the flag before this call.
        for (int i = 0; i < 300 && ConfigScreen.isRunning; i++) Thread.sleep(100);
        assertFalse(ConfigScreen.isRunning, "task still running");
    }

    /** Puts a fresh dictionary where the mod's log says to place one by hand. */
    static void placeDict(Map<String, String> rows) throws Exception {
        Path dir = Files.createDirectories(DIR.resolve("dict"));
        // The dictionary is built under a temporary name and moved into place after the connection
        // closes, so Dict-Sqlite.db is never seen half written; an empty map gives an empty dict
        // table.
        Path tmp = dir.resolve("new.db");
        Files.deleteIfExists(tmp);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + tmp)) {
            c.createStatement().execute("CREATE TABLE dict (origin_name TEXT, trans_name TEXT)");
            PreparedStatement insert = c.prepareStatement("INSERT INTO dict VALUES (?, ?)");
            for (Map.Entry<String, String> row : rows.entrySet()) { insert.setString(1, row.getKey()); insert.setString(2, row.getValue()); insert.execute(); }
        }
        Files.move(tmp, dir.resolve("Dict-Sqlite.db"), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Writes mods/MODID.jar with its mods.toml and the given files under assets/MODID/lang/. */
    static void modJar(String modId, Map<String, String> langFiles) throws IOException {
        // Replaces any jar with the same id; closing the zip stream writes its central directory,
        // so the jar is complete only after the try block.
        Path jar = Files.createDirectories(Paths.get("mods").toAbsolutePath()).resolve(modId + ".jar");
        try (OutputStream file = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("META-INF/neoforge.mods.toml"));
            zip.write(("modLoader=\"javafml\"\n[[mods]]\nmodId=\"" + modId + "\"\n").getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, String> lang : langFiles.entrySet()) {
                zip.putNextEntry(new ZipEntry("assets/" + modId + "/lang/" + lang.getKey()));
                zip.write(lang.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
