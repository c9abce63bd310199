/*
 * Keeps the client's locator waypoints in step with the friends the social manager remembers,
 * except on a local server. tick checks the game state and calls syncWaypoints, which places one
 * waypoint per friend in the current dimension and untracks ones no longer wanted.
 * injectedWaypointIds tells this class's waypoints from any others; once a foreign one appears, it
 * removes all of its own. clear always empties that set, so later ticks start fresh.
 */
package px86.friendmod.service;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.waypoints.ClientWaypointManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.waypoints.TrackedWaypoint;
import net.minecraft.world.waypoints.Waypoint;
import net.minecraft.world.waypoints.WaypointStyleAssets;

import px86.friendmod.FriendMod;
import px86.friendmod.compat.MinecraftCompat;

public final class FriendLocatorController {
    /**
     * UUIDs of the waypoints this controller has put into the waypoint manager, used to tell them
     * from server-supplied ones and to know what to untrack.
     */
    private final Set<UUID> injectedWaypointIds = new HashSet<>();

    public void tick(Minecraft client) {
        // A local server, or a missing player or level, removes the injected waypoints; clear also
        // copes with a null client.
        if (client == null
                || client.player == null
                || client.level == null
                || client.isLocalServer()) {
            clear(client);
            return;
        }

        ClientPacketListener connection = client.getConnection();
        if (connection == null) {
            clear(client);
            return;
        }

        ClientWaypointManager waypointManager = connection.getWaypointManager();
        try {
            syncWaypoints(client, waypointManager);
        } catch (RuntimeException e) {
            FriendMod.LOGGER.warn("Failed to sync friend locator waypoints", e);
            // After a failure the injected waypoints are untracked and the ids dropped, so the next
            // tick starts from an empty set.
            clear(client);
        }
    }

    private void syncWaypoints(Minecraft client, ClientWaypointManager waypointManager) {
        Set<UUID> currentWaypointIds = trackedWaypointIds(client, waypointManager);
        if (vanillaLocatorActive(currentWaypointIds)) {
            // Vanilla/server data wins.
            clear(client);
            return;
        }

        Set<UUID> nextIds = new HashSet<>();
        String currentWorldId = currentWorldId(client);
        for (BackendClient.FriendResult friend : FriendModServices.socialManager().rememberedFriends()) {
            // Friends with no world id, without all three coordinates, or in another dimension get
            // no waypoint, so any they had is untracked below.
            if (!sameWorldLocation(friend, currentWorldId)) {
                continue;
            }
            // The profile UUID is the waypoint id, so the same id is reused each tick; friends
            // whose id does not parse are skipped.
            UUID waypointId = profileUuid(friend.playerProfileId());
            if (waypointId == null) {
                continue;
            }

            // A player loaded in the level gives the live block position; otherwise the backend
            // coordinates are floored, so -3.5 becomes block -4 where a plain cast would give -3.
            Player loadedPlayer = findLoadedPlayer(client, waypointId, friend.playerName());
            int x;
            int y;
            int z;
            if (loadedPlayer != null) {
                x = loadedPlayer.getBlockX();
                y = loadedPlayer.getBlockY();
                z = loadedPlayer.getBlockZ();
            } else {
                x = (int) Math.floor(friend.posX());
                y = (int) Math.floor(friend.posY());
                z = (int) Math.floor(friend.posZ());
            }

            Waypoint.Icon icon = new Waypoint.Icon();
            icon.style = WaypointStyleAssets.DEFAULT;
            icon.color = Optional.of(colorForName(friend.playerName()));

            TrackedWaypoint waypoint = TrackedWaypoint.setPosition(waypointId, icon, new BlockPos(x, y, z));
            if (currentWaypointIds.contains(waypointId)) {
                waypointManager.updateWaypoint(waypoint);
            } else {
                waypointManager.trackWaypoint(waypoint);
            }
            nextIds.add(waypointId);
            injectedWaypointIds.add(waypointId);
        }

        // Iterates a copy; ids placed last tick but absent from nextIds are untracked, such as a
        // friend who changed dimension.
        for (UUID previous : new HashSet<>(injectedWaypointIds)) {
            if (!nextIds.contains(previous)) {
                waypointManager.untrackWaypoint(TrackedWaypoint.empty(previous));
            }
        }

        // Each id joins the set once it is tracked, so a failed sync still untracks it. The set is
        // replaced after syncing, so the next tick's foreign-waypoint check recognises these ids.
        injectedWaypointIds.clear();
        injectedWaypointIds.addAll(nextIds);
    }

