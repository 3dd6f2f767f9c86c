/*
 * Keeps the translator's settings in a JSON file under the game config folder and writes a
 * timestamped debug log beside it. init must run first: it creates the folder, truncates the log
 * with a start header, writes defaults when no config file exists, and then calls load. load
 * parses the file into the shared static config object, adds any missing keys with defaults and
 * saves again if anything was added. saveConfig rebuilds the whole file from its arguments and
 * replaces config only after the write succeeds. log echoes each message to standard output and
 * appends it to the debug log.
 */
package com.dordebex.autotranslator;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.neoforged.fml.loading.FMLPaths;

public class ConfigAndLogManager {
    /**
     * All three paths sit in one subfolder of the loader's config directory and are resolved once,
     * when the class loads.
     */
    private static final Path DIR = FMLPaths.CONFIGDIR.get().resolve("autotranslator");
    private static final Path CONFIG = DIR.resolve("config.json");
    private static final Path LOG = DIR.resolve("debug.log");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Shared settings read by other classes; null until init or load has run, and replaced as a
     * whole by load and by a successful saveConfig.
     */
    public static JsonObject config;
    /**
     * Default system prompt, used when the file has no system_prompt key or when saveConfig has no
     * current prompt to carry over.
     */
    private static final String DEFAULT_SYSTEM_PROMPT = "你是一名专业的 Minecraft 模组翻译专家。\n" +
            "任务：将输入的 JSON 中的英文 value 翻译为简体中文。\n" +
            "重要要求：\n" +
            "1. 严格保持 JSON 的 KEY 完全不变，使用点号(.)而非斜杠(/)作为分隔符。\n" +
            "2. 仅输出合法的原始 JSON 对象，严禁包含任何 Markdown 标记、解释说明或其他无关文字。\n" +
            "3. 保持所有变量占位符（如 %s, %d 等）原样不变。\n" +
            "4. 必须将所有生物名（如Slime/史莱姆）、维度、群落、物品名称翻译成中文！严禁原样照抄英文，除非它是类似 \"MMXXYY\" 这样明显的无意义代码。\n" +
            "5. 如果翻译结果与原文含义完全相同，请重新检查，确保是在进行准确的翻译，而不是复制原文。";

    public static void init() {
        try {
            if (!Files.exists(DIR)) Files.createDirectories(DIR);
            // TRUNCATE_EXISTING starts each session with a fresh log, and every later log call
            // appends to it.
            Files.writeString(LOG, "--- 翻译任务环境初始化 [" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] ---\n",
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            if (!Files.exists(CONFIG)) {
                log("[初始化] 未检测到配置文件，正在生成默认配置...");
                // config is still null on a first run, so saveConfig writes the default prompt.
                saveConfig("https://api.deepseek.com/v1/chat/completions", "YOUR_KEY", "deepseek-chat", 120, 50, false, "none", new String[]{});
            }
            load();
        } catch (IOException e) { System.err.println("[AutoTranslator] 关键初始化错误: " + e.getMessage()); }
    }

