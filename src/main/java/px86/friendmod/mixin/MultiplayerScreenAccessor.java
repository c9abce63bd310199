package px86.friendmod.mixin;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the multiplayer screen's server list widget, so the mod can replace the entries shown.
 */
@Mixin(JoinMultiplayerScreen.class)
public interface MultiplayerScreenAccessor {
    @Accessor("serverSelectionList")
    ServerSelectionList friendmod$getServerListWidget();
}
