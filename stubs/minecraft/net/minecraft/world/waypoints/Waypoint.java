// Stand-in for Minecraft's Waypoint: the icon a locator bar entry is drawn with.
package net.minecraft.world.waypoints;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Waypoint {
    class Icon {
        public ResourceKey style = WaypointStyleAssets.DEFAULT;
        public Optional<Integer> color = Optional.empty();
    }
}
