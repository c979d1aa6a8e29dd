/*
 * Runs one arena of a Valorant-style Bukkit minigame, from the lobby to the match results. Joining
 * saves the player's inventory. A per-second countdown starts once the minimum player count is
 * reached, and lobby picks and parties are then balanced into attackers and defenders before round
 * play or a timed Team Deathmatch begins. Rounds cycle through startNewRound, a 30-second buy
 * phase beside the round clock, deaths and spike events feeding checkRoundEnd, and handleRoundEnd,
 * which 100 ticks later starts the next round, swaps sides or ends the match. Methods share the
 * UUID lists, per-player maps, scores and GameState, which several repeating tasks check before
 * acting.
 */
package cz.valbenor.hrdaValorant;

import cz.valbenor.hrdaValorant.listeners.SpikeListener;
import cz.valbenor.hrdaValorant.listeners.UltimateListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.Vector;

/**
 * The tasks scheduled here all use runTaskTimer or runTaskLater, which Bukkit runs on the main
 * server thread, so this class's own tasks reach the shared lists and maps from that one thread.
 */
public class Arena {
    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;
    private final String arenaName;
    /**
     * The arena moves through LOBBY, BUY_PHASE, LIVE, ROUND_END and ENDING. clearMatchData is the
     * path back to LOBBY, and timers, death handling, zipline rides and surrender votes check this
     * field before acting.
     */
    private GameState gameState = GameState.LOBBY;
    private SpikeListener spikeListener;
    private UltimateListener ultimateListener;
    /**
     * One boss bar is created per arena and shared by the round clock and the TDM clock.
     * stopRoundTimer hides it and removes every viewer, and each timer start adds the players and
     * spectators again.
     */
    private final BossBar roundBossBar;

    /**
     * These come from config and stay null until set; callers null-check the spawns and plant
     * sites before use. activeSpikeLocation is set through setActiveSpikeLocation and cleared at
     * the next startNewRound.
     */
    private Location plantA, plantB, plantC, attackerSpawn, defenderSpawn;
    private Location activeSpikeLocation = null;
    /**
     * Each entry holds two opposite corners of a box that setBarriers fills or empties.
     */
    private final List<Location[]> barriers = new ArrayList<>();

    /**
     * players is the membership list that capacity, countdown and most loops use. attackers and
     * defenders are filled only by autoBalanceTeams. The alive lists are refilled at each round
     * start and shrink on death. Spectators are never in players, but they still receive game
     * messages, the boss bar and scoreboard updates.
     */
    private final List<UUID> players = new ArrayList<>();
    private final List<UUID> attackers = new ArrayList<>();
    private final List<UUID> defenders = new ArrayList<>();
    private final List<UUID> aliveAttackers = new ArrayList<>();
    private final List<UUID> aliveDefenders = new ArrayList<>();
    private final List<UUID> spectators = new ArrayList<>();

    /**
     * Only exposed through their getters; no method in this class reads or writes them.
     */
    private final Map<UUID, Location> preUltLocations = new HashMap<>();
    private final Map<UUID, UUID> activeDuels = new HashMap<>();
    /**
     * Kills since the current round began (in TDM, since the last death), used to pick the
     * multi-kill sound and the ace message; cleared in handleRoundEnd.
     */
    private final Map<UUID, Integer> killsThisRound = new HashMap<>();
    /**
     * Time in milliseconds of each player's last accepted shot, read and written only by
     * canShootCustom.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Magazine and reserve counts keyed by player and split by slot: slot 0 is the primary and any
     * other slot is the sidearm. A missing entry reads as 0.
     */
    private final Map<UUID, Integer> primaryAmmo = new HashMap<>();
    private final Map<UUID, Integer> secondaryAmmo = new HashMap<>();
    private final Map<UUID, Integer> primaryReserve = new HashMap<>();
    private final Map<UUID, Integer> secondaryReserve = new HashMap<>();
    /**
     * A missing entry means the starting 800 credits (see getBalance). swapSides and
     * clearMatchData clear this map, so each half starts again at 800.
     */
    private final Map<UUID, Integer> balance = new HashMap<>();
    /**
     * A missing entry reads as "NONE" in getAgent. This map is not cleared with the match data, so
     * a pick carries into later matches in this arena.
     */
    private final Map<UUID, String> selectedAgents = new HashMap<>();
    private final Set<UUID> reloadingPlayers = new HashSet<>();

    /**
     * Public, so other classes can read or change it. addUltimatePoint caps each value at the
     * agent's cost; swapSides and clearMatchData reset it.
     */
    public final Map<UUID, Integer> ultimatePoints = new HashMap<>();
    /**
     * Item names bought this round, per player; handleRoundEnd clears the map through
     * clearRoundPurchases.
     */
    public final Map<UUID, List<String>> currentRoundPurchases = new HashMap<>();

    /**
     * Inventory and armor taken at join and given back by restorePlayerInventory, which removes
     * the entry.
     */
    private final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();
    private final Map<UUID, ItemStack[]> savedArmor = new HashMap<>();

    /**
     * Kills and deaths over the whole match, for the results list. Unlike killsThisRound, they
     * survive round ends and are cleared only in clearMatchData.
     */
    private final Map<UUID, Integer> totalKills = new HashMap<>();
    private final Map<UUID, Integer> totalDeaths = new HashMap<>();

    /**
     * In round modes these count won rounds; in TDM they count team kills. swapSides exchanges
     * them so each score stays with the same group of players.
     */
    private int attackerScore = 0;
    private int defenderScore = 0;
    private boolean spikePlanted = false;

    /**
     * startCountdownTask doubles as the starting flag read by isStarting. It must be set back to
     * null whenever the countdown stops, or no new countdown can begin.
     */
    private BukkitTask roundTimerTask, startCountdownTask, glowTask;
    private int roundTimeRemaining;
    /**
     * Reloaded from config at each countdown start, default 30; the Skirmish parity wait sets it
     * to 10.
     */
    private int countdownSeconds = 30;
    /**
     * Seconds left in the buy phase, reset to 30 by startBuyPhaseTimer.
     */
    private int timerSeconds;

// --- TDM state ---
    // TDM has no buy phase; weapons progress by phase instead.
    // TDM uses its own `tdmTimeRemaining` countdown, separate from the round timer.
    private int tdmPhase = 1;          // weapon phase 1..4
    private int tdmTimeRemaining = 0;  // seconds remaining in the match (TDM only)
    /**
     * Kept so that the boss bar progress divides by the same total the clock started from; for
     * example, 70 of 140 seconds left gives 0.5.
     */
    private int roundTimeTotal = 140;  // round duration, used for the boss bar progress
    private final Set<UUID> tdmRespawning = new HashSet<>(); // players waiting for respawn

    /**
     * ultOrbLocations is the configured set. activeOrbLocations is the set still collectable this
     * round; it is refilled at each round start and shrinks as orbs are taken.
     */
    private final List<Location> ultOrbLocations = new ArrayList<>();
    public final Set<Location> activeOrbLocations = new HashSet<>();
    /**
     * Per-player channel progress in ticks, and the orb being channelled; a player channels one
     * orb at a time.
     */
    private final Map<UUID, Integer> orbChannelTicks = new HashMap<>();
    private final Map<UUID, Location> orbChannelTarget = new HashMap<>();
    private BukkitTask orbTask;

    /**
     * Listeners are read from the plugin here and can be replaced later through the setters.
     * Config is loaded once at construction, and each add method reloads its own part after
     * saving.
     */
    public Arena(HrdaValorant plugin, String arenaName, ArenaManager arenaManager) {
        this.plugin = plugin; this.arenaName = arenaName; this.arenaManager = arenaManager;
        this.spikeListener = plugin.getSpikeListener(); this.ultimateListener = plugin.getUltimateListener();
        this.roundBossBar = Bukkit.createBossBar("§fRound Time (" + arenaName + ")", BarColor.WHITE, BarStyle.SOLID);
        loadLocationsFromConfig(); loadBarriersFromConfig(); loadUltOrbsFromConfig();
    }

    public void setSpikeListener(SpikeListener sl) { this.spikeListener = sl; }
    public void setUltimateListener(UltimateListener ul) { this.ultimateListener = ul; }

    /** Name of the arena. */
    public String getArenaName() { return arenaName; }
    /** Alias of getArenaName(). */
    public String getName() { return arenaName; }
    /** The map of an arena is the arena itself. */
    public String getActiveMap() { return arenaName; }
    public GameState getGameState() { return gameState; }
    public void setGameState(GameState state) { this.gameState = state; }
    /**
     * These return the live lists, not copies, so a caller that changes them changes the arena's
     * membership.
     */
    public List<UUID> getPlayers() { return players; }public List<UUID> getSpectators() { return spectators; }
    public Location getPlantA() { return plantA; }
    public Location getPlantB() { return plantB; }
    public Location getPlantC() { return plantC; }
    /**
     * True from the moment the lobby countdown is scheduled until it starts the match or cancels
     * itself.
     */
    public boolean isStarting() { return startCountdownTask != null; }
    /**
     * Keys are lower case, matching what setMapLocation writes. Doors and ziplines are reloaded
     * here too, so one call refreshes every location-based part except barriers and orbs.
     */
    public void loadLocationsFromConfig() {
        this.attackerSpawn = getMapLocation(arenaName, "attackers");
        this.defenderSpawn = getMapLocation(arenaName, "defenders");
        this.plantA = getMapLocation(arenaName, "planta");
        this.plantB = getMapLocation(arenaName, "plantb");
        this.plantC = getMapLocation(arenaName, "plantc");
        loadDoorsFromConfig(); loadZiplinesFromConfig();
    }
    /**
     * Returns null when the path is not set; callers such as addPlayer treat null as not
     * configured.
     */
    public Location getMapLocation(String mapName, String type) { return (Location) plugin.getConfig().get("maps." + mapName + "." + type); }
    /**
     * Any type is saved under its lower-cased key, but only the five named types are also cached
     * in fields. Others, such as "waitlobby", are read from config each time through
     * getMapLocation.
     */
    public void setMapLocation(String type, Location loc) {
        plugin.getConfig().set("maps." + arenaName + "." + type.toLowerCase(), loc); plugin.saveConfig();
        if (type.equalsIgnoreCase("attackers")) this.attackerSpawn = loc;
        else if (type.equalsIgnoreCase("defenders")) this.defenderSpawn = loc;
        else if (type.equalsIgnoreCase("planta")) this.plantA = loc;
        else if (type.equalsIgnoreCase("plantb")) this.plantB = loc;
        else if (type.equalsIgnoreCase("plantc")) this.plantC = loc;
    }

    // --- JOINING AND SPECTATING ---

    public boolean addPlayer(Player player) {
        // Checks run in a fixed order: event reservation, wait lobby set, arena in LOBBY, room
        // left. allowedPlayers is null except during an event match, so normal joins skip the
        // first check. A player already listed passes every check and only gets the two selector
        // items and a scoreboard refresh again.
        if (allowedPlayers != null && !allowedPlayers.contains(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("game.reserved-event")); return false;
        }
        Location waitLoc = getMapLocation(arenaName, "waitlobby");
        if (waitLoc == null) { player.sendMessage(plugin.getLanguageManager().getMessage("game.lobby-not-found")); return false; }
        if (gameState != GameState.LOBBY) { player.sendMessage(plugin.getLanguageManager().getMessage("game.match-in-progress")); return false; }
        int currentMax = getMaxPlayers();
        // Example: with a max of 10 and 10 players listed, the eleventh join is refused; in
        // Skirmish the max is capped at 4.
        if (players.size() >= currentMax) { player.sendMessage(plugin.getLanguageManager().getMessage("game.lobby-full").replace("{map}", arenaName).replace("{max}", String.valueOf(currentMax))); return false; }
        if (!players.contains(player.getUniqueId())) {
            // Saving first empties the inventory, so the selectors placed below are the only items
            // held in the lobby.
            savePlayerInventory(player); players.add(player.getUniqueId()); player.setScoreboard(Bukkit.getScoreboardManager().getNewScoreboard()); player.teleport(waitLoc);
            String musicName = plugin.getConfig().getString("lobby_music", "lobby");
            player.playSound(player.getLocation(), "minecraft:hrdavalorant." + musicName.toLowerCase(), 0.2f, 1.0f);
            Bukkit.getScheduler().runTaskLater(plugin, () -> new AgentGUI().openAgentPicker(player), 3L);
            // The null check on startCountdownTask keeps a second countdown from starting as more
            // players join.
            if (gameState == GameState.LOBBY && players.size() >= getMinPlayers() && startCountdownTask == null) { startMatchCountdown(); }
        }
        ItemStack selector = new ItemStack(Material.COMPASS);
        ItemMeta meta = selector.getItemMeta();
        if(meta != null) {
            meta.setDisplayName(plugin.getLanguageManager().getMessage("item.team-selector"));
            selector.setItemMeta(meta);
        }
        player.getInventory().setItem(0, selector);
        ItemStack agentSelector = new ItemStack(Material.CLOCK);
        ItemMeta agentMeta = agentSelector.getItemMeta();
        if(agentMeta != null) {
            agentMeta.setDisplayName(plugin.getLanguageManager().getMessage("item.agent-selector"));
            agentSelector.setItemMeta(agentMeta);
        }
        player.getInventory().setItem(1, agentSelector);
        updateScoreboard(player); return true;
    }

    /**
     * Spectators are not added to players, so they take no slot and do not count toward the
     * minimum. They join the boss bar only if a clock is running now; later timer starts add
     * spectators themselves.
     */
    public void addSpectator(Player player) {
        Location waitLoc = getMapLocation(arenaName, "waitlobby");
        if (waitLoc == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("game.lobby-not-found"));
            return;
        }

        // Save the spectator's inventory
        savePlayerInventory(player);

        spectators.add(player.getUniqueId());
        player.setGameMode(GameMode.SPECTATOR);
        player.teleport(waitLoc);
        player.setScoreboard(Bukkit.getScoreboardManager().getNewScoreboard());
        updateScoreboard(player);

        if (roundBossBar != null && roundBossBar.isVisible()) {
            roundBossBar.addPlayer(player);
        }

