// Stand-in for Minecraft's ClientWaypointManager: the waypoints the locator bar shows, by id.
package net.minecraft.client.waypoints;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.datafixers.util.Either;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.waypoints.TrackedWaypoint;

public class ClientWaypointManager {
    private final Map<Either<UUID, String>, TrackedWaypoint> waypoints = new LinkedHashMap<>();

    public void trackWaypoint(TrackedWaypoint waypoint) {
        waypoints.put(waypoint.id(), waypoint);
    }

    public void updateWaypoint(TrackedWaypoint waypoint) {
        waypoints.replace(waypoint.id(), waypoint);
    }

    public void untrackWaypoint(TrackedWaypoint waypoint) {
        waypoints.remove(waypoint.id());
    }

    public void forEachWaypoint(Player source, Consumer<TrackedWaypoint> action) {
        List.copyOf(waypoints.values()).forEach(action);
    }
}
