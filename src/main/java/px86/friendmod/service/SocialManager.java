/*
 * Keeps the client's social state and drives it from the game tick. Thin wrappers forward each
 * request to BackendClient as the current user, and settings are read lazily from a properties
 * file and rewritten whole on each change. tick() sends presence every 40 ticks and starts a poll
 * every 100 ticks unless the last poll is still running. A poll fetches friends, requests, groups
 * and all their messages off the client thread, then applyPoll runs on the client thread to toast
 * new items and record unread ids under lower-cased conversation keys. The remembered friend list
 * feeds the server name reported with presence, and markConversationRead clears unread state as
 * screens show messages.
 */
package px86.friendmod.service;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

import px86.friendmod.FriendMod;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.client.FriendNotificationToast;
import px86.friendmod.compat.MinecraftCompat;

/**
 * The social state behind the screens: backend calls for the client's user, settings kept in
 * config/friendmod.properties, remembered lists, unread state and the presence/poll loop.
 */
public final class SocialManager {
    /**
     * Presence goes out on every 40th tick, counted from the first call to tick.
     */
    private static final int PRESENCE_INTERVAL_TICKS = 40;
    /**
     * A poll may start on every 100th tick, but a slot that finds a poll still running is skipped,
     * and the next try waits for the next multiple of 100.
     */
    private static final int POLL_INTERVAL_TICKS = 100;

    /**
     * Declared in the order cyclePresenceMode steps through. The setting stores the constant's
     * name, while status is what the backend receives, so ONLINE and AUTO both report "online".
     */
    public enum PresenceMode {
        ONLINE("Online", "online"),
        AUTO("Auto", "online"),
        AWAY("Away", "away"),
        DO_NOT_DISTURB("Do Not Disturb", "do_not_disturb"),
        INVISIBLE("Invisible", "invisible");

        private final String displayLabel;
        private final String status;

        PresenceMode(String displayLabel, String status) {
            this.displayLabel = displayLabel;
            this.status = status;
        }

        public String displayLabel() {
            return displayLabel;
        }
    }

    private final BackendClient backendClient;
    // Messages older than this run are neither toasted nor unread.
    private final Instant runStart = Instant.now();
    /**
     * Null until settings() first loads it; saveSetting writes the whole set back to disk after
     * each change.
     */
    private Properties settings;
    /**
     * Set by getFriends inside a future's completion, which may run off the client thread, and
     * read on the client thread by markInjectedFriend.
     */
    private volatile List<BackendClient.FriendResult> rememberedFriends = List.of();
    private List<BackendClient.FeaturedServerResult> featuredServers = List.of();
    private List<BackendClient.GroupResult> rememberedGroups = List.of();
    // Injected entries' addresses, each with the server name that the friend there reported.
    private final Map<String, String> injectedFriendAddresses = new HashMap<>();
    private final Set<String> hiddenFriendOverlays = new HashSet<>();
    /**
     * Request ids already toasted, kept for the whole run, so a request that stays pending across
     * polls toasts only once.
     */
    private final Set<String> seenRequestIds = new HashSet<>();
    /**
     * Ids counted by applyPoll or shown through markConversationRead; an id found here is never
     * toasted or marked unread again.
     */
    private final Set<String> seenMessageIds = new HashSet<>();
    /**
     * Unread message ids per lower-cased conversation key. A key is dropped when its conversation
     * is missing from a poll.
     */
    private final Map<String, Set<String>> unreadMessageIds = new HashMap<>();
    /**
     * True while a poll is in flight. tick sets it with compareAndSet and the poll's last stage
     * clears it, so two polls never run at once.
     */
    private final AtomicBoolean polling = new AtomicBoolean();
    /**
     * Size of the last polled request list; any value above zero marks the friends button.
     */
    private int pendingRequestCount;
    private long ticks;

    public SocialManager(BackendClient backendClient) {
        this.backendClient = backendClient;
    }

    // Backend calls, made as the client's user.

    public CompletableFuture<List<BackendClient.FriendResult>> getFriends(Minecraft client) {
        // Remembers the fetched list before passing it on, so a screen's own fetch also refreshes
        // what server-name lookups use.
        return backendClient.getFriends(client.getUser()).thenApply(friends -> {
            rememberedFriends = friends;
            return friends;
        });
    }

    public CompletableFuture<List<BackendClient.FriendRequestResult>> getFriendRequests(Minecraft client) {
        return backendClient.getFriendRequests(client.getUser());
    }

