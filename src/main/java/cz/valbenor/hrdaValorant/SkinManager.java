/*
 * Switches a player's skin to the one configured for an agent, or clears it, by making the player
 * run SkinsRestorer's skin command. Whether this happens is decided once, in the constructor. It
 * needs both the SkinsRestorer plugin being enabled and skins.enabled being true in the config;
 * otherwise both methods return at once.
 */
package cz.valbenor.hrdaValorant;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

public class SkinManager {

    // The permission of SkinsRestorer's skin command
    private static final String SKIN_PERMISSION = "skinsrestorer.command";
    private final HrdaValorant plugin;
    /**
     * Only set in the constructor, so a later config reload or plugin enable does not change it.
     */
    private boolean isEnabled = false;

    public SkinManager(HrdaValorant plugin) {
        this.plugin = plugin;
        // Check if SkinsRestorer is installed && enabled in config.yml
        if (Bukkit.getPluginManager().isPluginEnabled("SkinsRestorer") && plugin.getConfig().getBoolean("skins.enabled", false)) {
            isEnabled = true;
            plugin.getLogger().info("SkinsRestorer player-sudo integration enabled!");
        }
    }

    public void applyAgentSkin(Player player, String agentName) {
        if (!isEnabled) return;

        // Agent names are lowercased, so keys under skins.agent-skins must be lowercase.
        String skinKey = "skins.agent-skins." + agentName.toLowerCase();
        String skinUrl = plugin.getConfig().getString(skinKey);

        if (skinUrl == null || skinUrl.isEmpty()) {
            plugin.getLogger().warning("Skin URL for agent " + agentName + " is not defined in config.yml!");
            return;
        }

        // Only the skin command's permission is lent for the command, never operator rights.
        PermissionAttachment grant = player.addAttachment(plugin, SKIN_PERMISSION, true);

        try {
            // The URL is passed as one quoted argument.
            player.performCommand("skin url \"" + skinUrl + "\"");

        } catch (Exception e) {
            plugin.getLogger().severe("Sudo skin command failed for " + player.getName() + ": " + e.getMessage());
        } finally {
            // Removed in finally so the lent permission never outlives the command, even when it
            // throws.
            player.removeAttachment(grant);
        }
    }

    public void removeSkin(Player player) {
        if (!isEnabled) return;

        PermissionAttachment grant = player.addAttachment(plugin, SKIN_PERMISSION, true);
        try {
            player.performCommand("skin clear");
        } catch (Exception e) {
            plugin.getLogger().severe("Sudo skin clear failed for " + player.getName() + ": " + e.getMessage());
        } finally {
            player.removeAttachment(grant);
        }
    }
}
