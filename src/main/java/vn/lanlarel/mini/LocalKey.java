/*
 * Reads a key from the first line of "vsm-data/cong.key" under the given folder and sends it as
 * the X-VSM-Key header on new HTTP connections. read gives an empty string when the file is
 * missing, unreadable or empty, and open then adds no header.
 */
package vn.lanlarel.mini;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class LocalKey {

    public static final String HEADER = "X-VSM-Key";

    private LocalKey() {
    }

    public static String read(File filesDir) {
        File file = new File(new File(filesDir, "vsm-data"), "cong.key");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line = in.readLine();
            // Only the first line is used, with surrounding whitespace trimmed.
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            return "";
        }
    }

    public static HttpURLConnection open(String url, File filesDir) throws IOException {
        // openConnection does not connect yet, so the header can still be set; the caller
        // connects. The key file is read again on each open, so a changed key applies to the next
        // request.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String key = read(filesDir);
        if (!key.isEmpty()) {
            connection.setRequestProperty(HEADER, key);
        }
        return connection;
    }
}
