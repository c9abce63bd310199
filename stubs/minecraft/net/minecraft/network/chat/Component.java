// Stand-in for Minecraft's Component: plain text, or a key translated from the lang files on the classpath.
package net.minecraft.network.chat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonParser;

public class Component {
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();
    private static final Set<String> LOADED_NAMESPACES = ConcurrentHashMap.newKeySet();

    private final String text;

    protected Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component translatable(String key) {
        // Keys follow "kind.namespace.name", so the namespace says which lang file holds the key.
        String[] parts = key.split("\\.");
        if (parts.length > 1 && LOADED_NAMESPACES.add(parts[1])) {
            loadLanguage(parts[1]);
        }
        return new Component(TRANSLATIONS.getOrDefault(key, key));
    }

    public static Component empty() {
        return new Component("");
    }

    public MutableComponent copy() {
        return new MutableComponent(text);
    }

    public String getString() {
        return text;
    }

    private static void loadLanguage(String namespace) {
        try (InputStream in = Component.class.getResourceAsStream("/assets/" + namespace + "/lang/en_us.json")) {
            if (in == null) {
                return;
            }
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                    .entrySet().forEach(entry -> TRANSLATIONS.put(entry.getKey(), entry.getValue().getAsString()));
        } catch (Exception ignored) {
            // A missing or broken lang file leaves its keys untranslated, as the game does.
        }
    }
}
