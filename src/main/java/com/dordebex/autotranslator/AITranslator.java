/*
 * Translates a batch of entries (key to source text) and returns only the keys it could translate.
 * translateBatch first looks each value up through DictHelper and sends only the misses to
 * translateBatchAI. That method posts a chat-style JSON request built from the shared config,
 * reads the first choice's message content and hands it to robustParse. robustParse tries JSON
 * first, then a regex, and processParsedMap keeps only keys of the request. Every failure path
 * logs and returns an empty or partial map instead of throwing, and the shared
 * TranslationManager.requestStop flag makes both entry points return empty.
 */
package com.dordebex.autotranslator;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AITranslator {
    private static final Gson GSON = new Gson();
    /**
     * Lets Gson read a JSON object straight into Map<String, String>; a reply whose values are not
     * strings fails here and falls through to the regex path.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, String>>(){}.getType();

    /**
     * A new client is built on each call, so a changed timeout_seconds takes effect on the next
     * request.
     */
    private static HttpClient getClient() {
        int timeout = 120;
        // Falls back to 120 when the key is missing or not an int. It bounds connecting, and the
        // request takes the same value to bound waiting for the response.
        try { timeout = ConfigAndLogManager.config.get("timeout_seconds").getAsInt(); } catch (Exception ignored) {}
        // HTTP/1.1 is forced, and the JVM's default proxy selector is used.
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(timeout))
                .proxy(ProxySelector.getDefault())
                .build();
    }

    /**
     * Keys missing from the result were not translated; the caller cannot tell a dictionary miss
     * from an AI failure. For example, with 5 entries and 2 dictionary hits, the method logs "2,
     * remaining 3" and sends 3 to the AI; if that call fails, only the 2 hits are returned.
     */
    public static Map<String, String> translateBatch(Map<String, String> englishMap) {
        if (TranslationManager.requestStop || englishMap.isEmpty()) return new HashMap<>();

        Map<String, String> dictResult = new HashMap<>();
        Map<String, String> remaining = new HashMap<>();

        for (Map.Entry<String, String> entry : englishMap.entrySet()) {
            // The lookup uses the source text, not the key, and an empty answer counts as a miss.
            String cn = DictHelper.query(entry.getValue());
            if (cn != null && !cn.isEmpty()) {
                dictResult.put(entry.getKey(), cn);
            } else {
                remaining.put(entry.getKey(), entry.getValue());
            }
        }

        if (!dictResult.isEmpty()) {
            ConfigAndLogManager.log("      [词典命中] " + dictResult.size() + " 条，剩余 " + remaining.size() + " 条交 AI 翻译");
        }

        // When every entry was a dictionary hit, no network call is made.
        if (remaining.isEmpty()) return dictResult;

        Map<String, String> aiResult = translateBatchAI(remaining);
        // The keys cannot collide, because remaining holds only dictionary misses.
        dictResult.putAll(aiResult);
        return dictResult;
    }

    private static Map<String, String> translateBatchAI(Map<String, String> englishMap) {
        if (TranslationManager.requestStop || englishMap.isEmpty()) return new HashMap<>();

        try {
            String apiUrl = ConfigAndLogManager.config.get("api_url").getAsString();
            String apiKey = ConfigAndLogManager.config.get("api_key").getAsString();
            String model = ConfigAndLogManager.config.get("model").getAsString();
            String systemPrompt = ConfigAndLogManager.config.get("system_prompt").getAsString();

            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("model", model);

            JsonArray messages = new JsonArray();
            JsonObject systemMsg = new JsonObject(); systemMsg.addProperty("role", "system"); systemMsg.addProperty("content", systemPrompt);
            messages.add(systemMsg);
            // The whole batch goes as one JSON string with its keys, so the reply can be matched
            // back by key.
            JsonObject userMsg = new JsonObject(); userMsg.addProperty("role", "user"); userMsg.addProperty("content", GSON.toJson(englishMap));
            messages.add(userMsg);

            requestBody.add("messages", messages);
            requestBody.addProperty("temperature", 0.3);

            ConfigAndLogManager.log("      [HTTP POST] 发送批次翻译请求 (" + englishMap.size() + " 条)...");
            
            HttpClient client = getClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl))
                    .timeout(client.connectTimeout().orElseThrow())
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(requestBody), StandardCharsets.UTF_8))
                    .build();

            // This blocks the calling thread until the response arrives or the timeout is reached.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                JsonObject jsonResp = GSON.fromJson(response.body(), JsonObject.class);
                // It expects the chat-completions shape choices[0].message.content; a missing
                // field throws and ends in the catch below, which yields an empty map.
                String aiText = jsonResp.getAsJsonArray("choices").get(0).getAsJsonObject().get("message").getAsJsonObject().get("content").getAsString();
                return robustParse(aiText, englishMap);
            } else {
                ConfigAndLogManager.log("      [API 错误] 状态码: " + response.statusCode() + " 响应: " + response.body());
            }
        } catch (Exception e) {
            ConfigAndLogManager.log("      [网络/系统异常] " + e.getMessage());
        }
        return new HashMap<>();
    }

    // 双保险：JSON 解析 + 正则匹配
    private static Map<String, String> robustParse(String aiText, Map<String, String> original) {
        // When the JSON parse throws, or it succeeds but no requested key matches, finalMap stays
        // empty and the regex fallback runs.
        Map<String, String> finalMap = new HashMap<>();
        try {
            String clean = aiText.trim();
            if (clean.contains("```json")) {
                // It skips the 7-character ```json marker and cuts at the last fence, so
                // "```json\n{...}\n```" becomes "\n{...}\n" and is then trimmed.
                clean = clean.substring(clean.indexOf("```json") + 7);
                if (clean.contains("```")) clean = clean.substring(0, clean.lastIndexOf("```"));
            } else if (clean.contains("{") && clean.contains("}")) {
                // Otherwise it keeps the text from the first { to the last }, dropping any prose
                // around the object.
                clean = clean.substring(clean.indexOf("{"), clean.lastIndexOf("}") + 1);
            }
            Map<String, String> parsed = GSON.fromJson(clean.trim(), MAP_TYPE);
            if (parsed != null) {
                processParsedMap(parsed, original, finalMap);
            }
        } catch (Exception ignored) {}

        // 保底：如果不是 JSON 格式，直接用正则强行提取键值对
        if (finalMap.isEmpty()) {
            // 匹配形如 : "key" : "value" 的各种奇怪变体
            Pattern pattern = Pattern.compile("\"((?:\\\\\"|[^\"])+)\"\\s*:\\s*\"((?:\\\\\"|[^\"])+)\"");
            // The regex scans the raw reply, not the cleaned text; captured values keep escape
            // sequences such as \" as written, and a repeated key keeps its last match.
            Matcher matcher = pattern.matcher(aiText);
            Map<String, String> regexParsed = new HashMap<>();
            while (matcher.find()) {
                regexParsed.put(matcher.group(1), matcher.group(2));
            }
            processParsedMap(regexParsed, original, finalMap);
        }
        
        // 如果全部失败，把 AI 的原始回复打印出来
        if (finalMap.isEmpty() && !aiText.isBlank()) {
            ConfigAndLogManager.log("        [解析失败] AI 返回了内容但无法匹配到任何词条。原始返回内容：");
            ConfigAndLogManager.log("        >>> " + aiText.replace("\n", " "));
        } else {
            ConfigAndLogManager.log("        [解析结果] 预期 " + original.size() + " 条，成功匹配 " + finalMap.size() + " 条。");
        }
        return finalMap;
    }

    /**
     * It iterates the requested keys, so extra keys in the reply are ignored; results are written
     * into the caller's map in place.
     */
    private static void processParsedMap(Map<String, String> parsed, Map<String, String> original, Map<String, String> result) {
        for (String key : original.keySet()) {
            String translatedVal = parsed.get(key);
            if (translatedVal == null) {
                // For key "item.mod.sword", it also tries "item/mod/sword".
                translatedVal = parsed.get(key.replace(".", "/")); // 兼容斜杠
            }
            
            if (translatedVal != null) {
                String originalVal = original.get(key);
                // An unchanged value is only warned about and is still stored.
                if (translatedVal.equals(originalVal) && !isSimpleName(originalVal)) {
                    ConfigAndLogManager.log("      [质检警告] 键 " + key + " 可能翻译失败，内容未变化。");
                }
                result.put(key, translatedVal);
            } else {
                ConfigAndLogManager.log("      [质检失败] AI 丢弃了关键键值: " + key);
            }
        }
    }

    private static boolean isSimpleName(String val) {
        // "Iron Ingot" or "OK" count as simple and raise no warning; "Iron-Ingot" does not.
        return val.length() < 3 || val.matches("[a-zA-Z0-9\\s]+");
    }
}
