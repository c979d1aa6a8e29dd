// Stand-in for the Minecraft server (host): a scoreboard team.
package org.bukkit.scoreboard;

import java.util.Set;
import org.bukkit.ChatColor;

/**
 * Mirrors the Bukkit team with fewer methods: display name, friendly invisibles and the
 * player-based entry methods are absent.
 */
public interface Team {
    enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }
    enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }

    String getName();
    String getPrefix();
    void setPrefix(String prefix);
    String getSuffix();
    void setSuffix(String suffix);
    ChatColor getColor();
    void setColor(ChatColor color);
    boolean allowFriendlyFire();
    void setAllowFriendlyFire(boolean enabled);
    OptionStatus getOption(Option option);
    void setOption(Option option, OptionStatus status);
    Set<String> getEntries();
    int getSize();
    void addEntry(String entry);
    boolean removeEntry(String entry);
    boolean hasEntry(String entry);
    Scoreboard getScoreboard();
    void unregister();
}
