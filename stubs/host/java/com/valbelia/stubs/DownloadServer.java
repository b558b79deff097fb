/*
 * Stand-in for the maker's download server, for the example and the tests: the JDK's HTTP server on
 * 127.0.0.1, at a free port, serving a folder. Its answers are computed from the folder and the
 * request.
 */
package com.valbelia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valbelia.bluetooth.KCTLoadJNICommand;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * GET /firmware?timestamp=T  {"version": v, "url": u} of the newest file in firmware/ (by time
 *                            changed, then name), whose name less its extension is the version
 * GET /files/PATH            the folder's file at PATH
 * GET /agps?index=N&amp;sign=S   {"success":true,"data":url of agps/N.bin} when S signs the other
 *                            parameters with the magic and the file is there, else
 *                            {"success":false,"desc":why}
 * The key names are KCTLoadJNICommand's; point its kct.server setting at url().
 */
public class DownloadServer {
    private final File folder;
    private final HttpServer server;

    public DownloadServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/firmware", this::firmware);
        server.createContext("/files/", this::file);
        server.createContext("/agps", this::agps);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void firmware(HttpExchange exchange) throws IOException {
        File[] files = new File(folder, "firmware").listFiles(File::isFile);
        if (files == null || files.length == 0) {
            answer(exchange, 404, "no firmware".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File newest = files[0];
        for (File f : files) {
            if (f.lastModified() > newest.lastModified()
                    || (f.lastModified() == newest.lastModified() && f.getName().compareTo(newest.getName()) > 0)) {
                newest = f;
            }
        }
        String name = newest.getName();
        int dot = name.lastIndexOf('.');
        JSONObject json = new JSONObject();
        try {
            json.put(KCTLoadJNICommand.KEY_VERSION, dot < 0 ? name : name.substring(0, dot));
            json.put(KCTLoadJNICommand.KEY_URL, url() + "/files/firmware/" + name);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        answer(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/files/".length());
        File f = new File(folder, path).getCanonicalFile();
        if (!f.toPath().startsWith(folder.getCanonicalFile().toPath()) || !f.isFile()) {
            answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer(exchange, 200, Files.readAllBytes(f.toPath()));
    }

    private void agps(HttpExchange exchange) throws IOException {
        TreeMap<String, String> params = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            int eq = param.indexOf('=');
            if (eq > 0) {
                params.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
            }
        }
        String sign = params.remove("sign");
        String result;
        try {
            JSONObject json = new JSONObject();
            File data = new File(folder, "agps/" + params.get("index") + ".bin");
            if (sign == null || !sign.equalsIgnoreCase(sign(params))) {
                json.put("success", false).put("desc", "bad sign");
            } else if (!data.isFile()) {
                json.put("success", false).put("desc", "no AGPS data for index " + params.get("index"));
            } else {
                json.put("success", true).put("data", url() + "/files/agps/" + data.getName());
            }
            result = json.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        answer(exchange, 200, result.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SHA-1 over the non-empty parameters, sorted by name, each as name then value, then the magic.
     */
    private static String sign(TreeMap<String, String> sorted) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : sorted.entrySet()) {
            if (!param.getValue().isEmpty()) {
                sb.append(param.getKey()).append(param.getValue());
            }
        }
        sb.append(KCTLoadJNICommand.getInstance().getMagic());
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
