/*
 * Runs the translation task end to end against two local HTTP servers that the whole class shares.
 * ChatApiServer answers each entry with "译:" plus its English text, and a scripted server returns
 * a reply and runs a per-request hook that each test sets. Mod jars and the dictionary come from
 * GameTest, and the results are read from the zh_cn.json files inside the resource pack zip. The
 * cases cover dictionary before API, reruns, mod filtering, loose reply formats, failed requests,
 * stopping and an offline dictionary.
 */
package com.dordebex.autotranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chatapi.ChatApiServer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 5, 6 and 8: the translation task, stopping it, and the dictionary. */
class TranslationTest extends GameTest {
    private static final String ALPHA = "{\"block.alpha.ore\": \"Copper Ore\", \"item.alpha.gear\": \"Brass Gear\", \"gui.alpha.title\": \"Gear Workshop\"}";
    private static HttpServer chat;
    private static String chatUrl;
    /** A test's own API: answers every request with this content and counts the requests. */
    private static HttpServer scripted;
    /**
     * Volatile because the server's handler thread reads these while the test thread sets them.
     */
    private static volatile String scriptedReply;
    private static volatile Runnable onRequest = () -> {};
    private static final AtomicInteger REQUESTS = new AtomicInteger();

    @BeforeAll
    static void startServers() throws Exception {
        chat = ChatApiServer.start(0, "sk-test");
        chatUrl = "http://127.0.0.1:" + chat.getAddress().getPort() + "/v1/chat/completions";
        scripted = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Builds the reply through JsonObject so that quotes and newlines in it are escaped. The
        // hook runs before the answer is sent, while the task is still waiting on this batch.
        scripted.createContext("/", exchange -> {
            REQUESTS.incrementAndGet();
            onRequest.run();
            JsonObject message = new JsonObject();
            message.addProperty("content", scriptedReply);
            byte[] body = ("{\"choices\": [{\"message\": " + message + "}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        scripted.start();
    }

    @AfterAll
    static void stopServers() { chat.stop(0); scripted.stop(0); }

    private void startTask(String url, String key) throws Exception {
        click("AI翻译设置");
        type("API URL", url);
        type("API Key", key);
        click("开始翻译");
        awaitTask();
    }

    /** The pack's zh_cn.json for the mod, or null when the pack has none. */
    private static Map<String, String> packed(String modId) throws Exception {
        // With no create option the zip file system cannot make a new file, so this throws when
        // the task wrote no pack.
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + ZIP.toUri()), Map.of())) {
            var file = zip.getPath("/assets/" + modId + "/lang/zh_cn.json");
            if (!Files.exists(file)) return null;
            return new Gson().fromJson(Files.readString(file), new TypeToken<Map<String, String>>(){}.getType());
        }
    }

