// Stand-in for Minecraft's client: one instance with a user, game directory, 640x360 GUI, task queue,
// a singleplayer world or a joined server, and the input and frame calls the console launcher makes.
package net.minecraft.client;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;

public class Minecraft {
    private static volatile Minecraft instance;

    public final Gui gui = new Gui(this);
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final File gameDirectory;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;

    private final User user;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private ClientPacketListener connection;
    /**
     * The GUI size starts at 640x360 and changes only through resize, while the real client
     * derives it from the window size and GUI scale.
     */
    private int guiWidth = 640;
    private int guiHeight = 360;
    private int mouseX;
    private int mouseY;

    /** An offline account: the profile id is derived from the name. */
    public Minecraft(String playerName, File gameDirectory) {
        this.user = new User(playerName, UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)));
        this.gameDirectory = gameDirectory;
        gameDirectory.mkdirs();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** Queues the task; it runs on the client thread at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: the tasks queued so far, the screen's tick, then END_CLIENT_TICK. */
    public void tick() {
        for (int count = tasks.size(); count > 0; count--) {
            tasks.poll().run();
        }
        Screen screen = gui.screen();
        if (screen != null) {
            screen.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame: the screen, then the toasts, recorded into the returned graphics. */
    public GuiGraphicsExtractor render() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        Screen screen = gui.screen();
        if (screen != null) {
            // The partial tick is always 1.0 here, while the real client passes the fraction of a
            // tick that has elapsed since the last one.
            screen.extractRenderState(graphics, mouseX, mouseY, 1.0f);
        }
        gui.toastManager().render(graphics, guiWidth);
        return graphics;
    }

    public void resize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        Screen screen = gui.screen();
        if (screen != null) {
            screen.resize(width, height);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, width, height);
        }
    }

    /** A left click: press and release at one point. */
    public void click(double x, double y) {
        drag(x, y, x, y);
    }

    /** A left press at one point, a drag to another, and the release there. */
    public void drag(double fromX, double fromY, double toX, double toY) {
        mouseX = (int) toX;
        mouseY = (int) toY;
        Screen screen = gui.screen();
        if (screen != null) {
            screen.mouseClicked(new MouseButtonEvent(fromX, fromY, 0), false);
            if (fromX != toX || fromY != toY) {
                // The whole drag arrives as one mouseDragged call, while the real mouse handler
                // sends one for each cursor movement while the button is held.
                screen.mouseDragged(new MouseButtonEvent(toX, toY, 0), toX - fromX, toY - fromY);
            }
        }
        screen = gui.screen();
        if (screen != null) {
            screen.mouseReleased(new MouseButtonEvent(toX, toY, 0));
        }
    }

    public void scroll(double x, double y, double amount) {
        mouseX = (int) x;
        mouseY = (int) y;
        Screen screen = gui.screen();
        if (screen != null) {
            screen.mouseScrolled(x, y, 0.0, amount);
        }
    }

    /** A key press; Escape in a world with no screen open opens the pause menu. */
    public void key(int keyCode) {
        Screen screen = gui.screen();
        if (screen != null) {
            // Only the press is sent, with scancode and modifiers 0; the real keyboard handler
            // also sends keyReleased.
            screen.keyPressed(new KeyEvent(keyCode, 0, 0));
        } else if (keyCode == 256 && level != null) {
            gui.setScreen(new PauseScreen());
        }
    }

    public void type(String text) {
        for (char character : text.toCharArray()) {
            Screen screen = gui.screen();
            if (screen != null) {
                screen.charTyped(character);
            }
        }
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void openSingleplayerWorld(String worldName) {
        leaveWorld();
        singleplayerServer = new IntegratedServer(worldName);
        enterWorld(null, "local:" + worldName);
    }

    /** Joins the server: nothing goes over the network, the client just stands in its world. */
    public void joinServer(ServerData server) {
        leaveWorld();
        currentServer = server;
        enterWorld(server, server.ip);
    }

    public void disconnect() {
        leaveWorld();
        gui.setScreen(new TitleScreen());
    }

    private void enterWorld(ServerData server, String address) {
        connection = new ClientPacketListener(server, new Connection(address));
        level = new ClientLevel(new ResourceKey(Identifier.withDefaultNamespace("overworld")));
        player = new LocalPlayer(new GameProfile(user.getProfileId(), user.getName()));
        // The player always starts at this point in survival mode here, while the real client
        // takes its position and game mode from the server.
        player.setPos(0.5, 64.0, 0.5);
        level.players().add(player);
        gameMode = new MultiPlayerGameMode(GameType.SURVIVAL);
        gui.setScreen(null);
    }

    private void leaveWorld() {
        if (singleplayerServer != null) {
            singleplayerServer.halt();
        }
        singleplayerServer = null;
        currentServer = null;
        connection = null;
        level = null;
        player = null;
        gameMode = null;
    }
}
