package px86.friendmod.compat;

import java.util.UUID;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import px86.friendmod.FriendMod;

/**
 * Skin and texture calls kept in one class: the default skin, dynamic textures, and skins
 * downloaded from the session server.
 */
public final class SkinCompat {
    private SkinCompat() {}

    public static PlayerSkin defaultSkin() {
        return DefaultPlayerSkin.getDefaultSkin();
    }

    public static DynamicTexture dynamicTexture(String name, NativeImage image) {
        return new DynamicTexture(name, image);
    }

    /**
     * Decodes the PNG and registers it under an id made from the profile UUID. A skin that does
     * not decode gives the UUID's default skin. Must run on the client thread.
     */
    public static PlayerSkin registerDownloaded(Minecraft minecraft, String cacheKey, UUID profileUuid, byte[] bytes, String model) {
        try {
            NativeImage image = NativeImage.read(bytes);
            Identifier id = Identifier.fromNamespaceAndPath(FriendMod.MOD_ID, "skins/" + profileUuid.toString().replace("-", ""));
            minecraft.getTextureManager().register(id, dynamicTexture("friendmod-skin-" + cacheKey, image));
            return new PlayerSkin(id, "slim".equals(model) ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE);
        } catch (Exception exception) {
            FriendMod.LOGGER.warn("Failed to read the skin of {}", cacheKey, exception);
            return DefaultPlayerSkin.get(profileUuid);
        }
    }
}
