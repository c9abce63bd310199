// Stand-in for Minecraft's ServerList: saved servers read from servers.txt in the game directory, one "name=address" a line.
package net.minecraft.client.multiplayer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public class ServerList {
    private final Minecraft minecraft;
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void load() {
        servers.clear();
        // Minecraft reads servers.dat as NBT and only logs a failed read, while here a failure to
        // read servers.txt throws.
        File file = new File(minecraft.gameDirectory, "servers.txt");
        if (!file.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int split = line.indexOf('=');
                if (split > 0) {
                    servers.add(new ServerData(line.substring(0, split).trim(), line.substring(split + 1).trim(), ServerData.Type.OTHER));
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Couldn't read " + file, exception);
        }
    }

    public void add(ServerData server, boolean hidden) {
        // The hidden flag is ignored, so a hidden server counts in size() here, unlike Minecraft.
        servers.add(server);
    }

    public ServerData get(int index) {
        return servers.get(index);
    }

    public int size() {
        return servers.size();
    }
}