        player.sendMessage(plugin.getLanguageManager().getMessage("game.now-spectating").replace("{arena}", arenaName));
    }
    /**
     * Order matters: the player is first taken out of every list and restored to the lobby, and
     * only then is the arena judged on the players who remain. Ammo, ultimate points and agent
     * picks are left in place here; clearMatchData clears the ammo and points.
     */
    public void disconnectPlayer(Player p) {
        // 1. Odstraní hráče ze JAKÉHOKOLIV seznamu okamžitě
        players.remove(p.getUniqueId()); attackers.remove(p.getUniqueId()); defenders.remove(p.getUniqueId());
        aliveAttackers.remove(p.getUniqueId()); aliveDefenders.remove(p.getUniqueId());
        tdmRespawning.remove(p.getUniqueId());
        reloadingPlayers.remove(p.getUniqueId()); spectators.remove(p.getUniqueId());
        balance.remove(p.getUniqueId()); team1.remove(p.getUniqueId());
        team2.remove(p.getUniqueId()); resetPlayerToLobby(p);

        // With nobody left, a waiting buy phase is cancelled and the arena is reset here to LOBBY
        // with barriers up and doors respawned, because the cancelled buy-phase task no longer
        // makes its own empty check.
        if (players.isEmpty()) {
            if (buyPhaseTask != null) { buyPhaseTask.cancel(); buyPhaseTask = null; }
            if (gameState == GameState.BUY_PHASE) {
                setGameState(GameState.LOBBY); setBarriers(true); resetDoors();
            }
            // TDM has no buy-phase task — if the last player leaves,
            // we stop the match quietly and clean up data.
            if (isTdm() && gameState != GameState.LOBBY && gameState != GameState.ENDING) {
                stopRoundTimer();
                cleanUpMatchVisuals();
                clearMatchData();
            }
        } else if (gameState != GameState.LOBBY && gameState != GameState.ENDING) {
            // If both sides still have someone, the match goes on and checkRoundEnd decides
            // whether the leaver's side has just lost the round. An empty side cancels the whole
            // match as a draw.
            if (!attackers.isEmpty() && !defenders.isEmpty()) {
                sendMessageToGame(plugin.getLanguageManager().getMessage("game.player-left").replace("{name}", p.getName()));
                checkRoundEnd();
            }
            else { sendMessageToGame(plugin.getLanguageManager().getMessage("game.team-empty")); cancelMatchAsDraw(); }
        }
    }

    /**
     * The global "lobby" location is optional; without it the player stays where they are but
     * still gets inventory, scoreboard, game mode, effects and names restored.
     */
    private void resetPlayerToLobby(Player p) {
        plugin.getSkinManager().removeSkin(p);
        p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        p.setGameMode(GameMode.ADVENTURE); p.getInventory().clear(); restorePlayerInventory(p);

        // Global lobby spawn
        Location globalLobby = plugin.getConfig().getLocation("lobby");
        if (globalLobby != null) {
            p.teleport(globalLobby);
        }

        p.stopSound("minecraft:hrdavalorant.spike");
        p.stopSound("minecraft:hrdavalorant.defuse");
        p.setInvulnerable(false);
        p.removePotionEffect(PotionEffectType.GLOWING);
        p.setDisplayName(p.getName()); p.setPlayerListName(p.getName());
        p.setCustomName(p.getName()); p.setCustomNameVisible(true);
    }
    /**
     * Runs once a second. With 30 seconds it announces at 30, 25, 20, 15, 10 and then at each of 5
     * to 1. On the 31st run, 30 seconds after the start, it balances the teams and starts the
     * match. Dropping below the minimum at any run cancels it and clears startCountdownTask.
     */
    private void startMatchCountdown() {
        if (startCountdownTask != null) return;
        countdownSeconds = plugin.getConfig().getInt("maps." + arenaName + ".lobby_countdown", 30);

        startCountdownTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (players.size() < getMinPlayers()) {
                    sendMessageToGame(plugin.getLanguageManager().getMessage("game.start-cancelled"));
                    startCountdownTask = null; this.cancel(); return;
                }
                if (countdownSeconds <= 0) {
                    // Skirmish requires an even player count — wait another 10 seconds, otherwise
                    // the round would start with a numerical disadvantage
                    if (isSkirmish() && players.size() % 2 != 0) {
                        sendMessageToGame(plugin.getLanguageManager().getMessage("game.skirmish-even-players"));
                        // The wait restarts at 10 seconds and repeats until a join or leave makes
                        // the player count even.
                        countdownSeconds = 10;
                        return;
                    }

                    // Teams are built only here, at the moment of starting, from the lobby picks
                    // and parties.
                    autoBalanceTeams();

                    // Cleared before starting, so isStarting is false once the match runs.
                    startCountdownTask = null;
                    if (isTdm()) {
                        startTdmMatch();
                    } else {
                        startNewRound();
                    }
                    this.cancel(); return;
                }
                if (countdownSeconds % 5 == 0 || countdownSeconds <= 5) {
                    sendMessageToGame(plugin.getLanguageManager().getMessage("game.match-starts-in")
                            .replace("{seconds}", String.valueOf(countdownSeconds)));
                }
                countdownSeconds--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }
    /**
     * Called for the first round, after each ordinary round, and from swapSides. Inventories carry
     * over only for players alive at the end of the last round. The alive lists are read at the
     * top and refilled near the end, so that order must be kept. At match start the alive lists
     * are empty, so every lobby inventory, selectors included, is cleared.
     */
    public void startNewRound() {
        Set<UUID> survivors = new HashSet<>(aliveAttackers);
        survivors.addAll(aliveDefenders);

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                p.stopSound("minecraft:hrdavalorant.lobby");
                // The spike is always handed out fresh by giveSpikeRandomly, so a carried one is
                // taken away even from survivors.
                p.getInventory().remove(Material.TINTED_GLASS); // Removes the spike left from the previous round

                // Players who did not survive lose their weapons and items
                if (!survivors.contains(uuid)) {
                    p.getInventory().clear();
                }
            }
        }

        // A single remaining player ends the match
        if (players.size() == 1 && gameState != GameState.ENDING) { endMatchAndCleanup("none"); return; }
        // Reached only with no players. A lone player has already been sent to endMatchAndCleanup
        // with the winner "none", which is neither "DRAW" nor "ATTACKERS", so the defenders count
        // as winners in the match-end event.
        if (players.isEmpty()) {
            return;
        }

        // The spike block planted last round is removed from the world.
        if (activeSpikeLocation != null) { activeSpikeLocation.getBlock().setType(Material.AIR); activeSpikeLocation = null; }
        spikePlanted = false; setGameState(GameState.BUY_PHASE);

        activeOrbLocations.clear();
        // Every configured orb becomes available again each round, and startOrbTask stops the
        // previous orb task first.
        activeOrbLocations.addAll(ultOrbLocations); startOrbTask();

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid); if (p == null) continue;

            // Revive dead players
            if (p.isDead()) {
                // A player still on the death screen is respawned, so the healing and equipment
                // below apply to a living player.
                p.spigot().respawn();
            }

            String playerTeam = getTeam(p);
            // Re-apply team names
            if (playerTeam.equalsIgnoreCase("ATTACKERS")) {
                p.setDisplayName(plugin.getLanguageManager().getMessage("team.display.attacker").replace("{name}", p.getName()));
                p.setPlayerListName("§c" + p.getName());
            } else if (playerTeam.equalsIgnoreCase("DEFENDERS")) {
                p.setDisplayName(plugin.getLanguageManager().getMessage("team.display.defender").replace("{name}", p.getName()));
                p.setPlayerListName("§b" + p.getName());
            }

            p.setGameMode(GameMode.SURVIVAL);
            p.setAllowFlight(false);
            p.setFlying(false);
            p.setHealth(20.0);
            p.setFoodLevel(20);
            p.setSaturation(20f);
            p.setFireTicks(0);

            // A weapon anywhere in the inventory keeps the loadout and only refills ammo. Without
            // one, the inventory is cleared and the weapon with id "classic" goes to slot 1 with a
            // full magazine. If no weapon has that id, the player gets no weapon.
            boolean hasWeapon = false;
            for (ItemStack item : p.getInventory().getContents()) {
                if (plugin.getWeaponManager().isWeapon(item)) { hasWeapon = true; break; }
            }

            if (!hasWeapon) {
                p.getInventory().clear();
                WeaponManager.ValorantWeapon classicWeapon = null;
                for(WeaponManager.ValorantWeapon w : plugin.getWeaponManager().getAllWeapons()) {
                    if(w.id().equalsIgnoreCase("classic")) { classicWeapon = w; break; }
                }
                if(classicWeapon != null) {
                    ItemStack classic = new ItemStack(classicWeapon.material());
                    ItemMeta cm = classic.getItemMeta();
                    if(cm != null) {
                        cm.setDisplayName(classicWeapon.name());
                        cm.setCustomModelData(classicWeapon.customModelData());
                        cm.getPersistentDataContainer().set(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING, classicWeapon.id());
                        classic.setItemMeta(cm);
                    }
                    // Apply skin before placing the item
                    plugin.getWeaponSkinManager().applySkin(p, classic);
                    p.getInventory().setItem(1, classic);
                    giveAmmoForWeapon(p, classicWeapon);
                }
            } else {
                checkAndRefillAmmo(p);
            }

            // Knife (slot 2) and shop item (slot 8) are replaced every round, whatever was
            // carried.
            p.getInventory().setItem(2, createKnifeItem(p));
            // Shop item
            ItemStack shopItem = new ItemStack(Material.EMERALD);
            ItemMeta shopMeta = shopItem.getItemMeta();
            if (shopMeta != null) {
                shopMeta.setDisplayName(plugin.getLanguageManager().getMessage("shop.item-name"));
                shopItem.setItemMeta(shopMeta);
            }
            p.getInventory().setItem(8, shopItem);

            // Fill empty slots 5, 6, 7 with placeholder ability panes (existing items stay)
            ItemStack emptyAbility = new ItemStack(Material.RED_STAINED_GLASS_PANE);
            ItemMeta emptyMeta = emptyAbility.getItemMeta();
            if (emptyMeta != null) {
                emptyMeta.setDisplayName("§cEmpty Ability Slot");
                emptyAbility.setItemMeta(emptyMeta);
            }
            // Only empty slots get a pane, so abilities bought earlier and still held stay in
            // slots 5 to 7.
            for (int i = 5; i <= 7; i++) {
                ItemStack currentItem = p.getInventory().getItem(i);
                if (currentItem == null || currentItem.getType() == Material.AIR) {
                    p.getInventory().setItem(i, emptyAbility.clone());
                }
            }

            // Team helmet
            if (playerTeam.equalsIgnoreCase("attackers")) {
                giveTeamHelmet(p, "ATTACKERS");
            } else if (playerTeam.equalsIgnoreCase("defenders")) {
                giveTeamHelmet(p, "DEFENDERS");
            }
        }

        // Reset the alive lists after respawns
        aliveAttackers.clear(); aliveAttackers.addAll(attackers);
        aliveDefenders.clear(); aliveDefenders.addAll(defenders);

        if (spikeListener != null) spikeListener.clearDroppedSpikes();
        // Skirmish has no spike, so nobody receives one there; in other modes one random attacker
        // gets it in slot 3.
        if (!isSkirmish()) giveSpikeRandomly(); // Skirmish has no plant/spike
        // The round clock starts together with the 30-second buy phase, so the buy phase counts
        // against the round time: of 140 seconds, 110 are left when fighting begins.
        teleportTeamsToSpawns(); setBarriers(true); resetDoors(); startBuyPhaseTimer(); startRoundTimer(); startGlowTask();
        refreshAllNameTags();

        // Both scores are zero only before the first round, so the map's intro sound plays once
        // per match.
        if (attackerScore == 0 && defenderScore == 0) {
            String mapSound = "minecraft:hrdavalorant.maps." + arenaName.toLowerCase();
            for (UUID uuid : players) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) p.playSound(p, mapSound, SoundCategory.MASTER, 1f, 1f);
            }
        }
    }

    /**
     * The knife's custom model data is the player's selected skin. Its modifiers apply only in the
     * main hand: +8 attack damage, movement speed raised by 10% of base, and entity reach lowered
     * by half of base, which on the default base of 3 blocks gives 1.5.
     */
    private ItemStack createKnifeItem(Player player) {
        ItemStack knife = new ItemStack(Material.IRON_SWORD); ItemMeta meta = knife.getItemMeta();
        if (meta != null) {
            int selectedSkinCmd = arenaManager.getSelectedKnifeSkin(player);
            KnifeSkin.getByCustomModelData(selectedSkinCmd);
            meta.setDisplayName(plugin.getLanguageManager().getMessage("item.knife"));
            meta.setCustomModelData(selectedSkinCmd); meta.setUnbreakable(true);
            AttributeModifier damageModifier = new AttributeModifier(new NamespacedKey(plugin, "knife_damage"), 8.0, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND);
            meta.addAttributeModifier(Attribute.GENERIC_ATTACK_DAMAGE, damageModifier);
            AttributeModifier speedModifier = new AttributeModifier(new NamespacedKey(plugin, "knife_speed"), 0.1, AttributeModifier.Operation.ADD_SCALAR, EquipmentSlotGroup.MAINHAND);
            meta.addAttributeModifier(Attribute.GENERIC_MOVEMENT_SPEED, speedModifier);
            AttributeModifier rangeModifier = new AttributeModifier(new NamespacedKey(plugin, "knife_range"), -0.5, AttributeModifier.Operation.ADD_SCALAR, EquipmentSlotGroup.MAINHAND);
            meta.addAttributeModifier(Attribute.PLAYER_ENTITY_INTERACTION_RANGE, rangeModifier);
            knife.setItemMeta(meta);
        } return knife;
    }

    // --- DEATH HANDLING ---
    public void handlePlayerDeath(Player victim) {
        // TDM players already waiting for a respawn are ignored
        if (isTdm() && tdmRespawning.contains(victim.getUniqueId())) return;

        // server-side death tally for the post-game report
        totalDeaths.put(victim.getUniqueId(), totalDeaths.getOrDefault(victim.getUniqueId(), 0) + 1);

        // === TDM: no rounds — just a respawn-after-delay ===
        if (isTdm()) {
            // The death has already been counted above. Deaths during a TDM respawn wait return
            // before that count, so neither the tally nor the respawn timer is doubled.
            handleTdmDeath(victim);
            return;
        }

        // Recorded before removal so the last-player check below knows which side lost someone.
        boolean wasAttacker = aliveAttackers.contains(victim.getUniqueId());
        boolean wasDefender = aliveDefenders.contains(victim.getUniqueId());
        aliveAttackers.remove(victim.getUniqueId());
        aliveDefenders.remove(victim.getUniqueId());

        victim.setGameMode(GameMode.SPECTATOR);
        victim.sendMessage(plugin.getLanguageManager().getMessage("game.death-msg"));
        victim.getLocation().getWorld().spawnParticle(Particle.SOUL, victim.getLocation().add(0,1,0), 20, 0.2, 0.5, 0.2, 0.05);

        // Example: in a 3v3, the second attacker to die leaves one attacker alive, and the cue
        // plays for all players and spectators. With two players in total, the cue never plays.
        if (players.size() > 2 && (wasAttacker && aliveAttackers.size() == 1 || wasDefender && aliveDefenders.size() == 1)) playLastPlayerSound();
        checkRoundEnd();
        refreshAllNameTags();
    }

    private void playLastPlayerSound() {
        List<UUID> allViewers = new ArrayList<>(players);
        allViewers.addAll(spectators);
        for (UUID uuid : allViewers) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) p.playSound(p.getLocation(), "minecraft:hrdavalorant.last_player", 1f, 1f);
        }
    }

    /**
     * True only if the player is the last alive member of their team during a live
     * non-TDM round (for attackers, only while the spike is not planted).
     */
    public boolean isLastAliveEnemy(Player victim) {
        // A player in neither alive list, whether dead or without a team, gets false.
        if (isTdm() || gameState != GameState.LIVE) return false;
        UUID id = victim.getUniqueId();
        if (aliveAttackers.contains(id)) {
            return aliveAttackers.size() == 1 && !spikePlanted;
        }
        if (aliveDefenders.contains(id)) return aliveDefenders.size() == 1;
        return false;
    }

    /**
     * Called after every death and after a leave during a match. All attackers dead ends the round
     * only while the spike is not planted, which leaves the defenders to defuse. All defenders
     * dead gives the round to the attackers even with the spike planted.
     */
    public void checkRoundEnd() {
        if (gameState != GameState.LIVE) return;
        // TDM is won by kill count (onTdmKill), not by eliminating a team.
        if (isTdm()) return;
        // A spike placed this round and no longer planted was defused: the round is the
        // defenders', and defuseSpike ends it.
        if (!spikePlanted && activeSpikeLocation != null) return;
        // The round timer is stopped before handleRoundEnd, so it neither ticks on nor fires a
        // timeout during the round-end pause.
        if (aliveAttackers.isEmpty() && !spikePlanted) { stopRoundTimer(); handleRoundEnd("defenders"); }
        else if (aliveDefenders.isEmpty()) { stopRoundTimer(); handleRoundEnd("attackers"); }
    }

    /**
     * The ROUND_END guard ignores a second call for a round already ended, such as a timeout
     * racing a death. The winner string is matched ignoring case: "attackers" scores for the
     * attackers, "draw" for nobody, and any other value for the defenders.
     */
    public void handleRoundEnd(String winner) {
        spikePlanted = false;
        if (gameState == GameState.ROUND_END) return;
        if (spikeListener != null) spikeListener.clearDroppedSpikes();
        killsThisRound.clear();
        clearRoundPurchases();

        // 1. Stop orb task and clear the active orb locations
        stopOrbTask();
        activeOrbLocations.clear();

        // 2. Remove dropped items in the attacker spawn's world
        Location loc = attackerSpawn;
        if (loc != null && loc.getWorld() != null) {
            // Every dropped item entity in the attacker spawn's whole world is removed, not only
            // those near the arena.
            loc.getWorld().getEntitiesByClass(Item.class).forEach(Entity::remove);
        }

        // 3. Clear ultimate state
        if (this.ultimateListener != null) {
            this.ultimateListener.cloveUltReady.clear();
            this.ultimateListener.cloveInExtraLife.clear();
            this.ultimateListener.clearRazeUltimate(this);
            // reynaEmpress is static, so this clear is not limited to this arena's players.
            UltimateListener.reynaEmpress.clear();

            // Remove a TOUR DE FORCE / SHOWSTOPPER ultimate from slot 4, where UltimateListener puts it
            for (UUID uuid : players) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) {
                    ItemStack ultimateItem = p.getInventory().getItem(4);
                    if (ultimateItem != null && ultimateItem.hasItemMeta() && ultimateItem.getItemMeta().hasDisplayName()) {
                        String name = ultimateItem.getItemMeta().getDisplayName();
                        // Only ultimates named TOUR DE FORCE or SHOWSTOPPER are taken back; other
                        // items in slot 4 stay.
                        if (name.contains("TOUR DE FORCE") || name.contains("SHOWSTOPPER")) {
                            p.getInventory().setItem(4, null);
                        }
                    }
                }
            }
        }

        // 4. Clear the blocks above plant sites A, B and C
        if (plantA != null) plantA.clone().add(0, 1, 0).getBlock().setType(Material.AIR);
        if (plantB != null) plantB.clone().add(0, 1, 0).getBlock().setType(Material.AIR);
        if (plantC != null) plantC.clone().add(0, 1, 0).getBlock().setType(Material.AIR);

        gameState = GameState.ROUND_END;
        boolean roundDraw = winner.equalsIgnoreCase("draw");
        if (winner.equalsIgnoreCase("attackers")) attackerScore++; else if (!roundDraw) defenderScore++;

        if (roundDraw) sendMessageToGame(plugin.getLanguageManager().getMessage("game.round-draw"));
        else {
            String winnerName = winner.equalsIgnoreCase("attackers") ? plugin.getLanguageManager().getMessage("team.attackers-color") : plugin.getLanguageManager().getMessage("team.defenders-color");
            sendMessageToGame(plugin.getLanguageManager().getMessage("game.round-winner").replace("{winner}", winnerName));
        }

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            // Winners get 3000 and everyone else 2100. On a draw no team name equals "draw", so
            // everyone gets 2100. addMoney caps at 9000: 800 + 3000 gives 3800, while 7500 + 3000
            // gives 9000.
            if (p != null) if (getTeam(p).equalsIgnoreCase(winner)) addMoney(p, 3000); else addMoney(p, 2100);
        }

        int totalRounds = attackerScore + defenderScore; String specialTitle = null; String specialSubtitle = "";

        // The announcements describe the next round, since the scores already include this one.
        // With 13 to win and a swap at 12, a 12-12 score means overtime, 12 for one side means
        // match point, and a total of 11 means the last round of the half. The checks run in that
        // order, so overtime wins over match point.
        int winTarget = getRoundsToWin(); int swapTarget = getRoundToSwap();

        if (attackerScore < winTarget && defenderScore < winTarget) {
            if (attackerScore == winTarget - 1 && defenderScore == winTarget - 1) {
                specialTitle = plugin.getLanguageManager().getMessage("game.overtime-title");
                specialSubtitle = plugin.getLanguageManager().getMessage("game.overtime-subtitle");
                for (UUID uuid : players) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null) p.playSound(p.getLocation(), "minecraft:hrdavalorant.endgame", 1f, 1f);
                }
            }
            else if (attackerScore == winTarget - 1 || defenderScore == winTarget - 1) {
                specialTitle = plugin.getLanguageManager().getMessage("game.matchpoint-title");
                String leadingTeam = attackerScore == winTarget - 1 ? plugin.getLanguageManager().getMessage("team.attackers-color") : plugin.getLanguageManager().getMessage("team.defenders-color");
                specialSubtitle = plugin.getLanguageManager().getMessage("game.matchpoint-subtitle").replace("{leading_team}", leadingTeam);
                for (UUID uuid : players) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null) p.playSound(p.getLocation(), "minecraft:hrdavalorant.match_point", 1f, 1f);
                }
            }
            else if (totalRounds == swapTarget - 1) {
                specialTitle = plugin.getLanguageManager().getMessage("game.last-round-half-title");
                specialSubtitle = plugin.getLanguageManager().getMessage("game.last-round-half-subtitle");
                for (UUID uuid : players) {
                    Player p = Bukkit.getPlayer(uuid);
                    if (p != null) p.playSound(p.getLocation(), "minecraft:hrdavalorant.last_round", 1f, 1f);
                }
            }
        }

        if (specialTitle != null) {
            for (UUID uuid : players) {
                Player p = Bukkit.getPlayer(uuid);
                if (p != null) { p.sendTitle(specialTitle, specialSubtitle, 10, 60, 20); p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f); }
            }
        }

        // Read now, so the delayed task uses this match's mode even if the config changes within
        // the 5 seconds.
        final String currentMode = getMapMode();

        // Runs 100 ticks (5 seconds) later. Winning is checked first, so a match decided at the
        // swap total ends instead of swapping. The swap happens only when the total equals
        // swapTarget exactly, so overtime rounds past it never swap again.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (attackerScore >= winTarget) {
                    if (currentMode.equalsIgnoreCase("ranked")) distributeRR("ATTACKERS");
                    cleanUpMatchVisuals(); endMatchAndCleanup("ATTACKERS");
                }
                else if (defenderScore >= winTarget) {
                    if (currentMode.equalsIgnoreCase("ranked")) distributeRR("DEFENDERS");
                    cleanUpMatchVisuals(); endMatchAndCleanup("DEFENDERS");
                }
                else if (attackerScore + defenderScore == swapTarget) {
                    swapSides(); refreshAllPlayerGlowVisuals();
                }
                else {
                    startNewRound();
                }
            }
        }.runTaskLater(plugin, 100L);
        refreshAllNameTags();
    }

    /**
     * Ultimate points and credits reset for both sides, so everyone starts the half at 800 with no
     * ultimate. Scores swap with the sides: if the old attackers led 7-5, defenderScore becomes 7
     * for those same players and attackerScore 5 for the new attackers. Inventories are cleared
     * before startNewRound, so even survivors get only the classic.
     */
    private void swapSides() {
        sendMessageToGame(plugin.getLanguageManager().getMessage("game.side-swap"));
        List<UUID> temp = new ArrayList<>(attackers);
        ultimatePoints.clear(); attackers.clear(); attackers.addAll(defenders);
        defenders.clear(); defenders.addAll(temp); balance.clear();
        int tempScore = attackerScore; attackerScore = defenderScore; defenderScore = tempScore;

        // Clear inventories when switching sides
        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.getInventory().clear();
        }

        startNewRound();
        refreshAllNameTags();
    }

    /**
     * Ranked only: +25 RR for the winning side and -15 for everyone else; the team name is
     * compared ignoring case.
     */
    private void distributeRR(String winningTeam) {
        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) arenaManager.addRR(p, winningTeam.equalsIgnoreCase(getTeam(p)) ? 25 : -15);
        }
    }

    /**
     * Setting ENDING first makes disconnectPlayer, checkRoundEnd and finishTdm stand aside while
     * results show. In the match-end event, any winner other than "ATTACKERS" puts the defenders
     * in winPlayers, a draw included, which the event marks through its draw flag; isCustom marks
     * matches started with options.
     */
    public void endMatchAndCleanup(String winningTeam) {
        gameState = GameState.ENDING; boolean isDraw = "DRAW".equalsIgnoreCase(winningTeam);
        boolean atkWon = "ATTACKERS".equalsIgnoreCase(winningTeam);
        Set<UUID> winPlayers = new HashSet<>(atkWon ? attackers : defenders);
        Set<UUID> losePlayers = new HashSet<>(atkWon ? defenders : attackers);
        int wScore = atkWon ? attackerScore : defenderScore;
        int lScore = atkWon ? defenderScore : attackerScore;
        boolean isCustom = (matchOptions != null);
        var rsp = Bukkit.getServer().getServicesManager().getRegistration(HrdaValorant.ValorantAPI.class);
        if (rsp != null && rsp.getProvider() instanceof ValorantAPIImpl apiImpl) {
            apiImpl.fireMatchEnd(new HrdaValorant.MatchResult(
                    arenaName, isDraw, winPlayers, losePlayers, wScore, lScore, isCustom));
        }
        String mode = getMapMode();

        // Ranked, Normal a Custom zápasy dají plnou odměnu 120 VP
        boolean isFullGame = mode.equalsIgnoreCase("ranked") || mode.equalsIgnoreCase("normal") || mode.equalsIgnoreCase("custom");

        // Every other mode, such as swift, skirmish or tdm, pays half: 60 for a win and 25 for a
        // loss.
        int winVP = isFullGame ? 120 : 60;
        int loseVP = isFullGame ? 50 : 25;

        // Example in a full game: a draw gives everyone 50; a surrender gives the winners 60 and
        // the surrendering team 0; otherwise winners get 120 and losers 50.
        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                boolean isWinner = !isDraw && getTeam(p).equalsIgnoreCase(winningTeam);
                int earnedVP;

                // After a surrender the winners get half, the surrendering team nothing
                if (isDraw) {
                    earnedVP = loseVP;
                } else if (isSurrender) {
                    earnedVP = isWinner ? winVP / 2 : 0;
                } else {
                    earnedVP = isWinner ? winVP : loseVP;
                }

                // Rewards, and the message that tells of them, are skipped when the match options
                // disable them
                if (matchOptions == null || matchOptions.rewards) {
                    arenaManager.addVP(p, earnedVP);
                    p.sendMessage(plugin.getLanguageManager().getMessage("economy.vp-reward")
                            .replace("{amount}", String.valueOf(earnedVP))
                            .replace("{total}", String.valueOf(arenaManager.getVP(p))));
                }
            }
        }
        sendMessageToGame(plugin.getLanguageManager().getMessage("game.match-ended").replace("{winner}", winningTeam)); cleanUpMatchVisuals(); stopRoundTimer();
        if (buyPhaseTask != null) { buyPhaseTask.cancel(); buyPhaseTask = null; }

        sendMessageToGame(plugin.getLanguageManager().getMessage("game.results.separator"));
        sendMessageToGame(plugin.getLanguageManager().getMessage("game.results.title"));
        sendMessageToGame(" ");

        // Ordered by match kills, highest first. List.sort is stable, so players with equal kills
        // keep their order in players.
        List<UUID> sortedPlayers = new ArrayList<>(players);
        sortedPlayers.sort((uuid1, uuid2) -> {
            int k2 = totalKills.getOrDefault(uuid2, 0);
            int k1 = totalKills.getOrDefault(uuid1, 0);
            return Integer.compare(k2, k1);
        });

        for (UUID uuid : sortedPlayers) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                int k = totalKills.getOrDefault(uuid, 0);
                int d = totalDeaths.getOrDefault(uuid, 0);

                // Gray marks a listed player on neither side.
                String teamColor = "§7";
                if (attackers.contains(uuid)) teamColor = "§c";
                else if (defenders.contains(uuid)) teamColor = "§b";

                sendMessageToGame(plugin.getLanguageManager().getMessage("game.results.player-format")
                        .replace("{color}", teamColor)
                        .replace("{player}", p.getName())
                        .replace("{kills}", String.valueOf(k))
                        .replace("{deaths}", String.valueOf(d)));
            }
        }
        sendMessageToGame(plugin.getLanguageManager().getMessage("game.results.separator"));

        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                boolean isWinner = !isDraw && getTeam(p).equalsIgnoreCase(winningTeam);
                if (isDraw) {
                    p.playSound(p.getLocation(), "minecraft:hrdavalorant.end_lost", 0.5f, 1f);
                    p.sendTitle("§e§lDRAW", "§7Nobody won the match.", 10, 70, 20);
                }
                else if (isWinner) {
                    p.playSound(p.getLocation(), "minecraft:hrdavalorant.end_winner", 0.5f, 1f);
                    p.sendTitle(plugin.getLanguageManager().getMessage("game.victory-title"), plugin.getLanguageManager().getMessage("game.victory-subtitle"), 10, 70, 20);
                } else {
                    p.playSound(p.getLocation(), "minecraft:hrdavalorant.end_lost", 0.5f, 1f);
                    p.sendTitle(plugin.getLanguageManager().getMessage("game.defeat-title"), plugin.getLanguageManager().getMessage("game.defeat-subtitle"), 10, 70, 20);
                }
            }
        }

        // Everyone, spectators too, is sent back 100 ticks (5 seconds) after the results, while
        // the state is still ENDING.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Spectators are included so they are restored too. Since the state is ENDING,
                // each disconnect only restores the player and does not judge or cancel the match;
                // clearMatchData then sets LOBBY.
                List<UUID> everyone = new ArrayList<>(players); everyone.addAll(spectators);
                for (UUID uuid : everyone) {
                    Player p = Bukkit.getPlayer(uuid);if (p != null) disconnectPlayer(p);
                }
                clearMatchData();
            }
        }.runTaskLater(plugin, 100L);
    }
    /**
     * Ends a running match with no results, rewards or match-end event, and drops the lobby team
     * picks of the players it removes.
     */
    public void cancelMatchAsDraw() {
        cleanUpMatchVisuals(); stopRoundTimer();
        // Iterates a copy because disconnectPlayer removes each player from players. A disconnect
        // that empties a team cancels the match again from inside, which disconnects the rest, so
        // a player no longer in players has already been disconnected and restored.
        for (UUID uuid : new ArrayList<>(players)) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && players.contains(uuid)) {
                disconnectPlayer(p);
                p.sendTitle(plugin.getLanguageManager().getMessage("game.terminated-title"), plugin.getLanguageManager().getMessage("game.terminated-subtitle"), 10, 70, 20);
                p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
            }
            team1.remove(uuid); team2.remove(uuid);
        }
        clearMatchData();
    }

    /**
     * Like cancelMatchAsDraw, but it sends an arena-reset message to everyone instead of titles
     * and sounds, and it leaves lobby team picks as they are.
     */
    public void terminateGame() {
        stopRoundTimer(); cleanUpMatchVisuals(); sendMessageToGame(plugin.getLanguageManager().getMessage("game.arena-reset"));
        for (UUID uuid : new ArrayList<>(players)) { Player p = Bukkit.getPlayer(uuid); if (p != null && players.contains(uuid)) disconnectPlayer(p); }
        clearMatchData();
    }

    /**
     * Resets match-level state to an empty LOBBY arena. Agent picks, saved inventories, round
     * purchases, shot cooldowns, spectators and lobby team picks are left untouched.
     */
    private void clearMatchData() {
        matchOptions = null;
        allowedPlayers = null;
        if (spikeListener != null) spikeListener.clearDroppedSpikes(); attackerScore = 0; defenderScore = 0;
        killsThisRound.clear(); balance.clear(); players.clear(); attackers.clear(); defenders.clear();
        aliveAttackers.clear(); aliveDefenders.clear(); ultimatePoints.clear();
        primaryAmmo.clear(); secondaryAmmo.clear(); primaryReserve.clear(); secondaryReserve.clear();
        gameState = GameState.LOBBY; spikePlanted = false; refreshAllNameTags();
        totalKills.clear(); totalDeaths.clear();
        // The surrender flag must be reset here, or the next match would pay VP as if it had been
        // surrendered.
        tdmRespawning.clear(); tdmPhase = 1; isSurrender = false; resetSurrenderVote();
    }

    // ==================================================================================
