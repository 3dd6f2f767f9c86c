/*
 * Checks what loading the mod does to config.json. A missing file gets the defaults and the log
 * gets its start line, a partial file keeps its keys and gains the rest, and a file that is not
 * valid JSON is replaced by the defaults. It also checks that the options screen's button opens
 * ConfigScreen.
 */
package com.dordebex.autotranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 1: loading the mod, and its button on the options screen. */
class LoadModTest extends GameTest {
    @Test
    void loadingWritesDefaultsAndTheOptionsScreenOpensTheSettings() throws Exception {
        startGame();
        JsonObject config = readJson(CONFIG);
        assertEquals("https://api.deepseek.com/v1/chat/completions", config.get("api_url").getAsString());
        assertEquals(50, config.get("batch_size").getAsInt());
        assertEquals(120, config.get("timeout_seconds").getAsInt());
        assertFalse(config.get("is_local_model").getAsBoolean());
        assertEquals("none", config.get("filter_mode").getAsString());
        assertTrue(Files.readString(LOG).contains("翻译任务环境初始化"));

        click("AI翻译设置");
        assertInstanceOf(ConfigScreen.class, minecraft.screen);
        // The box shows the file's api_url, so the screen is filled from the loaded config.
        assertEquals(config.get("api_url").getAsString(), boxValue("API URL"));
    }

    @Test
    void missingKeysAreFilledAndOthersKept() throws Exception {
        // Only two keys are given, so every other key must come from the defaults.
        Files.writeString(CONFIG, "{\"api_url\": \"http://127.0.0.1:9/v1\", \"batch_size\": 7}");
        startGame();
        JsonObject config = readJson(CONFIG);
        assertEquals("http://127.0.0.1:9/v1", config.get("api_url").getAsString());
        assertEquals(7, config.get("batch_size").getAsInt());
        assertEquals("deepseek-chat", config.get("model").getAsString());
        assertTrue(config.get("system_prompt").getAsString().contains("Minecraft"));
        assertEquals(0, config.getAsJsonArray("filter_list").size());
    }

    @Test
    void malformedConfigIsResetToDefaults() throws Exception {
        // The text is cut off after a comma, so it does not parse; the api_url it holds is lost as
        // well, and nothing is salvaged from the broken file.
        Files.writeString(CONFIG, "{\"api_url\": \"http://127.0.0.1:9/v1\", ");
        startGame();
        JsonObject config = readJson(CONFIG);
        assertEquals("https://api.deepseek.com/v1/chat/completions", config.get("api_url").getAsString());
        assertEquals("YOUR_KEY", config.get("api_key").getAsString());
    }
}
