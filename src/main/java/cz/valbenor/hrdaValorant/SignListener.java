package cz.valbenor.hrdaValorant;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.scheduler.BukkitRunnable;

public class SignListener implements Listener {
    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;
    
    public SignListener(HrdaValorant plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        // The updater starts as soon as the listener is built, so signs refresh whether or not
        // anyone clicks them.
        startSignUpdater();
    }

    @EventHandler
    public void onSignClick(PlayerInteractEvent event) {
        // Only main-hand right-clicks on a block get through; without the HAND check the event
        // also fires for the off hand and the join would be attempted twice.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getClickedBlock() == null) return;
        
        BlockState state = event.getClickedBlock().getState();
        if (!(state instanceof Sign)) return;
        
        Sign sign = (Sign) state;
        
        String header = plugin.getLanguageManager().getMessage("signs.header").replace("&", "§");
        if (!sign.getLine(0).equals(header)) return;
        
        Player player = event.getPlayer();
        String arenaName = sign.getLine(1).replace("§f", "").trim();
        
        if (arenaManager.getArenaByPlayer(player) != null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("signs.errors.already-in-game"));
            return;
        }
        
        Arena arena = arenaManager.getArena(arenaName);
        if (arena == null) {
            player.sendMessage("§cArena " + arenaName + " was not found!");
            return;
        }
        
        // Joining is allowed in LOBBY, or in any state while isStarting() is true; every other
        // state is refused.
        if (arena.getGameState() != GameState.LOBBY && !arena.isStarting()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("signs.errors.map-running"));
            return;
        }
        
        // The test is >=, so with a maximum of 10 and 10 players the join is refused.
        if (arena.getPlayers().size() >= arena.getMaxPlayers()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("signs.errors.lobby-full"));
            return;
        }
        
        arenaManager.joinArena(player, arenaName);
    }

    private void startSignUpdater() {
        // runTaskTimer with delay 0 and period 40 ticks runs on the next tick and then every 40
        // ticks, about two seconds at 20 ticks per second.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Both guards are needed: contains() is true even when "signs" holds a plain
                // value, and then getConfigurationSection returns null.
                if (!plugin.getConfig().contains("signs")) return;
                if (plugin.getConfig().getConfigurationSection("signs") == null) return;

                // getKeys(false) returns only direct children, so each key is one arena name
                // mapped to a stored Location.
                for (String arenaName : plugin.getConfig().getConfigurationSection("signs").getKeys(false)) {
                    Location loc = plugin.getConfig().getLocation("signs." + arenaName);
                    if (loc == null) continue;
                    
                    BlockState state = loc.getBlock().getState();
                    // If the block at a stored location is no longer a sign, it is skipped and its
                    // config entry is left in place.
                    if (!(state instanceof Sign)) continue;
                    
                    Sign sign = (Sign) state;
                    Arena arena = arenaManager.getArena(arenaName);

                    int currentPlayers = 0;
                    int maxPlayers = 0;
                    String status;
                    String statusColor;

                    if (arena != null) {
                        currentPlayers = arena.getPlayers().size();
                        maxPlayers = arena.getMaxPlayers();
                        GameState gameState = arena.getGameState();

                        // The order sets precedence: full, then starting, then the three in-game
                        // states, then the mode label. A full arena that is counting down
                        // therefore shows the full status.
                        if (currentPlayers >= maxPlayers) {
                            status = plugin.getLanguageManager().getMessage("signs.status.full");
                            statusColor = "§4";
                        } else if (arena.isStarting()) {
                            status = plugin.getLanguageManager().getMessage("signs.status.starting");
                            statusColor = "§e";
                        } else if (gameState == GameState.LIVE || gameState == GameState.BUY_PHASE || gameState == GameState.ROUND_END) {
                            status = plugin.getLanguageManager().getMessage("signs.status.live");
                            statusColor = "§c";
                        } else {
                            // With no mode set the label falls back to "LOBBY" in the default
                            // colour; an unrecognised mode is shown uppercased as it is.
                            String rawMode = arena.getMode() != null ? arena.getMode().toUpperCase() : "LOBBY";
                            
                            statusColor = "§e";

                            if ("SWIFT".equalsIgnoreCase(rawMode)) {
                                statusColor = "§b";
                                status = "SWIFT";
                            } else if ("RANKED".equalsIgnoreCase(rawMode)) {
                                statusColor = "§4";
                                status = "RANKED";
                            } else if ("TDM".equalsIgnoreCase(rawMode)) {
                                statusColor = "§2";
                                status = "TDM";
                            } else if ("CUSTOM".equalsIgnoreCase(rawMode)) {
                                statusColor = "§d";
                                // The round count comes from maps.<arena>.custom_rounds and
                                // defaults to 13, so a missing key shows "CUSTOM (13)".
                                int rounds = plugin.getConfig().getInt("maps." + arena.getArenaName() + ".custom_rounds", 13);
                                status = "CUSTOM (" + rounds + ")";
                            } else {
                                status = rawMode;
                            }
                        }
                    } else {
                        // An arena named in the config but unknown to the manager keeps both
                        // counts at 0, so the last line shows 0 of 0.
                        status = "DISABLED";
                        statusColor = "§8";
                    }

                    sign.setLine(0, plugin.getLanguageManager().getMessage("signs.header").replace("&", "§"));
                    sign.setLine(1, "§f" + arenaName);
                    sign.setLine(2, statusColor + status);
                    sign.setLine(3, plugin.getLanguageManager().getMessage("signs.format.players")
                            .replace("{current}", String.valueOf(currentPlayers))
                            .replace("{max}", String.valueOf(maxPlayers)));
                    // setLine only changes the BlockState snapshot; update() writes it back to the
                    // block in the world.
                    sign.update();
                }
            }
        }.runTaskTimer(plugin, 0L, 40L); 
    }
}