    @Test
    void translateWritesThePackFromTheDictionaryAndTheApi() throws Exception {
        placeDict(Map.of("Copper Ore", "铜矿石"));
        modJar("alpha", Map.of("en_us.json", ALPHA));
        modJar("beta", Map.of("en_us.json", "{\"item.beta.x\": \"Beta Thing\"}", "zh_cn.json", "{\"item.beta.x\": \"贝塔\"}"));
        startGame();
        startTask(chatUrl, "sk-test");

        // Copper Ore comes from the dictionary and the other two from the API; beta already ships
        // zh_cn.json, so the pack holds none for it.
        assertEquals(Map.of("block.alpha.ore", "铜矿石", "item.alpha.gear", "译:Brass Gear", "gui.alpha.title", "译:Gear Workshop"), packed("alpha"));
        assertNull(packed("beta"));
        try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + ZIP.toUri()), Map.of())) {
            assertTrue(Files.exists(zip.getPath("/pack.mcmeta")));
        }
        assertEquals("全部成功(请在游戏中按 F3+T)", ConfigScreen.statusLine2);

        // The second run sends only the new keys, and reads the dictionary as it is now.
        placeDict(Map.of("Copper Ore", "铜矿石", "Iron Ingot", "铁锭"));
        // ALPHA has one closing brace, so the replace inserts two keys: Iron Ingot, which the new
        // dictionary has, and Small Cog.
        modJar("alpha", Map.of("en_us.json", ALPHA.replace("}", ", \"item.alpha.ingot\": \"Iron Ingot\", \"item.alpha.cog\": \"Small Cog\"}")));
        click("开始翻译");
        awaitTask();
        Map<String, String> second = packed("alpha");
        assertEquals(5, second.size());
        assertEquals("铁锭", second.get("item.alpha.ingot"));
        assertEquals("译:Small Cog", second.get("item.alpha.cog"));
        assertEquals("译:Brass Gear", second.get("item.alpha.gear"));
        // The log from the last start marker on covers only the second run, and the number of POST
        // tags in it must be one, the batch for Small Cog.
        String secondLog = Files.readString(LOG).substring(Files.readString(LOG).lastIndexOf("翻译任务启动"));
        assertEquals(1, secondLog.split("\\[HTTP POST]").length - 1);
        assertTrue(secondLog.contains("发送批次翻译请求 (1 条)"));
    }

    @Test
    void filterModeChoosesTheMods() throws Exception {
        placeDict(Map.of());
        modJar("alpha", Map.of("en_us.json", ALPHA));
        modJar("gamma", Map.of("en_us.json", "{\"item.gamma.x\": \"Gamma Thing\"}"));
        for (String mode : new String[]{"whitelist", "blacklist"}) {
            // Deleted each round so that packed reads only this run's pack.
            Files.deleteIfExists(ZIP);
            Files.writeString(CONFIG, "{\"filter_mode\": \"" + mode + "\", \"filter_list\": [\"gamma\"]}");
            startGame();
            startTask(chatUrl, "sk-test");
            // With filter_list holding gamma, whitelist packs only gamma and blacklist packs only
            // alpha.
            assertEquals(mode.equals("whitelist"), packed("gamma") != null, mode);
            assertEquals(mode.equals("blacklist"), packed("alpha") != null, mode);
            unloadMod();
        }
    }

    @Test
    void replyShapesAreParsed() throws Exception {
        startGame();
        // Sets the in-memory config directly, without the screen, so the translateBatch calls
        // below go to the scripted server.
        ConfigAndLogManager.config.addProperty("api_url", "http://127.0.0.1:" + scripted.getAddress().getPort() + "/v1/chat/completions");
        Map<String, String> english = Map.of("item.x.gear", "Brass Gear", "item.x.cog", "Small Cog");
        Map<String, String> both = Map.of("item.x.gear", "黄铜齿轮", "item.x.cog", "小齿轮");
        String json = "{\"item.x.gear\": \"黄铜齿轮\", \"item.x.cog\": \"小齿轮\"}";
        // The shapes are plain JSON, a fenced json block, JSON wrapped in prose, bare key-value
        // lines without braces, and keys with slashes in place of dots. Each must give both
        // entries under the original dotted keys.
        for (String reply : new String[]{json, "```json\n" + json + "\n```", "好的，译文如下：\n" + json + "\n希望有帮助。",
                "\"item.x.gear\": \"黄铜齿轮\"\n\"item.x.cog\": \"小齿轮\"", json.replace("item.x.gear", "item/x/gear")}) {
            scriptedReply = reply;
            assertEquals(both, AITranslator.translateBatch(english), reply);
        }
        // A reply that leaves out a key gives only the entries it holds, with nothing for the
        // missing one.
        scriptedReply = "{\"item.x.gear\": \"黄铜齿轮\"}";
        assertEquals(Map.of("item.x.gear", "黄铜齿轮"), AITranslator.translateBatch(english));
    }

    @Test
    void failedRequestsGiveNoEntriesAndTheSummaryNamesTheMod() throws Exception {
        placeDict(Map.of());
        modJar("alpha", Map.of("en_us.json", ALPHA));
        String unreachable = "http://127.0.0.1:" + closedPort() + "/v1/chat/completions";
        // A one-second timeout lets the stalled case end well inside awaitTask's 30 seconds.
        Files.writeString(CONFIG, "{\"timeout_seconds\": 1}");
        startGame();
        // Takes the connection but never answers.
        try (ServerSocket stalling = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String stalled = "http://127.0.0.1:" + stalling.getLocalPort() + "/v1/chat/completions";
            for (String[] api : new String[][]{{chatUrl, "sk-wrong"}, {unreachable, "sk-test"}, {stalled, "sk-test"}}) {
                startTask(api[0], api[1]);
                // An empty map, not null: the pack gets alpha's file, but with no entries in it.
                assertEquals(Map.of(), packed("alpha"), api[0]);
                String log = Files.readString(LOG);
                assertTrue(log.substring(log.lastIndexOf("任务总结汇报")).contains("  - alpha "), api[0]);
                assertEquals("部分处理异常(见日志总结)", ConfigScreen.statusLine2);
                click("返回");
            }
        }
        assertTrue(Files.readString(LOG).contains("状态码: 401"));
    }

    @Test
    void stopEndsTheTaskBetweenBatchesAndKeepsWhatWasTranslated() throws Exception {
        placeDict(Map.of());
        modJar("alpha", Map.of("en_us.json", ALPHA));
        // batch_size 1 makes each of the three keys its own request.
        Files.writeString(CONFIG, "{\"batch_size\": 1, \"is_local_model\": true}");
        startGame();
        REQUESTS.set(0);
        scriptedReply = "{\"block.alpha.ore\": \"铜矿石\", \"item.alpha.gear\": \"黄铜齿轮\", \"gui.alpha.title\": \"齿轮工坊\"}";
        // The user presses stop while the first batch is being answered.
        onRequest = () -> click("停止任务");
        // The finally clears the hook so later requests to the shared server do not press stop.
        try { startTask("http://127.0.0.1:" + scripted.getAddress().getPort() + "/v1/chat/completions", "sk-test"); } finally { onRequest = () -> {}; }

        assertEquals(1, REQUESTS.get());
        // The reply carries all three keys, yet only the one entry of the answered batch reaches
        // the pack.
        assertEquals(1, packed("alpha").size());
        // requestStop is still set, so translateBatch returns nothing without sending a request,
        // and the count stays at 1.
        assertTrue(AITranslator.translateBatch(Map.of("item.alpha.gear", "Brass Gear")).isEmpty());
        assertEquals(1, REQUESTS.get());
    }

    @Test
    void dictionaryPlacedByHandIsQueriedEvenWhenItCannotBeRefreshed() throws Exception {
        placeDict(Map.of("Copper Ore", "铜矿石"));
        startGame();
        for (boolean stale : new boolean[]{false, true}) {
            // The second round ages the file by eight days so that it counts as stale.
            if (stale) Files.setLastModifiedTime(DIR.resolve("dict/Dict-Sqlite.db"), FileTime.from(Instant.now().minus(8, ChronoUnit.DAYS)));
            // Offline: every download source goes through a proxy that refuses the connection.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(closedPort()));
            try {
                DictHelper.initialize();
                assertEquals("铜矿石", DictHelper.query("Copper Ore"), "stale " + stale);
                assertNull(DictHelper.query("Brass Gear"));
            } finally {
                DictHelper.close();
                System.clearProperty("https.proxyHost");
                System.clearProperty("https.proxyPort");
            }
            // Only the stale file leads to a download attempt; the log check is cumulative, so the
            // first round shows that none happened.
            assertEquals(stale, Files.readString(LOG).contains("下载"));
        }
    }

    private static int closedPort() throws Exception {
        // Binds a free loopback port and releases it on return, which leaves a port with no
        // listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return socket.getLocalPort(); }
    }
}
