/*
 * Builds and wires every part of the plugin when the server enables it, and stops all arenas when
 * the plugin is disabled. onEnable creates the managers and loads the arenas, then builds the
 * listeners, hands the spike and ultimate listeners to each loaded arena, and registers all
 * listeners with the server. It also publishes a ValorantAPI service and binds the valorant and
 * party commands if they are declared. It hooks into the hologram and placeholder plugins only
 * when those are present. Other classes reach the shared managers through the getters, so a getter
 * returns null if onEnable has not yet reached the line that sets its field.
 */
package cz.valbenor.hrdaValorant;

import org.bstats.bukkit.Metrics;
import cz.valbenor.hrdaValorant.listeners.AbilityListener;
import cz.valbenor.hrdaValorant.listeners.CombatListener;
import cz.valbenor.hrdaValorant.listeners.ShopListener;
import cz.valbenor.hrdaValorant.listeners.SpikeListener;
import cz.valbenor.hrdaValorant.listeners.TeamSelectorListener;
import cz.valbenor.hrdaValorant.listeners.UltimateListener;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class HrdaValorant extends JavaPlugin {

    private ArenaManager arenaManager;
    private LeaderboardManager leaderboardManager;
    private LanguageManager languageManager;
    private SkinManager skinManager;
    private UltimateListener ultimateListener;
    private AbilityListener abilityListener;
    private WeaponManager weaponManager;
    private SpikeListener spikeListener;
    private Metrics metrics;
    private TeamSelectorListener teamSelectorListener;
    private SkinShopGUI skinShopGUI;
    private ReportManager reportManager;
    private TimeoutManager timeoutManager;
    private PartyManager partyManager;
    private PartyCommand partyCommand;
    private WeaponSkinManager weaponSkinManager;
    private FinisherManager finisherManager;

    @Override
    public void onEnable() {
        // pluginId is the id that the bStats Metrics instance registers this plugin under.
        int pluginId = 31303;
        this.metrics = new Metrics(this, pluginId);
        // Writes the bundled config.yml only when no config file exists yet, so the managers built
        // below can read their settings.
        saveDefaultConfig();
        weaponManager = new WeaponManager(this);

        arenaManager = new ArenaManager(this);
        languageManager = new LanguageManager(this);
        skinManager = new SkinManager(this);

        reportManager = new ReportManager(this);
        timeoutManager = new TimeoutManager(this);
        partyManager = new PartyManager(this);
        partyCommand = new PartyCommand(this);
        weaponSkinManager = new WeaponSkinManager(this);
        finisherManager = new FinisherManager(this);

        // Arenas loaded here are built before the listeners exist; the loop below hands them on.
        // Arenas built later take them from the plugin in Arena's constructor.
        arenaManager.loadArenas();

        // Built after loadArenas. loadLeaderboard draws the hologram right away if the hologram
        // plugin is enabled and a location is stored.
        leaderboardManager = new LeaderboardManager(this, this.arenaManager);
        leaderboardManager.loadLeaderboard();

        if (Bukkit.getPluginManager().isPluginEnabled("DecentHolograms")) {
            // Redraws the leaderboard every 12000 ticks, which is ten minutes at the nominal 20
            // ticks per second. The first timed redraw comes after one full interval, and
            // loadLeaderboard above covers startup.
            getServer().getScheduler().runTaskTimer(this, () -> {
                leaderboardManager.updateHologram();
            }, 12000L, 12000L);
        }

        spikeListener = new SpikeListener(this, arenaManager);

        GameListener gameListener = new GameListener(this, arenaManager);
        ultimateListener = new UltimateListener(this, arenaManager);

        for (Arena arena : arenaManager.getArenas().values()) {
            arena.setSpikeListener(spikeListener);
            arena.setUltimateListener(ultimateListener);
        }

        abilityListener = new AbilityListener(this, arenaManager);
        teamSelectorListener = new TeamSelectorListener(this, arenaManager);
        skinShopGUI = new SkinShopGUI(this);

        // ShopListener, CombatListener and SignListener are registered without being stored in a
        // field, so no getter returns them.
        getServer().getPluginManager().registerEvents(new ShopListener(this, arenaManager), this);
        getServer().getPluginManager().registerEvents(abilityListener, this);
        // CombatListener is given the same spike and ability listener instances that are
        // registered here, not new ones, so all of them share one set of objects.
        getServer().getPluginManager().registerEvents(new CombatListener(this, arenaManager, spikeListener, abilityListener), this);
        getServer().getPluginManager().registerEvents(teamSelectorListener, this);
        getServer().getPluginManager().registerEvents(skinShopGUI, this);
        getServer().getPluginManager().registerEvents(spikeListener, this);
        getServer().getPluginManager().registerEvents(gameListener, this);
        getServer().getPluginManager().registerEvents(ultimateListener, this);
        Bukkit.getPluginManager().registerEvents(new SignListener(this, arenaManager), this);
        Bukkit.getPluginManager().registerEvents(this.partyManager, this);

        // Other plugins can look up ValorantAPI through the Bukkit services manager and get this
        // ValorantAPIImpl, which is bound to the shared arena manager.
        getServer().getServicesManager().register(
                ValorantAPI.class,
                new ValorantAPIImpl(this, this.arenaManager),
                this,
                ServicePriority.Normal
        );

        // getCommand returns null when plugin.yml does not declare the command; in that case the
        // command is left unbound instead of throwing.
        if (getCommand("valorant") != null) {
            getCommand("valorant").setExecutor(new ValorantCommand(arenaManager, this));
            getCommand("valorant").setTabCompleter(new ValorantTabCompleter(this));
        }

        if (getCommand("party") != null) {
            getCommand("party").setExecutor(this.partyCommand);
            getCommand("party").setTabCompleter(this.partyCommand);
        }

        // Placeholders are registered only when PlaceholderAPI is installed. Without it the plugin
        // still runs and only logs a warning.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new ValorantPlaceholders(this, this.arenaManager).register();
            getLogger().info("PlaceholderAPI found! Applying Placeholders.");
        } else {
            getLogger().warning("PlaceholderAPI has'nt been found (Placeholders won't work!).");
        }

        getLogger().info("HrdaValorant (2.3) has been successfully activated!");
    }

    public ArenaManager getArenaManager() {
        return this.arenaManager;
    }

    public LeaderboardManager getLeaderboardManager() {
        return this.leaderboardManager;
    }

    public LanguageManager getLanguageManager() {
        return this.languageManager;
    }

    public SkinManager getSkinManager() {
        return this.skinManager;
    }

    public UltimateListener getUltimateListener() {
        return this.ultimateListener;
    }

    public AbilityListener abilityListener() {
        return this.abilityListener;
    }

    public WeaponManager getWeaponManager() {
        return this.weaponManager;
    }

    public SpikeListener getSpikeListener() {
        return this.spikeListener;
    }

    public ReportManager getReportManager() {
        return this.reportManager;
    }

    public TimeoutManager getTimeoutManager() {
        return this.timeoutManager;
    }

    public PartyManager getPartyManager() {
        return this.partyManager;
    }

    public PartyCommand getPartyCommand() {
        return this.partyCommand;
    }

    public WeaponSkinManager getWeaponSkinManager() {
        return this.weaponSkinManager;
    }

    public FinisherManager getFinisherManager() {
        return this.finisherManager;
    }

    /**
     * This contract is published as a Bukkit service in onEnable. A Consumer passed to
     * registerMatchCallback receives MatchResult values.
     */
    public interface ValorantAPI {

        void registerMatchCallback(Consumer<MatchResult> callback);

        /**
         * Teams are given as player UUIDs and the mode by name; the boolean result tells the
         * caller whether startMatch reports success.
         */
        boolean startMatch(String modeName, Collection<UUID> redTeam, Collection<UUID> blueTeam, Arena.MatchOptions options);

        void stopMatch(String arenaName);

        Collection<String> getFreeArenas();

        void cancelMatch(String arenaName);

        /**
         * The winner is named by a colour string, not by a team type.
         */
        void forceWin(String arenaName, String winnerColor);
    }

    /**
     * All fields are public and final. The winner and loser sets are stored as the very objects
     * passed to the constructor.
     */
    public static class MatchResult {

        public final String arenaName;
        public final boolean isDraw;
        public final Set<UUID> winners;
        public final Set<UUID> losers;
        public final int winScore;
        public final int loseScore;
        public final boolean isCustomMatch;

        public MatchResult(String arenaName, boolean isDraw, Set<UUID> winners, Set<UUID> losers, int winScore, int loseScore, boolean isCustomMatch) {
            this.arenaName = arenaName;
            this.isDraw = isDraw;
            this.winners = winners;
            this.losers = losers;
            this.winScore = winScore;
            this.loseScore = loseScore;
            this.isCustomMatch = isCustomMatch;

        }

    }

    @Override
    public void onDisable() {
        // arenaManager stays null if onEnable stopped before creating it, and this check keeps
        // shutdown from throwing in that case.
        if (arenaManager != null) {
            arenaManager.stopAllArenas();
        }
        getLogger().info("HrdaValorant plugin is shutting down...");
    }
}
