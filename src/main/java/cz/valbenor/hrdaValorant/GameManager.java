/*
 * Runs one round-based team match: players join a map's wait lobby, a countdown sorts them into
 * attackers and defenders, and each round moves through a buy phase, live play and a round end
 * until one side reaches the map's win target. Per-player state such as credits, ammo, ultimate
 * points, saved inventories and agent choice lives in UUID-keyed maps kept here, and
 * clearMatchData wipes the match part of it when a match ends, is cancelled or reset. Repeating
 * Bukkit tasks drive the start countdown, buy phase, round clock and teammate visibility, and all
 * of them read and change the shared gameState and spikePlanted fields. The SpikeListener and
 * UltimateListener setters must be called before a round starts or ends, because startNewRound and
 * handleRoundEnd call into both. Map spawns, plant sites, barriers, modes and player RR are read
 * from and written to the plugin config.
 */
package cz.valbenor.hrdaValorant;

import cz.valbenor.hrdaValorant.listeners.SpikeListener;
import cz.valbenor.hrdaValorant.listeners.UltimateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Team;

/**
 * All state sits in plain unsynchronized collections; the tasks scheduled here use runTaskTimer
 * and runTaskLater, which run on the server main thread, so they share these fields with event
 * callers without locking.
 */
public class GameManager {
    private final HrdaValorant plugin;
    /**
     * Moves LOBBY to BUY_PHASE in startNewRound, to LIVE when the buy timer reaches zero, to
     * ROUND_END in handleRoundEnd, and returns to LOBBY only through clearMatchData.
     */
    private GameState gameState = GameState.LOBBY;
    /**
     * Config key under "maps." used for spawns, plant sites, barriers and mode; addPlayer sets it
     * on every join that passes the wait-lobby and state checks, so the last map named is the one
     * used, and clearMatchData sets it back to null.
     */
    private String activeMap;
    private SpikeListener spikeListener;
    private UltimateListener ultimateListener;
    private BossBar roundBossBar;
    private Location isoUltArenaIso;
    private Location isoUltArenaEnemy;
    private final Map<UUID, Location> preUltLocations = new HashMap<>();
    private final Map<UUID, UUID> activeDuels = new HashMap<>();

    /**
     * Ranked rating per player, filled by loadPlayerData and written back to
     * "player-data.<uuid>.rr" on every addRR; clearMatchData leaves it alone, so ratings carry
     * over between matches.
     */
    private final Map<UUID, Integer> playerRR = new HashMap<>();

    /**
     * Participants in join order; addPlayer checks contains before adding, and the round, message
     * and scoreboard loops all walk this list.
     */
    private final List<UUID> players = new ArrayList<>();
    private final List<UUID> attackers = new ArrayList<>();
    private final List<UUID> defenders = new ArrayList<>();
    /**
     * Refilled from the full rosters at each round start and shrunk by deaths and leaves;
     * checkRoundEnd treats an empty list as that side being wiped out.
     */
    private final List<UUID> aliveAttackers = new ArrayList<>();
    private final List<UUID> aliveDefenders = new ArrayList<>();

    /**
     * Kills per killer in the current round, used by addKill to spot an ace; handleRoundEnd clears
     * it.
     */
    private final Map<UUID, Integer> killsThisRound = new HashMap<>();

    public void setSpikeListener(SpikeListener spikeListener) {
        this.spikeListener = spikeListener;
    }

    public void setUltimateListener(UltimateListener ultimateListener) {
        this.ultimateListener = ultimateListener;
    }

    /**
     * Time in milliseconds of each player's last accepted shot, read and written by
     * canShootCustom.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Loaded-magazine counts; slot 0 maps to the primary maps and any other slot to the secondary
     * ones, as getAmmo and setAmmo decide.
     */
    private final Map<UUID, Integer> primaryAmmo = new HashMap<>();
    private final Map<UUID, Integer> secondaryAmmo = new HashMap<>();
    private final Map<UUID, Integer> primaryReserve = new HashMap<>();
    private final Map<UUID, Integer> secondaryReserve = new HashMap<>();

    /**
     * Credits per player; a missing key reads as 800 through getBalance, so clearing the map puts
     * everyone back at 800.
     */
    private final Map<UUID, Integer> balance = new HashMap<>();
    /**
     * Chosen agent per player, shown on the sidebar; clearMatchData does not clear it, so a choice
     * survives into the next match.
     */
    private final Map<UUID, String> selectedAgents = new HashMap<>();
    private final Set<UUID> reloadingPlayers = new HashSet<>();

    private BukkitTask roundTimerTask;
    /**
     * Seconds left on the round clock, counted down once per second by the task startRoundTimer
     * creates.
     */
    private int roundTimeRemaining;
    /**
     * True from planting until defuse or round end; while set, the round clock stops and
     * checkRoundEnd does not let defenders win by wiping out the attackers.
     */
    private boolean spikePlanted = false;

    /**
     * Ultimate charge per player, capped at 5 by addUltimatePoint; swapSides clears it at
     * halftime.
     */
    public final Map<UUID, Integer> ultimatePoints = new HashMap<>();

    /**
     * Inventory and armour captured by savePlayerInventory before joining or spectating, held
     * until restorePlayerInventory takes them out again.
     */
    private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();
    private final Map<UUID, ItemStack[]> savedArmor = new HashMap<>();

    /**
     * Barrier boxes per map name as corner pairs, rebuilt from config by loadAllBarriers and
     * filled or emptied by setBarriers.
     */
    private final Map<String, List<Location[]>> mapBarriers = new HashMap<>();
    private final List<UUID> spectators = new ArrayList<>();
    public List<UUID> getSpectators() { return spectators; }

    /**
     * Rounds won by whichever side is attacking now; swapSides swaps the two scores along with the
     * rosters, so each score stays with its players.
     */
    private int attackerScore = 0;
    private int defenderScore = 0;
    /**
     * Buy-phase seconds left, counted down by the task from startBuyPhaseTimer.
     */
    private int timerSeconds;

    private Location plantA;
    private Location plantB;
    private Location plantC;
    private Location lobbyLocation;

    /**
     * Block where the spike was placed, set through setActiveSpikeLocation; a value here while
     * spikePlanted is false is how checkRoundEnd recognises a defused spike.
     */
    private Location activeSpikeLocation = null;
    private Location attackerSpawn;
    private Location defenderSpawn;
    /**
     * Non-null only while the pre-match countdown runs; startMatchCountdown and isStarting both
     * use it as the running flag.
     */
    private BukkitTask startCountdownTask;
    private int countdownSeconds = 30;

    /**
     * Item names bought per player this round, filled by recordPurchase and emptied by
     * clearRoundPurchases at round end.
     */
    public final Map<UUID, List<String>> currentRoundPurchases = new HashMap<>();

    /**
     * A single boss bar is created here and reused every round, and the two coloured
     * main-scoreboard teams are registered at once, so startNewRound can look them up by name.
     */
    public GameManager(HrdaValorant plugin) {
        this.plugin = plugin;
        this.roundBossBar = Bukkit.createBossBar("§fRound Time", BarColor.WHITE, BarStyle.SOLID);
        setupMinecraftTeams();
    }

    public GameState getGameState() { return gameState; }
    public void setGameState(GameState state) { this.gameState = state; }
    public List<UUID> getPlayers() { return players; }
    public String getActiveMap() { return activeMap; }
    public Location getPlantA() { return plantA; }
    public Location getPlantB() { return plantB; }
    public Location getPlantC() { return plantC; }

    /**
     * Calling this with no timer running only hides and empties the bar, because the task
     * reference is set to null after cancelling.
     */
    public void stopRoundTimer() {
        if (roundTimerTask != null) {
            roundTimerTask.cancel();
            roundTimerTask = null;
        }
        if (roundBossBar != null) {
            roundBossBar.setVisible(false);
            roundBossBar.removeAll();
        }
    }

    /**
     * Undoes match changes for one player: skin, personal scoreboard, game mode, items, position,
     * looping sounds, glow and team-coloured names; it does not remove the player from any list.
     */
    private void resetPlayerToLobby(Player p) {
        plugin.getSkinManager().removeSkin(p);

        // Going back to the main scoreboard drops the personal board that updateScoreboard built,
        // so the next updateScoreboard call creates a fresh one.
        p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());

        p.setGameMode(GameMode.ADVENTURE);
        // The inventory is emptied first so that a player with no saved copy ends with nothing,
        // not with match gear.
        p.getInventory().clear();
        restorePlayerInventory(p);

        // With no lobby set in config the player stays where they are.
        if (lobbyLocation != null) {
            p.teleport(lobbyLocation);
        }

        // Stops the two custom spike and defuse sounds by their resource names.
        p.stopSound("minecraft:hrdavalorant.spike");
        p.stopSound("minecraft:hrdavalorant.defuse");

