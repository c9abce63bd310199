// Stand-in for Minecraft's DefaultPlayerSkin: a built-in skin picked from the profile id.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin WIDE = new PlayerSkin(Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png"), PlayerSkin.Model.WIDE);
    private static final PlayerSkin SLIM = new PlayerSkin(Identifier.withDefaultNamespace("textures/entity/player/slim/alex.png"), PlayerSkin.Model.SLIM);

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin getDefaultSkin() {
        return WIDE;
    }

    public static PlayerSkin get(UUID profileId) {
        // Chooses only Steve or Alex by the hash's low bit, where Minecraft picks among more
        // built-in skins from the id's hash.
        return (profileId.hashCode() & 1) == 0 ? WIDE : SLIM;
    }
}
