package cz.valbenor.hrdaValorant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Holds arenas keyed by map name, a player-to-arena map, and an in-memory cache of ranked points
 * (RR).
 */
public class ArenaManager {

    private final HrdaValorant plugin;
    private final Map<String, Arena> arenas = new HashMap<>();
    private final Map<UUID, Arena> playerArenaMap = new HashMap<>(); 
    private final Map<UUID, Integer> playerRR = new HashMap<>();

    public ArenaManager(HrdaValorant plugin) {
        this.plugin = plugin;
        // RR is loaded before the arenas are built from the config.
        loadPlayerData();
        loadArenasFromConfig();
    }

    public void loadArenasFromConfig() {
        // Rebuilds from the config, and previously held Arena objects are dropped from the map.
        arenas.clear();
        if (plugin.getConfig().contains("maps")) {
            for (String mapName : plugin.getConfig().getConfigurationSection("maps").getKeys(false)) {
                Arena arena = new Arena(plugin, mapName, this);
                // Keys loaded here are lower-cased.
                arenas.put(mapName.toLowerCase(), arena);
            }
        }
    }


    public void loadArenas() {
        loadArenasFromConfig();
    }

    public Arena getArena(String name) { 
        // Arenas are held under the lower-cased name, as loadArenasFromConfig stores them. A map
        // that exists in the config but is not yet held is created here and cached the same way.
        Arena arena = arenas.get(name.toLowerCase());
        if (arena == null && plugin.getConfig().contains("maps." + name)) {
            arena = new Arena(plugin, name, this);
            arenas.put(name.toLowerCase(), arena);
        }
        return arena;
    }

    /**
     * Scans every arena, counting spectators as well as players, rather than reading
     * playerArenaMap.
     */
    public Arena getArenaByPlayer(Player player) {
        for (Arena arena : arenas.values()) {
            if (arena.getPlayers().contains(player.getUniqueId()) || arena.getSpectators().contains(player.getUniqueId())) {
                return arena;
            }
        }
        return null;
    }

    public Map<String, Arena> getArenas() { 
        return arenas; 
    }

    public Location getMainLobbyLocation() {
        // Bukkit returns null when no "lobby" location is set.
        return plugin.getConfig().getLocation("lobby");
    }

    /**
     * The checks run in order: timeout, already in an arena, arena exists, then party. Any failure
     * sends a message and stops.
     */
    public void joinArena(Player player, String arenaName) {
        // 1. Check if player is timed out (ranked leave penalty)
        if (plugin.getTimeoutManager().isTimedOut(player.getUniqueId())) {
            String remaining = plugin.getTimeoutManager().getRemainingTimeFormatted(player.getUniqueId());
            player.sendMessage(plugin.getLanguageManager().getMessage("timeout.cannot-join").replace("{time}", remaining));
            return;
        }

        // 2. Check if player is already in an arena
        Arena current = getArenaByPlayer(player);
        if (current != null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("game.already-in-arena"));
            return;
        }