        p.removePotionEffect(PotionEffectType.GLOWING);
        p.setDisplayName(p.getName());
        p.setPlayerListName(p.getName());
        p.setCustomName(p.getName());
        p.setCustomNameVisible(true);

    }

    /**
     * Resets scores, rosters, alive lists, credits, ult points and ammo and returns the state to
     * LOBBY; spectators, saved inventories, agents, RR, shot cooldowns, reloading flags and
     * purchases are left as they are.
     */
    private void clearMatchData() {
        this.attackerScore = 0;
        this.defenderScore = 0;
        this.killsThisRound.clear();
        this.balance.clear();
        this.players.clear();
        this.attackers.clear();
        this.defenders.clear();
        this.aliveAttackers.clear();
        this.aliveDefenders.clear();
        this.ultimatePoints.clear();
        this.primaryAmmo.clear();
        this.secondaryAmmo.clear();
        this.primaryReserve.clear();
        this.secondaryReserve.clear();

        this.gameState = GameState.LOBBY;
        this.spikePlanted = false;
        this.activeMap = null;
    }

    /**
     * Checks run in order: the map must have a "waitlobby" location, the game must be in LOBBY,
     * and the lobby must have room; a player already in the list skips the join steps but still
     * gets a scoreboard refresh.
     */
    public void addPlayer(Player player, String mapName) {
        Location waitLoc = getMapLocation(mapName, "waitlobby");
        if (waitLoc == null) {
            player.sendMessage(ChatColor.RED + "Map not found!");
            return;
        }

        if (gameState != GameState.LOBBY) {
            player.sendMessage(plugin.getLanguageManager().getMessage("game.match-in-progress"));
            return;
        }

        // Set before the capacity check, so even a rejected join switches the active map.
        this.activeMap = mapName;

        int currentMax = getMaxPlayers(mapName);
        int currentMin = getMinPlayers(mapName);

        // With a max of 10 and 10 players already in, the eleventh gets the lobby-full message
        // with {map} and {max} filled in.
        if (players.size() >= currentMax) {
            player.sendMessage(plugin.getLanguageManager().getMessage("game.lobby-full")
                    .replace("{map}", mapName)
                    .replace("{max}", String.valueOf(currentMax)));
            return;
        }

        if (!players.contains(player.getUniqueId())) {

            // Saved before the UUID is added so the later restore on leave or match end gives back
            // the player's own items.
            savePlayerInventory(player);

            players.add(player.getUniqueId());
            player.teleport(waitLoc);

            // The config value is lowercased into the sound path, so "Lobby" or the default both
            // give "minecraft:hrdavalorant.lobby", the sound startNewRound stops.
            String musicName = plugin.getConfig().getString("lobby_music", "lobby");
            String soundPath = "minecraft:hrdavalorant." + musicName.toLowerCase();

            player.playSound(player.getLocation(), soundPath, 0.2f, 1.0f);

            // The agent picker opens 3 ticks later, after the teleport above has gone through.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                new AgentGUI().openAgentPicker(player);
            }, 3L);

            // The countdown starts on the join that reaches the minimum, and only once, since a
            // running countdown leaves startCountdownTask non-null.
            if (gameState == GameState.LOBBY && players.size() >= currentMin && startCountdownTask == null) {
                startMatchCountdown(mapName);
            }
        }

        updateScoreboard(player);
    }
    /**
     * Stores contents and armour under the player's UUID and then empties both, so
     * restorePlayerInventory can give them back later.
     */
    public void savePlayerInventory(Player p) {
        // A copy saved earlier and not yet restored (spectating twice, or spectating and then
        // joining) is kept, since the inventory now is the emptied one.
        savedInventories.putIfAbsent(p.getUniqueId(), p.getInventory().getContents());
        savedArmor.putIfAbsent(p.getUniqueId(), p.getInventory().getArmorContents());

        p.getInventory().clear();
        p.getInventory().setArmorContents(null);
    }

    /**
     * Each stored copy is taken out with remove, so a second call without a new save clears the
     * inventory and armour instead of restoring again.
     */
    public void restorePlayerInventory(Player p) {
        if (savedInventories.containsKey(p.getUniqueId())) {

            p.getInventory().setContents(savedInventories.remove(p.getUniqueId()));
        } else {

            p.getInventory().clear();
        }

        if (savedArmor.containsKey(p.getUniqueId())) {
            p.getInventory().setArmorContents(savedArmor.remove(p.getUniqueId()));
        } else {
            p.getInventory().setArmorContents(null);
        }

        // Pushes the changed inventory to the client.
        p.updateInventory();
    }

    /**
     * Puts a viewer in the map's wait lobby in spectator mode; it does not check the game state,
     * and the spectator gets chat, action bar, boss bar and sidebar updates through the loops that
     * include the spectators list.
     */
    public void addSpectator(Player player, String mapName) {
        Location waitLoc = getMapLocation(mapName, "waitlobby");
        if (waitLoc == null) {
            player.sendMessage(ChatColor.RED + "Map not found!");
            return;
        }

        savePlayerInventory(player);

        spectators.add(player.getUniqueId());

        player.setGameMode(GameMode.SPECTATOR);

        player.teleport(waitLoc);

        updateScoreboard(player);

        // The bar is only joined while visible, that is while a round clock runs; startRoundTimer
        // adds all spectators again at every round start.
        if (roundBossBar != null && roundBossBar.isVisible()) {
            roundBossBar.addPlayer(player);
        }

        player.sendMessage("§aNyní sleduješ hru v aréně " + mapName + ".");
    }

    /**
     * Per-map value first, then "global.min-players", then 4; with neither key set a map needs 4
     * players to start the countdown.
     */
    public int getMinPlayers(String mapName) {
        return plugin.getConfig().getInt("maps." + mapName + ".min-players",
                plugin.getConfig().getInt("global.min-players", 4));
    }

    /**
     * Same lookup order for the cap, ending at 10 when neither config key exists.
     */
    public int getMaxPlayers(String mapName) {
        return plugin.getConfig().getInt("maps." + mapName + ".max-players",
                plugin.getConfig().getInt("global.max-players", 10));
    }

    /**
     * Writes under the name exactly as given, while getMapMode and setMapMode first resolve the
     * stored casing through getRealMapName.
     */
    public void setMinPlayers(String mapName, int amount) {
        plugin.getConfig().set("maps." + mapName + ".min-players", amount);
        plugin.saveConfig();
    }

    public void setMaxPlayers(String mapName, int amount) {
        plugin.getConfig().set("maps." + mapName + ".max-players", amount);
        plugin.saveConfig();
    }

    /**
     * Resolves the map name without regard to case, then falls back to "normal" when no mode is
     * set.
     */
    public String getMapMode(String mapName) {
        String realName = getRealMapName(mapName);
        return plugin.getConfig().getString("maps." + realName + ".mode", "normal");
    }
    public void setMapMode(String mapName, String mode) {
        String realName = getRealMapName(mapName);
        plugin.getConfig().set("maps." + realName + ".mode", mode.toLowerCase());
        plugin.saveConfig();
    }

    /**
     * "swift" needs 5 round wins; every other mode, "normal" and "ranked" included, needs 13.
     */
    public int getRoundsToWin(String mapName) {

        return getMapMode(mapName).equalsIgnoreCase("swift") ? 5 : 13;
    }

    /**
     * Total rounds played at which sides swap: 4 in swift, 12 otherwise, one less than the win
     * target.
     */
    public int getRoundToSwap(String mapName) {
        return getMapMode(mapName).equalsIgnoreCase("swift") ? 4 : 12;
    }

    /**
     * Reads each key under "player-data" as a UUID; UUID.fromString throws
     * IllegalArgumentException on a key that is not a UUID.
     */
    public void loadPlayerData() {
        if (plugin.getConfig().getConfigurationSection("player-data") != null) {
            for (String key : plugin.getConfig().getConfigurationSection("player-data").getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                int rr = plugin.getConfig().getInt("player-data." + key + ".rr", 0);
                playerRR.put(uuid, rr);
            }
        }
    }

    public int getRR(Player player) {
        return playerRR.getOrDefault(player.getUniqueId(), 0);
    }

    /**
     * Applies a change, clamps the result at zero, saves it to config at once and tells the
     * player; for example 10 RR with a change of -15 becomes 0 while the message still shows -15.
     */
    public void addRR(Player player, int amount) {
        UUID uuid = player.getUniqueId();
        int currentRR = getRR(player);

        int newRR = Math.max(0, currentRR + amount);
        playerRR.put(uuid, newRR);

        plugin.getConfig().set("player-data." + uuid + ".rr", newRR);
        plugin.saveConfig();

        Rank oldRank = Rank.fromPoints(currentRR);
        Rank newRank = Rank.fromPoints(newRR);

        // Only gains get a "+" added, since a negative amount already prints with its minus sign.
        String diffColor = amount >= 0 ? "§a+" : "§c";
        String message = plugin.getLanguageManager().getMessage("ranked.rr-changed")
                .replace("{old}", String.valueOf(currentRR))
                .replace("{diff_color}", diffColor)
                .replace("{amount}", String.valueOf(amount))
                .replace("{new}", String.valueOf(newRR));

        player.sendMessage(message);

        // The rank-up line is sent only when the rank bracket rises.
        if (newRank.ordinal() > oldRank.ordinal()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("ranked.rank-up")
                    .replace("{rank}", newRank.getPrefix()));
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
        }
    }

    /**
     * Any team name other than "attackers", in any case, puts the player with the defenders; the
     * UUID is removed from the other list so one player sits on one side.
     */
    public void joinTeam(Player player, String teamName) {
        UUID uuid = player.getUniqueId();

        if (teamName.equalsIgnoreCase("attackers")) {
            attackers.add(uuid);
            defenders.remove(uuid);
        } else {
            defenders.add(uuid);
            attackers.remove(uuid);
        }

        player.sendMessage(plugin.getLanguageManager().getMessage("team.joined").replace("{team}", teamName.toUpperCase()));
        updateScoreboard(player);
    }

    /**
     * Looks up the teams before registering them, since registerNewTeam throws when a team of that
     * name already exists, which happens when a new GameManager starts on the same main
     * scoreboard.
     */
    private void setupMinecraftTeams() {
        org.bukkit.scoreboard.Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();

        Team mcAttackers = sb.getTeam("val_attackers");
        if (mcAttackers == null) mcAttackers = sb.registerNewTeam("val_attackers");

        Team mcDefenders = sb.getTeam("val_defenders");
        if (mcDefenders == null) mcDefenders = sb.registerNewTeam("val_defenders");

        mcAttackers.setColor(ChatColor.RED);
        mcDefenders.setColor(ChatColor.AQUA);

        mcAttackers.setAllowFriendlyFire(false);
        mcDefenders.setAllowFriendlyFire(false);
    }

    /**
     * Ticks every 20 ticks from tick 0, so once per second, and cancels itself if the player count
     * drops below the map minimum at any tick.
     */
    private void startMatchCountdown(String mapName) {
        if (startCountdownTask != null) return;

        countdownSeconds = 30;

        this.startCountdownTask = new BukkitRunnable() {
            @Override
            public void run() {

                if (players.size() < getMinPlayers(mapName)) {

                    sendMessageToGame(plugin.getLanguageManager().getMessage("game.start-cancelled"));
                    startCountdownTask = null;
                    cancel();
                    return;
                }

                // The task field is cleared before startNewRound so isStarting reports false once
                // the match has begun.
                if (countdownSeconds <= 0) {
                    autoBalanceTeams();
                    startCountdownTask = null;
                    startNewRound();
                    cancel();
                    return;
                }

                // With a start of 30 this announces 30, 25, 20, 15, 10, 5, 4, 3, 2 and 1.
                if (countdownSeconds % 5 == 0 || countdownSeconds <= 5) {

                    sendMessageToGame(plugin.getLanguageManager().getMessage("game.match-starts-in")
                            .replace("{seconds}", String.valueOf(countdownSeconds)));
                }

                countdownSeconds--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Only players without a side are placed, each onto the smaller side with ties going to
     * attackers; three unassigned players with both sides empty become attacker, defender,
     * attacker.
     */
    private void autoBalanceTeams() {
        for (UUID uuid : players) {
            if (!attackers.contains(uuid) && !defenders.contains(uuid)) {
                if (attackers.size() <= defenders.size()) {
                    attackers.add(uuid);
                } else {
                    defenders.add(uuid);
                }
            }
        }
    }

    /**
     * Dyes a leather helmet red or sky blue by team name and makes it unbreakable; any other team
     * name gets an undyed helmet with no display name.
     */
    private void giveTeamHelmet(Player p, String team) {
        ItemStack helmet = new ItemStack(Material.LEATHER_HELMET);
        org.bukkit.inventory.meta.LeatherArmorMeta meta = (org.bukkit.inventory.meta.LeatherArmorMeta) helmet.getItemMeta();
        if (meta != null) {
            if (team.equalsIgnoreCase("ATTACKERS")) {
                meta.setColor(Color.fromRGB(255, 0, 0));
                meta.setDisplayName(plugin.getLanguageManager().getMessage("item.helmet.attackers"));

            } else if (team.equalsIgnoreCase("DEFENDERS")) {
                meta.setColor(Color.fromRGB(0, 191, 255));
                meta.setDisplayName(plugin.getLanguageManager().getMessage("item.helmet.defenders"));

            }
            meta.setUnbreakable(true);
            helmet.setItemMeta(meta);
        }
        p.getInventory().setHelmet(helmet);
    }

    /**
     * Prepares every player for a new round and starts it: resets team entries and names, health,
     * weapons, shop item and helmet, refills the alive lists, hands out the spike, teleports to
     * spawns, raises barriers, and starts the buy, round and visibility timers.
     */
    public void startNewRound() {

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.stopSound("minecraft:hrdavalorant.lobby");
        }

        // A lone player ends the match; endMatchAndCleanup empties the players list, so the
        // isEmpty check below then returns.
        if (players.size() == 1) {
            endMatchAndCleanup("none");
        }
        if (players.isEmpty()) return;

        // Removes the block of a spike that stayed in place from the last round.
        if (this.activeSpikeLocation != null) {
            this.activeSpikeLocation.getBlock().setType(Material.AIR);
            this.activeSpikeLocation = null;
        }
        this.spikePlanted = false;
        this.gameState = GameState.BUY_PHASE;

        // Entries on the coloured main-scoreboard teams are redone every round because swapSides
        // can move a player to the other side.
        org.bukkit.scoreboard.Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        Team mcAttackers = sb.getTeam("val_attackers");
        Team mcDefenders = sb.getTeam("val_defenders");

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) continue;

            // Dead players are respawned first so the health reset and teleport below act on a
            // live player.
            if (p.isDead()) p.spigot().respawn();

            if (mcAttackers != null && mcDefenders != null) {
                mcAttackers.removeEntry(p.getName());
                mcDefenders.removeEntry(p.getName());

                String playerTeam = getTeam(p);

                if (playerTeam.equalsIgnoreCase("ATTACKERS")) {
                    mcAttackers.addEntry(p.getName());
                    p.setDisplayName(plugin.getLanguageManager().getMessage("team.display.attacker").replace("{name}", p.getName()));
                    p.setPlayerListName("§c" + p.getName());
                } else if (playerTeam.equalsIgnoreCase("DEFENDERS")) {
                    mcDefenders.addEntry(p.getName());
                    p.setDisplayName(plugin.getLanguageManager().getMessage("team.display.defender").replace("{name}", p.getName()));
                    p.setPlayerListName("§b" + p.getName());
                }
            }

            p.setGameMode(GameMode.SURVIVAL);
            p.setAllowFlight(false);
            p.setFlying(false);
            p.setHealth(20.0);
            p.setFoodLevel(20);
            p.setSaturation(20.0f);
            p.setFireTicks(0);

            // Any of these hoes or shovels counts as a weapon kept from the last round.
            boolean hasWeapon = p.getInventory().contains(Material.IRON_HOE) ||
                    p.getInventory().contains(Material.GOLDEN_HOE) ||
                    p.getInventory().contains(Material.STONE_HOE) ||
                    p.getInventory().contains(Material.WOODEN_HOE) ||
                    p.getInventory().contains(Material.NETHERITE_HOE) ||
                    p.getInventory().contains(Material.GOLDEN_SHOVEL) ||
                    p.getInventory().contains(Material.DIAMOND_SHOVEL);

            // Without a kept weapon the whole inventory is cleared and a Classic goes into slot 1
            // with custom model data 1, loaded with 12 rounds and 36 in reserve.
            if (!hasWeapon) {
                p.getInventory().clear();
                ItemStack classic = new ItemStack(Material.IRON_HOE);
                ItemMeta cm = classic.getItemMeta();
                if (cm != null) {
                    cm.setDisplayName("§f§lClassic");
                    cm.setCustomModelData(1);
                    classic.setItemMeta(cm);
                }
                p.getInventory().setItem(1, classic);

                giveAmmoForWeapon(p, "Classic");
            } else {

                // A kept weapon is reloaded to full through its display name.
                checkAndRefillAmmo(p);
            }

            ItemStack shopItem = new ItemStack(Material.EMERALD);
            ItemMeta shopMeta = shopItem.getItemMeta();
            if (shopMeta != null) {
                shopMeta.setDisplayName(plugin.getLanguageManager().getMessage("shop.item-name"));
                shopItem.setItemMeta(shopMeta);
            }

            // The shop item is put back in slot 8 every round.
            p.getInventory().setItem(8, shopItem);

            String teamForHelmet = getTeam(p);
            if (teamForHelmet.equalsIgnoreCase("attackers")) {
                giveTeamHelmet(p, "ATTACKERS");
                // A spike kept by a surviving carrier is taken back; giveSpikeRandomly hands out
                // the round's one spike.
                p.getInventory().remove(Material.TINTED_GLASS);
            } else if (teamForHelmet.equalsIgnoreCase("defenders")) {
                giveTeamHelmet(p, "DEFENDERS");
                p.getInventory().remove(Material.TINTED_GLASS);
            }
        }

        // Everyone on a roster starts the round alive, whether or not they are online.
        this.aliveAttackers.clear();
        this.aliveAttackers.addAll(this.attackers);
        this.aliveDefenders.clear();
        this.aliveDefenders.addAll(this.defenders);

        // Dropped spikes from the last round are removed before a new one is handed out.
        this.spikeListener.clearDroppedSpikes();

        giveSpikeRandomly();

        // Teleport happens before the barriers go up so players stand inside their spawn area when
        // it is sealed.
        teleportTeamsToSpawns();

        setBarriers(true);

        startBuyPhaseTimer();
        // The round clock starts together with the buy phase, so its 140 seconds include the
        // 30-second buy phase.
        startRoundTimer();
        startGlowTask();
    }

    public boolean isStarting() {
        return startCountdownTask != null;
    }

    /**
     * Counts down once per second from 30, showing the seconds on the action bar to players and
     * spectators; the tick that finds zero, about 30 seconds in, sets LIVE, removes the barriers
     * and announces the fight.
     */
    private void startBuyPhaseTimer() {
        this.timerSeconds = 30;
        new BukkitRunnable() {
            @Override
            public void run() {
                // A match cancelled or ended during the buy phase stops this task.
                if (gameState != GameState.BUY_PHASE) { cancel(); return; }
                if (timerSeconds > 0) {
                    // Copied so the players list itself is not changed when spectators are added
                    // for this loop.
                    List<UUID> allViewers = new ArrayList<>(players);
                    allViewers.addAll(spectators);
                    for (UUID u : allViewers) {
                        Player p = Bukkit.getPlayer(u);
                        if (p != null) {

                            p.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR,
                                    net.md_5.bungee.api.chat.TextComponent.fromLegacyText(plugin.getLanguageManager()
                                            .getMessage("game.buy-phase")
                                            .replace("{seconds}", String.valueOf(timerSeconds))));
                            updateScoreboard(p);
                        }
                    }
                    timerSeconds--;
                } else {
                    gameState = GameState.LIVE;
                    setBarriers(false);
                    sendMessageToGame(plugin.getLanguageManager().getMessage("game.fight"));
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    public void recordPurchase(Player p, String itemName) {

        currentRoundPurchases.computeIfAbsent(p.getUniqueId(), k -> new ArrayList<>()).add(itemName);
    }

    /**
     * Matching is exact and case-sensitive, as List.contains uses equals; a player with no
     * purchases gets an empty list.
     */
    public boolean hasPurchasedThisRound(Player p, String itemName) {
        return currentRoundPurchases.getOrDefault(p.getUniqueId(), new ArrayList<>()).contains(itemName);
    }

    public void clearRoundPurchases() {
        currentRoundPurchases.clear();
    }

    /**
     * The victim is taken off both alive lists, since only one holds them, and turned into a
     * spectator before the round-end check runs.
     */
    public void handlePlayerDeath(Player victim) {
        this.aliveAttackers.remove(victim.getUniqueId());
        this.aliveDefenders.remove(victim.getUniqueId());

        victim.setGameMode(GameMode.SPECTATOR);
        victim.sendMessage(plugin.getLanguageManager().getMessage("game.death-msg"));
        victim.getLocation().getWorld().spawnParticle(Particle.SOUL, victim.getLocation().add(0, 1, 0), 20, 0.2, 0.5, 0.2, 0.05);
        checkRoundEnd();
    }

    /**
     * Every item with meta sends its display name to giveAmmoForWeapon, so recognised weapons get
     * full magazines and reserves and other items change nothing.
     */
    public void checkAndRefillAmmo(Player p) {
        for (ItemStack item : p.getInventory().getContents()) {
            if (item == null || !item.hasItemMeta()) continue;
            giveAmmoForWeapon(p, item.getItemMeta().getDisplayName());
        }
    }

    /**
     * Decides a live round from the alive lists: attackers all dead with no spike planted gives
     * defenders the round, and defenders all dead gives attackers the round even with the spike
     * planted; with the spike planted and all attackers dead, no branch fires and the round goes
     * on.
     */
    public void checkRoundEnd() {
        if (gameState != GameState.LIVE) return;
        // A spike placed this round and no longer planted was defused: defuseSpike gives the
        // round to the defenders.
        if (!spikePlanted && activeSpikeLocation != null) return;

        if (aliveAttackers.isEmpty() && !spikePlanted) {
            stopRoundTimer();
            handleRoundEnd("defenders");
        } else if (aliveDefenders.isEmpty()) {
            stopRoundTimer();
            handleRoundEnd("attackers");
        }
    }

    /**
     * Ends one round: clears per-round state, removes two named ultimate items and plant-site
     * blocks, scores the winner, pays everyone, shows any special title, and five seconds later
     * ends the match, swaps sides or starts the next round.
     */
    public void handleRoundEnd(String winner) {
        this.spikePlanted = false;
        // A second call in the same round returns here, as when the round clock and a delayed
        // defuse both end the round.
        if (gameState == GameState.ROUND_END) return;

        spikeListener.clearDroppedSpikes();

        killsThisRound.clear();

        // Clears two per-round sets held by the UltimateListener.
        ultimateListener.cloveUltReady.clear();
        ultimateListener.cloveInExtraLife.clear();


        clearRoundPurchases();

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {

                // Slot 3 is checked for the two ultimate items named below, which are removed so
                // they do not carry into the next round.
                ItemStack ultimateItem = p.getInventory().getItem(3);

                if (ultimateItem != null && ultimateItem.hasItemMeta() && ultimateItem.getItemMeta().hasDisplayName()) {

                    String name = ultimateItem.getItemMeta().getDisplayName();
                    if (name.contains("TOUR DE FORCE") || name.contains("SHOWSTOPPER")) {
                        p.getInventory().setItem(3, null);
                    }
                }

            }
        }

        // Plant sites are read from config, not from the cached fields, and the block one above
        // each site is cleared.
        Location pA = getMapLocation(activeMap, "planta");
        Location pB = getMapLocation(activeMap, "plantb");
        Location pC = getMapLocation(activeMap, "plantc");

        if (pA != null) pA.clone().add(0, 1, 0).getBlock().setType(Material.AIR);
        if (pB != null) pB.clone().add(0, 1, 0).getBlock().setType(Material.AIR);
        if (pC != null) pC.clone().add(0, 1, 0).getBlock().setType(Material.AIR);

        this.gameState = GameState.ROUND_END;

        // Any winner string other than "attackers", in any case, scores for the defenders.
        if (winner.equalsIgnoreCase("attackers")) {
            attackerScore++;
        }

        else {
            defenderScore++;
        }

        String winnerName = winner.equalsIgnoreCase("attackers")
                ? plugin.getLanguageManager().getMessage("team.attackers-color")
                : plugin.getLanguageManager().getMessage("team.defenders-color");

        sendMessageToGame(plugin.getLanguageManager().getMessage("game.round-winner").replace("{winner}", winnerName));

        // Winners get 3000 and everyone else 2100, both capped at 9000 by addMoney; a player with
        // no side never matches the winner and gets 2100.
        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) {
                continue;
            }
            if (getTeam(p).equalsIgnoreCase(winner)) {
                addMoney(p, 3000);
            } else {
                addMoney(p, 2100);
            }
        }

        // With a win target of 13: at 12-12 the overtime title shows, at 12 for one side only the
        // match-point title, and at 11 total rounds the last-round-of-half title, since the swap
        // comes at 12; a finished match shows none.
        int totalRounds = attackerScore + defenderScore;
        String specialTitle = null;
        String specialSubtitle = "";

        int winTarget = getRoundsToWin(this.activeMap);
        int swapTarget = getRoundToSwap(this.activeMap);

        if (attackerScore >= winTarget || defenderScore >= winTarget) {

            specialTitle = null;
        }

        else if (attackerScore == winTarget - 1 && defenderScore == winTarget - 1) {
            specialTitle = plugin.getLanguageManager().getMessage("game.overtime-title");
            specialSubtitle = plugin.getLanguageManager().getMessage("game.overtime-subtitle");
            for (UUID uuid : players) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) p.playSound(p.getLocation(), "minecraft:hrdavalorant.endgame", 1.0f, 1.0f);
            }

        }

        else if (attackerScore == winTarget - 1 || defenderScore == winTarget - 1) {

            specialTitle = plugin.getLanguageManager().getMessage("game.matchpoint-title");
            String leadingTeam = (attackerScore == winTarget - 1)
                    ? plugin.getLanguageManager().getMessage("team.attackers-color")
                    : plugin.getLanguageManager().getMessage("team.defenders-color");
            specialSubtitle = plugin.getLanguageManager().getMessage("game.matchpoint-subtitle")
                    .replace("{leading_team}", leadingTeam);

            for (UUID uuid : players) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) p.playSound(p.getLocation(), "minecraft:hrdavalorant.match_point", 1.0f, 1.0f);
            }

        }

        else if (totalRounds == swapTarget - 1) {
            specialTitle = plugin.getLanguageManager().getMessage("game.last-round-half-title");
            specialSubtitle = plugin.getLanguageManager().getMessage("game.last-round-half-subtitle");
            for (UUID uuid : players) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) p.playSound(p.getLocation(), "minecraft:hrdavalorant.last_round", 1.0f, 1.0f);
            }
        }

        if (specialTitle != null) {
            for (UUID uuid : players) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) {
                    p.sendTitle(specialTitle, specialSubtitle, 10, 60, 20);
                    p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                }
            }
        }

        // Runs 100 ticks, five seconds, after the round ends so the titles can be read before the
        // next step.
        new BukkitRunnable() {
            @Override
            public void run() {
                int winTarget = getRoundsToWin(activeMap);
                int swapTarget = getRoundToSwap(activeMap);
                String currentMode = getMapMode(activeMap);

                if (attackerScore >= winTarget) {
                    // In ranked mode each online player gets +25 RR on the winning side and -15
                    // otherwise.
                    if (currentMode.equalsIgnoreCase("ranked")) {
                        for (UUID uuid : players) {
                            Player p = Bukkit.getPlayer(uuid);
                            if (p != null) {
                                addRR(p, getTeam(p).equalsIgnoreCase("ATTACKERS") ? 25 : -15);
                            }
                        }
                    }
                    cleanUpMatchVisuals();
                    endMatchAndCleanup("ATTACKERS");

                } else if (defenderScore >= winTarget) {
                    if (currentMode.equalsIgnoreCase("ranked")) {
                        for (UUID uuid : players) {
                            Player p = Bukkit.getPlayer(uuid);
                            if (p != null) {
                                addRR(p, getTeam(p).equalsIgnoreCase("DEFENDERS") ? 25 : -15);
                            }
                        }
                    }
                    cleanUpMatchVisuals();
                    endMatchAndCleanup("DEFENDERS");

                } else if (attackerScore + defenderScore == swapTarget) {
                    swapSides();

                    refreshAllPlayerGlowVisuals();

                } else {
                    startNewRound();
                }
            }
        }.runTaskLater(plugin, 100L);
    }

    /**
     * Returns the config key with its stored casing, or the input unchanged when no key matches.
     */
    public String getRealMapName(String input) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("maps");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (key.equalsIgnoreCase(input)) return key;
            }
        }
        return input;
    }

    /**
     * Runs after swapSides, whose startNewRound already set names from language messages, so the
     * fixed "[ATT]" and "[DEF]" display names set here are the ones left for that round.
     */
    private void refreshAllPlayerGlowVisuals() {
        org.bukkit.scoreboard.Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        Team mcAttackers = sb.getTeam("val_attackers");
        Team mcDefenders = sb.getTeam("val_defenders");

        if (mcAttackers == null || mcDefenders == null) return;

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null || !p.isOnline()) continue;

            mcAttackers.removeEntry(p.getName());
            mcDefenders.removeEntry(p.getName());

            String currentTeam = getTeam(p);

            if (currentTeam.equalsIgnoreCase("attackers")) {
                mcAttackers.addEntry(p.getName());
                p.setDisplayName("§c[ATT] " + p.getName());
                p.setPlayerListName("§c" + p.getName());
            } else if (currentTeam.equalsIgnoreCase("defenders")) {
                mcDefenders.addEntry(p.getName());
                p.setDisplayName("§b[DEF] " + p.getName());
                p.setPlayerListName("§b" + p.getName());
            }
        }
    }

    private BukkitTask glowTask;

    /**
     * Every 10 ticks each online player is shown every other online teammate not in spectator mode
     * through showEntity; a viewer with no side is skipped, and the task cancels itself once the
     * state is LOBBY.
     */
    public void startGlowTask() {
        // Cancelling the old task first keeps one visibility task running across rounds.
        if (glowTask != null) glowTask.cancel();

        glowTask = new BukkitRunnable() {
            @Override
            public void run() {

                if (gameState == GameState.LOBBY) {
                    this.cancel();
                    return;
                }

                for (UUID viewerUUID : players) {
                    Player viewer = Bukkit.getPlayer(viewerUUID);
                    if (viewer == null || !viewer.isOnline()) continue;

                    for (UUID targetUUID : players) {
                        if (viewerUUID.equals(targetUUID)) continue;

                        Player target = Bukkit.getPlayer(targetUUID);
                        if (target == null || !target.isOnline()) continue;

                        String viewerTeam = getTeam(viewer);
                        String targetTeam = getTeam(target);

                        if (viewerTeam.equalsIgnoreCase("none") || !viewerTeam.equalsIgnoreCase(targetTeam)) {
                            continue;
                        }

                        if (target.getGameMode() == GameMode.SPECTATOR) {
                            continue;
                        }

                        viewer.showEntity(plugin, target);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    /**
     * Shows all name tags again, removes glow, resets names to plain, and takes every player off
     * the coloured main-scoreboard teams.
     */
    private void cleanUpMatchVisuals() {
        org.bukkit.scoreboard.Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();

        Team mcAttackers = sb.getTeam("val_attackers");
        Team mcDefenders = sb.getTeam("val_defenders");

        if (mcAttackers != null) {
            mcAttackers.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
        }
        if (mcDefenders != null) {
            mcDefenders.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
        }

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null || !p.isOnline()) continue;

            p.removePotionEffect(PotionEffectType.GLOWING);

            p.setDisplayName(p.getName());
            p.setPlayerListName(p.getName());
            p.setCustomName(p.getName());
            p.setCustomNameVisible(true);

            if (mcAttackers != null && mcAttackers.hasEntry(p.getName()))
                mcAttackers.removeEntry(p.getName());
            if (mcDefenders != null && mcDefenders.hasEntry(p.getName()))
                mcDefenders.removeEntry(p.getName());
        }
    }

    /**
     * Players with no entry read as 800, the starting amount.
     */
    public int getBalance(Player p) {
        return balance.getOrDefault(p.getUniqueId(), 800);
    }

    /**
     * The sum is capped at 9000; for example 7500 plus 3000 gives 9000.
     */
    public void addMoney(Player p, int amount) {
        balance.put(p.getUniqueId(), Math.min(getBalance(p) + amount, 9000));
        updateScoreboard(p);
    }

    /**
     * Refuses and changes nothing when the balance is short; spending exactly the balance is
     * allowed and leaves 0.
     */
    public boolean removeMoney(Player p, int amount) {
        int current = getBalance(p);
        if (current >= amount) {
            balance.put(p.getUniqueId(), current - amount);
            updateScoreboard(p);
            return true;
        }
        return false;
    }

    /**
     * Matches the colour-stripped name by substring, first match winning; for example
     * "§f§lClassic" strips to "Classic" and loads 12 rounds with 36 in reserve in the secondary
     * slot, while the last four weapons use the primary slot.
     */
    public void giveAmmoForWeapon(Player p, String name) {

        String stripped = ChatColor.stripColor(name);
        if (stripped.contains("Classic")) {
            setAmmo(p, 1, 12); setReserve(p, 1, 36);
        } else if (stripped.contains("Ghost")) {
            setAmmo(p, 1, 15); setReserve(p, 1, 45);
        } else if (stripped.contains("Sheriff")) {
            setAmmo(p, 1, 6); setReserve(p, 1, 24);
        } else if (stripped.contains("Spectre")) {
            setAmmo(p, 0, 30); setReserve(p, 0, 90);
        } else if (stripped.contains("Vandal")) {
            setAmmo(p, 0, 25); setReserve(p, 0, 75);
        } else if (stripped.contains("Operator")) {
            setAmmo(p, 0, 5); setReserve(p, 0, 10);
        } else if (stripped.contains("Ares")) {
            setAmmo(p, 0, 50); setReserve(p, 0, 200);
        }
    }

    /**
     * Slot 0 is primary and any other value secondary; a player with no entry has 0.
     */
    public int getAmmo(Player p, int slot) {
        return (slot == 0) ? primaryAmmo.getOrDefault(p.getUniqueId(), 0) : secondaryAmmo.getOrDefault(p.getUniqueId(), 0);
    }
    public void setAmmo(Player p, int slot, int amount) {
        if (slot == 0) primaryAmmo.put(p.getUniqueId(), amount);
        else secondaryAmmo.put(p.getUniqueId(), amount);
    }
    public int getReserve(Player p, int slot) {
        return (slot == 0) ? primaryReserve.getOrDefault(p.getUniqueId(), 0) : secondaryReserve.getOrDefault(p.getUniqueId(), 0);
    }
    public void setReserve(Player p, int slot, int amount) {
        if (slot == 0) primaryReserve.put(p.getUniqueId(), amount);
        else secondaryReserve.put(p.getUniqueId(), amount);
    }

    /**
     * Takes one round from the magazine and returns false, without change, when it is already
     * empty.
     */
    public boolean consumeAmmo(Player p, int slot) {
        int current = getAmmo(p, slot);
        if (current > 0) {
            setAmmo(p, slot, current - 1);
            return true;
        }
        return false;
    }

    public boolean isReloading(Player p) { return reloadingPlayers.contains(p.getUniqueId()); }
    public void setReloading(Player p, boolean reloading) { if (reloading) reloadingPlayers.add(p.getUniqueId()); else reloadingPlayers.remove(p.getUniqueId()); }

    /**
     * Accepts a shot only when at least cd milliseconds have passed since the last accepted one,
     * and records the time only then; with cd 250 and a last shot at 1000, a try at 1200 fails and
     * one at 1250 passes.
     */
    public boolean canShootCustom(Player p, long cd) {
        long now = System.currentTimeMillis();
        if (now - cooldowns.getOrDefault(p.getUniqueId(), 0L) >= cd) {
            cooldowns.put(p.getUniqueId(), now);
            return true;
        }
        return false;
    }

    /**
     * Fills each stored box with glass or air, corners included; min and max make the corner order
     * irrelevant, so corners (0,64,0) and (2,66,1) cover 3 by 3 by 2, 18 blocks, in the first
     * corner's world.
     */
    public void setBarriers(boolean active) {
        if (activeMap == null || !mapBarriers.containsKey(activeMap)) return;
        Material m = active ? Material.LIGHT_BLUE_STAINED_GLASS : Material.AIR;
        for (Location[] area : mapBarriers.get(activeMap)) {
            for (int x = Math.min(area[0].getBlockX(), area[1].getBlockX()); x <= Math.max(area[0].getBlockX(), area[1].getBlockX()); x++)
                for (int y = Math.min(area[0].getBlockY(), area[1].getBlockY()); y <= Math.max(area[0].getBlockY(), area[1].getBlockY()); y++)
                    for (int z = Math.min(area[0].getBlockZ(), area[1].getBlockZ()); z <= Math.max(area[0].getBlockZ(), area[1].getBlockZ()); z++)
                        area[0].getWorld().getBlockAt(x, y, z).setType(m);
        }
    }

    /**
     * The lobby location is always read; spawns and plant sites are cached only when a map is
     * active, and barriers for all maps are reloaded.
     */
    public void loadLocationsFromConfig() {
        if (plugin.getConfig().contains("lobby")) this.lobbyLocation = plugin.getConfig().getLocation("lobby");
        if (activeMap != null) {
            this.attackerSpawn = getMapLocation(activeMap, "attackers");
            this.defenderSpawn = getMapLocation(activeMap, "defenders");
            this.plantA = getMapLocation(activeMap, "planta");
            this.plantB = getMapLocation(activeMap, "plantb");
            this.plantC = getMapLocation(activeMap, "plantc");
        }
        loadAllBarriers();
    }

    /**
     * Returns null when the path is missing; the map name must match the config key's casing.
     */
    public Location getMapLocation(String mapName, String type) {
        return (Location) plugin.getConfig().get("maps." + mapName + "." + type);
    }

    /**
     * The flat list is read as consecutive corner pairs, so four stored locations give two boxes;
     * maps with fewer than two entries get no barriers.
     */
    public void loadAllBarriers() {
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("maps");
        if (sec == null) return;
        mapBarriers.clear();
        for (String map : sec.getKeys(false)) {
            List<?> list = plugin.getConfig().getList("maps." + map + ".barriers");
            if (list == null || list.size() < 2) continue;
            List<Location[]> areas = new ArrayList<>();
            for (int i = 0; i < list.size(); i += 2) areas.add(new Location[]{(Location) list.get(i), (Location) list.get(i + 1)});
            mapBarriers.put(map, areas);
        }
    }

    /**
     * At halftime the rosters trade places, ult points and credits reset so everyone starts at
     * 800, and inventories are cleared so startNewRound hands out a fresh Classic.
     */
    private void swapSides() {
        sendMessageToGame(plugin.getLanguageManager().getMessage("game.side-swap"));
        List<UUID> temp = new ArrayList<>(attackers);
        ultimatePoints.clear();
        attackers.clear();
        attackers.addAll(defenders);
        defenders.clear();
        defenders.addAll(temp);
        balance.clear();
        // Scores follow their players: attackers on 7 and defenders on 5 become attackers on 5 and
        // defenders on 7, the 7 going with the team that now defends.
        int tempScore = attackerScore;
        attackerScore = defenderScore;
        defenderScore = tempScore;
        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                p.getInventory().clear();
            }
        }
        startNewRound();
    }

    /**
     * One attacker is picked at random from a shuffled copy and gets the spike in slot 2; if that
     * player is offline, no spike is handed out this round.
     */
    private void giveSpikeRandomly() {
        List<UUID> atks = new ArrayList<>(attackers);
        if (atks.isEmpty()) return;
        Collections.shuffle(atks);
        Player p = Bukkit.getPlayer(atks.get(0));
        if (p != null) {
            ItemStack spike = new ItemStack(Material.TINTED_GLASS);
            ItemMeta meta = spike.getItemMeta();
            if (meta != null) meta.setDisplayName("§c§lSPIKE");
            spike.setItemMeta(meta);
            p.getInventory().setItem(2, spike);
        }
    }

    /**
     * Spawns are read from config on each call; if either is missing nobody is teleported and a
     * warning is logged.
     */
    public void teleportTeamsToSpawns() {

        Location attackerSpawnLoc = getMapLocation(activeMap, "attackers");
        Location defenderSpawnLoc = getMapLocation(activeMap, "defenders");

        if (attackerSpawnLoc == null || defenderSpawnLoc == null) {
            Bukkit.getLogger().warning("§c[ERROR] Spawns for map " + activeMap + " have not been found. Check config.");
            return;
        }

        for (UUID uuid : attackers) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.teleport(attackerSpawnLoc);
        }

        for (UUID uuid : defenders) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.teleport(defenderSpawnLoc);
        }
    }

    /**
     * Gives the player a personal scoreboard on the first call, sorts every participant into
     * allies or enemies relative to this player, and rebuilds the sidebar from scratch.
     */
    public void updateScoreboard(Player p, String timeStr) {
        org.bukkit.scoreboard.Scoreboard board = p.getScoreboard();
        // A player still on the main scoreboard gets a new board here, so the main board's teams
        // and objectives stay untouched.
        if (board == null || board == Bukkit.getScoreboardManager().getMainScoreboard()) {
            board = Bukkit.getScoreboardManager().getNewScoreboard();
            p.setScoreboard(board);
        }

        Team allies = board.getTeam("allies");
        if (allies == null) {
            allies = board.registerNewTeam("allies");
            allies.setColor(ChatColor.AQUA);
            allies.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
        }

        Team enemies = board.getTeam("enemies");
        if (enemies == null) {
            enemies = board.registerNewTeam("enemies");
            enemies.setColor(ChatColor.RED);
            // Enemy name tags are hidden while ally tags stay visible, relative to the player who
            // owns this board.
            enemies.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        }

        // Both teams are emptied first because sides can change between calls.
        for (String entry : new ArrayList<>(allies.getEntries())) allies.removeEntry(entry);
        for (String entry : new ArrayList<>(enemies.getEntries())) enemies.removeEntry(entry);

        String myTeam = getTeam(p);
        for (UUID uuid : players) {
            Player target = Bukkit.getPlayer(uuid);
            if (target == null) continue;
            String targetTeam = getTeam(target);

            // Two players with no side both read "none" and count as allies, so in the lobby
            // everyone shows as an ally.
            if (targetTeam != null && myTeam != null && targetTeam.equalsIgnoreCase(myTeam)) {
                allies.addEntry(target.getName());
            } else {
                enemies.addEntry(target.getName());
            }
        }

        // The objective is removed and made again each time, which drops old lines whose text
        // changed, such as the previous time or credits.
        Objective old = board.getObjective("val");
        if (old != null) old.unregister();
        Objective o = board.registerNewObjective("val", "dummy", "§6§lVALORANT");
        o.setDisplaySlot(DisplaySlot.SIDEBAR);

        o.getScore(plugin.getLanguageManager().getMessage("scoreboard.map").replace("{map}", (activeMap != null ? activeMap : "Lobby"))).setScore(7);
        o.getScore(plugin.getLanguageManager().getMessage("scoreboard.score")
                .replace("{atk}", String.valueOf(attackerScore))
                .replace("{def}", String.valueOf(defenderScore))).setScore(6);

        // The blank lines use one and two spaces because each sidebar entry must be a different
        // string.
        o.getScore(" ").setScore(5);

        // While the spike is planted the time line is replaced, whatever timeStr was passed.
        String timeDisplay = spikePlanted ? plugin.getLanguageManager().getMessage("scoreboard.spike-active") : plugin.getLanguageManager().getMessage("scoreboard.time").replace("{time}", timeStr);
        o.getScore(timeDisplay).setScore(4);

        o.getScore("  ").setScore(3);
        o.getScore(plugin.getLanguageManager().getMessage("scoreboard.credits").replace("{amount}", String.valueOf(getBalance(p)))).setScore(2);
        o.getScore(plugin.getLanguageManager().getMessage("scoreboard.agent").replace("{agent}", getAgent(p))).setScore(1);
    }

    /**
     * Used outside the round clock, where no time is known, so the time line shows "--:--".
     */
    public void updateScoreboard(Player p) { updateScoreboard(p, "--:--"); }

    public String getAgent(Player p) { return selectedAgents.getOrDefault(p.getUniqueId(), "NONE"); }
    public void selectAgent(Player p, String agent) { selectedAgents.put(p.getUniqueId(), agent); updateScoreboard(p); }

    /**
     * Returns lowercase names, while several callers pass uppercase ones; all comparisons here use
     * equalsIgnoreCase.
     */
    public String getTeam(Player player) {
        if (attackers.contains(player.getUniqueId())) return "attackers";
        if (defenders.contains(player.getUniqueId())) return "defenders";
        return "none";
    }

    public boolean isSpikePlanted() { return spikePlanted; }
    public void setSpikePlanted(boolean planted) { this.spikePlanted = planted; }

    /**
     * The message shows the full amount even when the 9000 cap keeps part of it from being added.
     */
    public void rewardMoney(Player p, int amount, String reason) {
        addMoney(p, amount);
        p.sendMessage(plugin.getLanguageManager().getMessage("economy.reward")
                .replace("{amount}", String.valueOf(amount))
                .replace("{reason}", reason));
    }

    /**
     * Announces the winner, resets every player and spectator to the lobby, plays a win or loss
     * title, and clears all match data.
     */
    public void endMatchAndCleanup(String winningTeam) {
        sendMessageToGame(plugin.getLanguageManager().getMessage("game.match-ended").replace("{winner}", winningTeam));

        cleanUpMatchVisuals();
        stopRoundTimer();

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) continue;

            // Worked out before clearMatchData empties the rosters, which would make getTeam
            // return "none" for everyone.
            boolean isWinner = getTeam(p).equalsIgnoreCase(winningTeam);

            resetPlayerToLobby(p);

            // Two ticks later, so the title and sound reach the player after the lobby teleport;
            // the sound plays at the player's location at that moment.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (isWinner) {
                    p.playSound(p.getLocation(), "minecraft:hrdavalorant.end_winner", 1.0f, 1.0f);
                    p.sendTitle(plugin.getLanguageManager().getMessage("game.victory-title"), plugin.getLanguageManager().getMessage("game.victory-subtitle"), 10, 70, 20);
                } else {
                    p.playSound(p.getLocation(), "minecraft:hrdavalorant.end_lost", 1.0f, 1.0f);
                    p.sendTitle(plugin.getLanguageManager().getMessage("game.defeat-title"), plugin.getLanguageManager().getMessage("game.defeat-subtitle"), 10, 70, 20);
                }
            }, 2L);
        }
        // Spectators are sent back with their items as well.
        for (UUID uuid : spectators) { Player p = Bukkit.getPlayer(uuid); if (p != null) resetPlayerToLobby(p); }
        spectators.clear();

        clearMatchData();
    }

    /**
     * Resets players with a fixed terminated title; unlike endMatchAndCleanup it sends no chat
     * message and leaves the spectators as they are.
     */
    public void cancelMatchAsDraw() {

        cleanUpMatchVisuals();
        stopRoundTimer();

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) continue;

            resetPlayerToLobby(p);

            p.sendTitle("§eMATCH TERMINATED", "§7Players has left the game.", 10, 70, 20);
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        }

        clearMatchData();
    }

    /**
     * Resets everyone to the lobby with an arena-reset message; the sidebar built right after is
     * made before clearMatchData runs, so it still shows the old map and scores.
     */
    public void terminateGame() {

        stopRoundTimer();

        cleanUpMatchVisuals();

        sendMessageToGame(plugin.getLanguageManager().getMessage("game.arena-reset"));

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {

                resetPlayerToLobby(p);

                updateScoreboard(p);
            }
        }

        clearMatchData();
    }

    /**
     * Restores health, food and items and strips all potion effects without teleporting or
     * resetting names, then deletes every dropped tinted glass item in every loaded world.
     */
    public void resetToLobby() {
        stopRoundTimer();

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) continue;

            p.setGameMode(GameMode.SURVIVAL);
            p.setHealth(20.0);
            p.setFoodLevel(20);

            p.getInventory().clear();

            restorePlayerInventory(p);

            for (org.bukkit.potion.PotionEffect effect : p.getActivePotionEffects()) {
                p.removePotionEffect(effect.getType());
            }
        }

        for (World world : Bukkit.getWorlds()) {
            for (org.bukkit.entity.Item itemEntity : world.getEntitiesByClass(org.bukkit.entity.Item.class)) {
                if (itemEntity.getItemStack().getType() == Material.TINTED_GLASS) {
                    itemEntity.remove();
                }
            }
        }

        clearMatchData();
    }

    /**
     * The type is stored lowercased, and the cached field is updated only when the map is the
     * active one, compared without regard to case.
     */
    public void setMapLocation(String map, String type, Location loc) {
        plugin.getConfig().set("maps." + map + "." + type.toLowerCase(), loc);
        plugin.saveConfig();

        if (map.equalsIgnoreCase(activeMap)) {
            if (type.equalsIgnoreCase("attackers")) this.attackerSpawn = loc;
            else if (type.equalsIgnoreCase("defenders")) this.defenderSpawn = loc;
            else if (type.equalsIgnoreCase("planta")) this.plantA = loc;
            else if (type.equalsIgnoreCase("plantb")) this.plantB = loc;
            else if (type.equalsIgnoreCase("plantc")) this.plantC = loc;
        }
    }

    /**
     * Adds both corners to the flat list so loadAllBarriers reads them back as one pair, then
     * rebuilds the barrier map.
     */
    public void addBarrier(String map, Location l1, Location l2) {
        String path = "maps." + map + ".barriers";
        List<Location> list = (List<Location>) plugin.getConfig().getList(path, new ArrayList<Location>());
        list.add(l1);
        list.add(l2);
        plugin.getConfig().set(path, list);
        plugin.saveConfig();
        loadAllBarriers();
    }

    public void setLobbyLocation(Location loc) {
        this.lobbyLocation = loc;
        plugin.getConfig().set("lobby", loc);
        plugin.saveConfig();
    }

    /**
     * Takes the player off every list, resets them to the lobby and removes them from the
     * spectators.
     */
    public void disconnectPlayer(Player p) {
        players.remove(p.getUniqueId());
        attackers.remove(p.getUniqueId());
        defenders.remove(p.getUniqueId());
        aliveAttackers.remove(p.getUniqueId());
        aliveDefenders.remove(p.getUniqueId());
        reloadingPlayers.remove(p.getUniqueId());

        resetPlayerToLobby(p);
        spectators.remove(p.getUniqueId());

        // Outside the lobby, fewer than 2 remaining players ends the match as a draw. Otherwise the
        // round is rechecked, since the leaver may have been the last one alive on a side.
        if (players.size() < 2 && gameState != GameState.LOBBY) {
            cancelMatchAsDraw();
        } else {
            checkRoundEnd();
        }
    }

    public void setActiveSpikeLocation(Location loc) {
        this.activeSpikeLocation = loc;
    }

    /**
     * Starts a 140-second clock that updates the boss bar and sidebars once per second; it stops
     * itself when the spike is planted, and at zero the defenders win the round.
     */
    public void startRoundTimer() {

        // Any clock left from an earlier call is cancelled so only one runs.
        stopRoundTimer();

        roundTimeRemaining = 140;
        roundBossBar.setVisible(true);
        roundBossBar.setProgress(1.0);

        List<UUID> allViewersInit = new ArrayList<>(players);
        allViewersInit.addAll(spectators);

        allViewersInit.forEach(uuid -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) roundBossBar.addPlayer(p);
        });

        this.roundTimerTask = new BukkitRunnable() {
            @Override
            public void run() {

                List<UUID> allViewers = new ArrayList<>(players);
                allViewers.addAll(spectators);

                // Once planted, the clock is hidden and the sidebar shows the planted line; the
                // task ends and no further timeout is raised from here.
                if (spikePlanted) {
                    roundBossBar.setVisible(false);
                    for (UUID uuid : allViewers) {
                        Player p = Bukkit.getPlayer(uuid);
                        if (p != null) updateScoreboard(p, plugin.getLanguageManager().getMessage("scoreboard.spike-planted"));
                    }
                    this.cancel();
                    return;
                }

                // Running out of time without a plant gives the round to the defenders.
                if (roundTimeRemaining <= 0) {
                    roundBossBar.setVisible(false);
                    handleRoundEnd("defenders");
                    this.cancel();
                    return;
                }

                // 95 seconds gives 1 minute and 35 seconds, shown as "1:35".
                int min = roundTimeRemaining / 60;
                int sec = roundTimeRemaining % 60;
                String timeStr = String.format("%d:%02d", min, sec);

                // Fires once, on the tick when exactly 30 seconds remain.
                if (roundTimeRemaining == 30) {
                    for (UUID uuid : allViewers) {
                        Player p = Bukkit.getPlayer(uuid);
                        if (p != null && p.isOnline()) {
                            p.sendMessage(plugin.getLanguageManager().getMessage("game.timer.30sec-chat"));
                            p.sendTitle(
                                    plugin.getLanguageManager().getMessage("game.timer.30sec-title"),
                                    plugin.getLanguageManager().getMessage("game.timer.30sec-subtitle"),
                                    10, 40, 10
                            );
                            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 1.0f);
                            p.playSound(p.getLocation(), "minecraft:hrdavalorant.30sec_left", 1.0f, 1.0f);
                        }
                    }
                }

                if (roundTimeRemaining <= 5 && roundTimeRemaining > 0) {
                    // The pitch rises as time runs out: 5 seconds gives 1.0, 4 gives 1.2, and 1
                    // gives 1.8.
                    float pitch = 1.0f + (0.2f * (5 - roundTimeRemaining));

                    for (UUID uuid : allViewers) {
                        Player p = Bukkit.getPlayer(uuid);
                        if (p != null && p.isOnline()) {
                            p.sendMessage(plugin.getLanguageManager().getMessage("game.timer.countdown")
                                    .replace("{sec}", String.valueOf(roundTimeRemaining)));

                            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_HARP, 1.0f, pitch);

                            p.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR,
                                    net.md_5.bungee.api.chat.TextComponent.fromLegacyText(
                                            plugin.getLanguageManager().getMessage("game.timer.actionbar")
                                                    .replace("{sec}", String.valueOf(roundTimeRemaining))));
                        }
                    }
                }

                roundBossBar.setTitle(plugin.getLanguageManager().getMessage("game.timer.bossbar-title").replace("{time}", timeStr));
                // Clamped to the 0 to 1 range the bar accepts; 70 seconds left gives 0.5.
                roundBossBar.setProgress(Math.max(0, Math.min(1, roundTimeRemaining / 140.0)));

                roundBossBar.setColor(roundTimeRemaining <= 10 ? BarColor.RED : BarColor.WHITE);

                for (UUID uuid : allViewers) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null && p.isOnline()) updateScoreboard(p, timeStr);
                }

                roundTimeRemaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Clears the planted flag at once and shows the defuse title; the round is given to the
     * defenders 100 ticks later, after the title has shown.
     */
    public void defuseSpike(Player defuser) {
        this.spikePlanted = false;

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                p.sendTitle(
                        plugin.getLanguageManager().getMessage("game.defuse.title"),
                        plugin.getLanguageManager().getMessage("game.defuse.subtitle"),
                        10, 70, 20
                );
            }
        }

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            handleRoundEnd("defenders");
        }, 100L);
    }

    /**
     * With nobody left in the match, everything is reset to the lobby.
     */
    public void checkPlayerCount() {
        if (players.isEmpty()) resetToLobby();
    }

    /**
     * Gives the killer an ult point and counts the kill; the ace sound and message come only on
     * exactly the fifth kill of the round, so a sixth does not repeat them.
     */
    public void addKill(Player killer) {
        UUID uuid = killer.getUniqueId();
        addUltimatePoint(killer);

        int roundKills = killsThisRound.getOrDefault(uuid, 0) + 1;
        killsThisRound.put(uuid, roundKills);

        // Volume 10 makes the sound audible well beyond the default range of a volume of 1.
        killer.playSound(killer.getLocation(), "minecraft:hrdavalorant.kill", 10.0f, 1.0f);

        if (roundKills == 5) {

            for (UUID playerUUID : players) {
                Player p = Bukkit.getPlayer(playerUUID);
                if (p != null) {
                    p.playSound(p.getLocation(), "minecraft:hrdavalorant.ace", 1.0f, 1.0f);

                }
            }

            sendMessageToGame(plugin.getLanguageManager().getMessage("game.ace-msg").replace("{name}", killer.getName()));
        }
    }

    /**
     * Charge stops at 5, but the ready message and sound repeat on every kill once the cap is
     * reached, because the check uses the uncapped sum.
     */
    public void addUltimatePoint(Player p) {
        UUID uuid = p.getUniqueId();
        int currentPoints = ultimatePoints.getOrDefault(uuid, 0);

        ultimatePoints.put(uuid, Math.min(currentPoints + 1, 5));

        p.sendMessage(plugin.getLanguageManager().getMessage("ultimate.progress").replace("{points}", String.valueOf(ultimatePoints.get(uuid))));

        if (currentPoints + 1 >= 5) {
            p.sendMessage(plugin.getLanguageManager().getMessage("ultimate.ready"));
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 2.0f);
        }
    }

    /**
     * True once the charge reaches 5; resetUltimate sets it back to 0.
     */
    public boolean canUseUltimate(Player p) {
        return ultimatePoints.getOrDefault(p.getUniqueId(), 0) >= 5;
    }

    public void resetUltimate(Player player) {
        this.ultimatePoints.put(player.getUniqueId(), 0);
    }

    /**
     * Only participants are handled; the leaver is taken off every list and team and reset, and
     * outside the lobby an emptied side ends the match as a draw, otherwise the round is checked
     * again.
     */
    public void handlePlayerLeave(Player p) {
        UUID uuid = p.getUniqueId();
        if (!players.contains(uuid)) return;

        balance.remove(uuid);
        aliveAttackers.remove(uuid);
        aliveDefenders.remove(uuid);
        attackers.remove(uuid);
        defenders.remove(uuid);
        players.remove(uuid);
        // Drops any stored ultimate location the UltimateListener keeps for this player.
        ultimateListener.phoenixUltLocations.remove(uuid);

        resetPlayerToLobby(p);

        org.bukkit.scoreboard.Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        Team mcAttackers = sb.getTeam("val_attackers");
        Team mcDefenders = sb.getTeam("val_defenders");

        if (mcAttackers != null && mcAttackers.hasEntry(p.getName())) mcAttackers.removeEntry(p.getName());
        if (mcDefenders != null && mcDefenders.hasEntry(p.getName())) mcDefenders.removeEntry(p.getName());

        if (gameState != GameState.LOBBY) {
            if (attackers.isEmpty() || defenders.isEmpty()) {
                sendMessageToGame(plugin.getLanguageManager().getMessage("game.team-empty"));
                cancelMatchAsDraw();
            } else {
                sendMessageToGame(plugin.getLanguageManager().getMessage("game.player-left").replace("{name}", p.getName()));
                checkRoundEnd();
            }
        }
    }

    /**
     * Any type other than "iso" is saved as the enemy point; the world name, coordinates and view
     * angles are stored as separate keys.
     */
    public void setIsoUltLocation(Location loc, String type) {
        if (type.equalsIgnoreCase("iso")) {
            plugin.getConfig().set("iso-ult.iso.world", loc.getWorld().getName());
            plugin.getConfig().set("iso-ult.iso.x", loc.getX());
            plugin.getConfig().set("iso-ult.iso.y", loc.getY());
            plugin.getConfig().set("iso-ult.iso.z", loc.getZ());
            plugin.getConfig().set("iso-ult.iso.yaw", loc.getYaw());
            plugin.getConfig().set("iso-ult.iso.pitch", loc.getPitch());
            plugin.saveConfig();
        } else {
            plugin.getConfig().set("iso-ult.enemy.world", loc.getWorld().getName());
            plugin.getConfig().set("iso-ult.enemy.x", loc.getX());
            plugin.getConfig().set("iso-ult.enemy.y", loc.getY());
            plugin.getConfig().set("iso-ult.enemy.z", loc.getZ());
            plugin.getConfig().set("iso-ult.enemy.yaw", loc.getYaw());
            plugin.getConfig().set("iso-ult.enemy.pitch", loc.getPitch());
            plugin.saveConfig();
        }
    }

    /**
     * Returns null when no world name is stored or that world is not loaded; missing coordinates
     * read as 0.
     */
    public Location getIsoUltLocation(String type) {
        String path = type.equalsIgnoreCase("iso") ? "iso-ult.iso" : "iso-ult.enemy";

        String worldName = plugin.getConfig().getString(path + ".world");
        if (worldName == null) return null;

        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;

        double x = plugin.getConfig().getDouble(path + ".x");
        double y = plugin.getConfig().getDouble(path + ".y");
        double z = plugin.getConfig().getDouble(path + ".z");

        float yaw = (float) plugin.getConfig().getDouble(path + ".yaw");
        float pitch = (float) plugin.getConfig().getDouble(path + ".pitch");

        return new Location(world, x, y, z, yaw, pitch);
    }

    public Map<UUID, Location> getPreUltLocations() { return preUltLocations; }
    public Map<UUID, UUID> getActiveDuels() { return activeDuels; }

    /**
     * Outside round end, takes every tinted glass stack from the player and drops a single plain
     * one at their feet, glowing and invulnerable with a 20-tick pickup delay, registers it with
     * the SpikeListener and tells every attacker.
     */
    public void dropSpikeManually(Player player) {

        if (gameState == GameState.ROUND_END) {
            return;
        }

        if (player.getInventory().contains(Material.TINTED_GLASS)) {

            player.getInventory().remove(Material.TINTED_GLASS);

            org.bukkit.entity.Item droppedSpike = player.getWorld().dropItem(player.getLocation(), new ItemStack(Material.TINTED_GLASS));

            droppedSpike.setGlowing(true);
            droppedSpike.setInvulnerable(true);
            droppedSpike.setPickupDelay(20);

            this.spikeListener.droppedSpikes.add(droppedSpike);

            for (UUID uuid : players) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null && "ATTACKERS".equalsIgnoreCase(getTeam(p))) {
                    p.sendMessage(plugin.getLanguageManager().getMessage("game.spike-dropped"));
                    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 1.0f);
                }
            }
        }
    }

    /**
     * Empty or null messages are dropped; players and spectators both get the message, so a UUID
     * in both lists gets it twice.
     */
    public void sendMessageToGame(String message) {
        if (message == null || message.isEmpty()) return;

        List<UUID> allViewers = new ArrayList<>(players);
        allViewers.addAll(spectators);

        for (UUID uuid : allViewers) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                p.sendMessage(message);
            }
        }
    }
}
