package com.brabenia.streampat.d3.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brabenia.streampat.R;
import com.brabenia.streampat.helpers.TlsConnections;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Sends SQL to the back end, which runs it and answers {"error":0|1|2,...}: 0 with the rows in "object",
 * 1 when a query finds no rows, 2 when the database rejects the SQL. The callback runs on the main thread
 * with the body and code 1 when the SQL ran. Values go as params, bound by the back end to the SQL's ? marks in order.
 */
public class DatabaseRequests {
    private static final String URL = "https://backend.example/app_reloaded/database_requests.php";

    public static void query(Context context, String sql, ResultCallback callback, Object... values) {
        send(context, sql, callback, values);
    }

    /** Takes the statement without its leading word UPDATE. */
    public static void update(Context context, String sql, ResultCallback callback, Object... values) {
        send(context, "UPDATE " + sql, callback, values);
    }

    public static void insert(Context context, String sql, ResultCallback callback, Object... values) {
        send(context, sql, callback, values);
    }

    private static void send(Context context, String sql, ResultCallback callback, Object... values) {
        Map<String, String> params = new HashMap<>();
        params.put("query", sql);
        for (int i = 0; i < values.length; i++) params.put("param" + i, String.valueOf(values[i]));
        post(context, URL, params, 1, callback);
    }

    /** Posts the form fields over the pinned connection; code 1 when the answer's error is at most maxError. */
    static void post(Context context, String url, Map<String, String> params, int maxError, ResultCallback callback) {
        new Thread(() -> {
            String body;
            int code = 0;
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> field : params.entrySet()) {
                    if (field.getValue() == null) continue;
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
                }
                HttpsURLConnection connection = TlsConnections.openConnection(url, context, R.raw.infosylum_cert, false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(40000);
                connection.setReadTimeout(40000);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
                int status = connection.getResponseCode();
                body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                try {
                    if (status == 200 && new JSONObject(body).optInt("error", 2) <= maxError) code = 1;
                } catch (Exception notJson) {
                    code = 0;
                }
            } catch (Exception e) {
                body = "{\"error\":2,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
            }
            final String result = body;
            final int resultCode = code;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) callback.onResult(result, resultCode);
            });
        }).start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
