// Stand-in for Minecraft's ClientLevel: the dimension the player is in and the players loaded in it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;

public class ClientLevel {
    private final ResourceKey dimension;
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(ResourceKey dimension) {
        this.dimension = dimension;
    }

    public ResourceKey dimension() {
        return dimension;
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }
}
