// Stand-in for the Minecraft server (host): a boss bar shown to players.
package org.bukkit.boss;

import java.util.List;
import org.bukkit.entity.Player;

public interface BossBar {
    String getTitle();
    void setTitle(String title);
    BarColor getColor();
    void setColor(BarColor color);
    BarStyle getStyle();
    double getProgress();
    void setProgress(double progress);
    boolean isVisible();
    void setVisible(boolean visible);
    void addPlayer(Player player);
    void removePlayer(Player player);
    void removeAll();
    List<Player> getPlayers();
}