    public void clear(Minecraft client) {
        if (injectedWaypointIds.isEmpty()) {
            return;
        }
        try {
            ClientPacketListener connection = client == null ? null : client.getConnection();
            if (connection != null) {
                ClientWaypointManager waypointManager = connection.getWaypointManager();
                for (UUID waypointId : injectedWaypointIds) {
                    waypointManager.untrackWaypoint(TrackedWaypoint.empty(waypointId));
                }
            }
        } catch (RuntimeException e) {
            FriendMod.LOGGER.warn("Failed to clear friend locator waypoints", e);
        }
        // Emptied even when there was no connection or untracking threw, so those waypoints are
        // forgotten rather than retried.
        injectedWaypointIds.clear();
    }

    private boolean vanillaLocatorActive(Set<UUID> currentWaypointIds) {
        // Any tracked id not injected here counts as foreign; on the first tick the set is empty,
        // so any tracked waypoint at all makes this true.
        for (UUID id : currentWaypointIds) {
            if (!injectedWaypointIds.contains(id)) {
                return true;
            }
        }
        return false;
    }

    private static Set<UUID> trackedWaypointIds(Minecraft client, ClientWaypointManager waypointManager) {
        Set<UUID> ids = new HashSet<>();
        // Only ids in their left, UUID form are collected; waypoints identified otherwise never
        // reach the foreign check.
        waypointManager.forEachWaypoint(client.player, waypoint -> waypoint.id().ifLeft(ids::add));
        return ids;
    }

    private static boolean sameWorldLocation(BackendClient.FriendResult result, String worldId) {
        // Both world ids must be non-blank, all three coordinates present, and the ids equal
        // ignoring case.
        return result != null
                && worldId != null
                && !worldId.isBlank()
                && result.worldId() != null
                && !result.worldId().isBlank()
                && result.posX() != null
                && result.posY() != null
                && result.posZ() != null
                && worldId.equalsIgnoreCase(result.worldId());
    }

    private static String currentWorldId(Minecraft client) {
        try {
            // An exception while reading the dimension becomes the empty string, which
            // sameWorldLocation rejects, so no friend is placed that tick.
            return MinecraftCompat.dimensionId(client);
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static Player findLoadedPlayer(Minecraft client, UUID profileId, String playerName) {
        // Returns the first player matching by UUID or by case-insensitive profile name.
        for (AbstractClientPlayer player : client.level.players()) {
            if (player.getUUID().equals(profileId)
                    || MinecraftCompat.profileName(player.getGameProfile()).equalsIgnoreCase(playerName)) {
                return player;
            }
        }
        return null;
    }

    private static UUID profileUuid(String raw) {
        if (raw == null) {
            return null;
        }
        // Accepts the id with or without dashes; after stripping it must be exactly 32 characters,
        // split into two 16-digit halves.
        String normalized = raw.replace("-", "").toLowerCase();
        if (normalized.length() != 32) {
            return null;
        }
        try {
            // Unsigned parsing lets a half such as ffffffffffffffff fit a long; a non-hex
            // character throws and yields null.
            long most = Long.parseUnsignedLong(normalized.substring(0, 16), 16);
            long least = Long.parseUnsignedLong(normalized.substring(16), 16);
            return new UUID(most, least);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static int colorForName(String name) {
        int hash = name == null ? 0 : name.toLowerCase().hashCode();
        // Each channel lands in 80..219, and floorMod keeps negative hashes in range; hash 1000
        // gives r 100, g 80 + 142 mod 140 = 82, b 80 + 76 = 156, so 0x64529C with no alpha bits.
        int r = 80 + Math.floorMod(hash, 140);
        int g = 80 + Math.floorMod(hash / 7, 140);
        int b = 80 + Math.floorMod(hash / 13, 140);
        return (r << 16) | (g << 8) | b;
    }
}
