// Stand-in for the game's launcher (the host's part): starts the client with the mod and plays commands read from stdin.
package launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.Blaze3D;
import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * Usage: ConsoleLauncher [playerName [gameDirectory]]. Commands, one a line: click X Y, key CODE,
 * type TEXT, scroll X Y AMOUNT, wait N (ticks, 20 a second), show, pos X Y Z, quit.
 */
public final class ConsoleLauncher {
    private static boolean modsInitialized;

    private ConsoleLauncher() {
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Player";
        Minecraft client = start(name, args.length > 1 ? new File(args[1]) : new File("run", name));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            try {
                run(client, line.trim());
                // Unlike the real client, which ticks on its own 20-a-second timer, this loop
                // advances the game by only one tick and one frame after each command, apart from
                // the extra ticks a wait asks for.
                client.tick();
                client.render();
            } catch (RuntimeException exception) {
                System.out.println("error " + exception);
            }
        }
        System.exit(0);
    }

    /**
     * Creates the client, runs each client entrypoint named in fabric.mod.json (once a process, as
     * the game does) and opens the title screen.
     */
    public static synchronized Minecraft start(String playerName, File gameDirectory) throws Exception {
        Minecraft client = new Minecraft(playerName, gameDirectory);
        if (!modsInitialized) {
            modsInitialized = true;
            // Only the client entrypoints from the one fabric.mod.json found on the classpath are
            // run; Fabric Loader would also run main entrypoints, and it gathers entrypoints from
            // every loaded mod.
            try (InputStream modJson = ConsoleLauncher.class.getResourceAsStream("/fabric.mod.json")) {
                for (JsonElement entrypoint : JsonParser.parseReader(new InputStreamReader(modJson, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                    ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
                }
            }
        }
        client.gui.setScreen(new TitleScreen());
        return client;
    }

    private static void run(Minecraft client, String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "click" -> client.click(number(words[1]), number(words[2]));
            case "key" -> client.key(Integer.parseInt(words[1]));
            case "type" -> client.type(line.substring(Math.min(line.length(), 5)));
            case "scroll" -> client.scroll(number(words[1]), number(words[2]), number(words[3]));
            case "wait" -> {
                for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
                    client.tick();
                    client.render();
                    sleep();
                }
            }
            case "show" -> show(client);
            case "pos" -> client.player.setPos(number(words[1]), number(words[2]), number(words[3]));
            case "" -> {
            }
            default -> System.out.println("unknown command " + words[0]);
        }
    }

    private static void show(Minecraft client) {
        Screen screen = client.gui.screen();
        System.out.println("screen " + (screen == null ? "none (in game)" : screen.getClass().getSimpleName()));
        GuiGraphicsExtractor frame = client.render();
        frame.texts().forEach(text -> System.out.println("  text " + text.x() + "," + text.y() + " \"" + text.text() + "\""));
        frame.images().forEach(image -> System.out.println("  image " + image.x() + "," + image.y() + " " + image.width() + "x" + image.height() + " " + image.texture()));
        if (screen != null) {
            for (GuiEventListener child : screen.children()) {
                if (child instanceof AbstractWidget widget) {
                    System.out.println("  widget " + widget.getClass().getSimpleName() + " " + widget.getX() + "," + widget.getY() + " "
                            + widget.getWidth() + "x" + widget.getHeight() + " \"" + widget.getMessage().getString() + "\""
                            + (widget instanceof EditBox box ? " value=\"" + box.getValue() + "\"" : "")
                            + (widget.active ? "" : " inactive") + (widget.isFocused() ? " focused" : ""));
                }
            }
        }
        System.out.println("clipboard \"" + client.keyboardHandler.getClipboard() + "\"");
        System.out.println("toasts " + client.gui.toastManager().visibleToasts().size());
        if (Blaze3D.lastOpenedUri() != null) {
            System.out.println("opened " + Blaze3D.lastOpenedUri());
        }
        if (client.player != null) {
            System.out.println("world " + (client.isLocalServer() ? "singleplayer " + client.getSingleplayerServer().getMotd()
                    : "server " + client.getCurrentServer().ip) + " at " + client.player.getX() + " " + client.player.getY() + " " + client.player.getZ());
            client.player.chatLines().forEach(chat -> System.out.println("chat \"" + chat + "\""));
            client.getConnection().getWaypointManager().forEachWaypoint(client.player, waypoint -> System.out.println("waypoint "
                    + waypoint.id() + " at " + waypoint.position() + " color " + waypoint.icon().color.map(Integer::toHexString).orElse("none")));
        }
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
