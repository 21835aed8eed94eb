/*
 * The account and voice API at https://api.example: one JSON request at a time over HTTPS. Redirects
 * are not followed, and every failure (no connection, a timeout, a body that is not JSON) comes back
 * as a Response instead of an exception, so callers only check ok() or status.
 */
package ai.welrora.companion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Api {
    static final String BASE = "https://api.example";

    static final class Response {
        final int status;
        final JSONObject json;

        Response(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }

        /**
         * A 2xx whose body parsed as a JSON object, so json is never null when this is true.
         */
        boolean ok() {
            return status >= 200 && status < 300 && json != null;
        }
    }

    private Api() {}

    /**
     * Status 0 with null json means no response was read at all; a response whose body is not a
     * JSON object keeps its status with null json.
     */
    static Response call(String method, String path, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(BASE + path).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            JSONObject json = null;
            try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (input != null) json = new JSONObject(readAll(input));
            } catch (Exception ignored) {}
            return new Response(status, json);
        } catch (Exception ignored) {
            return new Response(0, null);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static String readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