        // 3. Get the arena
        Arena arena = getArena(arenaName);
        if (arena == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("game.arena-not-found"));
            return;
        }

        // --- PARTY CHECK ---
        Party party = plugin.getPartyManager().getParty(player.getUniqueId());
        
        if (party != null) {
            // Le joueur est dans un groupe !
            joinArenaAsParty(player, arena, party);
            return; // On s'arrête là, la méthode joinArenaAsParty gère tout le reste
        }

        // 4. Add player if NO party (Standard Solo Join)
        if (arena.addPlayer(player)) {
            // The player is recorded only when the arena accepted them.
            playerArenaMap.put(player.getUniqueId(), arena);
        }
    }

    /**
     * Only the leader can bring the whole party in. A member can join alone only after the leader
     * is already in this same arena.
     */
    private void joinArenaAsParty(Player player, Arena arena, Party party) {
        String prefix = "§d§lPARTY §8» ";
        UUID leaderId = party.getLeader();
        
        // 1. VERIFICATIONS DE SECURITE

        // A. On est le chef ?
        if (!party.isLeader(player.getUniqueId())) {
            // On vérifie si on est déjà avec le chef
            Player leader = Bukkit.getPlayer(leaderId);
            // If the leader is offline, leaderArena is null and the member is refused.
            Arena leaderArena = (leader != null) ? getArenaByPlayer(leader) : null;
            
            if (leaderArena != null && leaderArena == arena) {
                // Le chef est déjà dans la partie, on laisse rejoindre au même spot
                if (arena.addPlayer(player)) {
                    playerArenaMap.put(player.getUniqueId(), arena);
                    // Regroups the party so that a late member ends up with the others.
                    arena.groupPartyInLobby(party);
                }
                return;
            }
            
            // Ici, c'est un vrai blocage : le joueur est membre, mais le chef n'est pas encore dans l'arène
            player.sendMessage(plugin.getLanguageManager().getMessage("party.leader-only-join"));
            return;
        }

        // B. Est-ce que tout le monde est dispo ?
        List<Player> members = new ArrayList<>();
        // Every member is checked before anyone is added, so a single offline, busy or timed-out
        // member stops the whole party.
        for (UUID id : party.getMembers()) {
            Player m = Bukkit.getPlayer(id);
            if (m == null || !m.isOnline()) {
                player.sendMessage(plugin.getLanguageManager().getMessage("party.member-offline"));
                return;
            }
            if (getArenaByPlayer(m) != null) {
                player.sendMessage(plugin.getLanguageManager().getMessage("party.member-in-game").replace("{player}", m.getName()));
                return;
            }
            // Vérification timeout
            if (plugin.getTimeoutManager().isTimedOut(id)) {
                player.sendMessage(plugin.getLanguageManager().getMessage("party.member-timed-out").replace("{player}", m.getName()));
                return;
            }
            members.add(m);
        }

        // C. Est-ce que la Map est prête ?
        if (arena.getGameState() != GameState.LOBBY) {
            player.sendMessage(plugin.getLanguageManager().getMessage("game.match-in-progress"));
            return;
        }

        // D. Est-ce qu'il y a la place ?
        int perTeam = arena.getMaxPlayers() / 2;
        if (members.size() > perTeam) {
             player.sendMessage(plugin.getLanguageManager().getMessage("party.too-big-for-team")
                 .replace("{size}", String.valueOf(members.size()))
                 .replace("{max}", String.valueOf(perTeam)));
             return;
        }

        // Free places count players only, not spectators.
        int free = arena.getMaxPlayers() - arena.getPlayers().size();
        if (members.size() > free) {
            player.sendMessage(plugin.getLanguageManager().getMessage("party.lobby-full"));
            return;
        }

        // 2. TOUT EST BON -> JOIN LE LOBBY
        
        for (Player m : members) {
            // Each member is mapped only if their own addPlayer succeeds.
            if (arena.addPlayer(m)) {
                playerArenaMap.put(m.getUniqueId(), arena);
            }
        }

        // 3. GÉRER L'ÉQUIPE
        arena.groupPartyInLobby(party);
    }

    public void leaveArena(Player player) {
        Arena arena = getArenaByPlayer(player);
        if (arena != null) {
            // SI RANKED ET EN JEU -> PÉNALITÉ TIMEOUT
            if ("ranked".equalsIgnoreCase(arena.getMapMode()) && 
                arena.getGameState() != GameState.LOBBY && 
                arena.getGameState() != GameState.ENDING) {
                
                // Applique le timeout
                plugin.getTimeoutManager().applyTimeout(player.getUniqueId(), 15 * 60L);
                // Notification
                player.sendMessage(plugin.getLanguageManager().getMessage("timeout.ranked-leave-penalty"));
            }

            arena.disconnectPlayer(player);
            playerArenaMap.remove(player.getUniqueId());
        }
    }

    public void handlePlayerLeave(Player player) {
        leaveArena(player);
    }

    public void stopAllArenas() {
        for (Arena arena : arenas.values()) {
            arena.terminateGame();
        }
        // Cleared after every arena has been terminated.
        playerArenaMap.clear();
    }
    
    // --- PROGRESSION (RR) ---
    public void loadPlayerData() {
        if (plugin.getConfig().getConfigurationSection("player-data") != null) {
            for (String key : plugin.getConfig().getConfigurationSection("player-data").getKeys(false)) {
                // A key that is not a valid UUID throws IllegalArgumentException, which aborts
                // loading and therefore the constructor.
                UUID uuid = UUID.fromString(key);
                int rr = plugin.getConfig().getInt("player-data." + key + ".rr", 0);
                playerRR.put(uuid, rr);
            }
        }
    }

    public int getRR(Player player) {
        return playerRR.getOrDefault(player.getUniqueId(), 0);
    }

    // On modifie le cache en mémoire ET on sauvegarde dans le fichier config
    // On clamp à 0 pour ne jamais descendre sous le minimum, même avec un amount négatif.
    public void addRR(Player player, int amount) { 
        UUID uuid = player.getUniqueId();
        int currentRR = getRR(player);
        // For example, current 10 with amount -25 gives 0. The message still reports -25, not the
        // -10 actually applied.
        int newRR = Math.max(0, currentRR + amount);

        playerRR.put(uuid, newRR);
        plugin.getConfig().set("player-data." + uuid + ".rr", newRR);
        // Every change writes the whole config file to disk.
        plugin.saveConfig();

        Rank oldRank = Rank.fromPoints(currentRR);
        Rank newRank = Rank.fromPoints(newRR);

        // Only gains get a "+" prefix. Negative amounts already carry "-" from String.valueOf.
        String diffColor = amount >= 0 ? "§a+" : "§c";
        String message = plugin.getLanguageManager().getMessage("ranked.rr-changed")
            .replace("{old}", String.valueOf(currentRR))
            .replace("{diff_color}", diffColor)
            .replace("{amount}", String.valueOf(amount))
            .replace("{new}", String.valueOf(newRR));
        player.sendMessage(message);

        // Notify only when the player actually rose past a rank threshold, not on every RR delta
        // and not on a fall to a lower rank.
        if (newRank.ordinal() > oldRank.ordinal()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("ranked.rank-up")
                .replace("{rank}", newRank.getPrefix()));
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        }
    }

