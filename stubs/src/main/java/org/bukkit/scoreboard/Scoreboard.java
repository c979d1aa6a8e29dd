// Stand-in for the Minecraft server (host): a scoreboard with objectives and teams.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Objective registerNewObjective(String name, String criteria, String displayName);
    Objective getObjective(String name);
    Objective getObjective(DisplaySlot slot);
    Set<Objective> getObjectives();
    void clearSlot(DisplaySlot slot);
    void resetScores(String entry);
    Set<String> getEntries();
    Team registerNewTeam(String name);
    Team getTeam(String name);
    Set<Team> getTeams();
    Team getEntryTeam(String entry);
}
