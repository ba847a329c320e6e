// Stand-in for the app's PHP back end: the work of each .php endpoint the app calls, on the MariaDB database.
package stubserver;

import static stubserver.Server.exec;
import static stubserver.Server.first;
import static stubserver.Server.insert;
import static stubserver.Server.obj;
import static stubserver.Server.select;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class Endpoints {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Answers the request for the named endpoint; null when there is no such endpoint. */
    static String call(String name, Server.Req r) throws Exception {
        switch (name) {
            case "database_requests.php":
                return runSql(r.params.get("query"), r.params);
            case "upload_track.php":
                return storeUpload(r, "tracks/full_tracks", true);
            case "upload_instrumental.php":
                return storeUpload(r, "tracks/instrumentals", false);
            case "upload_acapella.php":
                return storeUpload(r, "tracks/acapellas", false);
        }
        try (Connection c = Server.db()) {
            c.setAutoCommit(false);
            String out;
            switch (name) {
                case "random_functions.php": out = randomFunctions(c, r); break;
                case "save_streams.php": out = saveStreams(c, r); break;
                case "load_music2.php": out = loadMusic(c, r); break;
                case "sign_up.php": out = signUp(c, r); break;
                case "comment.php": out = comment(c, r); break;
                case "comment_on_playlist.php": out = commentOnPlaylist(c, r); break;
                case "contribute_to_artist.php": out = contribute(c, r); break;
                case "buy_album.php": out = buyAlbum(c, r); break;
                case "create_album_qr.php": out = createAlbumQr(c, r); break;
                case "pay_artists.php": out = payArtists(c, r); break;
                case "save_album_details4.php": out = saveAlbumDetails(c, r); break;
                case "upload_song_pic.php": out = uploadSongPic(c, r); break;
                case "upload_file.php": out = uploadProfilePicture(c, r); break;
                case "upload_video.php": out = uploadVideo(c, r); break;
                default: return null;
            }
            c.commit();
            return out;
        }
    }

    /**
     * Runs the SQL the app sends, its fields param0, param1, ... bound in order to its ? marks:
     * rows for a query (error 1 when none), the count of changed rows otherwise.
     */
    static String runSql(String sql, Map<String, String> params) {
        if (sql == null || sql.isBlank()) return obj("error", 2, "message", "no query");
        List<Object> values = new ArrayList<>();
        while (params.containsKey("param" + values.size())) values.add(params.get("param" + values.size()));
        try (Connection c = Server.db(); PreparedStatement s = Server.prepare(c, sql, values.toArray())) {
            if (s.execute()) {
                List<Map<String, String>> rows = Server.rows(s.getResultSet());
                return rows.isEmpty() ? obj("error", 1, "message", "no rows", "object", rows) : obj("error", 0, "object", rows);
            }
            return obj("error", 0, "message", "done", "affectedRows", s.getUpdateCount());
        } catch (SQLException e) {
            return obj("error", 2, "message", e.getMessage());
        }
    }

    static String randomFunctions(Connection c, Server.Req r) throws SQLException {
        String userId = r.p("userId"), musicId = r.p("musicId");
        if (r.params.containsKey("likeFeedItem")) return vote(c, "likes", "likedUsers", musicId, userId);
        if (r.params.containsKey("dislikeFeedItem")) return vote(c, "dislikes", "dislikedUsers", musicId, userId);
        if (r.params.containsKey("unsubscribe")) {
            exec(c, "DELETE FROM Subscribers WHERE subscribee = ? AND subscriber = ?", r.p("otherPersonId"), userId);
            return obj("error", 0, "message", "unsubscribed");
        }
        if (r.params.containsKey("removeFromPlaylist")) {
            exec(c, "DELETE FROM PlayLists WHERE userId = ? AND musicId = ?", userId, musicId);
            return obj("error", 0, "message", "removed from playlist");
        }
        if (r.params.containsKey("changeVersionCode")) {
            exec(c, "UPDATE ApplicationData SET versionCode = ?, versionName = ?", Integer.parseInt(r.p("versionCode")), r.p("versionName"));
            return obj("error", 0, "message", "version saved");
        }
        return obj("error", 1, "message", "unknown function");
    }

    /** One like (or dislike) per user: the count goes up and the user joins the song's comma-separated list. */
    private static String vote(Connection c, String countColumn, String usersColumn, String musicId, String userId) throws SQLException {
        String users = first(c, "SELECT " + usersColumn + " FROM Music WHERE musicId = ?", musicId);
        if (users == null || userId.isEmpty()) return obj("error", 1, "message", "no such song or user");
        if (Arrays.asList(users.split(",")).contains(userId)) return obj("error", 1, "message", "already counted");
        exec(c, "UPDATE Music SET " + countColumn + " = " + countColumn + " + 1, " + usersColumn + " = CONCAT(" + usersColumn + ", ',', ?) WHERE musicId = ?", userId, musicId);
        return obj("error", 0, "message", "saved");
    }

    static String saveStreams(Connection c, Server.Req r) throws SQLException {
        String[] ids = r.p("musicIds").split(","), times = r.p("streamTimes").split(","), weeks = r.p("weeks").split(","), years = r.p("years").split(",");
        int saved = 0;
        for (int i = 0; i < ids.length && i < times.length && i < weeks.length && i < years.length; i++) {
            if (ids[i].isBlank()) continue;
            insert(c, "INSERT INTO Streams (musicId, userId, secondsOfStreaming, weekOfYear, theYear, streamDate) VALUES (?, ?, ?, ?, ?, ?)",
                    ids[i].trim(), nullIfEmpty(r.p("userId")), Integer.parseInt(times[i].trim()), Integer.parseInt(weeks[i].trim()), Integer.parseInt(years[i].trim()), r.p("streamDate"));
            saved++;
        }
        return obj("error", 0, "message", saved + " streams saved");
    }

    /** The home feed: released songs in random order, without the one playing now. */
    static String loadMusic(Connection c, Server.Req r) throws SQLException {
        List<Map<String, String>> rows = select(c, "SELECT Music.*, Collections.collectionName, Collections.price, Collections.forStream, "
                + "Users.username, Users.popularity, Users.fullName, Users.profilePicture, Users.verified, Users.bio, Genres.genreName "
                + "FROM Music LEFT OUTER JOIN Genres ON Genres.musicId = Music.musicId LEFT OUTER JOIN Users ON Users.userId = Music.ownerId "
                + "LEFT OUTER JOIN Collections ON Collections.collectionId = Music.collectionId "
                + "WHERE (Music.status = 0 OR Music.status = 1) AND Music.musicId <> ? AND (Collections.releaseDate IS NULL OR NOW() > Collections.releaseDate) "
                + "GROUP BY Music.musicId ORDER BY RAND() LIMIT 50", r.p("currentPlaying").isEmpty() ? "0" : r.p("currentPlaying"));
        return obj("error", rows.isEmpty() ? 1 : 0, "object", rows);
    }

    static String signUp(Connection c, Server.Req r) throws SQLException {
        String username = r.p("username"), email = r.p("email"), phone = r.p("phoneNumber");
        if (username.isEmpty()) return obj("error", 1, "message", "a username is needed");
        if (first(c, "SELECT userId FROM Users WHERE username = ? OR (? <> '' AND email = ?) OR (? <> '' AND phoneNumber = ?)", username, email, email, phone, phone) != null)
            return obj("error", 1, "message", "that username, email or phone number is already in use");
        long id = insert(c, "INSERT INTO Users (username, fullName, email, phoneNumber, bio, profilePicture, password, firebaseToken) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                username, r.p("fullName"), email, phone, r.p("bio"), r.p("profilePicture"), r.p("password"), r.p("firebaseToken"));
        return obj("error", 0, "message", "signed up", "object", select(c, "SELECT * FROM Users WHERE userId = ?", id));
    }

    static String comment(Connection c, Server.Req r) throws SQLException {
        if (r.p("userId").isEmpty() || r.p("message").isEmpty() || first(c, "SELECT musicId FROM Music WHERE musicId = ?", r.p("musicId")) == null)
            return obj("success", 0, "message", "comment not saved");
        insert(c, "INSERT INTO Comments (userId, musicId, message) VALUES (?, ?, ?)", r.p("userId"), r.p("musicId"), r.p("message"));
        exec(c, "UPDATE Music SET commentsCount = commentsCount + 1 WHERE musicId = ?", r.p("musicId"));
        return obj("success", 1, "message", "comment posted");
    }

    static String commentOnPlaylist(Connection c, Server.Req r) throws SQLException {
        if (r.p("userId").isEmpty() || r.p("receiverId").isEmpty() || r.p("message").isEmpty()) return obj("success", 0, "message", "comment not saved");
        insert(c, "INSERT INTO PlaylistComments (senderId, receiverId, message) VALUES (?, ?, ?)", r.p("userId"), r.p("receiverId"), r.p("message"));
        return obj("success", 1, "message", "comment posted");
    }

    // ---- money ----

    private static double amount(Server.Req r, String key) {
        try {
            return Math.round(Double.parseDouble(r.p(key)) * 100) / 100.0;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Takes the amount from the user's balance only when it covers it. */
    private static boolean debit(Connection c, String userId, double amount) throws SQLException {
        return exec(c, "UPDATE Users SET balance = balance - ? WHERE userId = ? AND balance >= ?", amount, userId, amount) == 1;
    }

    private static void credit(Connection c, String userId, double amount) throws SQLException {
        exec(c, "UPDATE Users SET balance = balance + ? WHERE userId = ?", amount, userId);
    }

    /** A Payments row; fullName is the receiver's name, as the wallet shows it. */
    private static void payment(Connection c, String payerId, String receiverId, String collectionId, double amount, int type, String message) throws SQLException {
        String name = first(c, "SELECT fullName FROM Users WHERE userId = ?", receiverId);
        insert(c, "INSERT INTO Payments (payerId, receiverId, collectionId, amount, paymentType, fullName, message) VALUES (?, ?, ?, ?, ?, ?, ?)",
                payerId, receiverId, nullIfEmpty(collectionId), amount, type, name == null ? "" : name, message);
    }

    static String contribute(Connection c, Server.Req r) throws SQLException {
        String userId = r.p("userId"), artistId = r.p("artistId");
        double amount = amount(r, "amount"), toPay = Math.min(amount(r, "amountToPay"), amount);
        if (amount <= 0 || toPay < 0 || first(c, "SELECT userId FROM Users WHERE userId = ?", artistId) == null)
            return obj("success", 0, "message", "invalid contribution");
        if (!debit(c, userId, amount)) return obj("success", 0, "message", "Insufficient balance");
        credit(c, artistId, toPay);
        payment(c, userId, artistId, null, amount, intOr(r.p("paymentType"), 5), r.p("message"));
        return obj("success", 1, "message", "contribution made");
    }

    /** Buys a collection for the amount the app charges: balance to its artist, a Payments row, the collection in the buyer's playlist. */
    static String buyAlbum(Connection c, Server.Req r) throws SQLException {
        String userId = r.p("userId"), collectionId = r.p("collectionId");
        double amount = amount(r, "amount");
        String artistId = first(c, "SELECT artistId FROM Collections WHERE collectionId = ?", collectionId);
        if (amount < 0 || artistId == null || first(c, "SELECT userId FROM Users WHERE userId = ?", userId) == null)
            return obj("success", 0, "message", "invalid purchase");
        if (first(c, "SELECT id FROM PlayLists WHERE userId = ? AND collectionId = ?", userId, collectionId) != null)
            return obj("success", 0, "message", "this collection is already in your playlist");
        if (amount > 0 && !debit(c, userId, amount)) return obj("success", 0, "message", "Insufficient balance");
        credit(c, artistId, amount);
        payment(c, userId, artistId, collectionId, amount, intOr(r.p("paymentType"), 4), "");
        insert(c, "INSERT INTO PlayLists (userId, collectionId) VALUES (?, ?)", userId, collectionId);
        exec(c, "UPDATE Music SET buys = buys + 1 WHERE collectionId = ?", collectionId);
        exec(c, "UPDATE Users SET boughtSongs = CONCAT_WS(',', NULLIF(boughtSongs, ''), (SELECT GROUP_CONCAT(musicId) FROM Music WHERE collectionId = ?)) WHERE userId = ?", collectionId, userId);
        return obj("success", 1, "message", "collection added to your playlist");
    }

    static String createAlbumQr(Connection c, Server.Req r) throws SQLException {
        String collectionId = r.p("collectionId");
        int count = intOr(r.p("numberOfCodes"), 0);
        if (count < 1 || count > 50 || first(c, "SELECT collectionId FROM Collections WHERE collectionId = ?", collectionId) == null)
            return obj("success", 0, "message", "no codes generated");
        int item = Integer.parseInt(first(c, "SELECT COALESCE(MAX(itemNumber), 0) FROM AlbumQRCodes WHERE collectionId = ?", collectionId));
        for (int i = 1; i <= count; i++) {
            StringBuilder code = new StringBuilder();
            for (int k = 0; k < 12; k++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
            insert(c, "INSERT INTO AlbumQRCodes (collectionId, generatedCode, itemNumber) VALUES (?, ?, ?)", collectionId, code.toString(), item + i);
        }
        return obj("success", 1, "message", count + " codes generated");
    }

    /** Pays a week's artist distribution out by stream time, once per week. */
    static String payArtists(Connection c, Server.Req r) throws SQLException {
        int week = intOr(r.p("weekOfYear"), -1), year = intOr(r.p("theYear"), -1);
        List<Map<String, String>> dist = select(c, "SELECT * FROM Distributions WHERE weekOfYear = ? AND theYear = ? AND artistsPaid = 0", week, year);
        if (dist.isEmpty()) return obj("success", 0, "message", "nothing to pay for that week");
        double total = Double.parseDouble(dist.get(0).get("artistDistributions"));
        List<Map<String, String>> artists = select(c, "SELECT Music.ownerId AS artistId, SUM(secondsOfStreaming) AS seconds FROM Streams "
                + "LEFT OUTER JOIN Music ON Music.musicId = Streams.musicId WHERE weekOfYear = ? AND theYear = ? GROUP BY Music.ownerId", week, year);
        double seconds = 0;
        for (Map<String, String> a : artists) seconds += Double.parseDouble(a.get("seconds"));
        seconds = Math.max(seconds, amount(r, "totalStreamTime"));
        if (seconds <= 0) return obj("success", 0, "message", "no streams that week");
        for (Map<String, String> a : artists) {
            double share = Math.floor(Double.parseDouble(a.get("seconds")) / seconds * total * 100) / 100;
            if (a.get("artistId") == null || share <= 0) continue;
            credit(c, a.get("artistId"), share);
            payment(c, r.p("userId"), a.get("artistId"), null, share, 6, "streams payout, week " + week + " " + year);
        }
        exec(c, "UPDATE Distributions SET artistsPaid = 1 WHERE id = ?", dist.get(0).get("id"));
        return obj("success", 1, "message", "artists paid");
    }

    // ---- uploads ----

    /** Saves a multipart upload under the folder; a full track also gets its 30 second preview. */
    static String storeUpload(Server.Req r, String folder, boolean withPreview) throws Exception {
        if (r.fileData.isEmpty()) return obj("error", 1, "message", "no file");
        String key = r.fileData.keySet().iterator().next();
        String name = safeName(r.fileNames.get(key));
        Path target = save(folder, name, r.fileData.get(key));
        if (withPreview) {
            Path preview = Server.files.resolve("tracks/previews").resolve(name);
            Files.createDirectories(preview.getParent());
            Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-i", target.toString(), "-t", "30", "-c", "copy", preview.toString())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || !Files.exists(preview)) {
                p.destroy();
                Files.copy(target, preview, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return obj("error", 0, "message", "uploaded " + name);
    }

    static String saveAlbumDetails(Connection c, Server.Req r) throws Exception {
        String userId = r.p("userId");
        String[] titles = r.p("titles").split(","), sources = r.p("sources").split(","), genres = r.p("genres").split(",");
        if (first(c, "SELECT userId FROM Users WHERE userId = ?", userId) == null || r.p("sources").isEmpty())
            return obj("error", 1, "message", "invalid album");
        String releaseDate = null;
        if (!r.p("releaseDate").isEmpty())
            releaseDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(r.p("releaseDate")));
        String image = "";
        if (!r.p("posterImage").isEmpty()) {
            image = "album_" + System.currentTimeMillis() + ".jpg";
            save("track_images", image, Base64.getMimeDecoder().decode(r.p("posterImage")));
        } else if (!r.p("image").isEmpty()) {
            image = safeName(r.p("image"));
            Path from = Server.files.resolve("prerelease_images").resolve(image);
            if (Files.exists(from)) save("track_images", image, Files.readAllBytes(from));
        }
        String forStream = r.p("forStream").isEmpty() ? "1" : r.p("forStream");
        long collectionId = insert(c, "INSERT INTO Collections (collectionName, collectionType, artistId, price, forStream, noOfSongs, releaseDate) VALUES (?, ?, ?, ?, ?, ?, ?)",
                r.p("collectionName"), r.p("collectionType"), userId, Math.max(0, amount(r, "price")), forStream, sources.length, releaseDate);
        String[] bpms = r.p("bpms").split(","), lyrics = r.p("lyrics").split(","), durations = r.p("durations").split(","),
                instrumentals = r.p("instrumentalDurations").split(","), acapellas = r.p("acapellaDurations").split(",");
        for (String genre : genres)
            if (!genre.isBlank()) insert(c, "INSERT INTO Genres (genreName, collectionId) VALUES (?, ?)", genre.trim(), collectionId);
        for (int i = 0; i < sources.length; i++) {
            int duration = intOr(at(durations, i), 0);
            long musicId = insert(c, "INSERT INTO Music (ownerId, collectionId, title, album, genre, source, preview, image, lyrics, bpm, duration, previewDuration, "
                            + "instrumentalDuration, acapellaDuration) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    userId, collectionId, at(titles, i), r.p("collectionName"), r.p("genres"), sources[i].trim(), sources[i].trim(), image, at(lyrics, i),
                    intOr(at(bpms, i), 0), duration, Math.min(30, duration), intOr(at(instrumentals, i), 0), intOr(at(acapellas, i), 0));
            for (String genre : genres)
                if (!genre.isBlank()) insert(c, "INSERT INTO Genres (genreName, musicId) VALUES (?, ?)", genre.trim(), musicId);
        }
        exec(c, "UPDATE Users SET hasUploaded = 1 WHERE userId = ?", userId);
        if (!r.p("prereleaseId").isEmpty()) exec(c, "UPDATE Prereleases SET uploaded = 1 WHERE preorderId = ? AND userId = ?", r.p("prereleaseId"), userId);
        return obj("error", 0, "message", "album saved", "collectionId", String.valueOf(collectionId), "object", List.of());
    }

    static String uploadSongPic(Connection c, Server.Req r) throws Exception {
        if (r.p("posterImage").isEmpty() || first(c, "SELECT musicId FROM Music WHERE musicId = ?", r.p("musicId")) == null)
            return obj("error", 1, "message", "no picture saved");
        String image = "song_" + r.p("musicId") + "_" + System.currentTimeMillis() + ".jpg";
        save("track_images", image, Base64.getMimeDecoder().decode(r.p("posterImage")));
        exec(c, "UPDATE Music SET image = ? WHERE musicId = ?", image, r.p("musicId"));
        return obj("error", 0, "message", "picture saved", "object", List.of());
    }

    /** Saves the profile picture (and its small copy) and points the user's picture fields at their URLs. */
    static String uploadProfilePicture(Connection c, Server.Req r) throws Exception {
        String userId = r.p("userId");
        if (r.p("fileStrings").isEmpty() || first(c, "SELECT userId FROM Users WHERE userId = ?", userId) == null)
            return obj("error", 1, "message", "no picture saved");
        String base = "https://" + r.host() + "/app_reloaded/profile_pictures/", name = "user_" + userId + "_" + System.currentTimeMillis();
        save("profile_pictures", name + ".jpg", Base64.getMimeDecoder().decode(r.p("fileStrings").split(",")[0]));
        String tiny = "";
        if (!r.p("fileStringsTiny").isEmpty()) {
            save("profile_pictures", name + "_tiny.jpg", Base64.getMimeDecoder().decode(r.p("fileStringsTiny").split(",")[0]));
            tiny = base + name + "_tiny.jpg";
        }
        exec(c, "UPDATE Users SET profilePicture = ?, profilePictureTiny = ? WHERE userId = ?", base + name + ".jpg", tiny, userId);
        return obj("error", 0, "message", "picture saved");
    }

    /** A video (and its thumbnail image) from a multipart upload, with a Videos row. */
    static String uploadVideo(Connection c, Server.Req r) throws Exception {
        String source = "", thumbnail = "";
        for (String key : r.fileData.keySet()) {
            String name = System.currentTimeMillis() + "_" + safeName(r.fileNames.get(key));
            if (r.fileTypes.get(key).startsWith("image") || name.matches("(?i).*\\.(jpe?g|png|webp)$")) {
                save("track_images", name, r.fileData.get(key));
                thumbnail = name;
            } else {
                save("videos", name, r.fileData.get(key));
                source = name;
            }
        }
        if (source.isEmpty()) return obj("success", 0, "message", "no video");
        insert(c, "INSERT INTO Videos (userId, title, description, occupation, thumbnail, source) VALUES (?, ?, ?, ?, ?, ?)",
                nullIfEmpty(r.p("userId")), r.p("title"), r.p("description"), r.p("occupation"), thumbnail, source);
        return obj("success", 1, "message", "video uploaded");
    }

    /** Records a push send instead of delivering it. */
    static String fcmSend(String body) throws SQLException {
        // Every registration id counts as a success, and the reply has no per-id results list,
        // unlike the FCM legacy send, which reports on each id.
        String ids = Server.group("\"registration_ids\"\\s*:\\s*\\[([^\\]]*)\\]", body);
        int count = ids == null || ids.isBlank() ? 0 : ids.split(",").length;
        try (Connection c = Server.db()) {
            long id = insert(c, "INSERT INTO PushSends (registrationIds, payload) VALUES (?, ?)", ids == null ? "" : ids, body);
            return obj("multicast_id", id, "success", count, "failure", 0);
        }
    }

    // ---- small helpers ----

    private static Path save(String folder, String name, byte[] data) throws Exception {
        Path target = Server.files.resolve(folder).resolve(name);
        Files.createDirectories(target.getParent());
        Files.write(target, data);
        return target;
    }

    private static String safeName(String name) {
        String n = Path.of(name.replace('\\', '/')).getFileName().toString();
        return n.isEmpty() || n.startsWith(".") ? "upload_" + System.currentTimeMillis() : n;
    }

    private static String at(String[] values, int i) {
        return i < values.length ? values[i].trim() : "";
    }

    private static int intOr(String s, int fallback) {
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String nullIfEmpty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
