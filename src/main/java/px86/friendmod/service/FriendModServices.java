package px86.friendmod.service;

/**
 * The mod's one instance of each service.
 */
public final class FriendModServices {
    private static final BackendClient BACKEND_CLIENT = new BackendClient();
    private static final SocialManager SOCIAL_MANAGER = new SocialManager(BACKEND_CLIENT);
    private static final WorldSessionController WORLD_SESSION_CONTROLLER = new WorldSessionController(BACKEND_CLIENT);
    private static final GeyserLanController GEYSER_LAN_CONTROLLER = new GeyserLanController();
    private static final FriendLocatorController FRIEND_LOCATOR_CONTROLLER = new FriendLocatorController();

    private FriendModServices() {}

    public static BackendClient backendClient() {
        return BACKEND_CLIENT;
    }

    public static SocialManager socialManager() {
        return SOCIAL_MANAGER;
    }

    public static WorldSessionController worldSessionController() {
        return WORLD_SESSION_CONTROLLER;
    }

    public static GeyserLanController geyserLanController() {
        return GEYSER_LAN_CONTROLLER;
    }

    public static FriendLocatorController friendLocatorController() {
        return FRIEND_LOCATOR_CONTROLLER;
    }
}
