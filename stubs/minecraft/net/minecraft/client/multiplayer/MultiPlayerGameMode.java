// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game type.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private final GameType playerMode;

    public MultiPlayerGameMode(GameType playerMode) {
        this.playerMode = playerMode;
    }

    public GameType getPlayerMode() {
        return playerMode;
    }
}
