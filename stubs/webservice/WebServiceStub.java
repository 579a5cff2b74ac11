/*
 * Stand-in for the mindmap web service, which can't be reached from here: a small in-memory server
 * on this machine with the OAuth2 sign-in (/auth, /token) and the JSON API (/v1/...) that the app
 * calls. Sign-in is a plain stand-in: /auth grants any request. Every /v1 reply is the envelope
 * {"code", "error", "data"}.
 *
 * Run: java webservice.WebServiceStub [port] [access token lifetime in seconds]
 */
package webservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class WebServiceStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final String USER_ID = "user-1";

    private static final String USER_NAME = "Stand-in User";

    private final HttpServer server;

    private final long tokenLifetimeMillis;

    private final Set<String> codes = new HashSet<>();

    private final Set<String> refreshTokens = new HashSet<>();

    /** Access token to the time it expires. */
    private final Map<String, Long> accessTokens = new HashMap<>();

    /** mindmapGroupId to name, in creation order. */
    private final Map<String, String> groups = new LinkedHashMap<>();

    /** mindmapId to the mind map with its root. */
    private final Map<String, ObjectNode> mindmaps = new LinkedHashMap<>();

    private final Map<String, Session> sessions = new HashMap<>();

    private static class Session {
        final String mindmapId;
        /** Deltas that other sessions of the same mind map sent since this one last asked. */
        final ArrayNode pending = JSON.createArrayNode();

        Session(String mindmapId) {
            this.mindmapId = mindmapId;
        }
    }

    private static class ApiException extends Exception {
        final int code;

        ApiException(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8042;
        long lifetime = args.length > 1 ? Long.parseLong(args[1]) : 3600;
        WebServiceStub stub = new WebServiceStub(port, lifetime);
        System.out.println("Web service stand-in at " + stub.baseUrl());
    }

    /**
     * Starts listening on 127.0.0.1 at once; port 0 takes a free port.
     */
    public WebServiceStub(int port, long tokenLifetimeSeconds) throws IOException {
        this.tokenLifetimeMillis = tokenLifetimeSeconds * 1000;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        params.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        try {
            if (path.equals("/auth")) {
                authorize(exchange, params);
            } else if (path.equals("/token")) {
                token(exchange, params);
            } else if (path.equals("/v1/mindmapThumbnail")) {
                // Only this call reads the token from an access_token query or form parameter; the
                // other /v1 calls read only the Authorization header, though RFC 6750 allows the
                // parameter forms as well.
                checkToken(params.get("access_token"));
                thumbnail(exchange, params);
            } else if (path.startsWith("/v1/")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                checkToken(authorization == null ? null : authorization.replaceFirst("^Bearer ", ""));
                reply(exchange, 200, envelope(200, null, call(path.substring(4), params)));
            } else {
                throw new ApiException(404, "not found");
            }
        } catch (ApiException e) {
            reply(exchange, e.code, envelope(e.code, e.getMessage(), null));
        } catch (IOException | RuntimeException e) {
            reply(exchange, 400, envelope(400, "bad request: " + e.getMessage(), null));
        }
    }

    // ---------------------------
    //  Sign-in
    // ---------------------------

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException, ApiException {
        // Only redirect_uri is required; response_type and client_id, which RFC 6749 requires in
        // an authorization request, are neither read nor checked, and the redirect target is not
        // compared with any registered one.
        String redirectUri = required(params, "redirect_uri");
        String code = UUID.randomUUID().toString();
        codes.add(code);
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code;
        if (params.containsKey("state")) {
            location += "&state=" + URLEncoder.encode(params.get("state"), "UTF-8");
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException, ApiException {
        // The grant rests on the code or refresh token alone, without the client_id or client
        // authentication RFC 6749 asks of a token request; a missing grant_type answers "missing
        // grant_type" and an unknown one answers invalid_grant, where the RFC uses invalid_request
        // and unsupported_grant_type.
        String grantType = required(params, "grant_type");
        boolean granted = grantType.equals("authorization_code") ? codes.remove(params.get("code"))
                : grantType.equals("refresh_token") && refreshTokens.contains(params.get("refresh_token"));
        if (!granted) {
            // The error goes out in the /v1 envelope, so besides the error field of RFC 6749 the
            // body carries code and a null data, and it has no error_description.
            throw new ApiException(400, "invalid_grant");
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis() + tokenLifetimeMillis);
        String refreshToken = params.get("refresh_token");
        if (refreshToken == null) {
            refreshToken = UUID.randomUUID().toString();
            refreshTokens.add(refreshToken);
        }
        ObjectNode tokens = JSON.createObjectNode()
                .put("access_token", accessToken)
                .put("refresh_token", refreshToken)
                .put("token_type", "bearer")
                .put("expires_in", tokenLifetimeMillis / 1000);
        reply(exchange, 200, tokens);
    }

    private void checkToken(String accessToken) throws ApiException {
        Long expiry = accessToken == null ? null : accessTokens.get(accessToken);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            // The 401 carries no WWW-Authenticate header, which RFC 6750 requires when a bearer
            // token is refused, and unknown and expired tokens both give "unauthorized" rather
            // than invalid_token.
            throw new ApiException(401, "unauthorized");
        }
    }

    // ---------------------------
    //  API
    // ---------------------------

    private JsonNode call(String name, Map<String, String> params) throws IOException, ApiException {
        switch (name) {
            case "userInfo":
                return JSON.createObjectNode().put("userId", USER_ID).put("name", USER_NAME);
            case "mindmapGroupList":
                ArrayNode list = JSON.createArrayNode();
                groups.forEach((id, groupName) -> list.addObject().put("mindmapGroupId", id).put("name", groupName));
                return list;
            case "mindmapGroupCreate":
                String groupId = UUID.randomUUID().toString();
                groups.put(groupId, required(params, "name"));
                return JSON.getNodeFactory().textNode(groupId);
            case "mindmapGroupRename":
                groups.put(group(params), required(params, "name"));
                return JSON.getNodeFactory().booleanNode(true);
            case "mindmapGroupDelete":
                groups.remove(group(params));
                for (ObjectNode mindmap : mindmaps.values()) {
                    removeText((ArrayNode) mindmap.get("mindmapGroups"), params.get("mindmapGroupId"));
                }
                return JSON.getNodeFactory().booleanNode(true);
            case "mindmapList":
                ArrayNode result = JSON.createArrayNode();
                for (ObjectNode mindmap : mindmaps.values()) {
                    result.add(mindmap.deepCopy().without("root"));
                }
                return result;
            case "mindmapCreate":
                return JSON.getNodeFactory().textNode(createMindmap(JSON.readTree(required(params, "root"))));
            case "mindmapDelete":
                mindmaps.remove(mindmap(params).get("mindmapId").textValue());
                sessions.values().removeIf(session -> session.mindmapId.equals(params.get("mindmapId")));
                return JSON.getNodeFactory().booleanNode(true);
            case "mindmapGroupAssign":
                ObjectNode assigned = mindmap(params);
                ArrayNode groupIds = JSON.createArrayNode();
                for (JsonNode id : JSON.readTree(required(params, "mindmapGroupIds"))) {
                    if (!groups.containsKey(id.textValue())) {
                        throw new ApiException(404, "unknown group " + id.textValue());
                    }
                    groupIds.add(id.textValue());
                }
                assigned.set("mindmapGroups", groupIds);
                return JSON.getNodeFactory().booleanNode(true);
            case "mindmapGet":
                ObjectNode mindmap = mindmap(params);
                String sessionId = UUID.randomUUID().toString();
                sessions.put(sessionId, new Session(mindmap.get("mindmapId").textValue()));
                return mindmap.deepCopy().put("sessionId", sessionId);
            case "sessionDelta":
                return sessionDelta(params);
            case "sessionEnd":
                return JSON.getNodeFactory().booleanNode(sessions.remove(required(params, "sessionId")) != null);
            default:
                throw new ApiException(404, "unknown call " + name);
        }
    }

    private String createMindmap(JsonNode root) {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        ObjectNode sanitizedRoot = node(root);
        ObjectNode mindmap = JSON.createObjectNode()
                .put("mindmapId", id)
                .put("name", sanitizedRoot.get("attributes").get("text").asText())
                .put("version", 1)
                .put("dateCreation", now)
                .put("dateEdit", now)
                .put("published", false)
                .put("publishedPublic", false)
                .put("revisionId", UUID.randomUUID().toString())
                .put("role", "cr");
        mindmap.putArray("collaborators").addObject().put("role", "cr").put("name", USER_NAME).put("userId", USER_ID);
        mindmap.putArray("mindmapGroups");
        mindmap.set("root", sanitizedRoot);
        mindmaps.put(id, mindmap);
        return id;
    }

    /**
     * Applies the deltas to the stored tree, hands them to the other sessions of the same mind map
     * and answers with the deltas the others sent since this session's last call.
     */
    private JsonNode sessionDelta(Map<String, String> params) throws IOException, ApiException {
        Session session = sessions.get(required(params, "sessionId"));
        if (session == null) {
            throw new ApiException(404, "unknown session");
        }
        ObjectNode mindmap = mindmaps.get(session.mindmapId);
        String deltas = params.get("deltas");
        if (deltas != null) {
            for (JsonNode delta : JSON.readTree(deltas)) {
                ObjectNode applied = applyDelta(mindmap, delta);
                applied.put("userId", USER_ID);
                for (Session other : sessions.values()) {
                    if (other != session && other.mindmapId.equals(session.mindmapId)) {
                        other.pending.add(applied);
                    }
                }
            }
            mindmap.put("version", mindmap.get("version").asInt() + 1)
                    .put("dateEdit", System.currentTimeMillis())
                    .put("revisionId", UUID.randomUUID().toString());
        }
        ObjectNode reply = JSON.createObjectNode().put("revisionId", mindmap.get("revisionId").textValue());
        reply.putArray("users").add(USER_ID);
        reply.set("deltas", session.pending.deepCopy());
        reply.putNull("refresh");
        session.pending.removeAll();
        return reply;
    }

    private ObjectNode applyDelta(ObjectNode mindmap, JsonNode delta) throws ApiException {
        ObjectNode root = (ObjectNode) mindmap.get("root");
        String action = delta.path("action").asText();
        String id = delta.path("id").asText();
        ObjectNode applied = JSON.createObjectNode().put("action", action).put("id", id);
        switch (action) {
            case "create":
                ObjectNode created = JSON.createObjectNode().put("id", id);
                created.set("attributes", attributes(delta.get("attributes")));
                created.putArray("children");
                insert(root, delta, created);
                applied.put("parentId", delta.path("parentId").asText()).put("index", delta.path("index").asInt());
                applied.set("attributes", created.get("attributes"));
                break;
            case "update":
                ObjectNode updated = find(root, id);
                updated.set("attributes", attributes(delta.get("attributes")));
                if (updated == root) {
                    mindmap.put("name", updated.get("attributes").get("text").asText());
                }
                applied.set("attributes", updated.get("attributes"));
                break;
            case "delete":
                detach(root, id);
                break;
            case "move":
                insert(root, delta, detach(root, id));
                applied.put("parentId", delta.path("parentId").asText()).put("index", delta.path("index").asInt());
                break;
            default:
                throw new ApiException(400, "unknown action " + action);
        }
        return applied;
    }

    private void insert(ObjectNode root, JsonNode delta, ObjectNode node) throws ApiException {
        ArrayNode children = (ArrayNode) find(root, delta.path("parentId").asText()).get("children");
        int index = delta.path("index").asInt(children.size());
        children.insert(index < 0 || index > children.size() ? children.size() : index, node);
    }

    private ObjectNode detach(ObjectNode root, String id) throws ApiException {
        ObjectNode node = find(root, id);
        if (node == root) {
            throw new ApiException(400, "the root stays");
        }
        removeNode(root, node);
        return node;
    }

    private static boolean removeNode(ObjectNode parent, ObjectNode node) {
        for (Iterator<JsonNode> it = parent.get("children").elements(); it.hasNext(); ) {
            JsonNode child = it.next();
            if (child == node) {
                it.remove();
                return true;
            }
            if (removeNode((ObjectNode) child, node)) {
                return true;
            }
        }
        return false;
    }

    private static ObjectNode find(ObjectNode root, String id) throws ApiException {
        ObjectNode node = findOrNull(root, id);
        if (node == null) {
            throw new ApiException(400, "unknown node " + id);
        }
        return node;
    }

    private static ObjectNode findOrNull(ObjectNode node, String id) {
        if (node.get("id").asText().equals(id)) {
            return node;
        }
        for (JsonNode child : node.get("children")) {
            ObjectNode found = findOrNull((ObjectNode) child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void thumbnail(HttpExchange exchange, Map<String, String> params) throws IOException, ApiException {
        mindmap(params);
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0xdef3fd);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(png.toByteArray());
        }
    }

    // ---------------------------
    //  Helpers
    // ---------------------------

    /**
     * Keeps only the fields of a node that the app's model reads back.
     */
    private static ObjectNode node(JsonNode source) {
        ObjectNode node = JSON.createObjectNode().put("id", source.path("id").asText(UUID.randomUUID().toString()));
        node.set("attributes", attributes(source.get("attributes")));
        ArrayNode children = node.putArray("children");
        for (JsonNode child : source.path("children")) {
            children.add(node(child));
        }
        return node;
    }

    private static ObjectNode attributes(JsonNode source) {
        ObjectNode attributes = JSON.createObjectNode();
        for (String field : new String[]{"type", "text", "lastEditor", "note", "icon"}) {
            attributes.put(field, source.path(field).asText(""));
        }
        attributes.put("lastEdit", source.path("lastEdit").asLong());
        attributes.set("image", copy(source.path("image"), "src", "width", "height"));
        attributes.set("font", copy(source.path("font"), "color", "bold", "italic", "underlined", "size"));
        attributes.set("links", copy(source.path("links"), "url", "mail", "wiki", "map"));
        ArrayNode todo = attributes.putArray("todo");
        for (JsonNode item : source.path("todo")) {
            todo.add(copy(item, "priority", "progress", "date", "description"));
        }
        return attributes;
    }

    private static ObjectNode copy(JsonNode source, String... fields) {
        ObjectNode copy = JSON.createObjectNode();
        for (String field : fields) {
            if (source.hasNonNull(field)) {
                copy.set(field, source.get(field).isBoolean() ? JSON.getNodeFactory().textNode(source.get(field).asText()) : source.get(field));
            }
        }
        return copy;
    }

    private ObjectNode mindmap(Map<String, String> params) throws ApiException {
        ObjectNode mindmap = mindmaps.get(required(params, "mindmapId"));
        if (mindmap == null) {
            throw new ApiException(404, "unknown mindmap");
        }
        return mindmap;
    }

    private String group(Map<String, String> params) throws ApiException {
        String id = required(params, "mindmapGroupId");
        if (!groups.containsKey(id)) {
            throw new ApiException(404, "unknown group");
        }
        return id;
    }

    private static void removeText(ArrayNode array, String text) {
        for (Iterator<JsonNode> it = array.elements(); it.hasNext(); ) {
            if (it.next().asText().equals(text)) {
                it.remove();
            }
        }
    }

    private static String required(Map<String, String> params, String name) throws ApiException {
        String value = params.get(name);
        if (value == null) {
            throw new ApiException(400, "missing " + name);
        }
        return value;
    }

    private static ObjectNode envelope(int code, String error, JsonNode data) {
        ObjectNode envelope = JSON.createObjectNode().put("code", code).put("error", error);
        envelope.set("data", data);
        return envelope;
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
