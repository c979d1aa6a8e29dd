// Stand-in for the Minecraft server (host): a player who may be offline.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    Player getPlayer();
    boolean isOp();
    void setOp(boolean op);
}
