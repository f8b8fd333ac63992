// Stand-in for the sticker content server (the remote-config "content_json_url" / "base_url" host):
// serves the catalogue at /contents.json, each pack's zip at /packs/<id>/<id>.zip (zipped on the fly,
// flat, from packs/<id>/) and each image at /packs/<id>/<file>, from the sample folder
// stubs/standin/packs (System property "contentserver.packs" overrides it). Requests whose
// Authorization header is not the configured key get 401, unknown paths 404. Binds 127.0.0.1:0.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ContentServer {
    private final HttpServer server;
    private final String authKey;
    private final File packsDir;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String contents;

    private ContentServer(String authKey) throws IOException {
        this.authKey = authKey;
        this.packsDir = new File(System.getProperty("contentserver.packs", "stubs/standin/packs")).getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ContentServer start(String authKey) {
        try {
            return new ContentServer(authKey);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves this text at /contents.json instead of packs/contents.json (null: the file again). */
    public void setContents(String json) {
        contents = json;
    }

    /** Paths asked for so far, each as "path udid-header". */
    public List<String> requests() {
        return requests;
    }

    /** Writes a flat remote-config JSON (content_json_url, base_url, auth_key, plus extras) to file. */
    public File writeRemoteConfig(File file, Map<String, Object> extra) throws IOException {
        JSONObject json = new JSONObject(extra);
        try {
            json.put("content_json_url", baseUrl() + "contents.json");
            json.put("base_url", baseUrl() + "packs/");
            json.put("auth_key", authKey);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path + " " + exchange.getRequestHeaders().getFirst("udid"));
        byte[] body = null;
        int code = 404;
        if (!authKey.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
        } else if (path.equals("/contents.json")) {
            body = contents != null ? contents.getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(new File(packsDir, "contents.json").toPath());
        } else if (path.startsWith("/packs/")) {
            String[] parts = path.substring("/packs/".length()).split("/");
            File packDir = new File(packsDir, parts[0]);
            if (parts.length == 2 && !parts[0].contains("..") && packDir.isDirectory()) {
                File file = new File(packDir, parts[1]);
                if (parts[1].equals(parts[0] + ".zip")) {
                    body = zip(packDir);
                } else if (file.isFile() && !parts[1].contains("..")) {
                    body = Files.readAllBytes(file.toPath());
                }
            }
        }
        if (body != null) {
            code = 200;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json; charset=utf-8"
                    : path.endsWith(".zip") ? "application/zip" : "image/png");
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] zip(File packDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] files = packDir.listFiles(File::isFile);
        Arrays.sort(files);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
