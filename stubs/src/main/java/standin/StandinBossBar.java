// Stand-in for the Minecraft server (host): a boss bar (shown by `show`).
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class StandinBossBar implements BossBar {
    private String title;
    private BarColor color;
    private final BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    StandinBossBar(String title, BarColor color, BarStyle style) { this.title = title; this.color = color; this.style = style; }
    @Override public String getTitle() { return title; }
    @Override public void setTitle(String title) { this.title = title; }
    @Override public BarColor getColor() { return color; }
    @Override public void setColor(BarColor color) { this.color = color; }
    @Override public BarStyle getStyle() { return style; }
    @Override public double getProgress() { return progress; }
    @Override public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }
    @Override public boolean isVisible() { return visible; }
    @Override public void setVisible(boolean visible) { this.visible = visible; }
    /**
     * The player is only listed here and nothing reaches any client, whereas the server sends the
     * bar to the player.
     */
    @Override public void addPlayer(Player player) { if (!players.contains(player)) players.add(player); }
    @Override public void removePlayer(Player player) { players.remove(player); }
    @Override public void removeAll() { players.clear(); }
    @Override public List<Player> getPlayers() { return new ArrayList<>(players); }
}
