/*
 * Builds an in-game settings screen with edit boxes for the endpoint, key, model and batch size,
 * plus a local-mode toggle, all prefilled from ConfigAndLogManager.config. Its buttons save those
 * values through saveConfig, reload the file and rebuild the widgets, start the translation task
 * on a background thread after saving, or set the stop flag. The public static status lines and
 * running flag outlive any one screen and are drawn below the widgets in render each frame. Config
 * must already be loaded before the screen is built, because the constructor and init read keys
 * directly.
 */
package com.dordebex.autotranslator;

import com.google.gson.JsonArray;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ConfigScreen extends Screen {
    private final Screen lastScreen;
    private EditBox urlBox, keyBox, modelBox, batchBox;
    /**
     * Mirrors the toggle; it is kept in a field so that rebuildWidgets reuses it as the toggle's
     * starting value.
     */
    private boolean isLocal;

    /**
     * Static so the text survives closing and reopening the screen and can be changed without a
     * screen instance.
     */
    public static String statusLine1 = "准备就绪";
    public static String statusLine2 = "";
    public static boolean isRunning = false;

    public ConfigScreen(Screen lastScreen) {
        super(Component.literal("AutoTranslator 配置"));
        this.lastScreen = lastScreen;
        this.isLocal = ConfigAndLogManager.config.get("is_local_model").getAsBoolean();
    }

    @Override
    protected void init() {
        // The widgets form a 200-pixel column centred on the screen, with input rows stepping 35
        // pixels down from startY.
        int leftX = this.width / 2 - 100;
        int startY = 35; 

        // 配置框
        urlBox = new EditBox(this.font, leftX, startY, 200, 20, Component.literal("API URL"));
        urlBox.setMaxLength(512);
        urlBox.setValue(ConfigAndLogManager.config.get("api_url").getAsString());
        this.addRenderableWidget(urlBox);

        keyBox = new EditBox(this.font, leftX, startY + 35, 200, 20, Component.literal("API Key"));
        keyBox.setMaxLength(512);
        keyBox.setValue(ConfigAndLogManager.config.get("api_key").getAsString());
        this.addRenderableWidget(keyBox);

        modelBox = new EditBox(this.font, leftX, startY + 70, 200, 20, Component.literal("模型名称"));
        modelBox.setValue(ConfigAndLogManager.config.get("model").getAsString());
        this.addRenderableWidget(modelBox);

        batchBox = new EditBox(this.font, leftX, startY + 105, 95, 20, Component.literal("批处理大小"));
        batchBox.setValue(String.valueOf(ConfigAndLogManager.config.get("batch_size").getAsInt()));
        this.addRenderableWidget(batchBox);

        this.addRenderableWidget(CycleButton.onOffBuilder(isLocal)
            .create(leftX + 105, startY + 105, 95, 20, Component.literal("本地模式"), (b, v) -> isLocal = v));

        // Three 64-pixel buttons with 4-pixel gaps fill exactly the 200-pixel column.
        this.addRenderableWidget(Button.builder(Component.literal("仅保存配置"), b -> { 
            save(); statusLine1 = "配置已保存"; statusLine2 = ""; 
        }).bounds(leftX, startY + 135, 64, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("重载文件"), b -> { 
            ConfigAndLogManager.load(); 
            isLocal = ConfigAndLogManager.config.get("is_local_model").getAsBoolean();
            // Rebuilding re-runs init(), so the boxes and the toggle show the reloaded values.
            this.rebuildWidgets(); 
            statusLine1 = "已重载本地文件"; 
        }).bounds(leftX + 68, startY + 135, 64, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("开始翻译"), b -> {
            // Guard against starting a second task while isRunning is set.
            if (!isRunning) { 
                // Saving first updates ConfigAndLogManager.config, so the task sees the values
                // currently in the boxes.
                save(); 
                isRunning = true; 
                statusLine1 = "正在启动任务...";
                statusLine2 = "扫描中..."; 
                // Cleared before launch so that a stop requested during an earlier run does not
                // end this one at once.
                TranslationManager.requestStop = false;
                // runAsync without an executor runs on the common ForkJoinPool, which keeps the
                // client render thread free.
                CompletableFuture.runAsync(TranslationManager::executeTask); 
            }
        }).bounds(leftX + 136, startY + 135, 64, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("停止任务"), b -> {
            // Only sets the flag; nothing here waits for the task or checks on it.
            TranslationManager.requestStop = true;
            statusLine1 = "正在请求停止...";
        }).bounds(leftX, startY + 160, 95, 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("返回"), b -> this.minecraft.setScreen(lastScreen)).bounds(leftX + 105, startY + 160, 95, 20).build());
    }

    private void save() {
        // A non-numeric or empty box falls back to 50, e.g. "abc" gives 50; any integer that
        // parses, including zero or a negative number, is saved as it is.
        int bs = 50;
        try { bs = Integer.parseInt(batchBox.getValue()); } catch (Exception ignored) {}
        
        // Filter settings have no widgets on this screen, so the current config values are passed
        // back to saveConfig unchanged.
        String filterMode = ConfigAndLogManager.config.has("filter_mode") ? ConfigAndLogManager.config.get("filter_mode").getAsString() : "none";
        JsonArray arr = ConfigAndLogManager.config.has("filter_list") ? ConfigAndLogManager.config.getAsJsonArray("filter_list") : new JsonArray();
        String[] filterList = new String[arr.size()];
        for(int i=0; i<arr.size(); i++) filterList[i] = arr.get(i).getAsString();
        
        // Timeout is not editable here either, so the configured value is written back.
        int timeout = ConfigAndLogManager.config.has("timeout_seconds") ? ConfigAndLogManager.config.get("timeout_seconds").getAsInt() : 120;
        ConfigAndLogManager.saveConfig(urlBox.getValue(), keyBox.getValue(), modelBox.getValue(), timeout, bs, isLocal, filterMode, filterList);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mx, int my, float pt) {
        // Widgets are drawn first, then the labels 10 pixels above each row and the status lines
        // near the bottom edge.
        super.render(guiGraphics, mx, my, pt);
        int cx = this.width / 2;
        int startY = 35;
        
        guiGraphics.drawString(this.font, "API URL:", cx - 100, startY - 10, 0xAAAAAA);
        guiGraphics.drawString(this.font, "API Key:", cx - 100, startY + 25, 0xAAAAAA);
        guiGraphics.drawString(this.font, "Model Name:", cx - 100, startY + 60, 0xAAAAAA);
        guiGraphics.drawString(this.font, "Batch / Mode:", cx - 100, startY + 95, 0xAAAAAA);
        
        // Yellow while a task is flagged as running, green otherwise.
        int statusColor = isRunning ? 0xFFFF00 : 0x00FF00;
        guiGraphics.drawCenteredString(this.font, "状态: " + statusLine1, cx, this.height - 45, statusColor);
        guiGraphics.drawCenteredString(this.font, statusLine2, cx, this.height - 32, 0xAAAAAA);
    }
}
