// Stand-in for Minecraft's WaypointStyleAssets: the default locator bar style.
package net.minecraft.world.waypoints;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WaypointStyleAssets {
    public static final ResourceKey DEFAULT = new ResourceKey(Identifier.withDefaultNamespace("default"));

    private WaypointStyleAssets() {
    }
}
