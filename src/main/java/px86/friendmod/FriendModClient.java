/*
 * Adds social buttons to the title, pause and multiplayer screens and merges backend data about
 * featured servers and friends into the multiplayer server list. Each client tick advances four
 * service controllers and then refreshes the labels of the remembered buttons. When a multiplayer
 * screen opens, featured servers and friends are fetched asynchronously and applied on the client
 * thread only if that same screen is still shown. applyServerOverlays builds a fresh list:
 * featured entries first, then saved servers (with labels for friends on them), then extra entries
 * for friend addresses not yet listed. The static button fields are shared between screen setup
 * and the tick handler.
 */
package px86.friendmod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

import px86.friendmod.client.FriendModHomeScreen;
import px86.friendmod.client.FriendModNewsScreen;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.client.JoinCodeScreen;
import px86.friendmod.client.ui.UiButton;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.mixin.MultiplayerScreenAccessor;
import px86.friendmod.mixin.ScreenAccessor;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

public final class FriendModClient implements ClientModInitializer {
    /**
     * Friends button of the most recently initialized title screen, read by updateFriendsButtons
     * on every tick. It is only reassigned and never cleared, so it may still point at a button of
     * a screen that is no longer shown.
     */
    private static UiButton titleFriendsButton;
    /**
     * Friends button of the most recently initialized multiplayer screen; it follows the same rule
     * as the title button.
     */
    private static UiButton multiplayerFriendsButton;
    /**
     * Featured-visibility button of the most recent multiplayer screen; its label is refreshed
     * each tick.
     */
    private static UiButton multiplayerFeaturedButton;

