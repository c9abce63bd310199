// Stand-in for Minecraft's Player: a profile and a position.
package net.minecraft.world.entity.player;

import java.util.UUID;

import com.mojang.authlib.GameProfile;

public abstract class Player {
    private final GameProfile gameProfile;
    private double x;
    private double y;
    private double z;

    protected Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public UUID getUUID() {
        return gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
