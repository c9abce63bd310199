package px86.friendmod;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FriendMod {
    public static final String MOD_ID = "friendmod";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    private static String version;

    private FriendMod() {}

    /**
     * The version from the mod's own fabric.mod.json, read once.
     */
    public static synchronized String modVersion() {
        if (version == null) {
            try (InputStream in = FriendMod.class.getResourceAsStream("/fabric.mod.json")) {
                version = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().get("version").getAsString();
            } catch (Exception e) {
                LOGGER.warn("Failed to read the mod version", e);
                version = "unknown";
            }
        }
        return version;
    }
}