    public CompletableFuture<Void> sendFriendRequest(Minecraft client, String playerName) {
        return backendClient.sendFriendRequest(client.getUser(), playerName);
    }

    public CompletableFuture<Void> respondToFriendRequest(Minecraft client, String requestId, boolean accept) {
        return backendClient.respondToFriendRequest(client.getUser(), requestId, accept);
    }

    public CompletableFuture<Void> unfriend(Minecraft client, String playerName) {
        return backendClient.unfriend(client.getUser(), playerName);
    }

    public CompletableFuture<List<BackendClient.GroupResult>> getGroups(Minecraft client) {
        return backendClient.getGroups(client.getUser());
    }

    public CompletableFuture<BackendClient.GroupResult> createGroup(Minecraft client, String name, List<String> memberNames) {
        return backendClient.createGroup(client.getUser(), name, memberNames);
    }

    public CompletableFuture<BackendClient.GroupResult> addGroupMember(Minecraft client, String groupId, String playerName) {
        return backendClient.addGroupMember(client.getUser(), groupId, playerName);
    }

    public CompletableFuture<Void> leaveGroup(Minecraft client, String groupId) {
        return backendClient.leaveGroup(client.getUser(), groupId);
    }

    public CompletableFuture<List<BackendClient.ChatMessageResult>> getChatMessages(Minecraft client, String friendName) {
        return backendClient.getChatMessages(client.getUser(), friendName);
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendChatMessage(Minecraft client, String friendName, String message) {
        return backendClient.sendChatMessage(client.getUser(), friendName, message);
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendWorldInvite(Minecraft client, String friendName, String sessionId) {
        return backendClient.sendWorldInvite(client.getUser(), friendName, sessionId);
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendServerInvite(Minecraft client, String friendName, String serverName, String serverAddress) {
        return backendClient.sendServerInvite(client.getUser(), friendName, serverName, serverAddress);
    }

    public CompletableFuture<List<BackendClient.ChatMessageResult>> getGroupMessages(Minecraft client, String groupId) {
        return backendClient.getGroupMessages(client.getUser(), groupId);
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendGroupMessage(Minecraft client, String groupId, String message) {
        return backendClient.sendGroupMessage(client.getUser(), groupId, message);
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendGroupWorldInvite(Minecraft client, String groupId, String sessionId) {
        return backendClient.sendGroupWorldInvite(client.getUser(), groupId, sessionId);
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendGroupServerInvite(Minecraft client, String groupId, String serverName, String serverAddress) {
        return backendClient.sendGroupServerInvite(client.getUser(), groupId, serverName, serverAddress);
    }

    // Presence mode.

    public PresenceMode currentPresenceMode() {
        try {
            // A missing key gives ONLINE. A stored name that matches no constant makes valueOf
            // throw and also gives ONLINE.
            return PresenceMode.valueOf(settings().getProperty("presenceMode", PresenceMode.ONLINE.name()));
        } catch (IllegalArgumentException ignored) {
            return PresenceMode.ONLINE;
        }
    }

    public void setPresenceMode(PresenceMode mode) {
        saveSetting("presenceMode", mode.name());
    }

    /**
     * Steps to the next mode in dropdown order and gives its label.
     */
    public String cyclePresenceMode() {
        PresenceMode[] modes = PresenceMode.values();
        // Wraps around: from INVISIBLE, ordinal 4, (4 + 1) % 5 gives 0, which is ONLINE.
        PresenceMode next = modes[(currentPresenceMode().ordinal() + 1) % modes.length];
        setPresenceMode(next);
        return next.displayLabel();
    }

    public Component presenceButtonLabel() {
        return Component.literal(currentPresenceMode().displayLabel());
    }

    // Settings.

    public boolean showFriendServers() {
        return flag("showFriendServers", true);
    }

    public void toggleShowFriendServers() {
        // Stores the negation of the current value. With the key unset, the current value is the
        // default true, so the first toggle writes false.
        saveSetting("showFriendServers", String.valueOf(!showFriendServers()));
    }

    public boolean showFeaturedServers() {
        return flag("showFeaturedServers", true);
    }

    public void toggleShowFeaturedServers() {
        saveSetting("showFeaturedServers", String.valueOf(!showFeaturedServers()));
    }

    public Component featuredServerVisibilityButtonLabel() {
        return Component.literal(showFeaturedServers() ? "Hide Featured" : "Show Featured");
    }

    public boolean shareFriendWaypoints() {
        return flag("shareFriendWaypoints", false);
    }

    public void toggleShareFriendWaypoints() {
        saveSetting("shareFriendWaypoints", String.valueOf(!shareFriendWaypoints()));
    }

    public boolean hasSeenNews(String newsId) {
        return seenNewsIds().contains(newsId);
    }

    public void markNewsSeen(String newsId) {
        Set<String> ids = seenNewsIds();
        // Writes only when the id is new. The joined string keeps first-seen order because
        // seenNewsIds builds a LinkedHashSet.
        if (ids.add(newsId)) {
            saveSetting("seenNews", String.join(",", ids));
        }
    }

    private Set<String> seenNewsIds() {
        String value = settings().getProperty("seenNews", "");
        // Splitting "" gives [""], which is removed below, so an unset value yields an empty set;
        // "a,b" yields {a, b}.
        Set<String> ids = new LinkedHashSet<>(Arrays.asList(value.split(",")));
        ids.remove("");
        return ids;
    }

    private boolean flag(String key, boolean fallback) {
        // Any text other than "true", ignoring case, reads as false; a missing key uses the
        // fallback.
        return Boolean.parseBoolean(settings().getProperty(key, String.valueOf(fallback)));
    }

    private synchronized Properties settings() {
        // Read on first use: the services exist before the client does.
        if (settings == null) {
            settings = new Properties();
            Path file = settingsFile();
            if (Files.exists(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    settings.load(reader);
                } catch (IOException e) {
                    // On a read failure, whatever was loaded stays in use for the rest of the run
                    // and the file is not read again.
                    FriendMod.LOGGER.warn("Failed to read {}", file, e);
                }
            }
        }
        return settings;
    }

    private synchronized void saveSetting(String key, String value) {
        // Changes the in-memory value first, so the new value holds for this run even if writing
        // fails.
        settings().setProperty(key, value);
        Path file = settingsFile();
        try {
            // Creates the config directory on the first save.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                // Rewrites the file with every setting, not only the changed key.
                settings.store(writer, "FriendMod settings");
            }
        } catch (IOException e) {
            FriendMod.LOGGER.warn("Failed to save {}", file, e);
        }
    }

    private static Path settingsFile() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("friendmod.properties");
    }

    // Server list state.

    public List<BackendClient.FriendResult> rememberedFriends() {
        return rememberedFriends;
    }

    public void rememberFriends(List<BackendClient.FriendResult> friends) {
        // Stores an unmodifiable copy, so later changes to the caller's list do not show here.
        rememberedFriends = List.copyOf(friends);
    }

    public List<BackendClient.FeaturedServerResult> featuredServers() {
        return featuredServers;
    }

    public void rememberFeaturedServers(List<BackendClient.FeaturedServerResult> servers) {
        featuredServers = List.copyOf(servers);
    }

    public boolean isFeaturedJoinAddress(String address) {
        String normalized = normalizeServerAddress(address);
        // An empty normalized address never matches, so a null or blank address is never featured.
        return !normalized.isEmpty() && featuredServers.stream()
                .anyMatch(server -> normalizeServerAddress(server.address()).equals(normalized));
    }

    /**
     * Trimmed and lower-cased, without a trailing dot or the default port: "Play.Example.com.:25565"
     * becomes "play.example.com". Null gives "".
     */
    public static String normalizeServerAddress(String address) {
        String value = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
        // The port is removed before the dot, so "host.:25565" loses both, while "host:25565."
        // keeps the port. Any other port, such as ":25570", is kept.
        if (value.endsWith(":25565")) {
            value = value.substring(0, value.length() - ":25565".length());
        }
        if (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    public void markInjectedFriend(ServerData server) {
        String address = normalizeServerAddress(server.ip);
        // Takes the first remembered friend at that address who reports a non-blank server name,
        // and falls back to RELAY_SERVER_NAME when there is none.
        String name = rememberedFriends.stream()
                .filter(friend -> normalizeServerAddress(friend.currentServerAddress()).equals(address))
                .map(BackendClient.FriendResult::currentServerName)
                .filter(serverName -> serverName != null && !serverName.isBlank())
                .findFirst().orElse(WorldSessionController.RELAY_SERVER_NAME);
        // Keyed by the normalized address, the same form ownServerName looks up. Later presence
        // updates therefore report this name instead of the entry's label.
        injectedFriendAddresses.put(address, name);
    }

    public void clearInjectedFriends() {
        injectedFriendAddresses.clear();
    }

    public void expireHiddenFriendOverlays(Set<String> activeAddresses) {
        // Drops hidden overlays whose addresses are not in the given active set.
        hiddenFriendOverlays.retainAll(activeAddresses);
    }

    public boolean isFriendOverlayHidden(String normalizedAddress) {
        return hiddenFriendOverlays.contains(normalizedAddress);
    }

    public void rememberGroups(List<BackendClient.GroupResult> groups) {
        rememberedGroups = List.copyOf(groups);
    }

    public static String groupConversationKey(String groupId) {
        // Group keys carry this prefix so they can sit in the unread map next to friend names.
        return "group:" + groupId;
    }

    // Unread and attention. Keys are friend names (any case) or group conversation keys.

    public void markConversationRead(String key, List<BackendClient.ChatMessageResult> messages) {
        // Each message is added to the seen set even when the conversation has no unread set, so a
        // later poll never counts it as unread.
        Set<String> unread = unreadMessageIds.get(conversationKey(key));
        for (BackendClient.ChatMessageResult message : messages) {
            seenMessageIds.add(message.messageId());
            if (unread != null) {
                unread.remove(message.messageId());
            }
        }
    }

    public boolean hasUnreadMessages(String key) {
        Set<String> unread = unreadMessageIds.get(conversationKey(key));
        return unread != null && !unread.isEmpty();
    }

    public boolean hasFriendsButtonAttention() {
        // A key can stay in the map with an empty set after markConversationRead, so the check
        // looks at each set's contents, not only at the map's size.
        return pendingRequestCount > 0 || unreadMessageIds.values().stream().anyMatch(ids -> !ids.isEmpty());
    }

    private static String conversationKey(String key) {
        // Lower-cases the key so "Bob" and "bob" share unread state; null maps to "".
        return key == null ? "" : key.toLowerCase(Locale.ROOT);
    }

    // Presence and polling.

    public void tick(Minecraft client) {
        // ticks starts at 0, so the first call sends presence and tries a poll right away.
        if (ticks % PRESENCE_INTERVAL_TICKS == 0) {
            sendPresence(client);
        }
        // compareAndSet is evaluated only on poll ticks, and it succeeds only when no poll is
        // running.
        if (ticks % POLL_INTERVAL_TICKS == 0 && polling.compareAndSet(false, true)) {
            poll(client);
        }
        ticks++;
    }

    private void sendPresence(Minecraft client) {
        String serverName = null;
        String serverAddress = null;
        ServerData server = client.getCurrentServer();
        // On a local server no server is reported; a hosted world is reported through the invite's
        // session id instead.
        if (server != null && !client.isLocalServer()) {
            serverName = ownServerName(client, server);
            // The raw address is sent, not its normalized form.
            serverAddress = server.ip;
        }
        WorldSessionController.ActiveInvite invite = FriendModServices.worldSessionController().activeInvite();
        String worldId = null;
        Double x = null;
        Double y = null;
        Double z = null;
        // Dimension and position are sent only when waypoint sharing is on and a player exists;
        // otherwise all four stay null.
        if (shareFriendWaypoints() && client.player != null) {
            worldId = MinecraftCompat.dimensionId(client);
            x = client.player.getX();
            y = client.player.getY();
            z = client.player.getZ();
        }
        var update = new BackendClient.PresenceUpdate(currentPresenceMode().status, serverName, serverAddress,
                invite == null ? null : invite.sessionId(), worldId, x, y, z);
        // Failures are only logged; the next attempt comes with the next presence tick.
        backendClient.sendPresence(client.getUser(), update).exceptionally(throwable -> {
            FriendMod.LOGGER.warn("Failed to send presence: {}", throwable.getMessage());
            return null;
        });
    }

    /**
     * The server's own name: the saved entry's or the reporting friend's, never a label that the
     * multiplayer list built for its entry.
     */
    private String ownServerName(Minecraft client, ServerData server) {
        String address = normalizeServerAddress(server.ip);
        // An entry injected for a friend takes precedence over saved servers, so the
        // friend-reported name is sent.
        if (injectedFriendAddresses.containsKey(address)) {
            return injectedFriendAddresses.get(address);
        }
        // Reads the saved list from disk on each call. Entries match by normalized address, so
        // "ONE.example:25565" matches "one.example".
        ServerList saved = new ServerList(client);
        saved.load();
        for (int index = 0; index < saved.size(); index++) {
            if (normalizeServerAddress(saved.get(index).ip).equals(address)) {
                return saved.get(index).name;
            }
        }
        // Falls back to the name carried by the joined ServerData.
        return server.name;
    }

    /**
     * key is a friend name or a group conversation key. groupName is null for direct chats and
     * selects the toast title.
     */
    private record Conversation(String key, String groupName, List<BackendClient.ChatMessageResult> messages) {}

    /**
     * Fetches friends (remembered), requests, groups and every conversation, then applies the
     * result on the client thread.
     */
    private void poll(Minecraft client) {
        User user = client.getUser();
        // The request fetch starts at once, alongside the friend and group fetches.
        var requestsFuture = backendClient.getFriendRequests(user);
        // Once both friends and groups arrive, one message fetch is started for each friend and
        // each group.
        var conversationsFuture = getFriends(client).thenCombine(backendClient.getGroups(user), (friends, groups) -> {
            List<CompletableFuture<Conversation>> futures = new ArrayList<>();
            for (BackendClient.FriendResult friend : friends) {
                futures.add(backendClient.getChatMessages(user, friend.playerName())
                        .thenApply(messages -> new Conversation(friend.playerName(), null, messages)));
            }
            for (BackendClient.GroupResult group : groups) {
                futures.add(backendClient.getGroupMessages(user, group.groupId())
                        .thenApply(messages -> new Conversation(group.conversationKey(), group.name(), messages)));
            }
            return futures;
        }).thenCompose(futures -> CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> futures.stream().map(CompletableFuture::join).toList()));

        conversationsFuture.thenCombine(requestsFuture, (conversations, requests) -> {
            // Only queues applyPoll with execute; the poll's result does not wait for it to run.
            client.execute(() -> applyPoll(client, requests, conversations));
            return null;
        }).whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                FriendMod.LOGGER.warn("Failed to poll friends: {}", throwable.getMessage());
            }
            // Cleared on success and on failure, so a later poll slot can start. It can be cleared
            // before the queued applyPoll has run.
            polling.set(false);
        });
    }

    private void applyPoll(Minecraft client, List<BackendClient.FriendRequestResult> requests, List<Conversation> conversations) {
        for (BackendClient.FriendRequestResult request : requests) {
            // add returns false for an id seen before, so each request toasts once per run.
            if (seenRequestIds.add(request.requestId())) {
                toast(client, "Friend Request", "From " + request.fromPlayerName());
            }
        }
        // Counts every pending request, new or already toasted.
        pendingRequestCount = requests.size();

        // While the social screen shows a conversation, that conversation's new messages are
        // recorded as seen but are neither toasted nor marked unread.
        String viewedKey = MinecraftCompat.screen(client) instanceof FriendModSocialScreen socialScreen
                ? conversationKey(socialScreen.viewedConversationKey())
                : "";
        String ownName = client.getUser().getName();
        Set<String> activeKeys = new HashSet<>();
        for (Conversation conversation : conversations) {
            String key = conversationKey(conversation.key());
            activeKeys.add(key);
            for (BackendClient.ChatMessageResult message : conversation.messages()) {
                // A message counts once, only from someone else, only if it arrived in this run,
                // and not while its conversation is open.
                if (!seenMessageIds.add(message.messageId())
                        || ownName.equalsIgnoreCase(message.fromPlayerName())
                        || arrivedBefore(message, runStart)
                        || key.equals(viewedKey)) {
                    continue;
                }
                // The seen check comes first in the condition above, so own, older and viewed
                // messages are also recorded as seen and skipped at once on later polls. Past that
                // check, the id joins the conversation's unread set, which is created on first
                // use.
                unreadMessageIds.computeIfAbsent(key, ignored -> new HashSet<>()).add(message.messageId());
                String title = conversation.groupName() == null
                        ? message.fromPlayerName()
                        : message.fromPlayerName() + " in " + conversation.groupName();
                // An invite toasts a fixed text instead of its message body.
                toast(client, title, message.invite() != null ? "Sent you an invite" : message.message());
            }
        }
        // Conversations that are gone (unfriended, left) keep no unread state.
        unreadMessageIds.keySet().retainAll(activeKeys);
    }

    private static boolean arrivedBefore(BackendClient.ChatMessageResult message, Instant start) {
        // dispatchAt is used when present, otherwise createdAt. A missing time, or one that
        // Instant.parse rejects, counts as earlier, so such a message never toasts.
        String time = message.dispatchAt() != null ? message.dispatchAt() : message.createdAt();
        try {
            return time == null || Instant.parse(time).isBefore(start);
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    private static void toast(Minecraft client, String title, String message) {
        // A null message body shows as empty text.
        MinecraftCompat.toastManager(client).addToast(
                new FriendNotificationToast(Component.literal(title), Component.literal(message == null ? "" : message)));
    }
}
