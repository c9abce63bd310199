// Stand-in for Minecraft's SoundManager: there is no audio here, so nothing is played.
package net.minecraft.client.sounds;

public class SoundManager {
}
