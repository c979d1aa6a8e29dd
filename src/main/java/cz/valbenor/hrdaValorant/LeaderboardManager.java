/*
 * Keeps a hologram of the top ten players by rr up to date through the hologram API. Both its
 * position and the ratings are read from the plugin config. Every public method returns at once
 * unless the DecentHolograms plugin is enabled. loadLeaderboard and the no-argument updateHologram
 * read the stored location, while setLeaderboardLocation stores a new one. All three end in
 * updateHologram(Location), which rebuilds the lines from getTopPlayers and then creates or
 * refreshes the single hologram.
 */
package cz.valbenor.hrdaValorant;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class LeaderboardManager {

    private final HrdaValorant plugin;

    public LeaderboardManager(HrdaValorant plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
    }

    public void loadLeaderboard() {
        if (!Bukkit.getPluginManager().isPluginEnabled("DecentHolograms")) {
            return;
        }

        Location loc = plugin.getConfig().getLocation("leaderboard-location");
        if (loc == null) {
            plugin.getLogger().warning("Leaderboard location was not found!");
            return;
        }

        updateHologram(loc);

    }

    public void setLeaderboardLocation(Location loc) {
        if (!Bukkit.getPluginManager().isPluginEnabled("DecentHolograms")) {
            return;
        }

        // Saving the location to disk keeps it for later loads and for the timed refresh, which
        // reads it back from the config.
        plugin.getConfig().set("leaderboard-location", loc);
        plugin.saveConfig();
        updateHologram(loc);
    }

    public void updateHologram() {
        if (!Bukkit.getPluginManager().isPluginEnabled("DecentHolograms")) {
            return;
        }

        Location loc = plugin.getConfig().getLocation("leaderboard-location");
        if (loc == null) {
            plugin.getLogger().warning("Nelze aktualizovat leaderboard - location není nastavena!");
            return;
        }
        updateHologram(loc);
    }

    public void updateHologram(Location loc) {
        if (!Bukkit.getPluginManager().isPluginEnabled("DecentHolograms")) {
            return;
        }

        List<String> lines = new ArrayList<>();

        // Line layout: title, blank line, up to ten ranked entries or one no-data line, blank
        // line, then the refresh time.
        lines.add(plugin.getLanguageManager().getMessage("leaderboard.title"));
        lines.add("");

        Map<String, Integer> sortedPlayers = getTopPlayers(10);

        if (sortedPlayers.isEmpty()) {
            lines.add(plugin.getLanguageManager().getMessage("leaderboard.no-data"));
        } else {
            int rankPos = 1;
            for (Map.Entry<String, Integer> entry : sortedPlayers.entrySet()) {
                String name = entry.getKey();
                int rr = entry.getValue();

                // Each entry fills in the translated template; for example, the second entry with
                // 80 rr gets 2 for {rank} and 80 for {rr}.
                String line = plugin.getLanguageManager().getMessage("leaderboard.entry-format")
                        .replace("{rank}", String.valueOf(rankPos))
                        .replace("{name}", name)
                        .replace("{rr}", String.valueOf(rr));

                lines.add(line);
                rankPos++;
            }
        }

        lines.add("");
        lines.add(plugin.getLanguageManager().getMessage("leaderboard.last-update")
                .replace("{time}", new SimpleDateFormat("HH:mm:ss").format(new Date())));

        // One hologram with the fixed id val_leaderboard is shared. If it is missing, it is
        // created at loc; if it exists, it gets the new lines and is moved to loc.
        Hologram hologram = DHAPI.getHologram("val_leaderboard");

        if (hologram == null) {
            plugin.getLogger().info("Leaderboard hologram doesn't exists, creating new hologram...");
            DHAPI.createHologram("val_leaderboard", loc, lines);
            
        } else {
            DHAPI.setHologramLines(hologram, lines);
            hologram.setLocation(loc);

        }

        plugin.getLogger().info("Leaderboard refreshed: " + sortedPlayers.size() + " players");

    }

    /**
     * Returns at most limit entries, highest rr first, each keyed by the player's current name.
     */
    private Map<String, Integer> getTopPlayers(int limit) {
        Map<String, Integer> map = new HashMap<>();
        FileConfiguration config = plugin.getConfig();

        ConfigurationSection section = config.getConfigurationSection("player-data");

        if (section == null) {
            return map;
        }

        // Keys under player-data must be UUID strings. A key that does not parse is logged and
        // skipped, and the rest of the list is still built.
        for (String uuidStr : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                // A player with no stored rr counts as 0.
                int rr = config.getInt("player-data." + uuidStr + ".rr", 0);

                // getName can be null for a player the server has no name for, so the translated
                // unknown-player label is used instead.
                String name = Bukkit.getOfflinePlayer(uuid).getName();
                if (name == null) {
                    name = plugin.getLanguageManager().getMessage("leaderboard.unknown-player");
                }
                // The map is keyed by name, so when two UUIDs resolve to the same name, as several
                // unknown players would, only the rr put last is kept.
                map.put(name, rr);

            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Neplatné UUID v player-data: " + uuidStr);
            }
        }

        // Sorts by rr from highest to lowest and keeps the first limit entries; the LinkedHashMap
        // keeps that order for the rank numbers. Example: rr 50, 120 and 80 become ranks 1, 2 and
        // 3 for 120, 80 and 50. Keys are already unique, so the merge function is never called.
        return map.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(limit)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }

}
