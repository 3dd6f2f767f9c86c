/*
 * Tests the settings screen opened from the options screen, and drives its widgets by their
 * visible labels. A save must write the text boxes and the local-mode toggle into config.json and
 * keep the keys the screen has no box for. A reload must show a file that was edited on disk, and
 * back must return to the options screen.
 */
package com.dordebex.autotranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.options.OptionsScreen;

import org.junit.jupiter.api.Test;

/** Jobs 2, 3, 4 and 7: the settings screen, opened from the options screen. */
class ConfigScreenTest extends GameTest {
    /**
     * Sets only keys that the screen has no box for, so finding them after a save shows that the
     * save merges into the existing file.
     */
    private static final String CUSTOM = "{\"system_prompt\": \"只译名词\", \"filter_mode\": \"blacklist\", \"filter_list\": [\"alpha\"], \"timeout_seconds\": 30}";

    @Test
    void saveWritesTheBoxesAndKeepsTheOtherSettings() throws Exception {
        // Written before startGame so that the mod reads it when it loads.
        Files.writeString(CONFIG, CUSTOM);
        startGame();
        click("AI翻译设置");
        type("API URL", "http://127.0.0.1:8089/v1/chat/completions");
        type("API Key", "sk-test");
        type("模型名称", "qwen2.5:7b");
        type("批处理大小", "25");
        // The toggle starts from is_local_model, which is false here, so one click turns it on.
        click("本地模式");
        click("仅保存配置");

        JsonObject config = readJson(CONFIG);
        assertEquals("http://127.0.0.1:8089/v1/chat/completions", config.get("api_url").getAsString());
        assertEquals("sk-test", config.get("api_key").getAsString());
        assertEquals("qwen2.5:7b", config.get("model").getAsString());
        assertEquals(25, config.get("batch_size").getAsInt());
        assertTrue(config.get("is_local_model").getAsBoolean());
        assertEquals("只译名词", config.get("system_prompt").getAsString());
        assertEquals("blacklist", config.get("filter_mode").getAsString());
        assertEquals("alpha", config.getAsJsonArray("filter_list").get(0).getAsString());
        assertEquals(30, config.get("timeout_seconds").getAsInt());

        ByteArrayOutputStream drawn = new ByteArrayOutputStream();
        // The stub GuiGraphics prints each drawn string on its own line, so these labels must be
        // drawn next to each other and in this order, ending with the status after the save.
        minecraft.screen.render(new GuiGraphics(new PrintStream(drawn, true, StandardCharsets.UTF_8)), 0, 0, 0);
        assertTrue(drawn.toString(StandardCharsets.UTF_8).contains("API URL:\nAPI Key:\nModel Name:\nBatch / Mode:\n状态: 配置已保存\n"));

        // abc is not a number, and the saved batch_size becomes the default 50 rather than the 25
        // saved just before.
        type("批处理大小", "abc");
        click("仅保存配置");
        assertEquals(50, readJson(CONFIG).get("batch_size").getAsInt());
    }

    @Test
    void reloadShowsTheFileInTheBoxesAndTheToggle() throws Exception {
        startGame();
        click("AI翻译设置");
        JsonObject config = readJson(CONFIG);
        config.addProperty("api_url", "http://127.0.0.1:11434/v1/chat/completions");
        config.addProperty("is_local_model", true);
        // The file is edited on disk after the screen is open, so only the reload button can bring
        // these values into the widgets.
        Files.writeString(CONFIG, config.toString());
        click("重载文件");

        assertEquals("http://127.0.0.1:11434/v1/chat/completions", boxValue("API URL"));
        assertEquals(true, ((CycleButton<?>) widget("本地模式")).getValue());
        // Saving right after the reload writes true back, so the reload changed the toggle's state
        // and not just the text it shows.
        click("仅保存配置");
        assertTrue(readJson(CONFIG).get("is_local_model").getAsBoolean());
    }

    @Test
    void backReturnsToTheOptionsScreen() {
        startGame();
        click("AI翻译设置");
        click("返回");
        assertInstanceOf(OptionsScreen.class, minecraft.screen);
    }
}
