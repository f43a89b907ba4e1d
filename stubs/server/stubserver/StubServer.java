/*
 * Reads stubs/data/forum.json into the public forum field and takes the port from the ServerUrl in
 * the app's metadata.json. It then binds that port on localhost and routes /feeds/, /media/ and
 * /forum/ to three handlers on a cached thread pool. A feed's ETag is the hash of its text after
 * {{base}} is replaced, so an unchanged file answers 304. Media is written in 8192-byte chunks
 * with a 150 ms pause after each. Each forum call is synchronized and merges query and form-body
 * parameters, with a body value winning on a shared key. It answers HTTP 200 with success set
 * exactly when a data entry was put. Sign-in keeps a random token in memory, mapped to its user.
 * The user, messages and conversations calls look up that token, and the statistics count online
 * users as the distinct users holding one.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;

/**
 * Stand-in for the servers the app talks to (one small program on localhost): serves the sample
 * feeds and the media file under stubs/data, and a forum API over stubs/data/forum.json. Its port
 * is the one of the ServerUrl in src/main/assets/metadata.json.
 */
public class StubServer {
    /** The forum's data file, as read; tests may change it while the server runs. */
    public static class Forum {
        public JsonObject info;
        public List<User> users;
        public List<Thread> threads;
        public List<Message> messages;
        public List<Conversation> conversations;
    }

    public static class User {
        public long id;
        public String name;
        public String password;
        public String avatarUrl;
    }

    public static class Thread {
        public String title;
        public List<Post> posts;
    }

    public static class Post {
        public long userId;
        public String text;
    }

    public static class Message {
        public long from;
        public long to;
        public String title;
    }

    public static class Conversation {
        public String title;
        public List<Long> members;
    }

    private static final Gson GSON = new Gson();

    public final Forum forum;
    private final Map<String, User> sessions = new HashMap<>();
    private final Path dataDir;
    private final String base;
    private final HttpServer server;

