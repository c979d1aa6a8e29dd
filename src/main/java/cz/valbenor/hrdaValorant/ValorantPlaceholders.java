/*
 * Serves PlaceholderAPI placeholders under the valorant prefix, such as %valorant_rr% or
 * %valorant_kd%, by matching the parameter case-insensitively and reading values from ArenaManager
 * or from the arena the online player is in. Rank, RR and VP come from ArenaManager and work
 * outside a match. Every other value falls back to a fixed default such as "None", "0" or "NONE"
 * when the player is in no arena. Offline players get an empty string, and unknown parameters get
 * null, which PlaceholderAPI treats as unhandled.
 */
package cz.valbenor.hrdaValorant;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ValorantPlaceholders extends PlaceholderExpansion {

    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;

    public ValorantPlaceholders(HrdaValorant plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "valorant";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public @NotNull String getVersion() {
        return "1.0";
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        if (offlinePlayer == null || !offlinePlayer.isOnline())
            return "";
        Player player = offlinePlayer.getPlayer();
        // getPlayer can still return null after the online check, so both are tested.
        if (player == null)
            return "";

        if (params.equalsIgnoreCase("rank")) {
            int rr = arenaManager.getRR(player);
            // The rank is not stored; it is derived from the RR value through Rank.fromPoints and
            // shown as that rank's prefix.
            Rank rank = Rank.fromPoints(rr);
            return rank.getPrefix();
        }

        if (params.equalsIgnoreCase("rr")) {
            return String.valueOf(arenaManager.getRR(player));
        }

        // Looked up once here, after the placeholders that need no arena; null means the player is
        // in no match.
        Arena arena = arenaManager.getArenaByPlayer(player);

        if (params.equalsIgnoreCase("arena")) {
            return arena != null ? arena.getName() : "None";
        }

        if (params.equalsIgnoreCase("agent")) {
            if (arena == null)
                return "None";
            String agent = arena.getAgent(player);
            return (agent != null && !agent.isBlank()) ? agent : "None";
        }

        if (params.equalsIgnoreCase("credits")) {
            return arena != null ? String.valueOf(arena.getBalance(player)) : "0";
        }

        if (params.equalsIgnoreCase("team")) {
            if (arena == null)
                return "NONE";
            String team = arena.getTeam(player);
            return team != null ? team.toUpperCase() : "NONE";
        }

        if (params.equalsIgnoreCase("map")) {
            if (arena == null)
                return "None";
            String activeMap = arena.getActiveMap();
            // With no active map set, the arena name is shown instead.
            return activeMap != null ? activeMap : arena.getName();
        }

        if (params.equalsIgnoreCase("ult_points")) {
            if (arena == null)
                return "0";
            int ultpoint = arena.getUltimatePoints(player);
            // A trailing dot is appended, so 5 points render as "5.".
            return ultpoint + ".";
        }

        if (params.equalsIgnoreCase("kills")) {
            if (arena == null)
                return "0";
            return String.valueOf(arena.getTotalKills(player));
        }

        if (params.equalsIgnoreCase("deaths")) {
            if (arena == null)
                return "0";
            return String.valueOf(arena.getTotalDeaths(player));
        }

        if (params.equalsIgnoreCase("state")) {
            return arena != null ? arena.getGameState().toString() : "MAIN_LOBBY";
        }

        // Slot 0 is the primary weapon and slot 1 the secondary, for both ammo and reserve.
        if (params.equalsIgnoreCase("ammo_primary")) {
            return arena != null ? String.valueOf(arena.getAmmo(player, 0)) : "0";
        }

        if (params.equalsIgnoreCase("reserve_primary")) {
            return arena != null ? String.valueOf(arena.getReserve(player, 0)) : "0";
        }

        if (params.equalsIgnoreCase("ammo_secondary")) {
            return arena != null ? String.valueOf(arena.getAmmo(player, 1)) : "0";
        }

        if (params.equalsIgnoreCase("reserve_secondary")) {
            return arena != null ? String.valueOf(arena.getReserve(player, 1)) : "0";
        }

        if (params.equalsIgnoreCase("vp")) {
            return String.valueOf(arenaManager.getVP(player));
        }

        if (params.equalsIgnoreCase("kd")) {
            if (arena == null)
                return "0.00";
            int k = arena.getTotalKills(player);
            int d = arena.getTotalDeaths(player);
            // With no deaths the raw kill count is returned, so 4 kills and 0 deaths give "4";
            // otherwise the ratio is formatted with two decimals, so 7 kills and 3 deaths give
            // 2.33.
            if (d == 0)
                return String.valueOf(k);
            return String.format("%.2f", (double) k / d);
        }

        if (params.equalsIgnoreCase("ult_points_required")) {
            return arena != null ? String.valueOf(arena.getRequiredUltimatePoints(player)) : "7";
        }

        if (params.equalsIgnoreCase("mode")) {
            if (arena == null)
                return "None";
            String mode = arena.getMapMode();
            // Capitalises only the first letter, turning "SWIFT" or "swift" into "Swift".
            return mode.substring(0, 1).toUpperCase() + mode.substring(1).toLowerCase();
        }

        if (params.equalsIgnoreCase("spike_planted")) {
            if (arena == null)
                return "No";
            return arena.isSpikePlanted() ? "Yes" : "No";
        }

        return null;
    }
}