// --- VALORANT POINTS (VP) ---

    public int getVP(Player player) {
        // Unlike RR, VP is not cached and is read from the config on every call.
        return plugin.getConfig().getInt("player-data." + player.getUniqueId() + ".vp", 0);
    }

    public void addVP(Player player, int amount) {
        int current = getVP(player);
        plugin.getConfig().set("player-data." + player.getUniqueId() + ".vp", current + amount);
        plugin.saveConfig();
    }

    public boolean removeVP(Player player, int amount) {
        int current = getVP(player);
        // Spending exactly the balance leaves 0. If there is not enough, nothing is written and
        // false is returned.
        if (current >= amount) {
            plugin.getConfig().set("player-data." + player.getUniqueId() + ".vp", current - amount);
            plugin.saveConfig();
            return true;
        }
        return false;
    }

// --- KNIFE SYSTEM ---

    public int getSelectedKnifeSkin(Player player) {
        // Default is 1
        return plugin.getConfig().getInt("player-data." + player.getUniqueId() + ".selected-knife-skin", 1);
    }

    public void setSelectedKnifeSkin(Player player, int customModelData) {
        plugin.getConfig().set("player-data." + player.getUniqueId() + ".selected-knife-skin", customModelData);
        plugin.saveConfig();
    }

    public List<Integer> getUnlockedKnifeSkins(Player player) {
        List<Integer> list = plugin.getConfig().getIntegerList("player-data." + player.getUniqueId() + ".unlocked-knife-skins");
        // Add base skin by default if it is missing
        if (!list.contains(1)) {
            list.add(1);
        }
        return list;
    }

    public void unlockKnifeSkin(Player player, int customModelData) {
        List<Integer> list = getUnlockedKnifeSkins(player);
        // Unlocking an existing skin writes nothing. A new unlock also stores skin 1 when it was
        // missing.
        if (!list.contains(customModelData)) {
            list.add(customModelData);
            plugin.getConfig().set("player-data." + player.getUniqueId() + ".unlocked-knife-skins", list);
            plugin.saveConfig();
        }
    }
}
