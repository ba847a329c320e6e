// Stand-in for the app's PHP back end: HTTPS on 443, routes each request by path to its endpoint, serves stored files.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    static String dbUrl, dbUser, dbPass;
    static Path files;

    public static void main(String[] args) throws Exception {
        Map<String, String> env = System.getenv();
        dbUrl = "jdbc:mariadb://" + env.getOrDefault("DB_HOST", "localhost") + ":3306/" + env.getOrDefault("DB_NAME", "streampat");
        dbUser = env.getOrDefault("DB_USER", "streampat");
        dbPass = env.getOrDefault("DB_PASS", "streampat");
        files = Paths.get(env.getOrDefault("FILES_DIR", "stubs/server/target/files")).toAbsolutePath().normalize();
        Files.createDirectories(files);
        char[] pass = env.getOrDefault("KEYSTORE_PASS", "streampat").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(env.getOrDefault("KEYSTORE", "stubs/server/server.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = Integer.parseInt(env.getOrDefault("PORT", "443"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("stub server listening on " + port + ", files in " + files);
    }

    static void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        try {
            String name = path.substring(path.lastIndexOf('/') + 1);
            String out;
            if (path.equals("/fcm/send")) out = Endpoints.fcmSend(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            else if (name.endsWith(".php")) out = Endpoints.call(name, new Req(ex));
            else {
                serveFile(ex, path);
                return;
            }
            System.out.println(ex.getRequestMethod() + " " + path + " -> " + (out == null ? 404 : 200));
            send(ex, out == null ? 404 : 200, out == null ? obj("error", 1, "message", "no such endpoint") : out, "application/json");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, obj("error", 2, "message", String.valueOf(e)), "application/json");
        }
    }

    static void serveFile(HttpExchange ex, String path) throws Exception {
        String rel = path.replaceFirst("^/+((app_)?reloaded/)?", "");
        Path p = files.resolve(rel).normalize();
        if (!p.startsWith(files) || !Files.isRegularFile(p)) {
            System.out.println("GET " + path + " -> 404");
            send(ex, 404, "not found", "text/plain");
            return;
        }
        String type = Files.probeContentType(p);
        byte[] data = Files.readAllBytes(p);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    static void send(HttpExchange ex, int code, String body, String type) {
        try {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            ex.sendResponseHeaders(code, data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** A request's form fields (url-encoded or multipart) and uploaded files. */
    static class Req {
        final HttpExchange ex;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> fileData = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>(), fileTypes = new HashMap<>();

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            form(ex.getRequestURI().getRawQuery());
            if (type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim());
            else form(new String(body, StandardCharsets.UTF_8));
        }

        String p(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        String host() {
            String h = ex.getRequestHeaders().getFirst("Host");
            return h == null ? "backend.example" : h;
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                // A pair with no '=' or with an empty name is dropped here, while PHP's form
                // parsing keeps a bare name as an empty-string field. A repeated name keeps only
                // its last value. A name ending in "[]" stays a plain key instead of becoming an
                // array, and dots and spaces in names are left as they are, whereas PHP turns them
                // into underscores.
                if (i > 0) params.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0) break;
                int next = indexOf(body, delim, headEnd + 4);
                if (next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                String name = group("[; ]name=\"([^\"]*)\"", head), fileName = group("filename=\"([^\"]*)\"", head);
                if (fileName == null) params.put(name, new String(data, StandardCharsets.UTF_8));
                else {
                    // A part that has a filename is held in memory as bytes, even when that
                    // filename is empty. PHP instead writes uploads to temporary files and marks a
                    // part with an empty filename as no file uploaded.
                    fileData.put(name, data);
                    fileNames.put(name, fileName);
                    fileTypes.put(name, String.valueOf(group("(?i)Content-Type:\\s*(\\S+)", head)));
                }
                pos = next;
            }
        }
    }

    static String group(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- database ----

    static Connection db() throws SQLException {
        Connection c = DriverManager.getConnection(dbUrl, dbUser, dbPass);
        try (Statement s = c.createStatement()) {
            s.execute("SET SESSION sql_mode = 'NO_ENGINE_SUBSTITUTION'");
        }
        return c;
    }

    /** Rows as the back end answers them: every value a string or null; a later column of the same name wins. */
    static List<Map<String, String>> rows(ResultSet rs) throws SQLException {
        List<Map<String, String>> out = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getString(i));
            out.add(row);
        }
        return out;
    }

    static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    static List<Map<String, String>> select(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args); ResultSet rs = ps.executeQuery()) {
            return rows(rs);
        }
    }

    static String first(Connection c, String sql, Object... args) throws SQLException {
        List<Map<String, String>> r = select(c, sql, args);
        return r.isEmpty() ? null : r.get(0).values().iterator().next();
    }

    static int exec(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            return ps.executeUpdate();
        }
    }

    static long insert(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getLong(1) : 0;
            }
        }
    }

    // ---- JSON ----

    static String obj(Object... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) j.add(quote((String) kv[i]) + ":" + value(kv[i + 1]));
        return j.toString();
    }

    @SuppressWarnings("unchecked")
    static String value(Object v) {
        if (v == null) return "null";
        if (v instanceof Number) return v.toString();
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<String, ?> e : ((Map<String, ?>) v).entrySet()) j.add(quote(e.getKey()) + ":" + value(e.getValue()));
            return j.toString();
        }
        if (v instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object o : (List<?>) v) j.add(value(o));
            return j.toString();
        }
        return quote(v.toString());
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch == '\n') b.append("\\n");
            else if (ch == '\r') b.append("\\r");
            else if (ch == '\t') b.append("\\t");
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
