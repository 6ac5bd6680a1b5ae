/*
 * Downloads a small JSON update manifest over HTTPS, checks it against strict rules and exposes
 * its announcement, minimum version and release details. Every public accessor calls read, so each
 * one makes its own request and its own validation pass. The read method bounds the body size,
 * parses it, and uses compareVersions and packageUrl to reject inconsistent manifests. Failures
 * surface as IOException, or as JSONException from latest.
 */
package net.cydefen.xinglianai;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class CloudflareUpdates {
    static final String ORIGIN = "https://updates.example";
    private static final String PACKAGE = "net.cydefen.xinglianai";
    private static final String PATTERN = "[0-9]{1,5}([.][0-9]{1,5}){1,3}";

    static final class Release {
        final String version;
        final String download;
        final String sha256;

        Release(String version, String download, String sha256) {
            this.version = version;
            this.download = download;
            this.sha256 = sha256;
        }
    }

    /**
     * Redirects are disabled, so a 3xx reply fails the HTTP_OK check instead of being followed.
     */
    private static JSONObject read() throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + "/update.json").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6500);
        connection.setReadTimeout(6500);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IOException("Update manifest unavailable");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] block = new byte[1024];
                for (int read; (read = input.read(block)) != -1; ) {
                    // The size is checked before writing, so the body never passes 8192 bytes:
                    // eight full 1024-byte blocks reach exactly 8192 and pass, but one more byte
                    // throws.
                    if (output.size() + read > 8192) throw new IOException("Manifest too large");
                    output.write(block, 0, read);
                }
            }
            // The getString and getInt calls throw JSONException on a missing or mistyped field,
            // and that exception propagates to the callers.
            JSONObject manifest = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            String version = manifest.getString("version");
            String minimumVersion = manifest.getString("minimumVersion");
            // Reject manifests that do not describe a well-formed release of this package
            if (manifest.getInt("schema") != 1
                    || !PACKAGE.equals(manifest.getString("packageName"))
                    || !version.matches(PATTERN)
                    || !minimumVersion.matches(PATTERN)
                    || compareVersions(minimumVersion, version) > 0
                    || manifest.getInt("versionCode") < 1
                    || !manifest.getString("sha256").matches("[0-9a-f]{64}")
                    || !packageUrl(version).equals(manifest.getString("apkUrl"))) {
                throw new IOException("Invalid update manifest");
            }
            return manifest;
        } finally {
            // Runs on success and on every throw above, so the connection is always released.
            connection.disconnect();
        }
    }

    static String packageUrl(String version) {
        // The manifest's apkUrl must equal this derived address exactly, so the download location
        // is fixed by the version. A non-matching version yields an empty string.
        return version.matches(PATTERN) ? ORIGIN + "/apk/XinglianAI-" + version + ".apk" : "";
    }

    static String announcement(String versionName) throws IOException {
        try {
            String text = read().optString("announcement", "");
            // Text longer than 500 characters is dropped entirely rather than truncated.
            return text.length() <= 500 ? text : "";
        } catch (JSONException error) {
            // Wrapping the JSON error lets callers handle a single exception type.
            throw new IOException(error);
        }
    }

    static String minimumVersion(String versionName) throws IOException {
        try {
            return read().getString("minimumVersion");
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    static Release latest(String packageName, String currentVersion, String abi) throws IOException, JSONException {
        JSONObject manifest = read();
        return new Release(manifest.getString("version"), manifest.getString("apkUrl"), manifest.getString("sha256"));
    }

    /**
     * Compares numerically group by group and pads the shorter version with zeros. "1.2" against
     * "1.2.0" gives 0, and "1.10" against "1.9" is positive because 10 > 9. Null or malformed
     * input throws IllegalArgumentException.
     */
    static int compareVersions(String current, String candidate) {
        if (current == null || candidate == null
                || !current.matches(PATTERN) || !candidate.matches(PATTERN)) {
            throw new IllegalArgumentException("Invalid version");
        }
        String[] first = current.split("[.]");
        String[] second = candidate.split("[.]");
        for (int index = 0; index < Math.max(first.length, second.length); index += 1) {
            int left = index < first.length ? Integer.parseInt(first[index]) : 0;
            int right = index < second.length ? Integer.parseInt(second[index]) : 0;
            if (left != right) return Integer.compare(left, right);
        }
        return 0;
    }
}
