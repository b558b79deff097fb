/*
 * Downloads a URL with an HTTP GET into memory, into a string or into a temporary file. All three
 * go through one private fetch that streams the body into a given OutputStream. Each public method
 * only chooses the destination, while the timeouts, the status check and the disconnect live in
 * fetch.
 */
package com.valbelia.bluetooth.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GET downloads. An answer other than 200, or an I/O failure, throws IOException.
 */
public class NetworkUtils {
    private static final int TIMEOUT_MS = 15000;

    public static String fetchString(String url) throws IOException {
        // The body is decoded as UTF-8 whatever charset the server declares.
        return new String(fetchBytes(url), StandardCharsets.UTF_8);
    }

    public static byte[] fetchBytes(String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fetch(url, out);
        return out.toByteArray();
    }

    /**
     * Saves the download to a new temporary file and gives its path.
     */
    public static String fetchFilePath(String url) throws IOException {
        // The suffix is taken from the last dot in the URL path, so /fw/image.bin gives .bin. With
        // no dot the suffix is null, and createTempFile then uses its default .tmp.
        String name = new URL(url).getPath();
        int dot = name.lastIndexOf('.');
        File file = File.createTempFile("download", dot < 0 ? null : name.substring(dot));
        try (OutputStream out = new FileOutputStream(file)) {
            fetch(url, out);
        } catch (IOException e) {
            // A failed download deletes the partly written file before rethrowing, so no partial
            // file is left behind.
            file.delete();
            throw e;
        }
        return file.getAbsolutePath();
    }

    private static void fetch(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request. Any code other than 200, even another 2xx such as
            // 204, becomes an IOException.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            // Runs on failure as well, so the connection is always released.
            connection.disconnect();
        }
    }
}