    @Override
    public void onInitializeClient() {
        // The services tick before updateFriendsButtons, so the labels read social state after
        // this tick's updates.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            FriendModServices.socialManager().tick(client);
            FriendModServices.worldSessionController().tick(client);
            FriendModServices.geyserLanController().tick(client);
            FriendModServices.friendLocatorController().tick(client);
            updateFriendsButtons();
        });

        // The checks are independent ifs; hookMenuFriendsButtons runs for every screen and filters
        // by type itself.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof JoinMultiplayerScreen multiplayerScreen) {
                addMultiplayerButtons(screen);
                refreshFriendWorlds(client, multiplayerScreen);
            }

            if (screen instanceof TitleScreen) {
                addTitleMenuButton(screen);
                maybeShowNews(client, screen);
            }

            if (screen instanceof PauseScreen) {
                addPauseMenuButton(screen);
            }

            hookMenuFriendsButtons(screen);
        });
    }

    private static void addMultiplayerButtons(Screen screen) {
        // The three buttons sit in one row at y=8 with 4-pixel gaps: 8+84=92, so the next starts
        // at 96; 96+80=176, so the third starts at 180.
        UiButton friendsButton = new UiButton(8, 8, 84, 20, friendsButtonLabel(), UiButton.Variant.PRIMARY, button ->
            MinecraftCompat.setScreen(Minecraft.getInstance(), new FriendModSocialScreen(screen))
        );
        AbstractWidget joinCodeButton = new UiButton(96, 8, 80, 20, Component.literal("Join Code"), UiButton.Variant.SECONDARY, button ->
            MinecraftCompat.setScreen(Minecraft.getInstance(), new JoinCodeScreen(screen))
        );
        // The click flips the setting, relabels this button at once and refetches, so the list is
        // rebuilt with or without featured servers.
        UiButton featuredButton = new UiButton(180, 8, 92, 20, FriendModServices.socialManager().featuredServerVisibilityButtonLabel(), UiButton.Variant.SECONDARY, button -> {
            FriendModServices.socialManager().toggleShowFeaturedServers();
            button.setMessage(FriendModServices.socialManager().featuredServerVisibilityButtonLabel());
            if (screen instanceof JoinMultiplayerScreen multiplayerScreen) {
                refreshFriendWorlds(Minecraft.getInstance(), multiplayerScreen);
            }
        });

        multiplayerFriendsButton = friendsButton;
        multiplayerFeaturedButton = featuredButton;
        addScreenWidget(screen, friendsButton);
        addScreenWidget(screen, joinCodeButton);
        addScreenWidget(screen, featuredButton);
    }

    /**
     * Only the first news post whose version exactly equals the mod version is considered; it
     * opens only if it is unseen and a title screen is still current when the result arrives.
     */
    private static void maybeShowNews(Minecraft client, Screen titleScreen) {
        SocialManager socialManager = FriendModServices.socialManager();
        String modVersion = FriendMod.modVersion();
        // The backend result may complete off the client thread, so the selection and screen
        // change are posted with client.execute.
        FriendModServices.backendClient().getNews().thenAccept(posts -> client.execute(() -> {
            BackendClient.NewsResult news = posts.stream()
                .filter(post -> modVersion.equals(post.version()))
                .findFirst()
                .orElse(null);
            if (news == null || socialManager.hasSeenNews(news.id())) {
                return;
            }

            // Any TitleScreen passes, not just the instance that started the request; the original
            // title screen is still used as the parent.
            if (!(MinecraftCompat.screen(client) instanceof TitleScreen)) {
                return;
            }

            MinecraftCompat.setScreen(client, new FriendModNewsScreen(titleScreen, news));
        }));
    }

    /**
     * Refetches from the backend, unlike rebuildServerOverlays, which reuses the remembered
     * featured servers and friends with no network request.
     */
    public static void refreshServerOverlays(Minecraft client, JoinMultiplayerScreen screen) {
        refreshFriendWorlds(client, screen);
    }

    public static void rebuildServerOverlays(Minecraft client, JoinMultiplayerScreen screen) {
        SocialManager socialManager = FriendModServices.socialManager();
        applyServerOverlays(client, screen, socialManager.featuredServers(), socialManager.rememberedFriends());
    }

    private static void refreshFriendWorlds(Minecraft client, JoinMultiplayerScreen screen) {
        SocialManager socialManager = FriendModServices.socialManager();
        // When a source is switched off, an already completed empty list takes its place, so
        // thenCombine still fires and the other source is applied.
        CompletableFuture<List<BackendClient.FeaturedServerResult>> featuredFuture = socialManager.showFeaturedServers()
            ? FriendModServices.backendClient().getFeaturedServers()
            : CompletableFuture.completedFuture(List.of());
        CompletableFuture<List<BackendClient.FriendResult>> friendsFuture = socialManager.showFriendServers()
            ? socialManager.getFriends(client)
            : CompletableFuture.completedFuture(List.of());

        featuredFuture.thenCombine(friendsFuture, (featured, friends) -> {
            client.execute(() -> {
                try {
                    // Results are dropped if the user has left or reopened the screen, because the
                    // list widget belongs to this exact instance.
                    if (MinecraftCompat.screen(client) != screen) {
                        return;
                    }
                    applyServerOverlays(client, screen, featured, friends);
                } catch (RuntimeException exception) {
                    FriendMod.LOGGER.warn("Failed to apply featured or friend servers", exception);
                }
            });
            return null;
        }).exceptionally(throwable -> {
            FriendMod.LOGGER.warn("Failed to load featured or friend servers", throwable);
            return null;
        });
    }

    private static void applyServerOverlays(
        Minecraft client,
        JoinMultiplayerScreen screen,
        List<BackendClient.FeaturedServerResult> featuredServers,
        List<BackendClient.FriendResult> friends
    ) {
        var socialManager = FriendModServices.socialManager();
        // The lists are remembered so rebuildServerOverlays can rebuild later without fetching
        // again.
        socialManager.rememberFeaturedServers(featuredServers);
        socialManager.rememberFriends(friends);
        // Injected markers from the last build are cleared before new synthetic entries are marked
        // below.
        socialManager.clearInjectedFriends();
        var combined = new ServerList(client);
        // Keyed by normalized address, so friends on the same server share one entry, e.g. two
        // friends on one address give a list of size 2. Insertion order follows the backend list
        // and fixes the order of the synthetic entries.
        var friendsByAddress = new LinkedHashMap<String, List<BackendClient.FriendResult>>();
        for (BackendClient.FriendResult friend : friends) {
            String address = preferredJoinAddress(friend);
            if (address == null || address.isBlank()) {
                continue;
            }
            friendsByAddress.computeIfAbsent(SocialManager.normalizeServerAddress(address), ignored -> new ArrayList<>()).add(friend);
        }
        // renderedAddresses collects every normalized address already placed in the combined list,
        // so each address appears at most once.
        var existing = screen.getServers();
        var renderedAddresses = new HashSet<String>();
        // Featured servers lead the list while shown, each joined at its own address.
        if (socialManager.showFeaturedServers()) {
            for (BackendClient.FeaturedServerResult featured : featuredServers) {
                combined.add(new ServerData(featured.name(), featured.address(), ServerData.Type.OTHER), false);
                renderedAddresses.add(SocialManager.normalizeServerAddress(featured.address()));
            }
        }
        for (int index = 0; index < existing.size(); index++) {
            ServerData existingServer = existing.get(index);
            String normalizedAddress = SocialManager.normalizeServerAddress(existingServer.ip);
            // A saved entry matching a featured join address is left out while featured servers
            // are shown, since that server already leads the list; its address is still recorded
            // to block synthetic duplicates.
            if (socialManager.showFeaturedServers() && socialManager.isFeaturedJoinAddress(existingServer.ip)) {
                renderedAddresses.add(normalizedAddress);
                continue;
            }
            if (renderedAddresses.contains(normalizedAddress)) {
                continue;
            }
            List<BackendClient.FriendResult> matchingFriends = friendsByAddress.get(normalizedAddress);
            if (matchingFriends == null || matchingFriends.isEmpty()) {
                // Saved servers with no friends on them are kept unchanged.
                combined.add(existingServer, false);
                renderedAddresses.add(normalizedAddress);
                continue;
            }

            // Only the copy is renamed, so the ServerData in the screen's saved list keeps its
            // name.
            ServerData decorated = copyServer(existingServer);
            decorated.name = decorateServerName(existingServer.name, matchingFriends);
            combined.add(decorated, false);
            renderedAddresses.add(normalizedAddress);
        }
        // Passes the current set of friend addresses to the social manager before the hidden
        // checks below.
        socialManager.expireHiddenFriendOverlays(friendsByAddress.keySet());
        for (var entry : friendsByAddress.entrySet()) {
            // Skips addresses already shown as featured or saved entries, and addresses the social
            // manager reports as hidden.
            if (renderedAddresses.contains(entry.getKey()) || socialManager.isFriendOverlayHidden(entry.getKey())) {
                continue;
            }
            List<BackendClient.FriendResult> matchingFriends = entry.getValue();
            // Each map value has at least one friend because computeIfAbsent is always followed by
            // add.
            BackendClient.FriendResult firstFriend = matchingFriends.get(0);
            String address = preferredJoinAddress(firstFriend);
            if (address == null || address.isBlank()) {
                continue;
            }
            String label = syntheticServerLabel(firstFriend, matchingFriends.size());
            ServerData overlay = new ServerData(label, address, ServerData.Type.OTHER);
            // The entry is marked as injected so the social manager can tell it apart from the
            // user's saved servers.
            socialManager.markInjectedFriend(overlay);
            combined.add(overlay, false);
        }
        ((MultiplayerScreenAccessor) screen).friendmod$getServerListWidget().updateOnlineServers(combined);
    }

    /**
     * For example, a saved "Lobby" with two friends on a server becomes "Lobby (2 Friends
     * Playing)"; when every matching friend has a world address, the world-style label is used
     * instead.
     */
    private static String decorateServerName(String baseName, List<BackendClient.FriendResult> matchingFriends) {
        if (isFriendWorld(matchingFriends)) {
            return decorateWorldName(baseName, matchingFriends);
        }

        int friendCount = matchingFriends.size();
        return baseName + " (" + friendCount + " " + (friendCount == 1 ? "Friend" : "Friends") + " Playing)";
    }

    /**
     * Friends with a world address get a world label; otherwise the name falls back from server
     * name to world host to player name. With host X and three friends this gives "X's World (3
     * Friends)".
     */
    private static String syntheticServerLabel(BackendClient.FriendResult friend, int friendCount) {
        if (friend.currentWorldAddress() != null && !friend.currentWorldAddress().isBlank()) {
            String hostName = friend.currentWorldHost();
            if (hostName == null || hostName.isBlank()) {
                hostName = friend.playerName();
            }
            if (friendCount <= 1) {
                return hostName + "'s World";
            }
            return hostName + "'s World (" + friendCount + " Friends)";
        }

        String baseName = friend.currentServerName();
        if (baseName == null || baseName.isBlank()) {
            baseName = friend.currentWorldHost();
        }
        if (baseName == null || baseName.isBlank()) {
            baseName = friend.playerName();
        }
        return baseName + " (" + friendCount + " " + (friendCount == 1 ? "Friend" : "Friends") + " Playing)";
    }

    private static boolean isFriendWorld(List<BackendClient.FriendResult> matchingFriends) {
        // The isEmpty guard is needed because allMatch returns true for an empty stream.
        return !matchingFriends.isEmpty() && matchingFriends.stream().allMatch(friend -> friend.currentWorldAddress() != null && !friend.currentWorldAddress().isBlank());
    }

    private static String decorateWorldName(String baseName, List<BackendClient.FriendResult> matchingFriends) {
        // The first friend's host names the world; the player name is used when the host is null
        // or blank.
        BackendClient.FriendResult firstFriend = matchingFriends.get(0);
        String hostName = firstFriend.currentWorldHost();
        if (hostName == null || hostName.isBlank()) {
            hostName = firstFriend.playerName();
        }

        if (matchingFriends.size() <= 1) {
            return hostName + "'s World";
        }
        return hostName + "'s World (" + matchingFriends.size() + " Friends)";
    }

    /**
     * Only the current server address is used; a null or blank one yields null, which callers
     * skip.
     */
    private static String preferredJoinAddress(BackendClient.FriendResult friend) {
        return friend.currentServerAddress() != null && !friend.currentServerAddress().isBlank()
            ? friend.currentServerAddress()
            : null;
    }

    private static void addPauseMenuButton(Screen screen) {
        // Opens the home screen with the pause screen as its parent.
        AbstractWidget friendModButton = new UiButton(12, 12, 110, 20, Component.literal("FriendMod"), UiButton.Variant.SECONDARY, button ->
            MinecraftCompat.setScreen(Minecraft.getInstance(), new FriendModHomeScreen(screen))
        );
        addScreenWidget(screen, friendModButton);
    }

    private static void addTitleMenuButton(Screen screen) {
        // Opens the social screen with the title screen as its parent; the button is remembered
        // for tick-time relabelling.
        UiButton friendsButton = new UiButton(12, 12, 100, 20, friendsButtonLabel(), UiButton.Variant.PRIMARY, button ->
            MinecraftCompat.setScreen(Minecraft.getInstance(), new FriendModSocialScreen(screen))
        );
        titleFriendsButton = friendsButton;
        addScreenWidget(screen, friendsButton);
    }

    private static void updateFriendsButtons() {
        Component label = friendsButtonLabel();
        // The null checks cover the time before the title or multiplayer screen has first been
        // opened.
        if (titleFriendsButton != null) {
            titleFriendsButton.setMessage(label);
        }
        if (multiplayerFriendsButton != null) {
            multiplayerFriendsButton.setMessage(label);
        }
        if (multiplayerFeaturedButton != null) {
            multiplayerFeaturedButton.setMessage(FriendModServices.socialManager().featuredServerVisibilityButtonLabel());
        }
    }

    private static ServerData copyServer(ServerData source) {
        // The new object is then filled from the source through the game's ServerData copy
        // methods, giving a separate instance whose name can be changed.
        ServerData copy = new ServerData(source.name, source.ip, ServerData.Type.OTHER);
        copy.copyNameIconFrom(source);
        copy.copyFrom(source);
        return copy;
    }

    private static Component friendsButtonLabel() {
        // The asterisk prefix flags pending attention; isMenuFriendsButton accepts both forms.
        return Component.literal(FriendModServices.socialManager().hasFriendsButtonAttention() ? "* Friends" : "Friends");
    }

    private static void addScreenWidget(Screen screen, AbstractWidget widget) {
        ((ScreenAccessor) screen).friendmod$addDrawableChild(widget);
    }

    private static void hookMenuFriendsButtons(Screen screen) {
        if (!(screen instanceof TitleScreen) && !(screen instanceof PauseScreen)) {
            return;
        }

        // The target depends on the screen: pause opens the home screen, title opens the social
        // screen.
        Button.OnPress onPress = button -> MinecraftCompat.setScreen(
            Minecraft.getInstance(),
            screen instanceof PauseScreen ? new FriendModHomeScreen(screen) : new FriendModSocialScreen(screen)
        );
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof Button button) || !isMenuFriendsButton(button)) {
                continue;
            }

            // The button is forced active so it can be pressed even if it was created disabled.
            button.active = true;
            replaceButtonPress(button, onPress);
        }
    }

    private static boolean isMenuFriendsButton(Button button) {
        if (button instanceof FriendsButton) {
            return true;
        }

        // Without the FriendsButton class, a button matches by trimmed label text, compared
        // case-insensitively with "Friends" or "* Friends".
        String message = button.getMessage().getString().trim();
        return "Friends".equalsIgnoreCase(message) || "* Friends".equalsIgnoreCase(message);
    }

    private static void replaceButtonPress(Button button, Button.OnPress onPress) {
        // The search starts at Button itself rather than the runtime class, then walks up to
        // Object.
        Class<?> type = Button.class;
        while (type != null && type != Object.class) {
            for (Field field : type.getDeclaredFields()) {
                // A field is picked by its type, not its name: the first OnPress field that
                // accepts the value is replaced.
                if (field.getType() != Button.OnPress.class) {
                    continue;
                }
                // setAccessible lets the value be written even when the field is private.
                field.setAccessible(true);
                try {
                    field.set(button, onPress);
                    return;
                } catch (ReflectiveOperationException ignored) {
                    // try the next matching field
                }
            }
            // If no field is set, the loop ends and the button keeps its original action without
            // any error.
            type = type.getSuperclass();
        }
    }

}
