/*
 * Loads messages.yml into memory and serves its texts with colour codes applied. The constructor
 * runs reload(), so getMessage() always has a configuration, and a later reload() picks up edits
 * made to the file.
 */
package cz.valbenor.hrdaValorant;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player-facing texts from messages.yml in the data folder, keyed by dotted path. The bundled file
 * is copied there on first start so admins can edit it.
 */
public class LanguageManager {

    private final HrdaValorant plugin;
    private FileConfiguration messages;

    public LanguageManager(HrdaValorant plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // Never overwrites an edited file.
            plugin.saveResource("messages.yml", false);
        }
        // Each reload replaces the previous configuration as a whole.
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Returns the text with & colour codes translated. A missing key gives a visible placeholder
     * naming the key, never null.
     */
    public String getMessage(String key) {
        // Example: an absent key "party.created" gives "&cMissing message: party.created", which
        // shows in red after translation.
        String text = messages.getString(key, "&cMissing message: " + key);
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
