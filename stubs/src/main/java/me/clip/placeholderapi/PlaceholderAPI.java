// Stand-in for the PlaceholderAPI plugin (host side): replaces %identifier_params% through the registered expansions.
package me.clip.placeholderapi;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import standin.PlaceholderApiPlugin;

public final class PlaceholderAPI {
    private PlaceholderAPI() {}

    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (!(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderApiPlugin papi)) return text;
        return papi.setPlaceholders(player, text);
    }
}
