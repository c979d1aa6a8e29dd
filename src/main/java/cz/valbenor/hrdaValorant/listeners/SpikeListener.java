/*
 * Runs the spike side of a round: it decides who may pick up the spike item, turns a right-click
 * near a plant site into a timed plant, counts the planted spike down with beeps that speed up,
 * and then either blows it up for an attackers' round win or lets a sneaking defender defuse it. A
 * spike item is recognised everywhere as tinted glass whose display name contains SPIKE, and the
 * planted spike is a tinted glass block whose position is stored on the Arena. Planting and
 * defusing each run a repeating BukkitRunnable that re-checks its abort conditions on every run.
 * Both tasks share the currentlyInteracting set, so one player can't run two such tasks at once.
 * The countdown is a chain of one-shot tasks, each scheduling the next, and it stops as soon as
 * the arena leaves LIVE or its spike is no longer marked planted.
 */
package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.ArenaManager;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;
import cz.valbenor.hrdaValorant.ShopGUI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class SpikeListener implements Listener {

    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;

    /**
     * Nothing in this class adds entries; clearDroppedSpikes removes every valid entity held here
     * and then empties the list.
     */
    public final List<Item> droppedSpikes = new ArrayList<>();

    /**
     * UUIDs of players with a plant or defuse task running. startPlanting and onPlayerInteract
     * refuse to start another task while the UUID is present, and each task removes it when it
     * finishes or aborts. The defuse task also aborts once the UUID is gone, and the explosion
     * removes every player it catches.
     */
    public final Set<UUID> currentlyInteracting = new HashSet<>();

    public SpikeListener(HrdaValorant plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
    }

    /**
     * Removes the tracked spike entities, dropping null or already invalid entries from the list
     * as well, then sweeps every loaded world for any item entity that matches the spike test, so
     * a spike that was never tracked disappears too.
     */
    public void clearDroppedSpikes() {
        Bukkit.getLogger().info("[HrdaValorant] Clearing dropped spikes: " + droppedSpikes.size());
        Iterator<Item> iterator = droppedSpikes.iterator();
        while (iterator.hasNext()) {
            Item spike = iterator.next();
            Bukkit.getLogger().info("[HrdaValorant] Spike: " + spike + " valid=" + (spike != null && spike.isValid()));
            if (spike != null && spike.isValid()) {
                spike.remove();
            }
            // Removing through the iterator avoids a ConcurrentModificationException while the
            // list is being walked.
            iterator.remove();
        }

        // Double safety: clean any item entities named SPIKE in loaded worlds
        for (World world : Bukkit.getWorlds()) {
            for (Item itemEntity : world.getEntitiesByClass(Item.class)) {
                ItemStack stack = itemEntity.getItemStack();
                if (stack.getType() == Material.TINTED_GLASS && stack.hasItemMeta() && stack.getItemMeta().getDisplayName().contains("SPIKE")) {
                    itemEntity.remove();
                }
            }
        }
    }

    @EventHandler
    public void onSpikePickup(EntityPickupItemEvent event) {
        // Only players inside an arena are affected; other entities, and players outside arenas,
        // pick up items normally.
        if (!(event.getEntity() instanceof Player p)) return;
        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null) return;

        ItemStack item = event.getItem().getItemStack();
        if (item.getType() != Material.TINTED_GLASS || !item.hasItemMeta() || !item.getItemMeta().getDisplayName().contains("SPIKE")) return;

        String team = arena.getTeam(p);
        // Defenders can never pick the spike up. Any other team, including a null team, counts as
        // the carrier, and every online attacker is told who now holds the spike.
        if ("DEFENDERS".equalsIgnoreCase(team)) {
            event.setCancelled(true);
        } else {
            for (UUID uuid : arena.getPlayers()) {
                Player attacker = Bukkit.getPlayer(uuid);
                if (attacker != null && "ATTACKERS".equalsIgnoreCase(arena.getTeam(attacker))) {
                    attacker.sendMessage(plugin.getLanguageManager().getMessage("spike.got-spike").replace("{player}", p.getName()));
                }
            }
        }
    }

    @EventHandler
    public void onSpikePlant(PlayerInteractEvent event) {
        Player p = event.getPlayer();
        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null) return;

        // This runs before the held item is checked, so a Yoru in ultimate gets this message on
        // any interaction inside an arena, not only when holding the spike.
        if (UltimateListener.isYoruInUlt(p.getUniqueId())) {
            p.sendMessage(plugin.getLanguageManager().getMessage("yoru.cannot-spike"));
            return;
        }

        ItemStack item = p.getInventory().getItemInMainHand();
        if (item.getType() == Material.TINTED_GLASS && item.hasItemMeta() && item.getItemMeta().getDisplayName().contains("SPIKE") && event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock() != null) {

            // The spike goes into the block next to the clicked face; for example, clicking the
            // top of a floor block targets the block above it. getLocation gives block-aligned
            // coordinates, which lets the clicked block's location later equal the stored spike
            // location in onPlayerInteract.
            Block spikeBlock = event.getClickedBlock().getRelative(event.getBlockFace());
            Location spikeSpawnLoc = spikeBlock.getLocation();

            Location pA = arena.getMapLocation(arena.getActiveMap(), "planta");
            Location pB = arena.getMapLocation(arena.getActiveMap(), "plantb");
            Location pC = arena.getMapLocation(arena.getActiveMap(), "plantc");

            // On site means strictly less than 10 blocks from any of the map's planta, plantb or
            // plantc points in the same world. Missing points are skipped, and the world check
            // keeps Location.distance from throwing for points in different worlds.
            boolean onSite = false;
            if (pA != null && pA.getWorld().equals(spikeSpawnLoc.getWorld()) && spikeSpawnLoc.distance(pA) < 10) onSite = true;
            if (!onSite && pB != null && pB.getWorld().equals(spikeSpawnLoc.getWorld()) && spikeSpawnLoc.distance(pB) < 10) onSite = true;
            if (!onSite && pC != null && pC.getWorld().equals(spikeSpawnLoc.getWorld()) && spikeSpawnLoc.distance(pC) < 10) onSite = true;

            if (onSite) {
                // Outside LIVE the click is swallowed silently, so during buy phase or round end
                // the spike is neither planted nor placed as a block.
                if (arena.getGameState() != GameState.LIVE) {
                    event.setCancelled(true);
                    return;
                }

                // The target must be air or cave air and must rest on a solid block; otherwise the
                // player gets the not-enough-place message and no plant starts.
                if (spikeBlock.getType() != Material.AIR && spikeBlock.getType() != Material.CAVE_AIR) {
                    p.sendMessage(plugin.getLanguageManager().getMessage("spike.not-enough-place"));
                } else {
                    Block blockBelow = spikeBlock.getRelative(BlockFace.DOWN);
                    if (!blockBelow.getType().isSolid()) {
                        p.sendMessage(plugin.getLanguageManager().getMessage("spike.not-enough-place"));
                    } else {
                        startPlanting(p, spikeSpawnLoc, arena);
                    }
                }
                // Cancelling in both the on-site and off-site branches stops the tinted glass from
                // being placed as an ordinary block.
                event.setCancelled(true);
            } else {
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("spike.not-on-site")));
                event.setCancelled(true);
            }
        }
    }

    /**
     * Runs the plant as a task every 5 ticks that adds 5 to progress each run. The bar shows
     * (progress*100)/80 with integer division (0, 6, 12 ... 93 percent) over 16 runs, and the 17th
     * run, 80 ticks (4 seconds) after the start, completes the plant.
     */
    private void startPlanting(Player p, Location loc, Arena arena) {
        if (currentlyInteracting.contains(p.getUniqueId())) return;
        currentlyInteracting.add(p.getUniqueId());

        if (UltimateListener.isYoruInUlt(p.getUniqueId())) {
            p.sendMessage(plugin.getLanguageManager().getMessage("yoru.cannot-spike"));
            return;
        }

        loc.getWorld().playSound(loc, "minecraft:hrdavalorant.planting", 2.0f, 1.0f);
        new BukkitRunnable() {
            int progress = 0;

            @Override
            public void run() {
                // Aborts if the player goes offline, dies, the arena leaves LIVE, a spike is
                // already planted, the player stops sneaking, the main hand is no longer tinted
                // glass, the player is detained, or the player moves more than 4 blocks from the
                // target.
                if (!p.isOnline() || p.getHealth() <= 0 || arena.getGameState() != GameState.LIVE ||
                        arena.isSpikePlanted() || !p.isSneaking() ||
                        p.getInventory().getItemInMainHand().getType() != Material.TINTED_GLASS ||
                        plugin.getUltimateListener().isDetained(p) ||
                        p.getLocation().distance(loc) > 4) {

                    currentlyInteracting.remove(p.getUniqueId());
                    if (p.isOnline()) p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("spike.planting-cancelled")));
                    cancel(); return;
                }

                if (progress >= 80) {
                    arena.addUltimatePoint(p); // <-- Ultimate Point za dokončení plantu!
                    currentlyInteracting.remove(p.getUniqueId());
                    arena.setSpikePlanted(true);

                    // --- SMART PLANTING: Zkontrolujeme, zda je na místě vzduch nebo blok ---
                    Block targetBlock = loc.getBlock();
                    // The target is re-checked because it may have been filled during the 4
                    // seconds. If it was, the shared loc object is moved up one block, so the
                    // placed block, the stored spike location and the countdown all use the raised
                    // position.
                    if (targetBlock.getType() != Material.AIR && targetBlock.getType() != Material.CAVE_AIR) {
                        loc.add(0, 1, 0); // Položit bednu NAHORU, pokud cíl není vzduch
                    }

                    loc.getBlock().setType(Material.TINTED_GLASS);
                    arena.setActiveSpikeLocation(loc);

                    startSpikeTimer(loc, arena);

                    // Clears every tinted glass stack from the planter's whole inventory, not only
                    // the held spike.
                    for (int i = 0; i < p.getInventory().getSize(); i++) {
                        ItemStack item = p.getInventory().getItem(i);
                        if (item != null && item.getType() == Material.TINTED_GLASS) p.getInventory().setItem(i, null);
                    }

                    arena.stopOrbTask(); arena.activeOrbLocations.clear();
                    broadcastToArena(arena, p);
                    cancel(); return;
                } else {
                    p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("spike.planting-progress").replace("{percent}", String.valueOf((progress * 100) / 80))));
                    p.getWorld().spawnParticle(Particle.CRIT, loc.clone().add(0.5, 0.5, 0.5), 5, 0.2, 0.2, 0.2, 0.1);
                    progress += 5;
                }
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    /**
     * Shows the localised planted title to every online player and spectator of the arena (10
     * ticks fade-in, 40 ticks on screen, 10 ticks fade-out) and plays a wither spawn sound at each
     * of them.
     */
    private void broadcastToArena(Arena arena, Player planter) {
        // Načteme lokalizované texty ze souboru language
        String title = plugin.getLanguageManager().getMessage("spike.planted-title");
        String subtitle = plugin.getLanguageManager().getMessage("spike.planted-subtitle");

        for (UUID uuid : arena.getPlayers()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                p.sendTitle(title, subtitle, 10, 40, 10);
                p.playSound(p.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.0f);
            }
        }
        for (UUID uuid : arena.getSpectators()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                p.sendTitle(title, subtitle, 10, 40, 10);
                p.playSound(p.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.0f);
            }
        }
    }

    /**
     * Sets the arena's planted flag and spike location itself, then starts the beep chain at 45
     * seconds, so a countdown can be started here without going through startPlanting.
     */
    public void startSpikeTimer(Location loc, Arena arena) {
        arena.setSpikePlanted(true); arena.setActiveSpikeLocation(loc);
        double startSec = 45.0; scheduleNextBeep(loc, startSec, arena);
    }

    /**
     * Each call beeps once and schedules the next call after a delay that shrinks as time runs
     * out, subtracting delay/20 seconds each time. From 45 seconds this gives 25 one-second beeps
     * down to 20, then 20 half-second beeps to 10, then 20 quarter-second beeps to 5, then
     * 0.1-second steps, about 45 seconds in total.
     */
    private void scheduleNextBeep(Location loc, double secondsLeft, Arena arena) {
        // Checked at the top of every call, so anything that clears the planted flag or moves the
        // arena out of LIVE ends the chain without an explicit cancel.
        if (arena.getGameState() != GameState.LIVE || !arena.isSpikePlanted()) return;
        if (secondsLeft <= 0) {
            loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 5.0f, 0.5f);
            // Expanding ring effect: each tick draws 45 points (every 8 degrees) at the current
            // radius, half a block above the spike, then grows the radius by 2. Rings at 1, 3 ...
            // 19 blocks are drawn over 10 ticks before radius 21 cancels the task.
            new BukkitRunnable() {
                double radius = 1.0;

                @Override
                public void run() {
                    if (radius > 20) { cancel(); return; }
                    for (int i = 0; i < 360; i += 8) {
                        double angle = Math.toRadians(i);
                        double x = radius * Math.cos(angle); double z = radius * Math.sin(angle);
                        Location pLoc = loc.clone().add(x, 0.5, z);
                        Particle.DustOptions options = new Particle.DustOptions(Color.WHITE, 1.5F);
                        pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 1, 0, 0, 0, 0, options);
                        pLoc.getWorld().spawnParticle(Particle.TRIAL_SPAWNER_DETECTION, pLoc, 1, 0, 0, 0, 0);
                    }
                    radius += 2.0;
                }
            }.runTaskTimer(plugin, 0L, 1L);

            // getNearbyEntities takes half-extents, so every player within 20 blocks horizontally
            // and 15 vertically of the spike gets 1000 damage and 40 ticks of blindness at
            // amplifier 1. Removing their UUID also makes a running defuse task abort on its next
            // check.
            loc.getWorld().getNearbyEntities(loc, 20, 15, 20).forEach(entity -> {
                if (entity instanceof Player p) {
                    currentlyInteracting.remove(p.getUniqueId());
                    p.damage(1000.0); p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 1));
                }
            });
            loc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 10, 2.0, 2.0, 2.0, 0.5);

            // Vyhlášení vyhraného kola pro Attackers po explozi
            arena.handleRoundEnd("attackers");

            return;
        }

        loc.getWorld().playSound(loc, "minecraft:hrdavalorant.spike", 2.0f, 1.0f);
        loc.getWorld().spawnParticle(Particle.WAX_OFF, loc.clone().add(0.5, 0.5, 0.5), 10, 0.1, 0.1, 0.1, 0.05);
        long delay;
        // Delay in ticks by remaining time: 20 above 20 seconds, 10 above 10, 5 above 5, else 2.
        if (secondsLeft > 20) delay = 20L; else if (secondsLeft > 10) delay = 10L; else if (secondsLeft > 5) delay = 5L; else delay = 2L;

        new BukkitRunnable() {
            // secondsLeft and delay are fixed for each call, so each task carries its own
            // countdown value; for example, at 7.0 seconds the delay is 5 ticks and the next call
            // gets 6.75.
            @Override public void run() { scheduleNextBeep(loc, secondsLeft - (delay/20.0), arena); }
        }.runTaskLater(plugin, delay);
    }

    /**
     * Runs the defuse as a task every 20 ticks. Each of the first ten runs adds one to progress,
     * plays a note that rises from pitch 1.1 to 2.0 and shows a ten-cell bar. The eleventh run,
     * 200 ticks (10 seconds) after the start, defuses the spike. This method adds the UUID without
     * checking it; the caller checks it first.
     */
    private void startDefusing(Player p, Location spikeLoc, Arena arena) {
        if (plugin.getUltimateListener().isDetained(p)) { p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("spike.cannot-defuse-detained"))); return; }
        if (UltimateListener.isYoruInUlt(p.getUniqueId())) { p.sendMessage(plugin.getLanguageManager().getMessage("yoru.cannot-spike")); return; }

        currentlyInteracting.add(p.getUniqueId());
        spikeLoc.getWorld().playSound(spikeLoc, "minecraft:hrdavalorant.defuse", 3.0f, 1.0f);
        new BukkitRunnable() {
            int progress = 0; final int timeNeeded = 10;
            @Override
            public void run() {
                // Aborts if the player goes offline, the arena leaves LIVE, the player stops
                // sneaking, moves more than 4 blocks away, dies, is a spectator or is detained, or
                // the UUID is no longer in currentlyInteracting.
                if (!p.isOnline() || arena.getGameState() != GameState.LIVE || !p.isSneaking() || p.getLocation().distance(spikeLoc) > 4 || p.getHealth() <= 0 ||
                        p.getGameMode() == GameMode.SPECTATOR || plugin.getUltimateListener().isDetained(p) ||
                        !currentlyInteracting.contains(p.getUniqueId())) {
                    currentlyInteracting.remove(p.getUniqueId()); p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("spike.defuse-cancelled"))); cancel(); return;
                }
                if (progress < timeNeeded) {
                    progress++; p.getWorld().playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BIT, 1.0f, 1.0f + (progress * 0.1f));
                    // Cyan cells for progress and grey for the rest: at progress 3 the bar is 3
                    // cyan and 7 grey blocks, and {time} receives the same progress count.
                    String progressBar = "§b" + "█".repeat(progress) + "§7" + "█".repeat(timeNeeded - progress);
                    p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("spike.defusing-progress").replace("{bar}", progressBar).replace("{time}", String.valueOf(progress))));
                    p.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, spikeLoc.clone().add(0.5, 0.5, 0.5), 5, 0.3, 0.3, 0.3, 0.05);
                } else {
                    // The block cleared is the clicked block's location that onPlayerInteract
                    // matched against the stored spike location.
                    arena.defuseSpike(p); spikeLoc.getBlock().setType(Material.AIR); currentlyInteracting.remove(p.getUniqueId());
                    arena.addUltimatePoint(p); // <-- Ultimate Point za dokončení!
                    p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("spike.defused")));
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Handles the same PlayerInteractEvent as onSpikePlant, covering the shop emerald and the
        // start of a defuse.
        Player p = event.getPlayer(); Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null) return;
        // Arena spectators can't interact with anything, and this cancel comes before the shop and
        // defuse checks.
        if (p.getGameMode() == GameMode.SPECTATOR) { event.setCancelled(true); return; }
        // Any right-click action with an emerald in the main hand is the shop key. Only the
        // main-hand event goes on, so the off-hand event doesn't open the shop a second time.
        // Outside BUY_PHASE the player only gets a message.
        if (event.getAction().name().contains("RIGHT") && p.getInventory().getItemInMainHand().getType() == Material.EMERALD) {
            if (event.getHand() != EquipmentSlot.HAND) return;
            if (arena.getGameState() == GameState.BUY_PHASE) new ShopGUI(plugin).openShop(p, arena);
            else p.sendMessage(plugin.getLanguageManager().getMessage("shop.only-buy-phase"));
            return;
        }
        // A left-click while holding the emerald ends here and never reaches the defuse check.
        if (!event.getAction().name().contains("RIGHT") && p.getInventory().getItemInMainHand().getType() == Material.EMERALD) return;

        // Only a sneaking defender who right-clicks the planted spike's tinted glass block starts a
        // defuse. If they are not sneaking, they are told to hold shift instead.
        if (event.getClickedBlock() != null && event.getClickedBlock().getType() == Material.TINTED_GLASS && "DEFENDERS".equalsIgnoreCase(arena.getTeam(p)) && arena.isSpikePlanted() && event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getClickedBlock().getLocation().equals(arena.getActiveSpikeLocation())) {
            // Blocks a second defuse task, and also stops a player who is still planting from
            // starting one.
            if (currentlyInteracting.contains(p.getUniqueId())) return;
            if (p.isSneaking()) startDefusing(p, event.getClickedBlock().getLocation(), arena);
            else p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("spike.hold-shift")));
        }
    }

    @EventHandler
    public void onSpikeVanillaDrop(PlayerDropItemEvent event) {
        Player p = event.getPlayer(); Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null) return;
        ItemStack item = event.getItemDrop().getItemStack();
        if (item.getType() == Material.TINTED_GLASS && item.hasItemMeta() && item.getItemMeta().getDisplayName().contains("SPIKE")) {
            // Dropping the spike is blocked only during ROUND_END; in every other state it drops
            // as a normal item.
            if (arena.getGameState() == GameState.ROUND_END) event.setCancelled(true);
        }
    }
}
