/*
 * Keeps a local SQLite dictionary file current and answers single-string lookups from it.
 * initialize() downloads the database when the file is missing or at least seven days old. It
 * tries each mirror prefix in order and then the direct URL, and a result only counts if it
 * answers 200 and is at least MIN_DICT_SIZE bytes. It then opens one shared read-only connection.
 * query() reads through that connection, and close() releases it, so initialize() must run before
 * lookups can return anything.
 */
package com.dordebex.autotranslator;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.neoforged.fml.loading.FMLPaths;

import org.sqlite.SQLiteConfig;

public class DictHelper {
    private static final Path DICT_DIR = FMLPaths.CONFIGDIR.get().resolve("autotranslator").resolve("dict");
    private static final Path DICT_FILE = DICT_DIR.resolve("Dict-Sqlite.db");
    private static final String DICT_URL = "https://github.com/CFPATools/i18n-dict/releases/latest/download/Dict-Sqlite.db";
    private static final String[] ACCELERATORS = {
        "https://gh-proxy.com/",
        "https://ghproxy.net/",
        "https://gh-mirror.example/"
    };

    /**
     * The 1 MiB lower bound on a downloaded body; anything smaller is taken not to be the database
     * and is discarded.
     */
    private static final long MIN_DICT_SIZE = 1024 * 1024;
    /**
     * Shared by query() and close(); it stays null until the first successful initConnection().
     */
    private static Connection connection;

    public static synchronized void initialize() {
        try {
            if (!Files.exists(DICT_DIR)) Files.createDirectories(DICT_DIR);
            boolean needDownload = !Files.exists(DICT_FILE);
            if (!needDownload) {
                FileTime lastModified = Files.getLastModifiedTime(DICT_FILE);
                // Counts whole days, so a file 6 days 23 hours old is kept. A successful download
                // resets the age, because the file moved into place was just written.
                long daysOld = ChronoUnit.DAYS.between(lastModified.toInstant(), Instant.now());
                if (daysOld >= 7) needDownload = true;
            }
            if (needDownload) {
                ConfigAndLogManager.log("[词典] 需要更新，开始下载...");
                // If every source fails, a stale file is still opened below. With no file at all,
                // this throws past initConnection and query returns null.
                try { downloadDict(); } catch (IOException e) { if (!Files.exists(DICT_FILE)) throw e; ConfigAndLogManager.log("[词典] 更新失败，使用现有词典: " + e.getMessage()); }
            }
            // Reopened only when absent or closed, so repeated calls reuse one connection. The
            // method is synchronized so two callers cannot both open it.
            if (connection == null || connection.isClosed()) initConnection();
        } catch (Exception e) {
            ConfigAndLogManager.log("[词典] 初始化失败: " + e.getMessage());
            ConfigAndLogManager.log("[词典] 可手动下载数据库并放置到对应位置：");
            ConfigAndLogManager.log("[词典] 下载链接：" + DICT_URL);
            ConfigAndLogManager.log("[词典] 放置路径：" + DICT_FILE.toAbsolutePath().toString());
        }
    }

    private static void downloadDict() throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(15))
                .build();
        for (String acc : ACCELERATORS) {
            String accUrl = acc + DICT_URL;
            ConfigAndLogManager.log("[词典] 尝试加速站: " + acc);
            if (tryDownload(client, accUrl)) return;
        }
        ConfigAndLogManager.log("[词典] 尝试直连: " + DICT_URL);
        if (tryDownload(client, DICT_URL)) return;
        throw new IOException("所有下载方式均失败，请检查网络连接。");
    }

    private static boolean tryDownload(HttpClient client, String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder().uri(URI.create(url)).GET().build();
        // The temp file lives in the dictionary folder, so a partial body never sits at DICT_FILE
        // and the later move stays on one file system.
        Path tempFile = Files.createTempFile(DICT_DIR, "dict_download", ".db");
        try {
            HttpResponse<Path> response = client.send(request, HttpResponse.BodyHandlers.ofFile(tempFile));
            if (response.statusCode() == 200) {
                long fileSize = Files.size(tempFile);
                if (fileSize >= MIN_DICT_SIZE) {
                    // Replaces the previous dictionary only after the size check has passed.
                    Files.move(tempFile, DICT_FILE, StandardCopyOption.REPLACE_EXISTING);
                    ConfigAndLogManager.log("[词典] 下载完成 (" + fileSize + " 字节)");
                    return true;
                } else {
                    Files.deleteIfExists(tempFile);
                    ConfigAndLogManager.log("[词典] 下载失败：文件过小 (" + fileSize + " 字节)，可能为错误页面");
                    return false;
                }
            } else {
                Files.deleteIfExists(tempFile);
                ConfigAndLogManager.log("[词典] 下载失败，状态码: " + response.statusCode());
                return false;
            }
        } catch (IOException e) {
            Files.deleteIfExists(tempFile);
            ConfigAndLogManager.log("[词典] 下载异常: " + e.getMessage());
            return false;
        }
    }

    private static void initConnection() throws SQLException, ClassNotFoundException {
        Class.forName("org.sqlite.JDBC");
        SQLiteConfig config = new SQLiteConfig();
        // Opened read-only; the only statement run on this connection is a SELECT.
        config.setReadOnly(true);
        connection = DriverManager.getConnection("jdbc:sqlite:" + DICT_FILE.toString(), config.toProperties());
    }

    /**
     * Returns the first trans_name whose origin_name equals the argument exactly. It returns null
     * when the connection was never opened, when no row matches, or when the query throws, since
     * SQL errors are swallowed.
     */
    public static String query(String english) {
        if (connection == null) return null;
        String sql = "SELECT trans_name FROM dict WHERE origin_name = ? LIMIT 1";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, english);
            // The result set is closed together with the statement by try-with-resources.
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) return rs.getString("trans_name");
        } catch (SQLException e) {}
        return null;
    }

    /**
     * The field is not reset. initialize() still reopens afterwards, because isClosed() then
     * reports true.
     */
    public static void close() {
        if (connection != null) try { connection.close(); } catch (SQLException e) {}
    }
}