// TDM (Team Deathmatch) — MODE LOGIC
// ==================================================================================

    public boolean isTdm() { return "tdm".equalsIgnoreCase(getMapMode()); }

    /** Skirmish: no spike, free purchases (balance shown as 9000). */
    public boolean isSkirmish() { return "skirmish".equalsIgnoreCase(getMapMode()); }

    // Weapon loadout per phases 1..4 (end of match = Vandal + Sheriff)
    private static final String[][] TDM_PHASE_WEAPONS = {
            {"sheriff"},
            {"ares", "sheriff"},
            {"spectre", "sheriff"},
            {"vandal", "sheriff"}
    };
    /**
     * Display names in the same order as TDM_PHASE_WEAPONS; index tdmPhase - 1 picks both.
     */
    private static final String[] TDM_PHASE_NAMES = {
            "Sheriff", "Ares + Sheriff", "Spectre + Sheriff", "Vandal + Sheriff"
    };

    /**
     * Per-arena TDM settings, with defaults of 100 kills, 600 seconds and a 3-second respawn.
     */
    public int getTdmKillTarget() { return plugin.getConfig().getInt("maps." + arenaName + ".tdm_kills", 100); }
    public int getTdmTimeLimit() { return plugin.getConfig().getInt("maps." + arenaName + ".tdm_time", 600); }
    public int getTdmRespawnDelay() { return plugin.getConfig().getInt("maps." + arenaName + ".tdm_respawn", 3); }

    /** Round length — Skirmish 1:40 (configurable), otherwise fixed 2:20. */
    private int getRoundDuration() {
        if (isSkirmish()) return plugin.getConfig().getInt("maps." + arenaName + ".skirmish_round_time", 100);
        return 140;
    }

    /** Creates a weapon ItemStack by ID or plain name (e.g., "vandal"). */
    private ItemStack createWeaponItem(String weaponId) {
        // Matches either the weapon id or its name with colour codes stripped, both ignoring case,
        // and takes the first hit. A null result means nothing matched, and callers must check for
        // it.
        WeaponManager.ValorantWeapon found = null;
        for (WeaponManager.ValorantWeapon w : plugin.getWeaponManager().getAllWeapons()) {
            if (w.id().equalsIgnoreCase(weaponId) || ChatColor.stripColor(w.name()).equalsIgnoreCase(weaponId)) {
                found = w; break;
            }
        }
        if (found == null) return null;
        ItemStack item = new ItemStack(found.material());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(found.name());
            // Custom model data is set only when positive, so a weapon without one keeps the base
            // material's look.
            if (found.customModelData() > 0) meta.setCustomModelData(found.customModelData());
            meta.getPersistentDataContainer().set(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING, found.id());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Gives the agent's signature ability in TDM, taken from the ShopGUI template.
     * It goes to the slot stored in the item, or slot 7 by default.
     */
    private void giveTdmSignatureAbility(Player p) {
        String agent = getAgent(p);
        if (agent == null || agent.equalsIgnoreCase("NONE")) return;
        // A throwaway 54-slot inventory lets the shop lay out the agent's abilities. Only slot 40
        // is read, and the inventory is never shown.
        Inventory temp = Bukkit.createInventory(null, 54);
        new ShopGUI(plugin).setupAgentAbilities(temp, agent);
        ItemStack template = temp.getItem(40); // signature ability slot of the shop template
        if (template == null || !template.hasItemMeta()) return;

        ItemStack signature = template.clone();
        ItemMeta meta = signature.getItemMeta();
        int slot = 7;
        if (meta != null) {
            Integer storedSlot = meta.getPersistentDataContainer()
                    .get(new NamespacedKey(plugin, "ability_slot"), PersistentDataType.INTEGER);
            // A slot stored in the item overrides the default slot 7.
            if (storedSlot != null) slot = storedSlot;
            meta.setLore(null); // show only the name (no shop lore)
            signature.setItemMeta(meta);
        }
        // Forced to one, so a stack in the template still gives a single item.
        signature.setAmount(1);
        p.getInventory().setItem(slot, signature);
    }

    private void sendActionBar(Player p, String text) {
        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(text));
    }

    /**
     * Minutes and zero-padded seconds: 125 gives "2:05" and 600 gives "10:00".
     */
    private String formatTime(int seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** Applies a team's display name and tab list name. */
    private void applyTeamDisplay(Player p, String team) {
        if (team.equalsIgnoreCase("attackers")) {
            p.setDisplayName(plugin.getLanguageManager().getMessage("team.display.attacker").replace("{name}", p.getName()));
            p.setPlayerListName("§c" + p.getName());
        } else if (team.equalsIgnoreCase("defenders")) {
            p.setDisplayName(plugin.getLanguageManager().getMessage("team.display.defender").replace("{name}", p.getName()));
            p.setPlayerListName("§b" + p.getName());
        }
    }

    /** TDM start — BEZ buy fáze. */
    private void startTdmMatch() {
        if (players.isEmpty()) return;

        // Orbs are stopped and not restarted, so TDM has no ultimate orbs.
        stopOrbTask();
        activeOrbLocations.clear();
        setBarriers(false); // odřízněme bariéry
        tdmPhase = 1;
        tdmRespawning.clear();
        attackerScore = 0; defenderScore = 0;
        killsThisRound.clear();
        spikePlanted = false;
        // The state must be LIVE before startTdmTimer, whose first run cancels the task in any
        // other state, and before handleTdmDeath will process deaths.
        setGameState(GameState.LIVE);

        String mapSound = "minecraft:hrdavalorant.maps.tdm";
        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid); if (p == null) continue;
            p.stopSound("minecraft:hrdavalorant.lobby");

            prepareTdmPlayer(p);

            p.sendTitle(
                    plugin.getLanguageManager().getMessage("tdm.start-title"),
                    plugin.getLanguageManager().getMessage("tdm.start-subtitle")
                            .replace("{target}", String.valueOf(getTdmKillTarget()))
                            .replace("{phase}", TDM_PHASE_NAMES[0]),
                    10, 60, 20);
            p.playSound(p, mapSound, SoundCategory.MASTER, 1f, 1f);
        }
        startTdmTimer();
        startGlowTask();
        refreshAllNameTags();
    }

    /** Gives a player weapons and a fresh state for the Deathmatch. */
    private void prepareTdmPlayer(Player p) {
        // Rebuilds a player from scratch at the start and on every respawn: all potion effects are
        // removed, health is filled, and the inventory is cleared and refilled for the current
        // phase. A player on no team is sent to the defender spawn. Each spawn is followed by 60
        // ticks (3 seconds) of invulnerability.
        UUID uuid = p.getUniqueId();
        String team = getTeam(p);

        applyTeamDisplay(p, team);

        p.setGameMode(GameMode.SURVIVAL);
        p.setAllowFlight(false); p.setFlying(false);
        for (PotionEffect effect : p.getActivePotionEffects()) {
            p.removePotionEffect(effect.getType());
        }
        p.setHealth(20.0); p.setFoodLevel(20); p.setSaturation(20f); p.setFireTicks(0);

        reloadingPlayers.remove(uuid);
        p.getInventory().clear();
        equipTdmWeapons(p);
        p.getInventory().setItem(2, createKnifeItem(p));

        // Signature ability for TDM
        giveTdmSignatureAbility(p);

        if (!team.equalsIgnoreCase("none")) {
            giveTeamHelmet(p, team.toUpperCase());
        }

        Location spawn = team.equalsIgnoreCase("attackers") ? attackerSpawn : defenderSpawn;
        if (spawn != null) p.teleport(spawn);

        p.setInvulnerable(true);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline()) p.setInvulnerable(false);
        }, 60L);
    }

    /** Equips the player with weapons for the current TDM phase. */
    private void equipTdmWeapons(Player p) {
        // Slot 0 is emptied first, so phase 1, which has only a sidearm, leaves no primary from an
        // earlier call. Each weapon gets full ammo on every equip, so a phase change also refills.
        // Phase 1 holds slot 1, the Sheriff; phase 2 holds slot 0, the Ares.
        String[] ids = TDM_PHASE_WEAPONS[tdmPhase - 1];
        p.getInventory().setItem(0, null); // remove the primary from the previous phase
        for (String id : ids) {
            ItemStack item = createWeaponItem(id);
            if (item == null) { // weapon missing from `guns.yml` — must not go unnoticed
                plugin.getLogger().warning("[TDM] Weapon '" + id + "' was not found - check guns.yml / createWeaponItem().");
                continue;
            }
            WeaponManager.ValorantWeapon weapon = plugin.getWeaponManager().getWeapon(item);
            // Null when the item built above is not recognised as a weapon; that weapon is then
            // skipped without a warning.
            if (weapon == null) continue;
            boolean sidearm = weapon.type().equalsIgnoreCase("SIDEARM") || weapon.type().equalsIgnoreCase("SECONDARY");
            plugin.getWeaponSkinManager().applySkin(p, item);
            int slot = sidearm ? 1 : 0;
            p.getInventory().setItem(slot, item);
            giveAmmoForWeapon(p, weapon);
        }
        // Hold the primary when the phase has one, otherwise the sidearm
        p.getInventory().setHeldItemSlot(ids.length > 1 ? 0 : 1);
    }

    /** TDM countdown shown on the boss bar. */
    private void startTdmTimer() {
        // Ticks once a second, starting at once. With 600 seconds the first run shows 10:00, and
        // the run at 600 seconds finds 0 and ends the match by score, a tie being a draw. Progress
        // is remaining over total, e.g. 450 of 600 gives 0.75. Any state other than LIVE, such as
        // ENDING after the kill target is reached, stops it.
        stopRoundTimer();
        int total = getTdmTimeLimit();
        tdmTimeRemaining = total;
        roundBossBar.setVisible(true); roundBossBar.setColor(BarColor.WHITE); roundBossBar.setProgress(1.0);
        List<UUID> viewersInit = new ArrayList<>(players); viewersInit.addAll(spectators);
        for (UUID uuid : viewersInit) { Player p = Bukkit.getPlayer(uuid); if (p != null) roundBossBar.addPlayer(p); }

        roundTimerTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (gameState != GameState.LIVE) { cancel(); return; }
                if (tdmTimeRemaining <= 0) {
                    cancel();
                    if (attackerScore > defenderScore) finishTdm("ATTACKERS");
                    else if (defenderScore > attackerScore) finishTdm("DEFENDERS");
                    else finishTdm("DRAW");
                    return;
                }

                updateTdmPhase(); // odemkni silnější zbraň dle času (progrese)

                String timeStr = formatTime(tdmTimeRemaining);
                roundBossBar.setTitle(plugin.getLanguageManager().getMessage("tdm.bossbar-title").replace("{time}", timeStr));

                // Progress vztažený k tdm_time
                roundBossBar.setProgress(Math.max(0.0, Math.min(1.0, (double) tdmTimeRemaining / total)));
                roundBossBar.setColor(tdmTimeRemaining <= 30 ? BarColor.RED : BarColor.WHITE);

                // The "5 or less" case covers 5 down to 1, since 0 was handled above.
                if (tdmTimeRemaining == 60 || tdmTimeRemaining == 30 || tdmTimeRemaining <= 5) {
                    for (UUID uuid : players) {
                        Player p = Bukkit.getPlayer(uuid);
                        if (p != null && p.isOnline()) {
                            sendActionBar(p, plugin.getLanguageManager().getMessage("tdm.time-left-actionbar").replace("{time}", String.valueOf(tdmTimeRemaining)));
                            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_HARP, 1f, 1f);
                        }
                    }
                }

                // Sound cue 10 seconds before the end of TDM
                if (tdmTimeRemaining == 10) {
                    for (UUID uuid : players) {
                        Player p = Bukkit.getPlayer(uuid);
                        if (p != null && p.isOnline()) p.playSound(p.getLocation(), "minecraft:hrdavalorant.10sec_left_tdm", 1f, 1f);
                    }
                }

                refreshTdmScoreboards();
                // Decremented last, so the display and checks in this run use the value before
                // this second passes.
                tdmTimeRemaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    private void refreshTdmScoreboards() {
        String timeStr = formatTime(Math.max(0, tdmTimeRemaining));
        List<UUID> viewers = new ArrayList<>(players); viewers.addAll(spectators);
        for (UUID uuid : viewers) { Player p = Bukkit.getPlayer(uuid); if (p != null && p.isOnline()) updateScoreboard(p, timeStr); }
    }

    /** Kill in TDM (calls from {@link #addKill}) — adds a kill to team, checks win. */
    private void onTdmKill(Player killer) {
        // Only a killer on a team scores; a killer on neither team adds nothing. Reaching the
        // target (default 100) ends the match at once; otherwise the scoreboards refresh with the
        // new score.
        if (gameState != GameState.LIVE) return;
        String team = getTeam(killer);
        if (team.equalsIgnoreCase("attackers")) attackerScore++;
        else if (team.equalsIgnoreCase("defenders")) defenderScore++;
        else return;

        int target = getTdmKillTarget();
        if (attackerScore >= target) { finishTdm("ATTACKERS"); return; }
        if (defenderScore >= target) { finishTdm("DEFENDERS"); return; }
        refreshTdmScoreboards();
    }

    /** WEAPON PROGRESSION BY TIME: each 1/4 of the match-time unlocks a stronger weapon (defaults 150s). */
    private int calculateTdmPhaseByTime() {
        // Example with 600 seconds: each phase lasts 150, so elapsed 0–149 is phase 1, 150–299
        // phase 2, 300–449 phase 3 and 450 onward phase 4. A total under 4 gives each phase 1
        // second, and a limit of 0 or less stays in phase 1.
        int total = getTdmTimeLimit(); if (total <= 0) return 1;
        int elapsedTime = total - tdmTimeRemaining;
        int timePerPhase = Math.max(1, total / TDM_PHASE_WEAPONS.length);
        return Math.min(TDM_PHASE_WEAPONS.length, 1 + (elapsedTime / timePerPhase));
    }

    /** Notifies players about a phase (weapon) upgrade — only after a phase increase. */
    private void updateTdmPhase() {
        int newPhase = calculateTdmPhaseByTime();
        if (newPhase <= tdmPhase) return; // no decrease, no repeat
        tdmPhase = newPhase;
        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                p.sendTitle(
                        plugin.getLanguageManager().getMessage("tdm.phase-title").replace("{phase}", String.valueOf(tdmPhase)).replace("{max}", String.valueOf(TDM_PHASE_WEAPONS.length)),
                        plugin.getLanguageManager().getMessage("tdm.phase-subtitle").replace("{name}", TDM_PHASE_NAMES[tdmPhase - 1]),
                        5, 40, 10);
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
                // Players waiting to respawn or not in survival keep their weapons for now;
                // prepareTdmPlayer equips them for the current phase when they come back.
                if (!tdmRespawning.contains(uuid) && p.getGameMode() == GameMode.SURVIVAL) equipTdmWeapons(p);
            }
        }
    }

    /** Death in TDM: spectator mode + countdown to respawn. */
    private void handleTdmDeath(Player victim) {
        UUID uuid = victim.getUniqueId();
        // Clearing the round kill count makes the multi-kill sounds count kills per life in TDM.
        killsThisRound.remove(uuid);
        if (gameState != GameState.LIVE) return;

        victim.setGameMode(GameMode.SPECTATOR);
        victim.getLocation().getWorld().spawnParticle(Particle.SOUL, victim.getLocation().add(0, 1, 0), 20, 0.2, 0.5, 0.2, 0.05);
        tdmRespawning.add(uuid);

        // A one-element array, because the anonymous task needs a counter it can change. With the
        // default of 3 it shows 3, 2 and 1 and respawns on the fourth run, three seconds after the
        // death.
        int[] left = {getTdmRespawnDelay()};
        new BukkitRunnable() {
            @Override
            public void run() {
                Player p = Bukkit.getPlayer(uuid);
                // Leaving, going offline or the match leaving LIVE drops the player from the
                // respawn set, so later deaths are not ignored.
                if (p == null || !p.isOnline() || !players.contains(uuid) || gameState != GameState.LIVE) {
                    tdmRespawning.remove(uuid); cancel(); return;
                }
                if (left[0] <= 0) {
                    cancel(); respawnTdmPlayer(p); return;
                }
                sendActionBar(p, plugin.getLanguageManager().getMessage("tdm.respawn-timer").replace("{time}", String.valueOf(left[0])));
                left[0]--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /** Brings a player back into the battle — respawn, then healing and weapons two ticks later. */
    private void respawnTdmPlayer(Player p) {
        UUID uuid = p.getUniqueId();
        if (p.isDead()) p.spigot().respawn();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player stays in tdmRespawning until this delayed step, so a death reported
            // during those two ticks is still ignored.
            tdmRespawning.remove(uuid);
            Player pl = Bukkit.getPlayer(uuid);
            if (pl == null || !pl.isOnline() || !players.contains(uuid) || gameState != GameState.LIVE) return;
            prepareTdmPlayer(pl);
        }, 2L);
    }

    /** End of TDM (kill goal reached or time expired). */
    private void finishTdm(String winningTeam) {
        if (gameState != GameState.LIVE) return; // prevent double-finish
        stopRoundTimer();
        endMatchAndCleanup(winningTeam);
    }

    // ===================== SKIRMISH =====================

    /** How many members of a team are still in the game (online and in the arena). */
    private int countInGame(List<UUID> list) {
        int n = 0;
        for (UUID u : list) {
            Player p = Bukkit.getPlayer(u);
            if (p != null && p.isOnline() && players.contains(u)) n++;
        }
        return n;
    }

    /** Sum of the HP of team members still in the game — tiebreaker on a timeout. */
    private double sumHealth(List<UUID> list) {
        double sum = 0;
        for (UUID u : list) {
            Player p = Bukkit.getPlayer(u);
            if (p != null && p.isOnline() && players.contains(u)) sum += p.getHealth();
        }
        return sum;
    }

    /** Decides which team wins on a round-time timeout (Skirmish = no plant/defuse). */
    private String getSkirmishTimeoutWinner() {
        // Example: 2 alive attackers against 1 defender gives the attackers the round. In a 1v1
        // with 14 and 9 health, the side with 14 wins. Equal counts and equal health give "draw",
        // which handleRoundEnd scores for nobody.
        int atk = countInGame(aliveAttackers);
        int def = countInGame(aliveDefenders);
        if (atk != def) return atk > def ? "attackers" : "defenders"; // the team with more players wins
        double atkHp = sumHealth(aliveAttackers);
        double defHp = sumHealth(aliveDefenders);
        if (atkHp != defHp) return atkHp > defHp ? "attackers" : "defenders"; // the team with more HP wins
        return "draw"; // even on HP = draw
    }

    /**
     * Skirmish always reports 9000, whatever is stored; in other modes a player with no entry has
     * the 800 start.
     */
    public int getBalance(Player p) { return isSkirmish() ? 9000 : balance.getOrDefault(p.getUniqueId(), 800); } // Skirmish: infinite

    /**
     * The sum is capped at 9000. In Skirmish getBalance is always 9000, so the stored value is
     * 9000 as well.
     */
    public void addMoney(Player p, int amount) {
        balance.put(p.getUniqueId(), Math.min(getBalance(p) + amount, 9000));
        updateScoreboard(p);
    }

    /**
     * All or nothing: too little credit leaves the balance unchanged and returns false. Skirmish
     * always returns true and takes nothing.
     */
    public boolean removeMoney(Player p, int amount) {
        if (isSkirmish()) return true; // purchases free
        int current = getBalance(p);
        if (current >= amount) { balance.put(p.getUniqueId(), current - amount); updateScoreboard(p); return true; }
        return false;
    }

    public void rewardMoney(Player p, int amount, String reason) {
        // In TDM and Skirmish, neither the credits nor the message are given.
        if (isTdm() || isSkirmish()) return; // no money rewards in TDM / Skirmish
        addMoney(p, amount); p.sendMessage(plugin.getLanguageManager().getMessage("economy.reward").replace("{amount}", String.valueOf(amount)).replace("{reason}", reason));
    }

    /**
     * Names are stored as given and matched exactly. The lists are cleared at each round end, so a
     * per-round limit checked with hasPurchasedThisRound resets every round.
     */
    public void recordPurchase(Player p, String itemName) { currentRoundPurchases.computeIfAbsent(p.getUniqueId(), k -> new ArrayList<>()).add(itemName); }
    public boolean hasPurchasedThisRound(Player p, String itemName) { return currentRoundPurchases.getOrDefault(p.getUniqueId(), new ArrayList<>()).contains(itemName); }
    public void clearRoundPurchases() { currentRoundPurchases.clear(); }
    /**
     * Refills both magazine and reserve for the weapon's slot: sidearms (type SIDEARM or
     * SECONDARY) use slot 1 and everything else slot 0. The reserve is three magazines, so a
     * magazine of 12 gives 36 in reserve. A null weapon is ignored.
     */
    public void giveAmmoForWeapon(Player p, WeaponManager.ValorantWeapon weapon) {
        if (weapon == null) return;
        boolean isSidearm = weapon.type().equalsIgnoreCase("SIDEARM") || weapon.type().equalsIgnoreCase("SECONDARY");
        int slot = isSidearm ? 1 : 0; int maxAmmo = weapon.maxAmmo(); int reserveAmmo = maxAmmo * 3;
        setAmmo(p, slot, maxAmmo); setReserve(p, slot, reserveAmmo);
    }
    public void checkAndRefillAmmo(Player p) {
        // Two weapons of the same class share one slot entry, so the later one in inventory order
        // sets it.
        for (ItemStack item : p.getInventory().getContents()) {
            if (item != null) { WeaponManager.ValorantWeapon weapon = plugin.getWeaponManager().getWeapon(item); if (weapon != null) giveAmmoForWeapon(p, weapon); }
        }
    }
    /**
     * Slot 0 is the primary; every other slot number reads the sidearm.
     */
    public int getAmmo(Player p, int slot) { return slot == 0 ? primaryAmmo.getOrDefault(p.getUniqueId(), 0) : secondaryAmmo.getOrDefault(p.getUniqueId(), 0); }
    public void setAmmo(Player p, int slot, int amount) {
        if (slot == 0) primaryAmmo.put(p.getUniqueId(), amount); else secondaryAmmo.put(p.getUniqueId(), amount);
    }
    public int getReserve(Player p, int slot) { return slot == 0 ? primaryReserve.getOrDefault(p.getUniqueId(), 0) : secondaryReserve.getOrDefault(p.getUniqueId(), 0); }
    public void setReserve(Player p, int slot, int amount) {
        if (slot == 0) primaryReserve.put(p.getUniqueId(), amount); else secondaryReserve.put(p.getUniqueId(), amount);
    }
    /**
     * Takes one round from the magazine only. The reserve is untouched, and an empty magazine
     * returns false.
     */
    public boolean consumeAmmo(Player p, int slot) {
        int current = getAmmo(p, slot);
        if (current > 0) { setAmmo(p, slot, current - 1); return true; }
        return false;
    }
    /**
     * reloadingPlayers is also cleared per player by disconnectPlayer and prepareTdmPlayer, so a
     * reload in progress ends on leaving or respawning.
     */
    public boolean isReloading(Player p) { return reloadingPlayers.contains(p.getUniqueId()); }
    public void setReloading(Player p, boolean reloading) { if (reloading) reloadingPlayers.add(p.getUniqueId()); else reloadingPlayers.remove(p.getUniqueId()); }
    /**
     * The time is stored only when a shot is allowed, so refused attempts do not push the cooldown
     * back. Example with 500 ms: shots at 1000 and 1500 pass, while one at 1400 is refused.
     */
    public boolean canShootCustom(Player p, long cd) {
        long now = System.currentTimeMillis();
        if (now - cooldowns.getOrDefault(p.getUniqueId(), 0L) >= cd) { cooldowns.put(p.getUniqueId(), now); return true; }
        return false;
    }

    /**
     * Set by other classes; together with activeSpikeLocation this tells checkRoundEnd whether a
     * spike is planted, defused or absent.
     */
    public boolean isSpikePlanted() { return spikePlanted; }
    public void setSpikePlanted(boolean planted) { this.spikePlanted = planted; }
    public void setActiveSpikeLocation(Location loc) { this.activeSpikeLocation = loc; }
    public Location getActiveSpikeLocation() { return activeSpikeLocation; }

    /**
     * The 100-tick (5-second) delay lets the defuse titles show. Deaths in that gap cannot end the
     * round, because checkRoundEnd stands aside once a placed spike is no longer planted.
     */
    public void defuseSpike(Player defuser) {
        this.spikePlanted = false;
        for (UUID uuid : players) { Player p = Bukkit.getPlayer(uuid); if (p != null) p.sendTitle(plugin.getLanguageManager().getMessage("game.defuse.title"), plugin.getLanguageManager().getMessage("game.defuse.subtitle"), 10, 70, 20); }
        Bukkit.getScheduler().runTaskLater(plugin, () -> handleRoundEnd("defenders"), 100L);
    }

    /**
     * Ignored once the round has ended. Every tinted glass item in the inventory is removed, but
     * only one spike is dropped. The dropped item glows, is invulnerable, waits 20 ticks before it
     * can be picked up, and is tracked in the listener's droppedSpikes, which clearDroppedSpikes
     * empties.
     */
    public void dropSpikeManually(Player player) {
        if (gameState == GameState.ROUND_END) return;
        if (player.getInventory().contains(Material.TINTED_GLASS)) {
            player.getInventory().remove(Material.TINTED_GLASS);

            // CLASSIC ITEM SPAWN
            ItemStack spike = new ItemStack(Material.TINTED_GLASS); ItemMeta m = spike.getItemMeta(); if (m != null) m.setDisplayName("§c§lSPIKE"); spike.setItemMeta(m);
            Item droppedSpike = player.getWorld().dropItem(player.getLocation(), spike);
            droppedSpike.setGlowing(true); droppedSpike.setInvulnerable(true); droppedSpike.setPickupDelay(20);

            if (spikeListener != null) spikeListener.droppedSpikes.add(droppedSpike);

            for (UUID uuid : players) { Player p = Bukkit.getPlayer(uuid); if (p != null && "ATTACKERS".equalsIgnoreCase(getTeam(p))) { p.sendMessage(plugin.getLanguageManager().getMessage("game.spike-dropped")); p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f); } }
        }
    }

    // =========================================================================
    //  HLASOVÁNÍ O VZDÁNÍ (/ff)
    // =========================================================================
    private final Set<UUID> surrenderVotes = new HashSet<>();
    /**
     * Only one vote runs at a time in the arena, held by activeSurrenderTeam; surrenderVotes holds
     * the voters from that team.
     */
    private String activeSurrenderTeam = null;
    private BukkitTask surrenderTimerTask;

    /**
     * Allowed only during LIVE or BUY_PHASE. A team of one surrenders at once. A second request
     * from the voting team counts as a vote, and one from the other team is refused while a vote
     * runs.
     */
    public void startSurrenderVote(Player requester) {
        if (gameState != GameState.LIVE && gameState != GameState.BUY_PHASE) {
            requester.sendMessage(plugin.getLanguageManager().getMessage("surrender.not-in-game")); return;
        }
        String team = getTeam(requester);
        if ("none".equalsIgnoreCase(team)) {
            requester.sendMessage(plugin.getLanguageManager().getMessage("surrender.no-team")); return;
        }

        List<UUID> teamPlayers = "attackers".equalsIgnoreCase(team) ? attackers : defenders;

        // A team with a single player surrenders immediately, without a vote
        if (teamPlayers.size() <= 1) {
            executeSurrender(team);
            return;
        }

        if (activeSurrenderTeam != null) {
            if (activeSurrenderTeam.equalsIgnoreCase(team)) {
                voteSurrender(requester);
            } else {
                requester.sendMessage(plugin.getLanguageManager().getMessage("surrender.already-active"));
            }
            return;
        }

        activeSurrenderTeam = team;
        surrenderVotes.clear();
        surrenderVotes.add(requester.getUniqueId());

        String teamColor = "attackers".equalsIgnoreCase(team) ? "§c" : "§b";
        String msg = plugin.getLanguageManager().getMessage("surrender.vote-started").replace("{player}", requester.getName()).replace("{team_color}", teamColor);
        for (UUID u : teamPlayers) {
            Player p = Bukkit.getPlayer(u);
            if (p != null) { p.sendMessage(msg); p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1f, 1f); }
        }

        // 30 sekund na odhlasování, jinak reset
        surrenderTimerTask = new BukkitRunnable() {
            public void run() {
                // A vote that has already passed or been reset leaves activeSurrenderTeam null, so
                // the timeout then does nothing.
                if (activeSurrenderTeam != null) {
                    String failMsg = plugin.getLanguageManager().getMessage("surrender.vote-failed");
                    for (UUID u : teamPlayers) {
                        Player p = Bukkit.getPlayer(u); if (p != null) p.sendMessage(failMsg);
                    }
                    resetSurrenderVote();
                }
            }
        }.runTaskLater(plugin, 600L);
    }

    /**
     * The vote must be unanimous: votes must reach the current size of the team list. In a team of
     * 5 the vote passes on the fifth voter; if a member leaves first, the next vote that reaches
     * the new size passes it.
     */
    public void voteSurrender(Player player) {
        String team = getTeam(player);
        if (activeSurrenderTeam == null || !activeSurrenderTeam.equalsIgnoreCase(team)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("surrender.no-active-vote")); return;
        }
        if (surrenderVotes.contains(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getMessage("surrender.already-voted")); return;
        }

        surrenderVotes.add(player.getUniqueId());
        List<UUID> teamPlayers = "attackers".equalsIgnoreCase(team) ? attackers : defenders;

        // Tell the team how many votes are in
        String voteMsg = plugin.getLanguageManager().getMessage("surrender.player-voted")
                .replace("{player}", player.getName())
                .replace("{current}", String.valueOf(surrenderVotes.size()))
                .replace("{total}", String.valueOf(teamPlayers.size()));

        for (UUID u : teamPlayers) {
            Player p = Bukkit.getPlayer(u); if (p != null) p.sendMessage(voteMsg);
        }

        if (surrenderVotes.size() >= teamPlayers.size()) executeSurrender(team);
    }

    /**
     * Read by endMatchAndCleanup to halve the winners' VP and give the losers none; reset in
     * clearMatchData.
     */
    private boolean isSurrender = false;

    /**
     * Sets the winners' score to the rounds needed, so the match-end event reports a full win. It
     * then pays ranked RR and ends the match at once without waiting for the round.
     */
    private void executeSurrender(String surrenderingTeam) {
        isSurrender = true;

        if (surrenderTimerTask != null) surrenderTimerTask.cancel();
        String winningTeam = "attackers".equalsIgnoreCase(surrenderingTeam) ? "DEFENDERS" : "ATTACKERS";

        // The winning team's score is set to the rounds needed to win
        int winTarget = getRoundsToWin();
        if ("attackers".equalsIgnoreCase(surrenderingTeam)) {
            defenderScore = winTarget;
        } else {
            attackerScore = winTarget;
        }

        sendMessageToGame(plugin.getLanguageManager().getMessage("surrender.surrendered").replace("{team}", surrenderingTeam.toUpperCase()));
        resetSurrenderVote();

        String mode = getMapMode();
        if (mode.equalsIgnoreCase("ranked")) {
            distributeRR(winningTeam);
        }

        // End the match right away
        cleanUpMatchVisuals();
        endMatchAndCleanup(winningTeam);
    }

    /**
     * Also cancels the timeout, so a failed vote cannot be reported later.
     */
    private void resetSurrenderVote() {
        activeSurrenderTeam = null;
        surrenderVotes.clear();
        if (surrenderTimerTask != null) { surrenderTimerTask.cancel(); surrenderTimerTask = null; }
    }
    // =========================================================================

    public void addKill(Player killer) {
        // Every kill, in any mode, gives an ultimate point and counts toward the match and round
        // totals. The kill sound goes from kill1 to kill5 and then stays at kill5. The ace cue and
        // message play on the fifth kill of a round and again on each later one. TDM kills also
        // score for the team.
        UUID uuid = killer.getUniqueId();
        addUltimatePoint(killer);
        totalKills.put(uuid, totalKills.getOrDefault(uuid, 0) + 1); int roundKills = killsThisRound.getOrDefault(uuid, 0) + 1; killsThisRound.put(uuid, roundKills);
        int soundIndex = Math.min(roundKills, 5); killer.playSound(killer.getLocation(), "minecraft:hrdavalorant.kill" + soundIndex, 10.0f, 1.0f);

        if (roundKills >= 5) {
            for (UUID u : players) { Player p = Bukkit.getPlayer(u); if (p != null) p.playSound(p.getLocation(), "minecraft:hrdavalorant.ace", 1f, 1f); }
            sendMessageToGame(plugin.getLanguageManager().getMessage("game.ace-msg").replace("{name}", killer.getName()));
        }

        if (isTdm()) onTdmKill(killer);
    }
    /**
     * Keys are upper case and the lookup uses the stored agent name unchanged, so a name stored in
     * another case gets DEFAULT_ULT_COST of 7, as "NONE" does.
     */
    private static final Map<String, Integer> ULT_COST = Map.ofEntries(
            Map.entry("BRIMSTONE", 8), Map.entry("VIPER", 7), Map.entry("OMEN", 7),
            Map.entry("KILLJOY", 9), Map.entry("CYPHER", 7), Map.entry("SOVA", 8),
            Map.entry("SAGE", 7), Map.entry("PHOENIX", 6), Map.entry("JETT", 6),
            Map.entry("REYNA", 7), Map.entry("RAZE", 8), Map.entry("BREACH", 8),
            Map.entry("SKYE", 8), Map.entry("YORU", 8), Map.entry("ASTRA", 6),
            Map.entry("KAYO", 8), Map.entry("CHAMBER", 8), Map.entry("NEON", 8),
            Map.entry("FADE", 8), Map.entry("HARBOR", 6), Map.entry("GEKKO", 7),
            Map.entry("DEADLOCK", 7), Map.entry("ISO", 6), Map.entry("CLOVE", 8),
            Map.entry("VYSE", 8), Map.entry("TEJO", 9), Map.entry("VETO", 7),
            Map.entry("MIKS", 8), Map.entry("WAYLAY", 8), Map.entry("HUSH", 8)
    );
    private static final int DEFAULT_ULT_COST = 7;
    /**
     * Both are set only by startEventMatch and cleared in clearMatchData; null means a normal
     * match open to anyone.
     */
    private MatchOptions matchOptions; private Set<UUID> allowedPlayers;

    public int getRequiredUltimatePoints(Player p) { return ULT_COST.getOrDefault(getAgent(p), DEFAULT_ULT_COST); }
    public int getUltimatePoints(Player p) { return ultimatePoints.getOrDefault(p.getUniqueId(), 0); }
    /**
     * Points stop at the agent's cost, and the ready message and sound play only on the step that
     * reaches it. With a cost of 7, going from 6 to 7 announces; a kill at 7 stays at 7 and only
     * repeats the progress line.
     */
    public void addUltimatePoint(Player p) {
        UUID uuid = p.getUniqueId(); int required = getRequiredUltimatePoints(p); int currentPoints = ultimatePoints.getOrDefault(uuid, 0); int newPoints = Math.min(currentPoints + 1, required); ultimatePoints.put(uuid, newPoints);
        p.sendMessage(plugin.getLanguageManager().getMessage("ultimate.progress").replace("{points}", String.valueOf(newPoints)).replace("{max}", String.valueOf(required)));
        if (currentPoints < required && newPoints >= required) { p.sendMessage(plugin.getLanguageManager().getMessage("ultimate.ready")); p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f); }
    }
    public boolean canUseUltimate(Player p) { return ultimatePoints.getOrDefault(p.getUniqueId(), 0) >= getRequiredUltimatePoints(p); }
    public void resetUltimate(Player player) { ultimatePoints.put(player.getUniqueId(), 0); }

    public Map<UUID, Location> getPreUltLocations() { return preUltLocations; }
    public Map<UUID, UUID> getActiveDuels() { return activeDuels; }

    /**
     * Fills or empties every block of each box, corners included, in the first corner's world.
     * Corners (0,64,0) and (2,66,1) cover 3 by 3 by 2, which is 18 blocks. Turning barriers off
     * sets those blocks to air, whatever they were.
     */
    public void setBarriers(boolean active) {
        Material m = active ? Material.LIGHT_BLUE_STAINED_GLASS : Material.AIR;
        for (Location[] area : barriers) {
            for (int x = Math.min(area[0].getBlockX(), area[1].getBlockX()); x <= Math.max(area[0].getBlockX(), area[1].getBlockX()); x++)
                for (int y = Math.min(area[0].getBlockY(), area[1].getBlockY()); y <= Math.max(area[0].getBlockY(), area[1].getBlockY()); y++)
                    for (int z = Math.min(area[0].getBlockZ(), area[1].getBlockZ()); z <= Math.max(area[0].getBlockZ(), area[1].getBlockZ()); z++) {
                        area[0].getWorld().getBlockAt(x, y, z).setType(m);
                    }
        }
    }

    public void loadBarriersFromConfig() {
        // Consecutive entries are paired as corners: 0 with 1, 2 with 3, and so on. A list with
        // fewer than two entries gives no barriers.
        barriers.clear(); List<Location> list = (List<Location>) plugin.getConfig().getList("maps." + arenaName + ".barriers");
        if (list != null && list.size() >= 2) { for (int i = 0; i < list.size(); i += 2) barriers.add(new Location[]{list.get(i), list.get(i + 1)}); }
    }

    /**
     * Appends both corners to the saved list, writes the config and reloads, so the new box is
     * used at the next setBarriers.
     */
    public void addBarrier(Location l1, Location l2) {
        String path = "maps." + arenaName + ".barriers"; List<Location> list = (List<Location>) plugin.getConfig().getList(path, new ArrayList<>());
        list.add(l1); list.add(l2);
        plugin.getConfig().set(path, list); plugin.saveConfig(); loadBarriersFromConfig();
    }

    /**
     * Default minimum of 4 players, or 2 in Skirmish.
     */
    public int getMinPlayers() { return plugin.getConfig().getInt("maps." + arenaName + ".min-players", isSkirmish() ? 2 : 4); } // Skirmish = min. 1v1
    public void setMinPlayers(int amount) { plugin.getConfig().set("maps." + arenaName + ".min-players", amount); plugin.saveConfig(); }
    /**
     * Skirmish caps the maximum at 4 even when the config sets more.
     */
    public int getMaxPlayers() { int max = plugin.getConfig().getInt("maps." + arenaName + ".max-players", 10); return isSkirmish() ? Math.min(max, 4) : max; } // Skirmish = max. 4 players
    public void setMaxPlayers(int amount) { plugin.getConfig().set("maps." + arenaName + ".max-players", amount); plugin.saveConfig(); }

    public double getMinHeight() { return plugin.getConfig().getDouble("maps." + arenaName + ".min-height", -64.0); }
    public void setMinHeight(double amount) { plugin.getConfig().set("maps." + arenaName + ".min-height", amount); plugin.saveConfig(); }

    /**
     * Mode names checked in this class are normal (the default), ranked, custom, swift, skirmish
     * and tdm. setMapMode stores them in lower case, and checks compare ignoring case.
     */
    public String getMapMode() { return plugin.getConfig().getString("maps." + arenaName + ".mode", "normal"); }
    public String getMode() { return getMapMode(); }
    public void setMapMode(String mode) { plugin.getConfig().set("maps." + arenaName + ".mode", mode.toLowerCase()); plugin.saveConfig(); }

    /**
     * Event options take precedence over the mode. Normal and ranked need 13, swift needs 5,
     * custom and skirmish read their config (13 and 10 by default), and TDM returns its kill
     * target.
     */
    public int getRoundsToWin() {
        if (matchOptions != null && matchOptions.roundsToWin != null) return matchOptions.roundsToWin;
        String mode = getMapMode();
        if ("swift".equalsIgnoreCase(mode)) return 5;
        if ("custom".equalsIgnoreCase(mode)) return plugin.getConfig().getInt("maps." + arenaName + ".custom_rounds", 13);
        if ("skirmish".equalsIgnoreCase(mode)) return plugin.getConfig().getInt("maps." + arenaName + ".skirmish_rounds", 10);
        if ("tdm".equalsIgnoreCase(mode)) return getTdmKillTarget(); // TDM: defers to the kill goal
        return 13;
    }

    /**
     * The round total at which handleRoundEnd swaps sides. Event options swap one round before the
     * win count, so 7 to win swaps after 6 rounds, and custom does the same with its config.
     * Skirmish and TDM use Integer.MAX_VALUE, which a round total never equals.
     */
    public int getRoundToSwap() {
        if (matchOptions != null && matchOptions.roundsToWin != null) return matchOptions.roundsToWin - 1;
        String mode = getMapMode();
        if ("skirmish".equalsIgnoreCase(mode) || "tdm".equalsIgnoreCase(mode)) return Integer.MAX_VALUE; // Skirmish has no side swap & TDM has no rounds
        if ("swift".equalsIgnoreCase(mode)) return 4;
        if ("custom".equalsIgnoreCase(mode)) { return getRoundsToWin() - 1; }
        return 12;
    }

    public String getAgent(Player p) { return selectedAgents.getOrDefault(p.getUniqueId(), "NONE"); }
    public void selectAgent(Player p, String agent) { selectedAgents.put(p.getUniqueId(), agent); updateScoreboard(p); }

    /**
     * Returns lower-case names; callers compare ignoring case, so "ATTACKERS" and "attackers" work
     * alike.
     */
    public String getTeam(Player player) {
        if (attackers.contains(player.getUniqueId())) return "attackers";
        if (defenders.contains(player.getUniqueId())) return "defenders";
        return "none";
    }

    /**
     * Options for an event match: a null roundsToWin uses the mode's count, and a null
     * team1Attacks picks the attacking lobby team at random.
     */
    public static final class MatchOptions {
        public Integer roundsToWin;
        public Boolean team1Attacks;
        public boolean rewards = true; // The default is true (normal match); false skips VP rewards
    }

    public void joinTeam(Player player, String teamName) {
        // The choice is a lobby team, which autoBalanceTeams keeps: attackers are team 1, and any
        // other name puts the player in team 2, the defenders.
        joinLobbyTeam(player, teamName.equalsIgnoreCase("attackers") ? 1 : 2); updateScoreboard(player); refreshAllNameTags();
    }

    /**
     * Attackers get red and defenders deep sky blue (0, 191, 255); any other team string gives an
     * undyed, unnamed leather helmet. The helmet replaces whatever was worn.
     */
    private void giveTeamHelmet(Player p, String team) {
        ItemStack helmet = new ItemStack(Material.LEATHER_HELMET); LeatherArmorMeta meta = (LeatherArmorMeta) helmet.getItemMeta();
        if (meta != null) {
            if (team.equalsIgnoreCase("ATTACKERS")) { meta.setColor(Color.fromRGB(255, 0, 0)); meta.setDisplayName(plugin.getLanguageManager().getMessage("item.helmet.attackers")); }
            else if (team.equalsIgnoreCase("DEFENDERS")) { meta.setColor(Color.fromRGB(0, 191, 255)); meta.setDisplayName(plugin.getLanguageManager().getMessage("item.helmet.defenders")); }
            meta.setUnbreakable(true); helmet.setItemMeta(meta);
        }
        p.getInventory().setHelmet(helmet);
    }

    public void updateScoreboard(Player p) { updateScoreboard(p, "--:--"); }

    /**
     * Each player gets a scoreboard of their own the first time, since on the shared main
     * scoreboard the teams and sidebar would be the same for everyone. The allies and enemies
     * teams are emptied and refilled on every call. A viewer without a team lands in enemies
     * together with everyone else, themselves included.
     */
    public void updateScoreboard(Player p, String timeStr) {
        Scoreboard board = p.getScoreboard();
        if (board == null || board == Bukkit.getScoreboardManager().getMainScoreboard()) { board = Bukkit.getScoreboardManager().getNewScoreboard(); p.setScoreboard(board); }

        // Disjoint scoreboard teams per viewer — each player sees nametags
        // above the heads of their allies only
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
            enemies.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
        }
        for (String entry : new HashSet<>(allies.getEntries())) allies.removeEntry(entry);
        for (String entry : new HashSet<>(enemies.getEntries())) enemies.removeEntry(entry);
        String viewerTeam = getTeam(p);
        for (UUID uuid : players) {
            Player target = Bukkit.getPlayer(uuid);
            if (target == null) continue;
            String targetTeam = getTeam(target);
            if (!"none".equalsIgnoreCase(targetTeam) && targetTeam.equalsIgnoreCase(viewerTeam)) {
                allies.addEntry(target.getName());
            } else {
                enemies.addEntry(target.getName());
            }
        }

        // The objective is rebuilt from scratch on each call, so text from an earlier call does
        // not stay behind as extra lines.
        Objective old = board.getObjective("val"); if (old != null) old.unregister();

        Objective o = board.registerNewObjective("val", "dummy", isTdm() ? "§6§lVALORANT §7TDM" : (isSkirmish() ? "§6§lVALORANT §7SKIRMISH" : "§6§lVALORANT"));

        // Sidebar entries are keyed by their text, so the two blank lines use one and two spaces
        // to stay separate. Scores 7 down to 1 fix the order from top to bottom.
        o.setDisplaySlot(DisplaySlot.SIDEBAR); o.getScore(plugin.getLanguageManager().getMessage("scoreboard.map").replace("{map}", arenaName)).setScore(7);
        o.getScore(plugin.getLanguageManager().getMessage("scoreboard.score").replace("{atk}", String.valueOf(attackerScore)).replace("{def}", String.valueOf(defenderScore))).setScore(6); o.getScore(" ").setScore(5);

        // While the spike is planted, the time line is replaced, whatever time string was passed.
        String timeDisplay = spikePlanted ? plugin.getLanguageManager().getMessage("scoreboard.spike-active") : plugin.getLanguageManager().getMessage("scoreboard.time").replace("{time}", timeStr);
        o.getScore(timeDisplay).setScore(4); o.getScore("  ").setScore(3);

        String creditsLine;
        if (isTdm()) {
            creditsLine = "§7Phase: §e" + tdmPhase + "§7/" + TDM_PHASE_WEAPONS.length; // TDM has no credits — shows the phase instead
        } else if (isSkirmish()) {
            creditsLine = plugin.getLanguageManager().getMessage("scoreboard.credits").replace("{amount}", "∞");
        } else {
            creditsLine = plugin.getLanguageManager().getMessage("scoreboard.credits").replace("{amount}", String.valueOf(getBalance(p)));
        }
        o.getScore(creditsLine).setScore(2);
        o.getScore(plugin.getLanguageManager().getMessage("scoreboard.agent").replace("{agent}", getAgent(p))).setScore(1);
    }

    // Dynamické synchronizační metody
    private void refreshAllPlayerGlowVisuals() {
        // Unlike startNewRound, which uses the language file's display names, this writes fixed
        // "[ATT]" and "[DEF]" prefixes; it runs right after a side swap.
        refreshAllNameTags();
        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                // Apply team prefixes to display and tab list names
                String currentTeam = getTeam(p);
                if (currentTeam.equalsIgnoreCase("attackers")) {
                    p.setDisplayName("§c[ATT] " + p.getName());
                    p.setPlayerListName("§c" + p.getName());
                } else if (currentTeam.equalsIgnoreCase("defenders")) {
                    p.setDisplayName("§b[DEF] " + p.getName());
                    p.setPlayerListName("§b" + p.getName());
                }
            }
        }
    }

    // Removes glowing and restores plain names
    private void cleanUpMatchVisuals() {
        // Covers only players, not spectators.
        for (UUID uuid : players) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                p.removePotionEffect(PotionEffectType.GLOWING);
                p.setDisplayName(p.getName());
                p.setPlayerListName(p.getName());
                p.setCustomName(p.getName());
                p.setCustomNameVisible(true);
            }
        }
    }

    /**
     * Null or empty messages are dropped; both players and spectators receive the rest.
     */
    public void sendMessageToGame(String message) {
        if (message == null || message.isEmpty()) return;
        List<UUID> all = new ArrayList<>(players); all.addAll(spectators);
        for (UUID u : all) { Player p = Bukkit.getPlayer(u); if (p != null) p.sendMessage(message); }
    }

    /**
     * Also used by the TDM clock, since both clocks store their task in roundTimerTask.
     */
    public void stopRoundTimer() { if (roundTimerTask != null) { roundTimerTask.cancel(); roundTimerTask = null; } if (roundBossBar != null) { roundBossBar.setVisible(false); roundBossBar.removeAll(); } }

    // Saving and restoring inventories of players and spectators
    public void savePlayerInventory(Player p) {
        // An inventory saved earlier and not yet restored (a spectator who then joins) is kept,
        // since the inventory now is the emptied one.
        savedInventories.putIfAbsent(p.getUniqueId(), p.getInventory().getContents());
        savedArmor.putIfAbsent(p.getUniqueId(), p.getInventory().getArmorContents());
        p.getInventory().clear();
        p.getInventory().setArmorContents(null);
    }

    /**
     * Each saved entry is removed on restore, so a second call without a new save clears the
     * inventory and armor instead.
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
        p.updateInventory();
    }

    /**
     * Lobby team picks numbered 1 and 2, which are not yet sides; autoBalanceTeams maps them to
     * attackers and defenders and then empties them. disconnectPlayer and cancelMatchAsDraw remove
     * players who leave.
     */
    private final List<UUID> team1 = new ArrayList<>(); private final List<UUID> team2 = new ArrayList<>();
    /**
     * The running buy-phase countdown, or null; disconnectPlayer and endMatchAndCleanup cancel it.
     */
    private BukkitTask buyPhaseTask;

    // Auto-balance that keeps parties together
    private void autoBalanceTeams() {
        attackers.clear();
        defenders.clear();

        // Unless event options fix it, a coin flip decides whether lobby team 1 attacks.
        boolean team1IsAttackers = (matchOptions != null && matchOptions.team1Attacks != null) ? matchOptions.team1Attacks : new Random().nextBoolean();
        List<UUID> teamA = team1IsAttackers ? attackers : defenders;
        List<UUID> teamB = team1IsAttackers ? defenders : attackers;

        // Players who picked a lobby team keep it
        for (UUID uuid : team1) { if (players.contains(uuid)) teamA.add(uuid); }
        for (UUID uuid : team2) { if (players.contains(uuid)) teamB.add(uuid); }

        List<UUID> unassigned = new ArrayList<>();
        for (UUID uuid : players) {
            if (!team1.contains(uuid) && !team2.contains(uuid)) unassigned.add(uuid);
        }

        // Group unassigned players into units: a party forms one unit, others are alone
        Set<UUID> handled = new HashSet<>();
        List<List<UUID>> units = new ArrayList<>();

        for (UUID uuid : unassigned) {
            if (!handled.add(uuid)) continue; // Already being processed within a party unit
            List<UUID> unit = new ArrayList<>(); unit.add(uuid);
            Party party = plugin.getPartyManager().getParty(uuid);
            if (party != null) {
                for (UUID mate : party.getMembers()) {
                    if (unassigned.contains(mate) && handled.add(mate)) unit.add(mate);
                }
            }
            units.add(unit);
        }

        // Shuffling before the stable sort by size puts units of equal size in random order while
        // larger parties still go first. Example: five players with no picks, one pair and three
        // singles. The pair goes to teamA, since ties go to A; the singles then go to B, B and A,
        // giving 3 to 2.
        Collections.shuffle(units);
        units.sort((a, b) -> Integer.compare(b.size(), a.size())); // Largest units first

        // Each unit joins a party mate's team if there is one, otherwise the smaller team
        for (List<UUID> unit : units) {
            List<UUID> destination = null;

            // Join the team of a party mate
            Party party = plugin.getPartyManager().getParty(unit.get(0));
            // A unit follows a party mate only if that mate is already placed, which includes
            // mates who made lobby picks.
            if (party != null) {
                for (UUID mate : party.getMembers()) {
                    if (teamA.contains(mate)) { destination = teamA; break; }
                    if (teamB.contains(mate)) { destination = teamB; break; }
                }
            }

            // Fallback
            if (destination == null) {
                destination = teamA.size() <= teamB.size() ? teamA : teamB;
            }
            destination.addAll(unit);
        }

        // Even out the teams to a difference of at most 1 by moving players without party mates
        Random random = new Random();
        // Only players with no party mate in the arena are moved, picked at random, and lobby
        // picks can be moved too. If the larger side holds only party members, the loop stops and
        // the imbalance stays.
        while (Math.abs(teamA.size() - teamB.size()) > 1) {
            List<UUID> from = teamA.size() > teamB.size() ? teamA : teamB;
            List<UUID> to = from == teamA ? teamB : teamA;

            List<UUID> movable = new ArrayList<>();
            for (UUID id : from) { if (!hasPartyMateInArena(id)) movable.add(id); }
            if (movable.isEmpty()) break; // Only party members left — keep the imbalance
            UUID movedPlayer = movable.get(random.nextInt(movable.size()));
            from.remove(movedPlayer);
            to.add(movedPlayer);
        }

        // The picks are used up, so the next lobby starts with none.
        team1.clear();
        team2.clear();
    }
    // Lobby team choice
    public void joinLobbyTeam(Player player, int teamNumber) {
        // Each lobby team holds at most half the max players, rounded down (5 of 10). Party mates
        // present in the arena move with the player. The move is refused as a whole when the
        // members not yet in the team would overfill it: a team of 4 with room for 5 refuses a
        // pair.
        if (teamNumber != 1 && teamNumber != 2) return;
        UUID uuid = player.getUniqueId();
        int maxPerTeam = getMaxPlayers() / 2;
        List<UUID> target = teamNumber == 1 ? team1 : team2;
        List<UUID> other = teamNumber == 1 ? team2 : team1;
        String teamLabel = teamNumber == 1 ? "§cTeam 1" : "§bTeam 2";

        // The player's party mates in the arena move along
        List<UUID> group = new ArrayList<>(); group.add(uuid);
        Party party = plugin.getPartyManager().getParty(uuid);
        if (party != null) {
            for (UUID mate : party.getMembers()) {
                if (!mate.equals(uuid) && players.contains(mate)) group.add(mate);
            }
        }

        // The whole group must fit into the team
        long needed = group.stream().filter(id -> !target.contains(id)).count();
        if (needed > 0 && target.size() + needed > maxPerTeam) {
            player.sendMessage(group.size() > 1
                    ? plugin.getLanguageManager().getMessage("team.party-full").replace("{team}", teamLabel)
                    : plugin.getLanguageManager().getMessage("team.full").replace("{team}", teamLabel));
            return;
        }

        for (UUID id : group) {
            other.remove(id);
            if (!target.contains(id)) target.add(id);
            Player p = Bukkit.getPlayer(id); if (p == null) continue;
            if (id.equals(uuid)) p.sendMessage(plugin.getLanguageManager().getMessage("team.choose").replace("{team}", teamLabel));
            else p.sendMessage(plugin.getLanguageManager().getMessage("team.party-moved").replace("{team}", teamLabel).replace("{player}", player.getName()));
        }
    }

    // Counts how many of the given players are not in the team yet
    private int countMissing(List<UUID> team, List<UUID> ids) {
        int missing = 0;
        for (UUID id : ids) { if (!team.contains(id)) missing++; }
        return missing;
    }

    // True if the player has a party mate in this arena
    private boolean hasPartyMateInArena(UUID uuid) {
        // Checks presence in the arena, not team, so a mate on the other side still counts.
        Party party = plugin.getPartyManager().getParty(uuid);
        if (party == null) return false;
        for (UUID mate : party.getMembers()) {
            if (!mate.equals(uuid) && players.contains(mate)) return true;
        }
        return false;
    }

    // Puts the party members present in the arena into the same lobby team
    public void groupPartyInLobby(Party party) {
        // Needs at least two members in the arena. The target is the team picked by the first
        // member found in party order, or else the smaller team, with team 1 on a tie. If the
        // party does not fit, the other team is tried, and nothing changes when neither fits.
        // Unlike joinLobbyTeam, the per-team limit is at least 1.
        if (party == null) return;
        List<UUID> inArena = new ArrayList<>();
        for (UUID id : party.getMembers()) { if (players.contains(id)) inArena.add(id); }
        if (inArena.size() < 2) return;
        int maxPerTeam = Math.max(1, getMaxPlayers() / 2);
        // Use the team a member already chose, otherwise the smaller team
        int targetNumber = 0;
        for (UUID id : inArena) {
            if (team1.contains(id)) { targetNumber = 1; break; }
            if (team2.contains(id)) { targetNumber = 2; break; }
        }
        if (targetNumber == 0) targetNumber = team1.size() <= team2.size() ? 1 : 2;
        List<UUID> target = targetNumber == 1 ? team1 : team2;
        List<UUID> other = targetNumber == 1 ? team2 : team1;
        if (target.size() + countMissing(target, inArena) > maxPerTeam) {
            // Try the other team; give up if it does not fit either
            targetNumber = targetNumber == 1 ? 2 : 1;
            List<UUID> swap = target; target = other; other = swap;
            if (target.size() + countMissing(target, inArena) > maxPerTeam) return;
        }
        for (UUID id : inArena) { other.remove(id); if (!target.contains(id)) target.add(id); }
        String teamLabel = targetNumber == 1 ? "§cTeam 1" : "§bTeam 2";
        for (UUID id : inArena) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) p.sendMessage(plugin.getLanguageManager().getMessage("team.party-grouped").replace("{team}", teamLabel));
        }
    }

    public List<UUID> getTeam1() { return team1; } public List<UUID> getTeam2() { return team2; }

    /**
     * Teleports only when the spawn is configured; otherwise players stay where they are.
     */
    private void teleportTeamsToSpawns() {
        if (attackerSpawn != null) attackers.forEach(u -> { Player p = Bukkit.getPlayer(u); if (p != null) p.teleport(attackerSpawn); });
        if (defenderSpawn != null) defenders.forEach(u -> { Player p = Bukkit.getPlayer(u); if (p != null) p.teleport(defenderSpawn); });
    }

    /**
     * One random attacker gets the spike in slot 3, replacing whatever was there.
     */
    private void giveSpikeRandomly() {
        if (attackers.isEmpty()) return; List<UUID> atks = new ArrayList<>(attackers); Collections.shuffle(atks);
        Player p = Bukkit.getPlayer(atks.get(0));
        if (p != null) { ItemStack spike = new ItemStack(Material.TINTED_GLASS); ItemMeta m = spike.getItemMeta(); if (m != null) m.setDisplayName("§c§lSPIKE"); spike.setItemMeta(m); p.getInventory().setItem(3, spike); }
    }

    /**
     * Once a second for 30 seconds it shows the countdown to players and spectators. On the 31st
     * run it goes LIVE, drops the barriers, refreshes weapon skins and announces the fight. If a
     * side is empty at that moment, the arena returns to LOBBY instead.
     */
    private void startBuyPhaseTimer() {
        if (buyPhaseTask != null) { buyPhaseTask.cancel(); buyPhaseTask = null; }
        timerSeconds = 30;
        buyPhaseTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (players.isEmpty()) {
                    cancel(); buyPhaseTask = null;
                    setGameState(GameState.LOBBY); setBarriers(true);
                    Bukkit.getLogger().info("[HrdaValorant] Buy phase cancelled: no players left in arena " + arenaName);
                    return;
                }
                if (timerSeconds > 0) {
                    List<UUID> allViewers = new ArrayList<>(players); allViewers.addAll(spectators);
                    for (UUID u : allViewers) { Player p = Bukkit.getPlayer(u); if (p != null) { p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("game.buy-phase").replace("{seconds}", String.valueOf(timerSeconds)))); updateScoreboard(p); } }
                    timerSeconds--;
                } else {
                    // If a side has nobody left, the arena goes back to LOBBY with barriers up
                    // instead of going live, and the round timer started with the buy phase stops.
                    if (players.isEmpty() || attackers.isEmpty() || defenders.isEmpty()) {
                        cancel(); buyPhaseTask = null; stopRoundTimer();
                        setGameState(GameState.LOBBY); setBarriers(true);
                        Bukkit.getLogger().info("[HrdaValorant] Buy phase cancelled: insufficient players in arena " + arenaName);
                        return;
                    }
                    setGameState(GameState.LIVE); setBarriers(false);
                    // Re-apply weapon skins once more when the round goes live
                    for (UUID skinUuid : players) {
                        Player skinPlayer = Bukkit.getPlayer(skinUuid);
                        if (skinPlayer != null) plugin.getWeaponSkinManager().refreshInventory(skinPlayer);
                    }
                    sendMessageToGame(plugin.getLanguageManager().getMessage("game.fight")); cancel(); buyPhaseTask = null;
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Loaded from config, found by block through getDoorAt, and respawned at each round start
     * through resetDoors.
     */
    private final List<Door> doors = new ArrayList<>();
    public Door getDoorAt(Block block) { for (Door door : doors) { if (door.contains(block)) return door; } return null; }
    public void resetDoors() { for (Door door : doors) door.spawn(); }
    /**
     * Door entries missing either corner are skipped; hit points default to 50.
     */
    public void loadDoorsFromConfig() {
        doors.clear();
        if (plugin.getConfig().contains("maps." + arenaName + ".doors")) {
            for (String key : plugin.getConfig().getConfigurationSection("maps." + arenaName + ".doors").getKeys(false)) {
                Location loc1 = plugin.getConfig().getLocation("maps." + arenaName + ".doors." + key + ".pos1");
                Location loc2 = plugin.getConfig().getLocation("maps." + arenaName + ".doors." + key + ".pos2");
                double hp = plugin.getConfig().getDouble("maps." + arenaName + ".doors." + key + ".hp", 50.0);
                if (loc1 != null && loc2 != null) { doors.add(new Door(loc1, loc2, hp)); }
            }
        }
    }
    /**
     * The new door is built at once and saved with its list position as key, so the third door is
     * saved as "3".
     */
    public void addDoor(Location pos1, Location pos2, double hp) {
        Door door = new Door(pos1, pos2, hp); doors.add(door); door.spawn(); int id = doors.size();
        plugin.getConfig().set("maps." + arenaName + ".doors." + id + ".pos1", pos1); plugin.getConfig().set("maps." + arenaName + ".doors." + id + ".pos2", pos2); plugin.getConfig().set("maps." + arenaName + ".doors." + id + ".hp", hp); plugin.saveConfig();
    }
    /**
     * Neither the game state nor the buy phase is checked, so the clock counts through the buy
     * phase too. Once a second, a planted spike hides the bar and stops the clock for good;
     * reaching 0 ends the round; otherwise it updates the title, progress and scoreboards. With
     * 140 seconds and 70 left, progress is 0.5.
     */
    public void startRoundTimer() {
        stopRoundTimer();
        roundTimeTotal = getRoundDuration();
        roundTimeRemaining = roundTimeTotal;
        roundBossBar.setVisible(true); roundBossBar.setProgress(1.0);

        List<UUID> allViewersInit = new ArrayList<>(players); allViewersInit.addAll(spectators);
        allViewersInit.forEach(uuid -> { Player p = Bukkit.getPlayer(uuid); if (p != null) roundBossBar.addPlayer(p); });

        roundTimerTask = new BukkitRunnable() {
            @Override
            public void run() {
                List<UUID> allViewers = new ArrayList<>(players); allViewers.addAll(spectators);
                if (spikePlanted) {
                    roundBossBar.setVisible(false);
                    for (UUID uuid : allViewers) { Player p = Bukkit.getPlayer(uuid); if (p != null) updateScoreboard(p, plugin.getLanguageManager().getMessage("scoreboard.spike-planted")); }
                    cancel(); return;
                }
                if (roundTimeRemaining <= 0) {
                    roundBossBar.setVisible(false);
                    // Skirmish decides by players/HP; otherwise defenders win on timeout
                    handleRoundEnd(isSkirmish() ? getSkirmishTimeoutWinner() : "defenders");
                    cancel(); return;
                }
                int min = roundTimeRemaining / 60; int sec = roundTimeRemaining % 60;
                String timeStr = String.format("%d:%02d", min, sec);

                if (roundTimeRemaining == 30) {
                    for (UUID uuid : allViewers) { Player p = Bukkit.getPlayer(uuid); if (p != null && p.isOnline()) { p.sendMessage(plugin.getLanguageManager().getMessage("game.timer.30sec-chat")); p.sendTitle(plugin.getLanguageManager().getMessage("game.timer.30sec-title"), plugin.getLanguageManager().getMessage("game.timer.30sec-subtitle"), 10, 40, 10); p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 1.0f); p.playSound(p.getLocation(), "minecraft:hrdavalorant.30sec_left", 1f, 1f); } }
                }

                if (roundTimeRemaining <= 5 && roundTimeRemaining > 0) {
                    // Pitch rises by 0.2 per second, from 1.0 at 5 seconds left to 1.8 at 1.
                    float pitch = 1.0f + ((5 - roundTimeRemaining) * 0.2f);
                    for (UUID uuid : allViewers) { Player p = Bukkit.getPlayer(uuid); if (p != null && p.isOnline()) { p.sendMessage(plugin.getLanguageManager().getMessage("game.timer.countdown").replace("{sec}", String.valueOf(roundTimeRemaining))); p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_HARP, 1.0f, pitch); p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("game.timer.actionbar").replace("{sec}", String.valueOf(roundTimeRemaining)))); } }
                }

                roundBossBar.setTitle(plugin.getLanguageManager().getMessage("game.timer.bossbar-title").replace("{time}", timeStr));
                roundBossBar.setProgress(Math.max(0.0, Math.min(1.0, (double) roundTimeRemaining / roundTimeTotal)));
                // The bar turns red for the last 10 seconds.
                roundBossBar.setColor(roundTimeRemaining <= 10 ? BarColor.RED : BarColor.WHITE);

                for (UUID uuid : allViewers) { Player p = Bukkit.getPlayer(uuid); if (p != null && p.isOnline()) updateScoreboard(p, timeStr); }
                roundTimeRemaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }
    // ---- Keeps living allies visible to each other ----
    public void startGlowTask() {
        // Every 10 ticks, each viewer is shown every living teammate through showEntity; a player
        // on no team is shown nobody. The task cancels itself only once the state is LOBBY, which
        // clearMatchData sets, and a new start replaces any old task.
        if (glowTask != null) glowTask.cancel();
        glowTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (gameState == GameState.LOBBY) { cancel(); return; }
                for (UUID viewerUUID : players) {
                    Player viewer = Bukkit.getPlayer(viewerUUID); if (viewer == null || !viewer.isOnline()) continue;
                    for (UUID targetUUID : players) {
                        if (viewerUUID.equals(targetUUID)) continue; Player target = Bukkit.getPlayer(targetUUID); if (target == null || !target.isOnline()) continue;
                        String viewerTeam = getTeam(viewer); String targetTeam = getTeam(target);
                        if (!viewerTeam.equalsIgnoreCase("none") && viewerTeam.equalsIgnoreCase(targetTeam)) {
                            if (target.getGameMode() != GameMode.SPECTATOR) viewer.showEntity(plugin, target);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }
    /**
     * Rebuilds the whole scoreboard, sidebar included, not only the name tags.
     */
    public void updateNameTags(Player viewer) { updateScoreboard(viewer); }
    public void refreshAllNameTags() { for (UUID uuid : players) { Player player = Bukkit.getPlayer(uuid); if (player != null && player.isOnline()) updateNameTags(player); } }
    public int getTotalKills(Player p) { return totalKills.getOrDefault(p.getUniqueId(), 0); }
    public int getTotalDeaths(Player p) { return totalDeaths.getOrDefault(p.getUniqueId(), 0); }

    // =====================================================
    // ===              ULTIMATE ORBS                    ===
    // =====================================================
    public void loadUltOrbsFromConfig() {
        // Read at construction and again after each addUltOrb.
        ultOrbLocations.clear(); List<Location> list = (List<Location>) plugin.getConfig().getList("maps." + arenaName + ".ult_orbs");
        if (list != null) ultOrbLocations.addAll(list);
    }

    /**
     * A new orb becomes collectable only when the next round starts and refills
     * activeOrbLocations.
     */
    public void addUltOrb(Location loc) {
        String path = "maps." + arenaName + ".ult_orbs"; List<Location> list = (List<Location>) plugin.getConfig().getList(path, new ArrayList<>());
        list.add(loc);
        plugin.getConfig().set(path, list); plugin.saveConfig(); loadUltOrbsFromConfig();
    }

    // Players collect an orb by sneaking next to it for 3 seconds (60 ticks)
    public void startOrbTask() {
        // Runs every 2 ticks and adds 2 channel ticks per run, so the 60 ticks take 30 runs. A
        // player must sneak within 1.5 blocks (2.25 squared). Stepping away or standing up resets
        // only the orb being channelled. Outside LIVE, or with the spike planted, the task does
        // nothing, but progress is kept.
        stopOrbTask();
        orbTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (gameState != GameState.LIVE || spikePlanted || activeOrbLocations.isEmpty()) return;
                // Iterates a copy, because collecting removes the orb from activeOrbLocations.
                for (Location orbLoc : new HashSet<>(activeOrbLocations)) {
                    Location particleLoc = orbLoc.clone().add(0, 1, 0);
                    particleLoc.getWorld().spawnParticle(Particle.WITCH, particleLoc, 6, 0.25, 0.25, 0.25, 0.02);
                    particleLoc.getWorld().spawnParticle(Particle.END_ROD, particleLoc, 2, 0.1, 0.1, 0.1, 0.01);
                    for (UUID uuid : players) {
                        Player p = Bukkit.getPlayer(uuid);
                        if (p == null || !p.isOnline() || p.getGameMode() == GameMode.SPECTATOR || p.isDead()) continue;
                        if (!p.getWorld().equals(orbLoc.getWorld())) {
                            if (orbLoc.equals(orbChannelTarget.get(p.getUniqueId()))) resetOrbChannel(p);
                            continue;
                        }
                        if (p.getLocation().distanceSquared(orbLoc) > 2.25 || !p.isSneaking()) {
                            if (orbLoc.equals(orbChannelTarget.get(p.getUniqueId()))) resetOrbChannel(p);
                            continue;
                        }
                        Location currentTarget = orbChannelTarget.get(p.getUniqueId());
                        if (currentTarget == null || !currentTarget.equals(orbLoc)) {
                            orbChannelTarget.put(p.getUniqueId(), orbLoc);
                            orbChannelTicks.put(p.getUniqueId(), 0);
                        }
                        int ticks = orbChannelTicks.getOrDefault(p.getUniqueId(), 0) + 2;
                        orbChannelTicks.put(p.getUniqueId(), ticks);
                        float progress = ticks / 60.0f;
                        // Example: at 20 ticks the action bar shows 2.0 seconds left, and the
                        // pitch is 0.5 + (20/60) × 1.2, which is 0.9.
                        double remainingSec = Math.max(0.0, (60 - ticks) / 20.0);
                        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("ultimate.orb-getting").replace("{time}", String.format("%.1f", remainingSec))));
                        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.4f, 0.5f + progress * 1.2f);
                        if (ticks >= 60) {
                            activeOrbLocations.remove(orbLoc);
                            addUltimatePoint(p);
                            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.5f);
                            p.sendMessage(plugin.getLanguageManager().getMessage("ultimate.orb-got"));
                            orbChannelTarget.remove(p.getUniqueId());
                            orbChannelTicks.remove(p.getUniqueId());
                            // The orb is gone, so no other player is checked against it in this
                            // run.
                            break;
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Also drops every player's channel progress.
     */
    public void stopOrbTask() {
        if (orbTask != null) { orbTask.cancel(); orbTask = null; }
        orbChannelTicks.clear();
        orbChannelTarget.clear();
    }

    private void resetOrbChannel(Player p) {
        orbChannelTarget.remove(p.getUniqueId());
        orbChannelTicks.remove(p.getUniqueId());
    }

    /**
     * Drops a fresh spike at the attacker spawn, handled like one dropped by dropSpikeManually:
     * glowing, invulnerable, with a 20-tick pickup delay, tracked, and announced to the attackers.
     * Nothing happens without an attacker spawn.
     */
    public void respawnSpikeAtAttackerSpawn() {
        Location spawnLoc = attackerSpawn;
        if (spawnLoc == null) return;
        ItemStack spikeItem = new ItemStack(Material.TINTED_GLASS);
        ItemMeta meta = spikeItem.getItemMeta();
        if (meta != null) { meta.setDisplayName("§c§lSPIKE"); spikeItem.setItemMeta(meta); }

        Item droppedSpike = spawnLoc.getWorld().dropItem(spawnLoc, spikeItem);
        droppedSpike.setGlowing(true); droppedSpike.setInvulnerable(true); droppedSpike.setPickupDelay(20);

        if (spikeListener != null) spikeListener.droppedSpikes.add(droppedSpike);

        for (UUID uuid : players) { Player p = Bukkit.getPlayer(uuid); if (p != null && "ATTACKERS".equalsIgnoreCase(getTeam(p))) { p.sendMessage(plugin.getLanguageManager().getMessage("game.spike-dropped")); p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f); } }
    }

    // Starts a reserved match with fixed lobby teams; all players must be online
    public boolean startEventMatch(Collection<UUID> teamA, Collection<UUID> teamB, MatchOptions opts) {
        // Needs an idle, empty arena with every listed player online. allowedPlayers is set before
        // the joins, so addPlayer's reservation check lets these players in and keeps others out.
        // teamA becomes lobby team 1 and teamB lobby team 2, and the countdown starts from inside
        // addPlayer once the minimum is reached.
        if (gameState != GameState.LOBBY || !players.isEmpty()) return false;
        Set<UUID> all = new HashSet<>(teamA);
        all.addAll(teamB);
        for (UUID id : all) { if (Bukkit.getPlayer(id) == null) return false; }
        matchOptions = opts;
        allowedPlayers = all;
        for (UUID id : teamA) { Player p = Bukkit.getPlayer(id); addPlayer(p); joinLobbyTeam(p, 1); }
        for (UUID id : teamB) { Player p = Bukkit.getPlayer(id); addPlayer(p); joinLobbyTeam(p, 2); }
        return true;
    }

    // =====================================================
    // ===              SYSTEM PRO ZIPLINY               ===
    // =====================================================
    private final List<Zipline> ziplines = new ArrayList<>(); private final Map<UUID, BukkitTask> activeZiplines = new HashMap<>();
    /**
     * Ziplines configured for the arena, and the ride task of each player riding one.
     */
    public List<Zipline> getZiplines() { return ziplines; } public boolean isZiplining(Player p) { return activeZiplines.containsKey(p.getUniqueId()); }
    /**
     * Zipline entries missing either end are skipped.
     */
    public void loadZiplinesFromConfig() {
        ziplines.clear();
        if (plugin.getConfig().contains("maps." + arenaName + ".ziplines")) {
            for (String key : plugin.getConfig().getConfigurationSection("maps." + arenaName + ".ziplines").getKeys(false)) {
                Location loc1 = plugin.getConfig().getLocation("maps." + arenaName + ".ziplines." + key + ".pos1"); Location loc2 = plugin.getConfig().getLocation("maps." + arenaName + ".ziplines." + key + ".pos2");
                if (loc1 != null && loc2 != null) ziplines.add(new Zipline(loc1, loc2));
            }
        }
    }
    public void addZipline(Location locA, Location locB) {
        // Saved with its list position as key, as addDoor does.
        Zipline zipline = new Zipline(locA, locB); ziplines.add(zipline); int id = ziplines.size();
        plugin.getConfig().set("maps." + arenaName + ".ziplines." + id + ".pos1", locA); plugin.getConfig().set("maps." + arenaName + ".ziplines." + id + ".pos2", locB); plugin.saveConfig();
    }
    /**
     * A player already riding is ignored. Gravity is turned off, and each tick sets a velocity of
     * 0.65 blocks per tick toward the destination. The ride ends on sneaking, death, going
     * offline, arriving within 1.5 blocks, or the state leaving LIVE and BUY_PHASE.
     */
    public void startZipline(Player player, Zipline zipline) {
        UUID uuid = player.getUniqueId(); if (activeZiplines.containsKey(uuid)) return;
        Location startLoc = zipline.getStart(player.getLocation()); Location targetLoc = zipline.getDestination(player.getLocation());
        player.teleport(startLoc); player.setGravity(false); player.setFallDistance(0.0f); player.playSound(player.getLocation(), Sound.BLOCK_TRIPWIRE_CLICK_ON, 1.0f, 1.5f);
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.isOnline() || player.isDead() || (gameState != GameState.LIVE && gameState != GameState.BUY_PHASE)) { stopZipline(player); cancel(); return; }
                if (player.isSneaking()) { stopZipline(player); cancel(); return; }
                Location current = player.getLocation();
                if (current.getWorld().equals(targetLoc.getWorld()) && current.distanceSquared(targetLoc) <= 2.25) { stopZipline(player); cancel(); return; }
                Vector direction = targetLoc.toVector().subtract(current.toVector()).normalize().multiply(0.65); player.setVelocity(direction);
                current.getWorld().spawnParticle(Particle.CRIT, current.clone().add(0, 1, 0), 3, 0.1, 0.1, 0.1, 0.05); player.playSound(player.getLocation(), Sound.ENTITY_MINECART_RIDING, 0.15f, 1.8f);
            }
        }.runTaskTimer(plugin, 0L, 1L);
        activeZiplines.put(uuid, task);
    }
    /**
     * Fall distance is reset so the gravity-free ride does not add to fall damage on landing.
     * Calling this while not riding only restores gravity and plays the sound.
     */
    public void stopZipline(Player player) {
        UUID uuid = player.getUniqueId(); BukkitTask task = activeZiplines.remove(uuid); if (task != null) task.cancel();
        player.setGravity(true); player.setFallDistance(0.0f); player.playSound(player.getLocation(), Sound.BLOCK_TRIPWIRE_CLICK_OFF, 1.0f, 1.2f);
    }
}
