/*
 * Builds or updates a resource-pack zip that holds zh_cn.json files for installed mods.
 * executeTask() opens the zip as a file system, adds pack.mcmeta if it is absent, and walks the
 * mod list. For each mod it applies the built-in skip list and the whitelist or blacklist, then
 * hands the mod to processMod(). processMod() gathers the mod's English lang entries and keeps
 * those missing from the pack's file. It sends them in batches to AITranslator and writes the
 * merged map back. Progress goes to ConfigScreen fields and the log, failed mods collect for the
 * closing summary, and requestStop lets another thread end the run.
 */
package com.dordebex.autotranslator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

public class TranslationManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, String>>(){}.getType();
    /**
     * Resolved against the working directory once, when the class loads.
     */
    private static final Path ZIP_FILE = Paths.get("resourcepacks", "AutoTranslation.zip").toAbsolutePath();
    /**
     * Volatile so a stop set from another thread is seen by the mod loop, the batch loop and the
     * parallel workers.
     */
    public static volatile boolean requestStop = false;

    /**
     * A TreeSet makes the summary list ids in sorted order. The synchronized wrapper matters
     * because the set is also read inside the task posted to the client thread.
     */
    private static final Set<String> FAILED_MODS = Collections.synchronizedSet(new TreeSet<>());

    public static void executeTask() {
        requestStop = false;
        FAILED_MODS.clear();
        ConfigScreen.statusLine1 = "初始化任务...";
        ConfigAndLogManager.log("==================== 翻译任务启动 ====================\n");
        // Runs before the zip is opened. A dictionary failure is only logged inside initialize()
        // and does not stop the task.
        DictHelper.initialize();
        try {
            Files.createDirectories(ZIP_FILE.getParent());
            Map<String, String> env = new HashMap<>();
            // "create" is true only when no zip exists yet, so an existing pack is opened and
            // extended rather than replaced.
            env.put("create", String.valueOf(!Files.exists(ZIP_FILE)));
            env.put("encoding", "UTF-8");
            URI uri = URI.create("jar:" + ZIP_FILE.toUri().toString());
            // Writes made through zipFs reach the zip file when it is closed at the end of this
            // block.
            try (FileSystem zipFs = FileSystems.newFileSystem(uri, env)) {
                ensurePackMcmeta(zipFs);
                List<IModInfo> mods = new ArrayList<>(ModList.get().getMods());
                String filterMode = ConfigAndLogManager.config.get("filter_mode").getAsString();
                Set<String> filterList = new HashSet<>();
                ConfigAndLogManager.config.getAsJsonArray("filter_list").forEach(e -> filterList.add(e.getAsString()));
                boolean isLocal = ConfigAndLogManager.config.get("is_local_model").getAsBoolean();
                // i counts every mod, skipped ones included, so the progress display can jump, for
                // example from 3 / 40 straight to 7 / 40.
                for (int i = 0; i < mods.size(); i++) {
                    // Checked once per mod; a mod already in progress also checks between its
                    // batches.
                    if (requestStop) { ConfigScreen.statusLine1 = "任务已手动停止"; break; }
                    IModInfo mod = mods.get(i);
                    String modId = mod.getModId();
                    if (isSystemMod(modId)) continue;
                    // Any filter_mode value other than whitelist or blacklist, compared without
                    // case, applies no filter.
                    if (filterMode.equalsIgnoreCase("whitelist") && !filterList.contains(modId)) continue;
                    if (filterMode.equalsIgnoreCase("blacklist") && filterList.contains(modId)) continue;
                    ConfigScreen.statusLine1 = "进度: " + (i+1) + " / " + mods.size();
                    ConfigScreen.statusLine2 = "正在分析: " + modId;
                    ConfigAndLogManager.log("[" + (i+1) + "/" + mods.size() + "] 正在分析模组: " + modId);
                    processMod(zipFs, mod, isLocal);
                }
            }
            ConfigAndLogManager.log("\n==================== 任务总结汇报 ====================");
            if (FAILED_MODS.isEmpty()) ConfigAndLogManager.log("恭喜！所有扫描的模组均已成功处理。");
            else {
                ConfigAndLogManager.log("任务执行完毕，但以下模组存在异常（共 " + FAILED_MODS.size() + " 个）:");
                for (String failId : FAILED_MODS) ConfigAndLogManager.log("  - " + failId + " (详情请翻阅上方处理记录)");
            }
            ConfigAndLogManager.log("====================================================\n");
            // The final status is posted to the client thread. Earlier status writes happen
            // directly from the task thread. A stopped task keeps its last progress line.
            Minecraft.getInstance().execute(() -> {
                if (requestStop) { ConfigScreen.statusLine1 = "任务已手动停止"; return; }
                ConfigScreen.statusLine1 = "翻译已完成(需手动重载)";
                ConfigScreen.statusLine2 = FAILED_MODS.isEmpty() ? "全部成功(请在游戏中按 F3+T)" : "部分处理异常(见日志总结)";
            });
        } catch (Exception e) {
            ConfigAndLogManager.log("核心引擎异常: " + e.getMessage());
            ConfigScreen.statusLine1 = "任务执行失败";
        } finally {
            // Cleared in finally so a new task can start even after a failure. The dictionary is
            // closed so that the next task's initialize() reopens the file as it is then.
            DictHelper.close();
            ConfigScreen.isRunning = false;
        }
    }

    private static void processMod(FileSystem zipFs, IModInfo mod, boolean isLocal) {
        String modId = mod.getModId();
        try {
            Path modJar = mod.getOwningFile().getFile().getFilePath();
            Map<String, String> enMap = new HashMap<>();
            boolean hasNativeZh = false;
            // The null class loader opens the jar path as a zip file system using the installed
            // providers.
            try (FileSystem jarFs = FileSystems.newFileSystem(modJar, (ClassLoader)null)) {
                Path zhPath = jarFs.getPath("/assets/" + modId + "/lang/zh_cn.json");
                // A mod that ships its own zh_cn.json is skipped entirely. Otherwise every file in
                // the lang folder whose name ends with en_us.json is merged, and a file read later
                // overwrites keys with the same name.
                if (Files.exists(zhPath)) hasNativeZh = true; else {
                    Path langDir = jarFs.getPath("/assets/" + modId + "/lang/");
                    if (Files.exists(langDir)) {
                        Files.list(langDir).filter(p -> p.toString().endsWith("en_us.json")).forEach(p -> enMap.putAll(read(p)));
                    }
                }
            }
            if (hasNativeZh) { ConfigAndLogManager.log("    - 跳过: 模组自带中文。"); return; }
            if (enMap.isEmpty()) { ConfigAndLogManager.log("    - 跳过: 未找到英文源文件。"); return; }
            Path zipZh = zipFs.getPath("/assets/" + modId + "/lang/zh_cn.json");
            // A ConcurrentHashMap, because in remote mode several batches call putAll on it at the
            // same time.
            Map<String, String> zhMap = Files.exists(zipZh) ? new ConcurrentHashMap<>(read(zipZh)) : new ConcurrentHashMap<>();
            Map<String, String> needTranslate = new HashMap<>();
            // Only keys absent from the pack's file are sent, so earlier translations are kept and
            // a rerun sends just the new keys. A key whose English text changed is not translated
            // again.
            for (String key : enMap.keySet()) {
                if (!zhMap.containsKey(key)) {
                    needTranslate.put(key, enMap.get(key));
                }
            }
            ConfigAndLogManager.log("    - 词条对比: 英文(源)=" + enMap.size() + " / 中文(存)=" + zhMap.size());
            if (!needTranslate.isEmpty()) {
                int batchSize = ConfigAndLogManager.config.get("batch_size").getAsInt();
                // For example, 250 missing entries with batch_size 100 give three batches of 100,
                // 100 and 50.
                List<Map<String, String>> batches = split(needTranslate, batchSize);
                ConfigAndLogManager.log("    - 增量翻译: 发现 " + needTranslate.size() + " 条新词条，分为 " + batches.size() + " 组请求。");
                int beforeCount = zhMap.size();
                // Local mode sends batches one at a time and shows the batch counter. Remote mode
                // sends them concurrently on the common fork-join pool and does not update
                // statusLine2 per batch.
                if (isLocal) {
                    for (int i = 0; i < batches.size() && !requestStop; i++) {
                        ConfigScreen.statusLine2 = modId + " (" + (i+1) + "/" + batches.size() + ")";
                        zhMap.putAll(AITranslator.translateBatch(batches.get(i)));
                    }
                } else {
                    batches.parallelStream().forEach(batch -> {
                        if (!requestStop) zhMap.putAll(AITranslator.translateBatch(batch));
                    });
                }
                // This is a size check only. The mod is marked failed when not a single new key
                // arrived, while partial success passes. The map is still written below in both
                // cases.
                if (zhMap.size() <= beforeCount) {
                    FAILED_MODS.add(modId);
                    ConfigAndLogManager.log("    - 警报: AI 返回解析后无有效词条增加。");
                }
                Path parent = zipZh.getParent();
                if (!Files.exists(parent)) Files.createDirectories(parent);
                // Overwrites the pack's whole zh_cn.json with the merged map, pretty-printed and
                // without HTML escaping, so characters such as < stay literal.
                try (Writer w = Files.newBufferedWriter(zipZh, StandardCharsets.UTF_8)) { GSON.toJson(zhMap, w); }
                ConfigAndLogManager.log("    - 模组 " + modId + " 写入成功。");
            } else { ConfigAndLogManager.log("    - 状态: 已是最新。"); }
        } catch (Exception e) {
            FAILED_MODS.add(modId);
            ConfigAndLogManager.log("    - 错误: " + modId + " 处理异常: " + e.getMessage());
        }
    }

    /**
     * Fills each map until it reaches size entries, and the remainder becomes a last, shorter map.
     * With size 0 or below, the check is true after every put, so each entry gets its own batch.
     * An empty input returns an empty list.
     */
    private static List<Map<String, String>> split(Map<String, String> map, int size) {
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> current = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            current.put(entry.getKey(), entry.getValue());
            if (current.size() >= size) { list.add(current); current = new HashMap<>(); }
        }
        if (!current.isEmpty()) list.add(current);
        return list;
    }

    /**
     * A missing, unreadable or malformed file, or a JSON null, yields an empty map, so a broken
     * en_us.json counts as having no entries.
     */
    private static Map<String, String> read(Path p) {
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            Map<String, String> m = GSON.fromJson(r, MAP_TYPE); return m != null ? m : new HashMap<>();
        } catch (Exception e) { return new HashMap<>(); }
    }

    /**
     * Mods with these ids are never translated.
     */
    private static boolean isSystemMod(String id) { return id.equals("minecraft") || id.equals("neoforge") || id.equals("autotranslator"); }
    private static void ensurePackMcmeta(FileSystem zipFs) throws IOException {
        Path p = zipFs.getPath("/pack.mcmeta");
        // Written only when absent; an existing pack.mcmeta is left unchanged.
        if (!Files.exists(p)) Files.writeString(p, "{\"pack\":{\"pack_format\":34,\"description\":\"AI Auto Translations\"}}");
    }
}
