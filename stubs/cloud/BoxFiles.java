// Stand-in for Box's content API as box-java-sdk 4.16.4 calls it for BoxSyncer (api.box.com: oauth2/token with a
// refresh token, 2.0/folders/{id}/items, 2.0/folders, 2.0/folders/{id}, 2.0/files/{id}, 2.0/files/{id}/content;
// upload.box.com: api/2.0/files/content, api/2.0/files/{id}/content): one account whose files are kept in a
// folder, the root folder being id 0; a refresh hands out a new token pair, revoke() withdraws the current one.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxFiles implements HttpHandler {
    public final File root;
    private volatile String accessToken;
    private volatile String refreshToken;
    private int tokens;
    private final Map<String, File> items = new HashMap<>();

    public BoxFiles(File root, String accessToken, String refreshToken) {
        this.root = root;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        items.put("0", root);
    }

    public void revoke() {
        accessToken = refreshToken = null;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/api", "").split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path[1].equals("oauth2")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            if (refreshToken == null || !refreshToken.equals(form.get("refresh_token"))) {
                JsonObject error = new JsonObject();
                error.addProperty("error", "invalid_grant");
                error.addProperty("error_description", "Invalid refresh token");
                CloudHosts.send(exchange, 400, error);
                return;
            }
            tokens++;
            accessToken = "access-" + tokens;
            refreshToken = "refresh-" + tokens;
            JsonObject grant = new JsonObject();
            grant.addProperty("access_token", accessToken);
            grant.addProperty("refresh_token", refreshToken);
            grant.addProperty("expires_in", 3600);
            grant.addProperty("token_type", "bearer");
            CloudHosts.send(exchange, 200, grant);
            return;
        }
        if (accessToken == null || !("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            CloudHosts.send(exchange, 401, error(401, "unauthorized"));
            return;
        }
        String kind = path[2];
        boolean newFile = path.length == 4 && path[3].equals("content");
        File item = path.length > 3 && !newFile ? items.get(path[3]) : null;
        String part = path.length > 4 ? path[4] : "";
        if (path.length > 3 && !newFile && (item == null || !item.exists())) {
            CloudHosts.send(exchange, 404, error(404, "not_found"));
        } else if (method.equals("GET") && part.equals("items")) {
            JsonArray entries = new JsonArray();
            File[] children = item.listFiles();
            Arrays.sort(children);
            for (File child : children) entries.add(info(child));
            JsonObject page = new JsonObject();
            page.addProperty("total_count", children.length);
            page.add("entries", entries);
            page.addProperty("offset", 0);
            page.addProperty("limit", 1000);
            CloudHosts.send(exchange, 200, page);
        } else if (method.equals("GET") && part.equals("content")) {
            byte[] content = Files.readAllBytes(item.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        } else if (method.equals("GET")) {
            CloudHosts.send(exchange, 200, info(item));
        } else if (method.equals("DELETE")) {
            // A folder is removed with everything in it even without recursive=true, unlike Box,
            // which refuses a non-empty folder unless that parameter is set.
            DropboxFiles.delete(item);
            CloudHosts.send(exchange, 204, null);
        } else if (kind.equals("folders")) {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            File folder = new File(items.get(request.getAsJsonObject("parent").get("id").getAsString()), request.get("name").getAsString());
            if (!folder.mkdir()) {
                CloudHosts.send(exchange, 409, error(409, "item_name_in_use"));
                return;
            }
            CloudHosts.send(exchange, 201, info(folder));
        } else {
            // A multipart upload: "attributes" (name, parent) for a new file, then the file's bytes.
            Map<String, String> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (item == null) {
                JsonObject attributes = JsonParser.parseString(parts.get("attributes")).getAsJsonObject();
                // A new file whose name is already taken in the parent overwrites the old one
                // here, whereas Box answers 409 item_name_in_use.
                item = new File(items.get(attributes.getAsJsonObject("parent").get("id").getAsString()), attributes.get("name").getAsString());
            }
            Files.write(item.toPath(), parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
            JsonArray entries = new JsonArray();
            entries.add(info(item));
            JsonObject uploaded = new JsonObject();
            uploaded.addProperty("total_count", 1);
            uploaded.add("entries", entries);
            CloudHosts.send(exchange, 201, uploaded);
        }
    }

    private static Map<String, String> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]*)\"?.*", "$1");
        Map<String, String> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find()) continue;
            parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
        }
        return parts;
    }

    private static JsonObject error(int status, String code) {
        JsonObject error = new JsonObject();
        error.addProperty("type", "error");
        error.addProperty("status", status);
        error.addProperty("code", code);
        error.addProperty("message", code);
        return error;
    }

    private JsonObject info(File file) {
        String id = null;
        for (Map.Entry<String, File> entry : items.entrySet()) {
            if (entry.getValue().equals(file)) id = entry.getKey();
        }
        if (id == null) {
            id = String.valueOf(items.size() + 1);
            items.put(id, file);
        }
        // Only these four fields are returned, whatever the fields query parameter asks for,
        // unlike Box, which gives more fields and honours that parameter.
        JsonObject info = new JsonObject();
        info.addProperty("type", file.isDirectory() ? "folder" : "file");
        info.addProperty("id", id);
        info.addProperty("name", file.getName());
        info.addProperty("modified_at", Instant.ofEpochSecond(file.lastModified() / 1000).toString());
        return info;
    }
}
