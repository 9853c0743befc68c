// Stand-in for Dropbox's file API as dropbox-core-sdk 5.4.6 calls it for DropboxV2Syncer (list_folder, get_metadata,
// create_folder_v2, delete on api.dropboxapi.com; download, upload on content.dropboxapi.com): one account whose
// files are kept in a folder; every call needs the account's access token, which revoke() withdraws.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;

public class DropboxFiles implements HttpHandler {
    public final File root;
    private volatile String token;

    public DropboxFiles(File root, String token) {
        this.root = root;
        this.token = token;
    }

    public void revoke() {
        token = null;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (token == null || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            CloudHosts.send(exchange, 401, error("invalid_access_token/", "invalid_access_token", null));
            return;
        }
        String route = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JsonObject request = JsonParser.parseString(arg != null ? arg : new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        // Paths are resolved on the local disk, so letter case can matter, unlike Dropbox, where
        // paths are case-insensitive.
        File file = new File(root, request.get("path").getAsString());
        switch (route) {
            // Only direct children are listed, in one page, and recursive is ignored, unlike
            // Dropbox, which honours recursive and may page with has_more.
            case "/2/files/list_folder":
                if (!file.isDirectory()) break;
                JsonArray entries = new JsonArray();
                File[] children = file.listFiles();
                Arrays.sort(children);
                for (File child : children) entries.add(metadata(child));
                JsonObject list = new JsonObject();
                list.add("entries", entries);
                list.addProperty("cursor", "end");
                list.addProperty("has_more", false);
                CloudHosts.send(exchange, 200, list);
                return;
            case "/2/files/get_metadata":
                if (!file.exists()) break;
                CloudHosts.send(exchange, 200, metadata(file));
                return;
            case "/2/files/create_folder_v2":
                // An existing folder is answered as if it were newly created, unlike Dropbox,
                // which gives a 409 path conflict.
                file.mkdirs();
                JsonObject created = new JsonObject();
                created.add("metadata", metadata(file));
                CloudHosts.send(exchange, 200, created);
                return;
            case "/2/files/delete":
                if (!file.exists()) {
                    CloudHosts.send(exchange, 409, error("path_lookup/not_found/", "path_lookup", "not_found"));
                    return;
                }
                JsonObject deleted = metadata(file);
                delete(file);
                CloudHosts.send(exchange, 200, deleted);
                return;
            case "/2/files/download":
                if (!file.isFile()) break;
                byte[] content = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file).toString());
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                exchange.getResponseBody().write(content);
                exchange.close();
                return;
            case "/2/files/upload":
                // The mode argument is ignored and an existing file is overwritten, unlike
                // Dropbox, whose default add mode answers a conflict.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                CloudHosts.send(exchange, 200, metadata(file));
                return;
            default:
                CloudHosts.send(exchange, 400, null);
                return;
        }
        CloudHosts.send(exchange, 409, error("path/not_found/", "path", "not_found"));
    }

    private static JsonObject error(String summary, String tag, String reason) {
        JsonObject error = new JsonObject();
        error.addProperty(".tag", tag);
        if (reason != null) {
            JsonObject detail = new JsonObject();
            detail.addProperty(".tag", reason);
            error.add(tag, detail);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("error_summary", summary);
        answer.add("error", error);
        return answer;
    }

    private JsonObject metadata(File file) {
        String path = "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        JsonObject metadata = new JsonObject();
        metadata.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        metadata.addProperty("name", file.getName());
        metadata.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        metadata.addProperty("path_lower", path.toLowerCase());
        metadata.addProperty("path_display", path);
        if (file.isFile()) {
            String modified = Instant.ofEpochSecond(file.lastModified() / 1000).toString();
            metadata.addProperty("client_modified", modified);
            metadata.addProperty("server_modified", modified);
            metadata.addProperty("rev", String.format("%016x", file.lastModified()));
            metadata.addProperty("size", file.length());
        }
        return metadata;
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
