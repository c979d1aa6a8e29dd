/*
 * Applies match rules to Bukkit events for players that arenaManager maps to an arena, and leaves
 * players outside any arena untouched, apart from join and quit. Each arena handler first calls
 * getArenaByPlayer and returns on null, so that lookup is the gate for the hunger, regeneration,
 * block, command and fall rules. A right-click near a zipline anchor starts a ride through the
 * arena. Falling below the arena's minimum height during a round kills the player, and returns the
 * spike first if they carried it. Join and quit are handled for every player: join sends them to
 * the main lobby, and quit hands them to the arena manager.
 */
package cz.valbenor.hrdaValorant;

import java.util.Arrays;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class GameListener implements Listener {

    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;

    public GameListener(HrdaValorant plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
    }

    @EventHandler
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        Arena arena = arenaManager.getArenaByPlayer(player);
        if (arena != null) {
            // Cancelling alone would only freeze the level, so setting it to 20, the full bar,
            // also refills a player who was already hungry when they entered the arena.
            event.setCancelled(true);
            player.setFoodLevel(20);
        }
    }

    @EventHandler
    public void onNaturalRegen(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        Arena arena = arenaManager.getArenaByPlayer(player);
        if (arena != null) {
            // Only the two natural-regeneration reasons are blocked, so health regained for any
            // other reason still applies.
            if (event.getRegainReason() == EntityRegainHealthEvent.RegainReason.SATIATED
                    || event.getRegainReason() == EntityRegainHealthEvent.RegainReason.REGEN) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player p = event.getPlayer();
        Arena arena = arenaManager.getArenaByPlayer(p);

        if (arena == null) {
            return;
        }

        // Creative-mode players in an arena keep normal block breaking, and every other game mode
        // is restricted below.
        if (p.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        // Daylight detectors are the only block that non-creative arena players may break, and
        // breaking one drops nothing; any other break is cancelled.
        if (event.getBlock().getType() == Material.DAYLIGHT_DETECTOR) {
            event.setDropItems(false);
            return;
        }

        event.setCancelled(true);
    }

    @EventHandler
    public void onZiplineInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Arena arena = arenaManager.getArenaByPlayer(player);

        if (arena == null) {
            return;
        }

        // Both kinds of right-click count, so the player does not need to aim at a block;
        // left-clicks and physical actions fall through untouched.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR) {
            // A click from a player who is already ziplining is ignored, so it cannot start a
            // second ride mid-ride.
            if (arena.isZiplining(player)) {
                return;
            }

            // The first zipline whose anchor is near the player wins, in the order getZiplines
            // returns them. Cancelling the event stops the same click from also using the held
            // item.
            for (Zipline zipline : arena.getZiplines()) {
                if (zipline.isNearAnchor(player.getLocation())) {
                    arena.startZipline(player, zipline);
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        Player p = event.getPlayer();
        Arena arena = arenaManager.getArenaByPlayer(p);

        if (arena == null) {
            return;
        }

        if (p.getGameMode() == GameMode.CREATIVE) {
            return;
        }

        // Red stained glass is the only block that non-creative arena players may place.
        if (event.getBlock().getType() == Material.RED_STAINED_GLASS) {
            return;
        }

        event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Runs for every quitting player, not only for players in an arena; handlePlayerLeave
        // decides what applies.
        arenaManager.handlePlayerLeave(event.getPlayer());
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();

        Location mainLobby = arenaManager.getMainLobbyLocation();
        // If no main lobby is configured, the player stays wherever the server placed them.
        if (mainLobby != null) {
            p.teleport(mainLobby);
        }
    }

    @EventHandler
    public void onCommandProcess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();

        // Holders of valorant.admin skip the filter entirely, whether or not they are in an arena.
        if (player.hasPermission("valorant.admin")) {
            return;
        }

        Arena arena = arenaManager.getArenaByPlayer(player);

        if (arena == null) {
            return;
        }

        String message = event.getMessage().toLowerCase();

        List<String> allowedCommands = Arrays.asList("val", "valorant");
        // The command is lowercased and its first word loses every slash: "/VAL join" gives "val"
        // and passes, while "/minecraft:tp x" gives "minecraft:tp", which is not in the list, so
        // it is blocked.
        String cmd = message.split(" ")[0].replace("/", "");

        if (!allowedCommands.contains(cmd)) {
            event.setCancelled(true);

            LanguageManager lm = plugin.getLanguageManager();

            player.sendMessage(lm.getMessage("game.commands-blocked"));
            player.sendMessage(lm.getMessage("game.allowed-commands"));
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (event.getTo() == null) {
            return;
        }

        // Only moves that change height are checked, so walking on flat ground returns here before
        // the arena lookup.
        if (event.getFrom().getY() == event.getTo().getY()) {
            return;
        }

        Player player = event.getPlayer();

        // Spectators may pass below the minimum height without being killed.
        if (player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }

        Arena arena = arenaManager.getArenaByPlayer(player);
        if (arena == null) {
            return;
        }

        // The height limit is enforced only during the buy phase, a live round or a round end; any
        // other state ignores it.
        if (arena.getGameState() == GameState.BUY_PHASE
                || arena.getGameState() == GameState.LIVE
                || arena.getGameState() == GameState.ROUND_END) {

            // Example: with a minimum height of 40, a step from Y 40.2 to 39.8 triggers this, and
            // later moves below 40 are skipped once the player is dead.
            if (event.getTo().getY() < arena.getMinHeight()) {

                if (!player.isDead()) {
                    // Tinted glass is treated as the spike. Every stack of it is removed and the
                    // spike is respawned at the attacker spawn before the player is killed.
                    if (player.getInventory().contains(Material.TINTED_GLASS)) {
                        player.getInventory().remove(Material.TINTED_GLASS);

                        arena.respawnSpikeAtAttackerSpawn();
                    }

                    // 1000 damage is far above a player's default maximum of 20 health, so the
                    // fall kills through the normal damage path.
                    player.damage(1000.0);
                }
            }
        }
    }
}
