package friendbackend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the mod's backend, which can't be had here: a small in-memory HTTP server on
 * localhost doing the backend's work for BackendClient. Players are known by the identity headers
 * they send; presence goes stale after 15 s, hosted sessions after 60 s without a keep-alive. News
 * and featured servers come from a JSON data file named at start. Nothing is kept across runs.
 */
public final class BackendServer {
    static final long PRESENCE_TIMEOUT_MS = 15_000;
    static final long SESSION_TIMEOUT_MS = 60_000;
    static final int CHUNK_MS = 2000;
    static final String VIDEO_TYPE = "application/x-friendmod-video";
    private static final byte[] VIDEO_MAGIC = "FMVIDEO1".getBytes(StandardCharsets.US_ASCII);
    private static final Pattern LINK = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final Map<String, Player> players = new HashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>();
    private final Map<String, FriendRequest> requests = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    private BackendServer(int port, JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static BackendServer start(int port, Path dataFile) throws IOException {
        JsonObject data = new JsonObject();
        if (dataFile != null) {
            try (Reader reader = Files.newBufferedReader(dataFile)) {
                data = JsonParser.parseReader(reader).getAsJsonObject();
            }
        }
        return new BackendServer(port, data);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/backend/friendbackend/sample-data.json");
        BackendServer backend = start(port, dataFile);
        System.out.println("FriendMod backend stand-in on http://127.0.0.1:" + backend.port() + " (data " + dataFile + ")");
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Routes match on the raw segments; handlers read the decoded ones.
            List<String> raw = new ArrayList<>();
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    raw.add(segment);
                    path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
                }
            }
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.size() == 3 && path.get(0).equals("chat") && path.get(1).equals("media")) {
                proxyMedia(exchange, path.get(2));
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject json = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            Object result;
            synchronized (this) {
                result = route(exchange, method, String.join("/", raw), path, json);
            }
            send(exchange, 200, GSON.toJson(result == null ? new JsonObject() : result).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (ApiError error) {
            sendError(exchange, error.status, error.getMessage());
        } catch (RuntimeException error) {
            sendError(exchange, 500, String.valueOf(error.getMessage()));
        }
    }

    private Object route(HttpExchange exchange, String method, String route, List<String> p, JsonObject body) {
        String key = method + " " + route;
        if (key.equals("GET news")) {
            return data.has("news") ? data.get("news") : new JsonArray();
        }
        if (key.equals("GET featured-servers")) {
            return data.has("featuredServers") ? data.get("featuredServers") : new JsonArray();
        }
        Player me = identify(exchange);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (key.equals("POST presence")) {
            return updatePresence(me, body);
        }
        if (key.equals("GET friends")) {
            return friendList(me);
        }
        if (key.equals("GET friends/requests")) {
            return requests.values().stream().filter(request -> request.toPlayerName.equalsIgnoreCase(me.name)).toList();
        }
        if (key.equals("POST friends/requests")) {
            return sendRequest(me, str(body, "playerName"));
        }
        if (key.matches("POST friends/requests/[^/]+")) {
            return respond(me, p.get(2), body.has("accept") && body.get("accept").getAsBoolean());
        }
        if (key.matches("DELETE friends/[^/]+")) {
            Player friend = friendNamed(me, p.get(1));
            friends.get(me.key()).remove(friend.key());
            friends.get(friend.key()).remove(me.key());
            return null;
        }
        if (key.equals("GET groups")) {
            return groups.values().stream().filter(group -> group.has(me.name)).toList();
        }
        if (key.equals("POST groups")) {
            return createGroup(me, str(body, "name"), body.has("memberNames") ? GSON.fromJson(body.get("memberNames"), String[].class) : new String[0]);
        }
        if (key.matches("POST groups/[^/]+/members")) {
            Group group = groupOf(me, p.get(1));
            Player member = friendNamed(me, str(body, "playerName"));
            if (group.has(member.name)) {
                throw new ApiError(400, member.name + " is already in the group");
            }
            group.memberNames.add(member.name);
            return group;
        }
        if (key.matches("POST groups/[^/]+/leave")) {
            Group group = groupOf(me, p.get(1));
            group.memberNames.removeIf(name -> name.equalsIgnoreCase(me.name));
            if (group.memberNames.isEmpty()) {
                groups.remove(group.groupId);
                messages.removeIf(message -> message.conversation.equals("group:" + group.groupId));
            }
            return null;
        }
        if (key.matches("GET groups/[^/]+/messages")) {
            String conversation = "group:" + groupOf(me, p.get(1)).groupId;
            return messages.stream().filter(message -> message.conversation.equals(conversation)).toList();
        }
        if (key.matches("POST groups/[^/]+/(messages|invites)")) {
            Group group = groupOf(me, p.get(1));
            return post(me, null, group.groupId, "group:" + group.groupId, body, p.get(2).equals("invites"), base);
        }
        if (key.matches("GET chat/[^/]+")) {
            String conversation = directConversation(me, friendNamed(me, p.get(1)));
            return messages.stream().filter(message -> message.conversation.equals(conversation)
                    && (message.dispatchAt != null || message.fromPlayerName.equals(me.name))).toList();
        }
        if (key.matches("POST chat/[^/]+(/invites)?")) {
            Player friend = friendNamed(me, p.get(1));
            return post(me, friend, friend.name, directConversation(me, friend), body, p.size() == 3, base);
        }
        if (key.equals("POST sessions")) {
            sessions.values().removeIf(session -> session.hostPlayerName.equals(me.name));
            Session session = new Session(UUID.randomUUID().toString().replace("-", ""), freshJoinCode(),
                    str(body, "address"), me.name, str(body, "worldName"));
            sessions.put(session.sessionId, session);
            return session;
        }
        if (key.matches("POST sessions/[^/]+/keepalive|DELETE sessions/[^/]+")) {
            Session session = liveSession(p.get(1));
            if (session == null || !session.hostPlayerName.equals(me.name)) {
                throw new ApiError(404, "Unknown session");
            }
            if (method.equals("DELETE")) {
                sessions.remove(session.sessionId);
            } else {
                session.aliveAt = System.currentTimeMillis();
            }
            return null;
        }
        if (key.matches("GET sessions/code/[^/]+")) {
            return liveSessions().stream().filter(session -> session.joinCode.equalsIgnoreCase(p.get(2).trim())).findFirst()
                    .orElseThrow(() -> new ApiError(404, "Unknown join code"));
        }
        if (key.matches("GET sessions/[^/]+")) {
            Session session = liveSession(p.get(1));
            if (session == null || !(session.hostPlayerName.equals(me.name) || friendsOf(me.key()).contains(session.hostPlayerName.toLowerCase(Locale.ROOT)))) {
                throw new ApiError(404, "That world is no longer hosted");
            }
            return session;
        }
        throw new ApiError(404, "Unknown call " + method + " /" + route);
    }

    private Player identify(HttpExchange exchange) {
        String name = exchange.getRequestHeaders().getFirst("X-Player-Name");
        String id = exchange.getRequestHeaders().getFirst("X-Player-Id");
        if (name == null || name.isBlank() || id == null || id.isBlank()) {
            throw new ApiError(401, "Missing player identity");
        }
        Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), ignored -> new Player());
        player.name = name;
        player.id = id;
        return player;
    }

    private Object updatePresence(Player me, JsonObject body) {
        String status = String.valueOf(str(body, "status")).toLowerCase(Locale.ROOT);
        me.status = List.of("away", "do_not_disturb", "invisible").contains(status) ? status : "online";
        me.serverName = str(body, "serverName");
        me.serverAddress = str(body, "serverAddress");
        me.worldId = str(body, "worldId");
        me.posX = dbl(body, "posX");
        me.posY = dbl(body, "posY");
        me.posZ = dbl(body, "posZ");
        me.seenAt = System.currentTimeMillis();
        // Coming online dispatches what was queued for this player.
        for (Message message : messages) {
            if (me.name.equalsIgnoreCase(message.recipient) && message.dispatchAt == null) {
                message.queued = false;
                message.dispatchAt = Instant.now().toString();
            }
        }
        return null;
    }

    private List<Friend> friendList(Player me) {
        List<Friend> result = new ArrayList<>();
        for (String friendKey : friendsOf(me.key())) {
            Player friend = players.get(friendKey);
            boolean visible = visible(friend);
            Session session = visible ? liveSessions().stream().filter(s -> s.hostPlayerName.equals(friend.name)).findFirst().orElse(null) : null;
            boolean sameServer = visible && friend.serverAddress != null && friend.serverAddress.equalsIgnoreCase(me.serverAddress);
            result.add(new Friend(friend.name, friend.id, visible ? friend.status : "offline",
                    visible ? friend.serverName : null, session != null ? session.address : visible ? friend.serverAddress : null,
                    session == null ? null : session.address, session == null ? null : session.hostPlayerName,
                    session == null ? null : session.joinCode, session == null ? null : session.sessionId,
                    sameServer ? friend.worldId : null, sameServer ? friend.posX : null,
                    sameServer ? friend.posY : null, sameServer ? friend.posZ : null));
        }
        result.sort((left, right) -> left.playerName.compareToIgnoreCase(right.playerName));
        return result;
    }

    private Object sendRequest(Player me, String playerName) {
        Player target = playerName == null ? null : players.get(playerName.trim().toLowerCase(Locale.ROOT));
        if (target == null) {
            throw new ApiError(404, "Unknown player " + playerName);
        }
        if (target == me) {
            throw new ApiError(400, "You can't add yourself");
        }
        if (friendsOf(me.key()).contains(target.key())) {
            throw new ApiError(400, "You're already friends with " + target.name);
        }
        boolean pending = requests.values().stream().anyMatch(request ->
                request.fromPlayerName.equalsIgnoreCase(me.name) && request.toPlayerName.equalsIgnoreCase(target.name)
                        || request.fromPlayerName.equalsIgnoreCase(target.name) && request.toPlayerName.equalsIgnoreCase(me.name));
        if (pending) {
            throw new ApiError(400, "A friend request with " + target.name + " is already pending");
        }
        FriendRequest request = new FriendRequest(UUID.randomUUID().toString(), me.name, target.name);
        requests.put(request.requestId, request);
        return request;
    }

    private Object respond(Player me, String requestId, boolean accept) {
        FriendRequest request = requests.get(requestId);
        if (request == null || !request.toPlayerName.equalsIgnoreCase(me.name)) {
            throw new ApiError(404, "Unknown friend request");
        }
        requests.remove(requestId);
        if (accept) {
            String from = request.fromPlayerName.toLowerCase(Locale.ROOT);
            friendsOf(me.key()).add(from);
            friendsOf(from).add(me.key());
        }
        return null;
    }

    private Object createGroup(Player me, String name, String[] memberNames) {
        Group group = new Group(UUID.randomUUID().toString().replace("-", ""), name);
        group.memberNames.add(me.name);
        for (String memberName : memberNames) {
            if (memberName.trim().equalsIgnoreCase(me.name)) {
                continue;
            }
            Player member = friendNamed(me, memberName);
            if (!group.has(member.name)) {
                group.memberNames.add(member.name);
            }
        }
        if (group.memberNames.size() < 2) {
            throw new ApiError(400, "Add at least one friend");
        }
        if (group.name == null || group.name.isBlank()) {
            group.name = String.join(", ", group.memberNames);
        }
        groups.put(group.groupId, group);
        return group;
    }

    private Message post(Player me, Player friend, String to, String conversation, JsonObject body, boolean invite, String base) {
        Message message = new Message();
        message.messageId = UUID.randomUUID().toString().replace("-", "");
        message.fromPlayerName = me.name;
        message.fromPlayerProfileId = me.id;
        message.toPlayerName = to;
        message.conversation = conversation;
        message.createdAt = Instant.now().toString();
        if (!invite) {
            message.message = str(body, "message");
            if (message.message == null || message.message.isBlank()) {
                throw new ApiError(400, "Message is empty");
            }
            message.media = mediaOf(message.messageId, message.message, base);
        } else if (str(body, "sessionId") != null) {
            Session session = liveSession(str(body, "sessionId"));
            if (session == null) {
                throw new ApiError(404, "That world is no longer hosted");
            }
            message.invite = new ChatInvite("world", session.joinCode, session.worldName, session.address, session.hostPlayerName);
            message.message = "Join " + session.hostPlayerName + "'s world";
        } else {
            String serverAddress = str(body, "serverAddress");
            if (serverAddress == null || serverAddress.isBlank()) {
                throw new ApiError(400, "No server to invite to");
            }
            String serverName = str(body, "serverName");
            message.invite = new ChatInvite("server", null, serverName, serverAddress, me.name);
            message.message = "Join me on " + (serverName == null || serverName.isBlank() ? serverAddress : serverName);
        }
        // A direct message to a friend who shows offline waits until they come online.
        message.recipient = friend == null ? null : friend.name;
        message.queued = friend != null && !visible(friend);
        message.dispatchAt = message.queued ? null : message.createdAt;
        messages.add(message);
        return message;
    }

    static ChatMedia mediaOf(String messageId, String text, String base) {
        Matcher matcher = LINK.matcher(text);
        while (matcher.find()) {
            String path = matcher.group().replaceAll("[?#].*", "").toLowerCase(Locale.ROOT);
            String kind = path.endsWith(".gif") ? "gif" : path.endsWith(".fmv") ? "video"
                    : path.matches(".*\\.(png|jpe?g)") ? "image" : null;
            if (kind != null) {
                return new ChatMedia(base + "/chat/media/" + messageId, matcher.group(), kind, kind.equals("gif"));
            }
        }
        return null;
    }

    /**
     * Fetches the message's linked original each time. A video pack longer than one chunk is
     * answered chunk by chunk (?chunk=N, 0 by default), each chunk a whole pack of the frames that
     * start within it.
     */
    private void proxyMedia(HttpExchange exchange, String messageId) throws IOException {
        ChatMedia media;
        synchronized (this) {
            media = messages.stream().filter(message -> message.messageId.equals(messageId) && message.media != null)
                    .map(message -> message.media).findFirst().orElse(null);
        }
        if (media == null) {
            sendError(exchange, 404, "Unknown media");
            return;
        }
        HttpResponse<byte[]> original;
        try {
            original = http.send(HttpRequest.newBuilder(URI.create(media.originalUrl)).timeout(Duration.ofSeconds(15)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | IllegalArgumentException | InterruptedException error) {
            sendError(exchange, 502, "Can't load media");
            return;
        }
        if (original.statusCode() / 100 != 2) {
            sendError(exchange, 502, "Can't load media");
            return;
        }
        byte[] bytes = original.body();
        String contentType = original.headers().firstValue("Content-Type").orElse("application/octet-stream");
        boolean video = contentType.contains("friendmod-video") || startsWith(bytes, VIDEO_MAGIC);
        VideoPack pack = video ? VideoPack.parse(bytes) : null;
        if (pack == null || pack.durationMs() <= CHUNK_MS) {
            send(exchange, 200, bytes, video ? VIDEO_TYPE : contentType);
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        int chunk = query != null && query.startsWith("chunk=") ? Integer.parseInt(query.substring(6)) : 0;
        int chunkCount = (pack.durationMs() + CHUNK_MS - 1) / CHUNK_MS;
        if (chunk < 0 || chunk >= chunkCount) {
            sendError(exchange, 404, "No such chunk");
            return;
        }
        exchange.getResponseHeaders().set("X-FriendMod-Stream", "true");
        exchange.getResponseHeaders().set("X-FriendMod-Chunk-Ms", String.valueOf(CHUNK_MS));
        exchange.getResponseHeaders().set("X-FriendMod-Duration-Ms", String.valueOf(pack.durationMs()));
        send(exchange, 200, pack.chunk(chunk), VIDEO_TYPE);
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        return bytes.length >= prefix.length && Arrays.equals(Arrays.copyOf(bytes, prefix.length), prefix);
    }

    /** The mod's video pack: magic, width, height, frame duration, frame count, then sized frames. */
    record VideoPack(int width, int height, int frameMs, List<byte[]> frames) {
        static VideoPack parse(byte[] bytes) {
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
                if (!Arrays.equals(in.readNBytes(VIDEO_MAGIC.length), VIDEO_MAGIC)) {
                    return null;
                }
                int width = in.readInt();
                int height = in.readInt();
                int frameMs = in.readInt();
                int frameCount = in.readInt();
                if (frameMs <= 0 || frameCount < 0) {
                    return null;
                }
                List<byte[]> frames = new ArrayList<>();
                for (int index = 0; index < frameCount; index++) {
                    int length = in.readInt();
                    byte[] frame = in.readNBytes(Math.max(0, length));
                    if (length < 0 || frame.length != length) {
                        return null;
                    }
                    frames.add(frame);
                }
                return new VideoPack(width, height, frameMs, frames);
            } catch (IOException malformed) {
                return null;
            }
        }

        int durationMs() {
            return frameMs * frames.size();
        }

        byte[] chunk(int index) throws IOException {
            List<byte[]> chunkFrames = new ArrayList<>();
            for (int frame = 0; frame < frames.size(); frame++) {
                if (frame * frameMs / CHUNK_MS == index) {
                    chunkFrames.add(frames.get(frame));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(VIDEO_MAGIC);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(frameMs);
            out.writeInt(chunkFrames.size());
            for (byte[] frame : chunkFrames) {
                out.writeInt(frame.length);
                out.write(frame);
            }
            return bytes.toByteArray();
        }
    }

    private Set<String> friendsOf(String key) {
        return friends.computeIfAbsent(key, ignored -> new HashSet<>());
    }

    private Player friendNamed(Player me, String name) {
        Player friend = name == null ? null : players.get(name.trim().toLowerCase(Locale.ROOT));
        if (friend == null || !friendsOf(me.key()).contains(friend.key())) {
            throw new ApiError(400, name + " is not your friend");
        }
        return friend;
    }

    private Group groupOf(Player me, String groupId) {
        Group group = groups.get(groupId);
        if (group == null || !group.has(me.name)) {
            throw new ApiError(404, "You're not in that group");
        }
        return group;
    }

    private static String directConversation(Player one, Player other) {
        return one.key().compareTo(other.key()) < 0 ? one.key() + "|" + other.key() : other.key() + "|" + one.key();
    }

    private static boolean visible(Player player) {
        return System.currentTimeMillis() - player.seenAt <= PRESENCE_TIMEOUT_MS && !player.status.equals("invisible");
    }

    private List<Session> liveSessions() {
        sessions.values().removeIf(session -> System.currentTimeMillis() - session.aliveAt > SESSION_TIMEOUT_MS);
        return new ArrayList<>(sessions.values());
    }

    private Session liveSession(String sessionId) {
        return liveSessions().stream().filter(session -> session.sessionId.equals(sessionId)).findFirst().orElse(null);
    }

    private String freshJoinCode() {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int index = 0; index < 6; index++) {
                code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            if (liveSessions().stream().noneMatch(session -> session.joinCode.contentEquals(code))) {
                return code.toString();
            }
        }
    }

    private static String str(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Double dbl(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsDouble();
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        send(exchange, status, GSON.toJson(error).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static final class ApiError extends RuntimeException {
        private final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Player {
        String name;
        String id;
        String status = "offline";
        String serverName;
        String serverAddress;
        String worldId;
        Double posX;
        Double posY;
        Double posZ;
        long seenAt;

        String key() {
            return name.toLowerCase(Locale.ROOT);
        }
    }

    record Friend(String playerName, String playerProfileId, String status, String currentServerName,
            String currentServerAddress, String currentWorldAddress, String currentWorldHost,
            String currentWorldJoinCode, String currentWorldSessionId, String worldId,
            Double posX, Double posY, Double posZ) {}

    record FriendRequest(String requestId, String fromPlayerName, String toPlayerName) {}

    record ChatMedia(String proxyUrl, String originalUrl, String kind, boolean animated) {}

    record ChatInvite(String inviteType, String joinCode, String serverName, String serverAddress, String hostPlayerName) {}

    private static final class Message {
        String messageId;
        String fromPlayerName;
        String fromPlayerProfileId;
        String toPlayerName;
        String message;
        ChatMedia media;
        ChatInvite invite;
        boolean queued;
        String createdAt;
        String dispatchAt;
        transient String conversation;
        transient String recipient;
    }

    private static final class Group {
        final String groupId;
        String name;
        final List<String> memberNames = new ArrayList<>();

        Group(String groupId, String name) {
            this.groupId = groupId;
            this.name = name;
        }

        boolean has(String playerName) {
            return memberNames.stream().anyMatch(member -> member.equalsIgnoreCase(playerName));
        }
    }

    private static final class Session {
        final String sessionId;
        final String joinCode;
        final String address;
        final String hostPlayerName;
        final String worldName;
        transient long aliveAt = System.currentTimeMillis();

        Session(String sessionId, String joinCode, String address, String hostPlayerName, String worldName) {
            this.sessionId = sessionId;
            this.joinCode = joinCode;
            this.address = address;
            this.hostPlayerName = hostPlayerName;
            this.worldName = worldName;
        }
    }
}
