// Stand-in for Minecraft's PlayerSkin: the skin texture and arm model.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Identifier texture, Model model) {
    public enum Model { SLIM, WIDE }
}
