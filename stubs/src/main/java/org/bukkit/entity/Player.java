// Stand-in for the Minecraft server (host): an online player.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    @Override String getName();
    String getDisplayName();
    void setDisplayName(String name);
    String getPlayerListName();
    void setPlayerListName(String name);
    boolean isSneaking();
    void setSneaking(boolean sneak);
    boolean isSprinting();
    void setSprinting(boolean sprinting);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    boolean performCommand(String command);
    PermissionAttachment addAttachment(Plugin plugin, String name, boolean value);
    void removeAttachment(PermissionAttachment attachment);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Location location, String sound, float volume, float pitch);
    void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch);
    void stopSound(String sound);
    void updateInventory();
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard scoreboard);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    void hideEntity(Plugin plugin, Entity entity);
    void showEntity(Plugin plugin, Entity entity);
    Spigot spigot();

    class Spigot {
        public void respawn() { throw new UnsupportedOperationException("Not supported yet."); }
        public void sendMessage(ChatMessageType position, BaseComponent... components) { throw new UnsupportedOperationException("Not supported yet."); }
        /**
         * This routes through the two-argument form with CHAT, so a subclass that overrides only
         * that form also handles this call; Bukkit's own Spigot class throws here unless this
         * overload is overridden too.
         */
        public void sendMessage(BaseComponent... components) { sendMessage(ChatMessageType.CHAT, components); }
    }
}
