// Stand-in for the PlaceholderAPI plugin (host side): an expansion serving %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.PlaceholderApiPlugin;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public boolean canRegister() { return true; }

    public String onRequest(OfflinePlayer player, String params) {
        return player != null && player.isOnline() ? onPlaceholderRequest(player.getPlayer(), params) : onPlaceholderRequest(null, params);
    }
    public String onPlaceholderRequest(Player player, String params) { return null; }

    public boolean register() {
        if (!canRegister() || !(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderApiPlugin papi)) return false;
        return papi.register(this);
    }
    public boolean unregister() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderApiPlugin papi && papi.unregister(this);
    }
    public boolean isRegistered() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderApiPlugin papi && papi.isRegistered(this);
    }
}