    public StubServer(Path projectDir) throws IOException {
        dataDir = projectDir.resolve("stubs/data");
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("forum.json"))) {
            forum = GSON.fromJson(reader, Forum.class);
        }
        URI serverUrl;
        try (Reader reader = Files.newBufferedReader(projectDir.resolve("src/main/assets/metadata.json"))) {
            serverUrl = URI.create(GSON.fromJson(reader, JsonObject.class).get("ServerUrl").getAsString());
        }
        base = "http://" + serverUrl.getHost() + ":" + serverUrl.getPort();
        server = HttpServer.create(new InetSocketAddress("localhost", serverUrl.getPort()), 0);
        server.createContext("/feeds/", this::feed);
        server.createContext("/media/", this::media);
        server.createContext("/forum/", this::forumApi);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A feed file with its {{base}} links pointed here; its ETag is its content's hash. */
    private void feed(HttpExchange exchange) throws IOException {
        Path file = dataDir.resolve("feeds").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{{base}}", base);
        String etag = "\"" + Integer.toHexString(xml.hashCode()) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        send(exchange, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange exchange) throws IOException {
        Path file = dataDir.resolve("media").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".png") ? "image/png" : "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Sent at about 50 KB/s, as over a slow network, so that a download's progress shows.
            for (int offset = 0; offset < body.length; offset += 8192) {
                out.write(body, offset, Math.min(8192, body.length - offset));
                out.flush();
                sleep(150);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            java.lang.Thread.sleep(millis);
        } catch (InterruptedException e) {
            java.lang.Thread.currentThread().interrupt();
        }
    }

    private synchronized void forumApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/forum/".length());
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (path) {
            case "info":
                answer.put("data", forum.info);
                break;
            case "signin":
                User user = null;
                for (User u : forum.users) {
                    if (u.name.equals(params.get("username")) && u.password.equals(params.get("password"))) {
                        user = u;
                    }
                }
                if (user == null) {
                    answer.put("message", "Wrong user name or password");
                } else {
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, user);
                    answer.put("data", Map.of("token", token));
                }
                break;
            case "signup":
                String name = params.getOrDefault("username", "");
                if (name.isEmpty() || params.getOrDefault("password", "").isEmpty()) {
                    answer.put("message", "A user name and a password are needed");
                } else if (forum.users.stream().anyMatch(u -> u.name.equals(name))) {
                    answer.put("message", "The user name " + name + " is taken");
                } else {
                    User added = new User();
                    added.id = forum.users.stream().mapToLong(u -> u.id).max().orElse(0) + 1;
                    added.name = name;
                    added.password = params.get("password");
                    added.avatarUrl = "";
                    forum.users.add(added);
                    answer.put("data", Map.of("id", added.id, "name", added.name, "avatarUrl", added.avatarUrl));
                }
                break;
            case "user":
            case "messages":
            case "conversations":
                User signedIn = sessions.get(params.get("token"));
                if (signedIn == null) {
                    answer.put("message", "Not signed in");
                } else if (path.equals("user")) {
                    answer.put("data", Map.of("id", signedIn.id, "name", signedIn.name, "avatarUrl", signedIn.avatarUrl));
                } else if (path.equals("messages")) {
                    answer.put("data", messages(signedIn));
                } else {
                    answer.put("data", conversations(signedIn));
                }
                break;
            case "people":
                List<Map<String, Object>> people = new ArrayList<>();
                for (User u : forum.users) {
                    people.add(Map.of("name", u.name));
                }
                answer.put("data", people);
                break;
            case "posts":
                String userId = params.getOrDefault("userId", "");
                answer.put("data", posts((thread, post) -> String.valueOf(post.userId).equals(userId)));
                break;
            case "search":
                String query = params.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                answer.put("data", posts((thread, post) -> thread.title.toLowerCase(Locale.ROOT).contains(query)
                        || post.text.toLowerCase(Locale.ROOT).contains(query)));
                break;
            case "statistics":
                if (!forum.info.get("canViewStatistics").getAsBoolean()) {
                    answer.put("message", "Statistics are not public");
                } else {
                    answer.put("data", statistics());
                }
                break;
            default:
                answer.put("message", "Unknown call " + path);
                break;
        }
        answer.put("success", answer.containsKey("data"));
        send(exchange, 200, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The posts that match, each with its thread's title. */
    private List<Map<String, Object>> posts(BiPredicate<Thread, Post> match) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Thread thread : forum.threads) {
            for (Post post : thread.posts) {
                if (match.test(thread, post)) {
                    found.add(Map.of("threadTitle", thread.title, "text", post.text));
                }
            }
        }
        return found;
    }

    private List<Map<String, Object>> messages(User user) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Message message : forum.messages) {
            if (message.to == user.id) {
                found.add(Map.of("sender", userName(message.from), "title", message.title));
            }
        }
        return found;
    }

    /** The user's conversations, each with its other members' names. */
    private List<Map<String, Object>> conversations(User user) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Conversation conversation : forum.conversations) {
            if (conversation.members.contains(user.id)) {
                List<String> others = new ArrayList<>();
                for (long member : conversation.members) {
                    if (member != user.id) {
                        others.add(userName(member));
                    }
                }
                found.add(Map.of("title", conversation.title, "members", others));
            }
        }
        return found;
    }

    private String userName(long id) {
        for (User u : forum.users) {
            if (u.id == id) {
                return u.name;
            }
        }
        return "";
    }

    /** Counts what the forum holds; guests are not known, so their count is left out. */
    private Map<String, Object> statistics() {
        long posts = 0;
        Set<Long> posters = new HashSet<>();
        for (Thread thread : forum.threads) {
            posts += thread.posts.size();
            for (Post post : thread.posts) {
                posters.add(post.userId);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("totalThreads", forum.threads.size());
        data.put("totalPosts", posts);
        data.put("totalMembers", forum.users.size());
        data.put("activeMembers", posters.size());
        data.put("totalOnline", new HashSet<>(sessions.values()).size());
        return data;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server from the project's root until it is stopped. */
    public static void main(String[] args) throws IOException {
        new StubServer(Paths.get("").toAbsolutePath());
        System.out.println("Stub server running; Ctrl-C stops it.");
    }
}