    public static void load() {
        try (Reader r = Files.newBufferedReader(CONFIG, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, which the next line turns into an empty object;
            // parse failures go to the reset branch below.
            config = GSON.fromJson(r, JsonObject.class);
            if (config == null) config = new JsonObject();
            
            log("[加载] 配置文件读取成功。");
            
            // Only missing keys are filled; a key that is present keeps its value whatever its
            // type, and the _comment_ keys are not checked.
            boolean updated = false;
            if (!config.has("api_url")) { config.addProperty("api_url", "https://api.deepseek.com/v1/chat/completions"); updated = true; }
            if (!config.has("api_key")) { config.addProperty("api_key", "YOUR_KEY"); updated = true; }
            if (!config.has("model")) { config.addProperty("model", "deepseek-chat"); updated = true; }
            if (!config.has("is_local_model")) { config.addProperty("is_local_model", false); updated = true; }
            if (!config.has("batch_size")) { config.addProperty("batch_size", 50); updated = true; }
            if (!config.has("filter_mode")) { config.addProperty("filter_mode", "none"); updated = true; }
            if (!config.has("filter_list")) { config.add("filter_list", new JsonArray()); updated = true; }
            if (!config.has("timeout_seconds")) { config.addProperty("timeout_seconds", 120); updated = true; }
            if (!config.has("system_prompt")) { config.addProperty("system_prompt", DEFAULT_SYSTEM_PROMPT); updated = true; }
            
            if (updated) {
                log("[修复] 检测到配置字段缺失或损坏，已自动补全默认值并重新保存。");
                saveLoadedConfig();
            }
        } catch (Exception e) {
            // Covers unreadable files and malformed JSON; config is cleared first, so saveConfig
            // writes the default prompt rather than carrying over any prompt from before.
            log("[错误] 配置文件加载失败，正尝试重置: " + e.getMessage());
            config = new JsonObject();
            saveConfig("https://api.deepseek.com/v1/chat/completions", "YOUR_KEY", "deepseek-chat", 120, 50, false, "none", new String[]{});
        }
    }

    private static void saveLoadedConfig() {
        // Writes the in-memory object as it is, so extra keys and the _comment_ entries survive;
        // write errors are dropped without logging.
        try (Writer w = Files.newBufferedWriter(CONFIG, StandardCharsets.UTF_8)) { GSON.toJson(config, w); } catch (IOException ignored) {}
    }

    public static void saveConfig(String url, String key, String model, int timeout, int batchSize, boolean isLocal, String filterMode, String[] filterList) {
        JsonObject obj = new JsonObject();
        obj.addProperty("api_url", url);
        obj.addProperty("api_key", key); 
        obj.addProperty("model", model); 
        obj.addProperty("timeout_seconds", timeout);
        obj.addProperty("batch_size", batchSize);
        obj.addProperty("is_local_model", isLocal); 
        
        // The prompt is not a parameter: the current one is carried over from config, or the
        // default is used when config is null or has no such key.
        String currentPrompt = DEFAULT_SYSTEM_PROMPT;
        if (config != null && config.has("system_prompt")) {
            currentPrompt = config.get("system_prompt").getAsString();
        }

        obj.addProperty("_comment_system_prompt", "AI翻译的系统提示词，可按需修改以优化翻译质量");
        obj.addProperty("system_prompt", currentPrompt);

        obj.addProperty("_comment_filter_mode", "可选值 (Valid values): none, whitelist, blacklist");
        obj.addProperty("filter_mode", filterMode);
        
        obj.addProperty("_comment_filter_list", "此处填写模组ID，用逗号分隔 (Mod IDs separated by commas)");
        JsonArray list = new JsonArray();
        // Entries are trimmed, and blank or null ones are dropped, e.g. {" a ", "", null} becomes
        // ["a"].
        for (String s : filterList) if (s != null && !s.trim().isEmpty()) list.add(s.trim());
        obj.add("filter_list", list);

        try (Writer w = Files.newBufferedWriter(CONFIG, StandardCharsets.UTF_8)) { 
            GSON.toJson(obj, w); 
            // config is replaced only after the file is written, so a failed write leaves the
            // in-memory settings unchanged.
            config = obj; 
            log("[持久化] 配置已成功写入文件。");
        } catch (IOException e) { log("[错误] 无法保存配置到磁盘: " + e.getMessage()); }
    }

    /**
     * synchronized so that messages from several threads do not interleave in the file. Lines
     * carry only the time of day, with the date in the header written by init. Append failures,
     * such as a missing directory, are ignored.
     */
    public static synchronized void log(String msg) {
        String timestamp = new SimpleDateFormat("HH:mm:ss").format(new Date());
        String formattedMsg = "[" + timestamp + "] " + msg;
        System.out.println("[AutoTranslator] " + formattedMsg);
        try { Files.writeString(LOG, formattedMsg + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND); } catch (IOException ignored) {}
    }
}
