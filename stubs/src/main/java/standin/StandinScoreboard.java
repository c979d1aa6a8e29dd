// Stand-in for the Minecraft server (host): scoreboards with objectives, scores and teams.
package standin;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.ChatColor;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Holds objectives and teams in insertion-ordered maps, and each part checks that it is still
 * registered before use. An entry belongs to at most one team, and giving an objective a display
 * slot clears that slot from every other objective.
 */
public class StandinScoreboard implements Scoreboard {
    private final Map<String, Obj> objectives = new LinkedHashMap<>();
    private final Map<String, TeamImpl> teams = new LinkedHashMap<>();

    @Override public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Obj o = new Obj(name, criteria, displayName);
        objectives.put(name, o);
        return o;
    }
    @Override public Objective getObjective(String name) { return objectives.get(name); }
    @Override public Objective getObjective(DisplaySlot slot) {
        for (Obj o : objectives.values()) if (o.slot == slot) return o;
        return null;
    }
    @Override public Set<Objective> getObjectives() { return new LinkedHashSet<>(objectives.values()); }
    @Override public void clearSlot(DisplaySlot slot) { for (Obj o : objectives.values()) if (o.slot == slot) o.slot = null; }
    @Override public void resetScores(String entry) { for (Obj o : objectives.values()) o.scores.remove(entry); }
    @Override public Set<String> getEntries() {
        Set<String> r = new LinkedHashSet<>();
        for (Obj o : objectives.values()) r.addAll(o.scores.keySet());
        return r;
    }
    @Override public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        TeamImpl t = new TeamImpl(name);
        teams.put(name, t);
        return t;
    }
    @Override public Team getTeam(String name) { return teams.get(name); }
    @Override public Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }
    @Override public Team getEntryTeam(String entry) {
        for (TeamImpl t : teams.values()) if (t.entries.contains(entry)) return t;
        return null;
    }

    final class Obj implements Objective {
        final String name, criteria;
        String displayName;
        DisplaySlot slot;
        final Map<String, Integer> scores = new LinkedHashMap<>();
        boolean registered = true;

        Obj(String name, String criteria, String displayName) { this.name = name; this.criteria = criteria; this.displayName = displayName; }
        private void check() { if (!registered) throw new IllegalStateException("Unregistered scoreboard component"); }
        @Override public String getName() { check(); return name; }
        @Override public String getCriteria() { check(); return criteria; }
        @Override public String getDisplayName() { check(); return displayName; }
        @Override public void setDisplayName(String d) { check(); displayName = d; }
        @Override public DisplaySlot getDisplaySlot() { check(); return slot; }
        @Override public void setDisplaySlot(DisplaySlot s) {
            check();
            if (s != null) for (Obj o : objectives.values()) if (o.slot == s) o.slot = null;
            slot = s;
        }
        @Override public Score getScore(String entry) {
            check();
            return new Score() {
                @Override public String getEntry() { return entry; }
                @Override public Objective getObjective() { return Obj.this; }
                // Reading a score skips the registration check, so after the objective is
                // unregistered this returns the last stored value or 0, unlike CraftBukkit, which
                // throws IllegalStateException.
                @Override public int getScore() { return scores.getOrDefault(entry, 0); }
                @Override public void setScore(int score) { check(); scores.put(entry, score); }
                @Override public boolean isScoreSet() { return scores.containsKey(entry); }
            };
        }
        @Override public Scoreboard getScoreboard() { return StandinScoreboard.this; }
        @Override public void unregister() { check(); registered = false; objectives.remove(name); }
    }

    final class TeamImpl implements Team {
        final String name;
        String prefix = "", suffix = "";
        ChatColor color;
        boolean friendlyFire = true, registered = true;
        final Map<Option, OptionStatus> options = new LinkedHashMap<>();
        final Set<String> entries = new LinkedHashSet<>();

        TeamImpl(String name) { this.name = name; }
        private void check() { if (!registered) throw new IllegalStateException("Unregistered scoreboard component"); }
        @Override public String getName() { check(); return name; }
        @Override public String getPrefix() { check(); return prefix; }
        @Override public void setPrefix(String p) { check(); prefix = p; }
        @Override public String getSuffix() { check(); return suffix; }
        @Override public void setSuffix(String s) { check(); suffix = s; }
        @Override public ChatColor getColor() { check(); return color; }
        @Override public void setColor(ChatColor c) { check(); color = c; }
        @Override public boolean allowFriendlyFire() { check(); return friendlyFire; }
        @Override public void setAllowFriendlyFire(boolean enabled) { check(); friendlyFire = enabled; }
        @Override public OptionStatus getOption(Option o) { check(); return options.getOrDefault(o, OptionStatus.ALWAYS); }
        @Override public void setOption(Option o, OptionStatus s) { check(); options.put(o, s); }
        @Override public Set<String> getEntries() { check(); return new LinkedHashSet<>(entries); }
        @Override public int getSize() { check(); return entries.size(); }
        @Override public void addEntry(String entry) {
            check();
            for (TeamImpl t : teams.values()) t.entries.remove(entry);
            entries.add(entry);
        }
        @Override public boolean removeEntry(String entry) { check(); return entries.remove(entry); }
        @Override public boolean hasEntry(String entry) { check(); return entries.contains(entry); }
        @Override public Scoreboard getScoreboard() { return StandinScoreboard.this; }
        @Override public void unregister() { check(); registered = false; teams.remove(name); }
    }
}
