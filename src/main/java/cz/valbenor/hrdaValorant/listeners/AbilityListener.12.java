package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.ArenaManager;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Sneak listener for the Jett and Hush passives, and the ability activators. waylayBeacons holds
 * at most one beacon per player; an entry means the next refract recalls instead of placing.
 */
public class AbilityListener implements Listener {

    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;

    /**
     * Player UUID to the System.currentTimeMillis() of last use. Waylay refract writes it on
     * recall or beacon expiry, not on placement.
     */
    public final Map<UUID, Long> abilityCooldowns = new HashMap<>();

    // === WAYLAY STATE ===
    private final Map<UUID, ArmorStand> waylayBeacons = new HashMap<>();

    // ========================================================
    // YORU
    // ========================================================
    private void detonateFakeoutFlash(Location loc, Player caster, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 1.5f);
        loc.getWorld().spawnParticle(Particle.FLASH, loc, 3, 0.3, 0.3, 0.3, 0.0,
                org.bukkit.Color.WHITE);

        // Half-sizes of 10 make a 20-block cube, not a sphere. There is no line-of-sight test
        // here, so every enemy in the box is hit.
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, 10, 10, 10)) {
            if (entity instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                // Blindness 2.5s + Darkness
                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 50, 1, false, false));
                // 60 ticks is 3 s of Darkness.
                target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 60, 0, false, false));
                target.sendMessage(plugin.getLanguageManager().getMessage("yoru.fakeout-blinded"));
            }
        }
    }



    /**
     * The flash detonates when the snowball dies, lands or flies past its tick limit, whichever
     * comes first.
     */
    private void activateYoruBlindside(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("yoru.blindside-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_PEARL_THROW, 1.0f, 1.2f);

        Snowball flash = player.launchProjectile(Snowball.class);
        flash.setItem(new ItemStack(Material.MAGMA_CREAM));

        new BukkitRunnable() {
            int ticks = 0;
            // Set at launch so a detonation on the very first run still has a position.
            Location lastLoc = flash.getLocation();

            @Override
            public void run() {
                // lastLoc is the position from the previous run. After a hit removes the snowball,
                // the blast uses its last seen spot. ticks > 16 detonates on the 18th run, about
                // 0.85 s after launch.
                if (flash.isDead() || !flash.isValid() || flash.isOnGround() || ticks > 16) {
                    detonateYoruBlindside(lastLoc, player, arena);
                    if (flash.isValid()) flash.remove();
                    cancel();
                    return;
                }

                lastLoc = flash.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.PORTAL, lastLoc, 4, 0.05, 0.05, 0.05, 0.02);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void detonateYoruBlindside(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_ENDERMAN_TELEPORT, 1.2f, 1.8f);
        center.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 1.2f);
        center.getWorld().spawnParticle(Particle.FLASH, center, 4, 0.3, 0.3, 0.3, 0.0, org.bukkit.Color.WHITE);

        double radius = 12.0;
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                // The target needs line of sight to the caster, not to the blast point. Within 3.5
                // blocks of the blast, the target is hit regardless.
                if (target.hasLineOfSight(caster) || target.getLocation().distance(center) < 3.5) {
                    // 60 ticks at amplifier 1 is 3 s of Blindness II. Darkness runs 70 ticks, 3.5
                    // s.
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1, false, false));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 70, 0, false, false));
                    target.sendMessage(plugin.getLanguageManager().getMessage("yoru.blindside-blinded"));
                    target.playSound(target.getLocation(), Sound.ENTITY_BAT_DEATH, 0.8f, 1.8f);
                }
            }
        }
    }

    // ========================================================
    // WAYLAY
    // ========================================================

    private void activateWaylaySaturate(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("waylay.saturate-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.2f);

        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.LIME_DYE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                // The limit ends the flight after 51 trail runs, about 2.5 s.
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 50) {
                    detonateWaylaySaturate(lastLoc, player, arena);
                    if (orb.isValid()) orb.remove();
                    cancel();
                    return;
                }

                lastLoc = orb.getLocation();
                Particle.DustOptions trailDust = new Particle.DustOptions(Color.fromRGB(180, 255, 50), 1.0f);
                lastLoc.getWorld().spawnParticle(Particle.DUST, lastLoc, 4, 0.05, 0.05, 0.05, 0.01, trailDust);
                lastLoc.getWorld().spawnParticle(Particle.END_ROD, lastLoc, 1, 0.02, 0.02, 0.02, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L); // 50 ticks limit
    }

    private void detonateWaylaySaturate(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 1.5f);
        center.getWorld().playSound(center, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.8f);
        center.getWorld().spawnParticle(Particle.FLASH, center, 4, 0.3, 0.3, 0.3, 0.0, Color.WHITE);

        Particle.DustOptions limeFlash = new Particle.DustOptions(Color.fromRGB(160, 255, 80), 1.6f);
        center.getWorld().spawnParticle(Particle.DUST, center, 60, 2.0, 1.5, 2.0, 0.05, limeFlash);

        double radius = 12.0;
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                // Same rule as Blindside, but the always-hit radius is 4 blocks.
                if (target.hasLineOfSight(caster) || target.getLocation().distance(center) < 4.0) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1, false, false));
                    // Amplifier 2 is Slowness III for 3.5 s.
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 70, 2, false, false));
                    target.sendMessage(plugin.getLanguageManager().getMessage("waylay.saturate-hit"));
                    target.playSound(target.getLocation(), Sound.ENTITY_BAT_DEATH, 0.8f, 1.8f);
                }
            }
        }
    }

    /**
     * Dash in the look direction plus a speed buff, with a 15-tick particle trail.
     */
    private void activateWaylayLightspeed(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("waylay.lightspeed-activated"));
        player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_1, 1.0f, 1.6f);
        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 0.8f, 1.4f);

        // Catapult pod hráčem ve směru, kam se dívá
        Vector direction = player.getLocation().getDirection().setY(0.15).normalize().multiply(1.5);
        player.setVelocity(direction);

        // 100 ticks at amplifier 2 is Speed III for 5 s.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 2, false, false, true)); // Krátký boost rychlosti

        Particle.DustOptions speedDust = new Particle.DustOptions(Color.fromRGB(100, 255, 200), 1.3f);

        // Částicová stopa letu
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The trail stops early if the player leaves or becomes a spectator. The velocity
                // is not touched.
                if (ticks >= 15 || !player.isOnline() || !isAlive(player)) {
                    cancel();
                    return;
                }
                Location loc = player.getLocation().add(0, 0.5, 0);
                loc.getWorld().spawnParticle(Particle.DUST, loc, 6, 0.2, 0.3, 0.2, 0.02, speedDust);
                loc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, loc, 3, 0.1, 0.2, 0.1, 0.05);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Toggle. With a beacon stored, this recalls to it. Otherwise it places one, if off cooldown.
     */
    public void handleWaylayRefract(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();

        // Logika pro návrat (Recall)
        if (waylayBeacons.containsKey(uuid)) {
            // The entry is removed even when the beacon is no longer valid. In that case there is
            // no teleport and no cooldown, and the method still returns without placing.
            ArmorStand beacon = waylayBeacons.remove(uuid);
            if (beacon != null && beacon.isValid()) {
                Location tpLoc = beacon.getLocation();
                beacon.remove(); // Odstranit beacon okamžitě

                player.teleport(tpLoc);
                player.playSound(tpLoc, Sound.ITEM_CHORUS_FRUIT_TELEPORT, 1.0f, 1.4f);
                player.playSound(tpLoc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.2f, 1.2f);

                // Vizuální efekt teleportace
                Particle.DustOptions refractDust = new Particle.DustOptions(Color.fromRGB(150, 255, 120), 1.5f);
                tpLoc.getWorld().spawnParticle(Particle.DUST, tpLoc.clone().add(0, 1, 0), 30, 0.4, 0.6, 0.4, 0.1, refractDust);
                tpLoc.getWorld().spawnParticle(Particle.END_ROD, tpLoc.clone().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.05);

                player.sendMessage(plugin.getLanguageManager().getMessage("waylay.refract-teleported"));
                // Cooldown starts at the recall, not at placement.
                abilityCooldowns.put(uuid, System.currentTimeMillis());
            }
            return;
        }

        // Logika pro umístění (Placement)
        if (!isOffCooldown(player)) return;

        // Stojánek schováme a znehybníme v lambdě při spawnu
        Location startLoc = player.getLocation();
        // The consumer runs before the stand enters the world, so it never appears visible or with
        // gravity.
        ArmorStand beacon = (ArmorStand) startLoc.getWorld().spawn(startLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("WaylayRefractBeacon", new FixedMetadataValue(plugin, true));
        });
        waylayBeacons.put(uuid, beacon);

        player.sendMessage(plugin.getLanguageManager().getMessage("waylay.refract-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_PLACE, 1.0f, 1.5f);

        Particle.DustOptions beaconDust = new Particle.DustOptions(Color.fromRGB(150, 255, 120), 1.0f);

        // Odpočet a animace beaconu na zemi
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Automatické zrušení po 20 sekundách (400 ticků)
                if (ticks >= 400 || !beacon.isValid() || !waylayBeacons.containsKey(uuid)) {
                    // Only the task owning the stored beacon clears the entry and starts the
                    // cooldown. After a recall the entry is already gone, so the recall's cooldown
                    // is not overwritten. A newer beacon placed in the meantime is left alone.
                    if (waylayBeacons.get(uuid) == beacon) {
                        waylayBeacons.remove(uuid);
                        // Při vypršení beaconu se spustí cooldown
                        abilityCooldowns.put(uuid, System.currentTimeMillis());
                    }
                    if (beacon.isValid()) beacon.remove();
                    cancel();
                    return;
                }

                Location bLoc = beacon.getLocation().clone().add(0, 0.3, 0);
                bLoc.getWorld().spawnParticle(Particle.DUST, bLoc, 3, 0.1, 0.1, 0.1, 0.0, beaconDust);
                // ticks advances by 2, so this fires every 5th run, i.e. every 10 game ticks.
                if (ticks % 10 == 0) {
                    bLoc.getWorld().spawnParticle(Particle.END_ROD, bLoc, 1, 0.05, 0.1, 0.05, 0.01);
                }

                // Step matches the 2-tick period, so ticks counts game ticks. 400 ends it after
                // 200 runs, 20 s.
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private boolean isInMatch(Arena arena, Player p) {
        // The player must be online and listed in this arena.
        return p != null && p.isOnline() && arena != null && arena.getPlayers().contains(p.getUniqueId());
    }

    private boolean isAlive(Player p) {
        // Spectator mode counts as dead.
        return p != null && p.getGameMode() != GameMode.SPECTATOR;
    }

    /**
     * Both players must be in the match and have a team. Teams are compared case-insensitively, so
     * a missing team never counts as an enemy.
     */
    private boolean isEnemy(Arena arena, Player a, Player b) {
        if (a == null || b == null || arena == null) return false;
        if (!isInMatch(arena, a) || !isInMatch(arena, b)) return false;

        String teamA = arena.getTeam(a);
        String teamB = arena.getTeam(b);
        return teamA != null && teamB != null && !teamA.equalsIgnoreCase(teamB);
    }

    // ========================================================
    // JETT (PASSIVE - PARACHUTE)
    // ========================================================
    @EventHandler
    public void onJettGlide(PlayerToggleSneakEvent event) {
        // Each sneak press in the air starts its own task. All of them end once sneaking stops.
        Player p = event.getPlayer();
        if (!event.isSneaking()) return;

        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null) return;

        if (!isAlive(p)) return;
        String agent = arena.getAgent(p);
        if (agent == null || !agent.equalsIgnoreCase("JETT")) return;

        // Ground sneaking never starts the glide.
        if (p.isOnGround()) return;

        new BukkitRunnable() {
            public void run() {
                // The game state is first checked here. Outside LIVE the task ends on its first
                // run, which is immediate. Removing SLOW_FALLING also clears it if it came from
                // elsewhere.
                if (!p.isOnline() || !p.isSneaking() || p.isOnGround() || !isAlive(p) || arena.getGameState() != GameState.LIVE) {
                    p.removePotionEffect(PotionEffectType.SLOW_FALLING);
                    cancel();
                    return;
                }

                // A 4-tick effect renewed every tick lapses within 4 ticks if nothing renews it.
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 4, 0, false, false, false));
                Location feetLoc = p.getLocation();
                World world = feetLoc.getWorld();
                if (world != null) {
                    world.spawnParticle(Particle.CLOUD, feetLoc, 2, 0.20, 0.05, 0.20, 0.01);
                    world.spawnParticle(Particle.SNOWFLAKE, feetLoc, 1, 0.15, 0.05, 0.15, 0.01);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ========================================================
    // HUSH
    // ========================================================
    @EventHandler
    public void onHushPassive(PlayerToggleSneakEvent event) {
        // Pulls only the single nearest dropped item per sneak press.
        Player p = event.getPlayer();
        if (!event.isSneaking()) return;

        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null || !isAlive(p)) return;

        String agent = arena.getAgent(p);
        if (agent == null || !agent.equalsIgnoreCase("HUSH")) return;

        Item closestItem = null;
        // The box is 7 by 3 by 7, and this distance additionally limits pickup to under 7 blocks.
        double closestDist = 7.0;

        for (Entity entity : p.getNearbyEntities(7, 3, 7)) {
            if (entity instanceof Item item) {
                double dist = item.getLocation().distance(p.getLocation());
                if (dist < closestDist) {
                    closestDist = dist;
                    closestItem = item;
                }
            }
        }

        if (closestItem != null) {
            // Aimed at a point 1 block above the player's feet, at 0.8 speed.
            Vector pull = p.getLocation().add(0, 1.0, 0).toVector()
                    .subtract(closestItem.getLocation().toVector())
                    .normalize()
                    .multiply(0.8);
            closestItem.setVelocity(pull);
            p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 2.0f);
        }
    }

    /**
     * Marks a target point, then dashes the player toward it 10 ticks (0.5 s) later.
     */
    private void activateHushFlow(Player player, Arena arena) {
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_EYE_LAUNCH, 1.0f, 1.5f);
        
        // Raytrace to find target
        RayTraceResult result = player.getWorld().rayTraceBlocks(player.getEyeLocation(), player.getEyeLocation().getDirection(), 12.0);
        Location targetLoc;
        if (result != null && result.getHitBlock() != null) {
            // Top centre of the block that was hit.
            targetLoc = result.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
        } else {
            // With no block within 12 blocks, the target is 16 blocks ahead of the eyes.
            targetLoc = player.getEyeLocation().add(player.getEyeLocation().getDirection().multiply(16));
        }

        targetLoc.getWorld().spawnParticle(Particle.END_ROD, targetLoc, 15, 0.2, 0.2, 0.2, 0.05);

        if (!player.isOnGround()) {
            // A 2-tick, very high Levitation gives an airborne caster a brief upward kick before
            // the dash.
            player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 2, 80, false, false, false));
        }

        new BukkitRunnable() {
            @Override
            public void run() {
                // Offline, dead or not LIVE skips the dash silently. Nothing is retried.
                if (!player.isOnline() || !isAlive(player) || arena.getGameState() != GameState.LIVE) return;
                
                // Measured from the feet, at a fixed speed of 1.8 regardless of distance.
                Vector direction = targetLoc.toVector().subtract(player.getLocation().toVector()).normalize().multiply(1.8);
                player.setVelocity(direction);
                
                player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 1.2f);
                player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 20, 0.5, 0.5, 0.5, 0.1);
            }
        }.runTaskLater(plugin, 10L);
    }

    private void activateHushFlashbulb(Player player, Arena arena) {
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.2f);
        Snowball flash = player.launchProjectile(Snowball.class);
        flash.setItem(new ItemStack(Material.GLOW_BERRIES));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = flash.getLocation();

            @Override
            public void run() {
                // Detonates after about 1.5 s (31 trail runs) at most.
                if (flash.isDead() || !flash.isValid() || flash.isOnGround() || ticks > 30) {
                    detonateHushFlash(lastLoc, player, arena);
                    if (flash.isValid()) flash.remove();
                    cancel();
                    return;
                }

                lastLoc = flash.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.GLOW, lastLoc, 3, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void detonateHushFlash(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 1.5f);
        center.getWorld().spawnParticle(Particle.FLASH, center, 4, 0.3, 0.3, 0.3, 0.0, org.bukkit.Color.WHITE);

        // Half-size 35 gives a 70-block cube.
        double radius = 35.0; // Very long range
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                if (target.hasLineOfSight(caster) || target.getLocation().distance(center) < 4.0) {
                    // 120 ticks is 6 s of Blindness II. Unlike the other flashes, no message is
                    // sent.
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 120, 1, false, false));
                    target.playSound(target.getLocation(), Sound.ENTITY_BAT_DEATH, 0.8f, 1.8f);
                }
            }
        }
    }

    private void activateHushDisplacement(Player player, Arena arena) {
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_PEARL_THROW, 1.0f, 0.8f);
        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.ENDER_PEARL));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                // Detonates after about 2 s (41 trail runs) at most.
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 40) {
                    detonateHushDisplacement(lastLoc, player, arena);
                    if (orb.isValid()) orb.remove();
                    cancel();
                    return;
                }

                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.PORTAL, lastLoc, 5, 0.05, 0.05, 0.05, 0.02);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void detonateHushDisplacement(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.5f, 0.5f);
        center.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, center, 1);
        center.getWorld().spawnParticle(Particle.PORTAL, center, 80, 3.0, 3.0, 3.0, 0.1);

        double radius = 6.0;
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            // There is no isEnemy check, so the caster and teammates in range are pulled too.
            if (entity instanceof Player target && isAlive(target) && arena.getPlayers().contains(target.getUniqueId())) {
                Vector pull = center.toVector().subtract(target.getLocation().toVector());
                // Players within 0.5 blocks of the centre are neither pulled nor debuffed.
                if (pull.length() > 0.5) {
                    // Y is set after scaling. Horizontal speed is at most 0.9, and lower when the
                    // target is above or below the centre.
                    target.setVelocity(pull.normalize().multiply(0.9).setY(0.25));
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (target.isOnline() && isAlive(target)) {
                                // Applied 8 ticks later, so the debuffs land after the pull. Each
                                // is 3 s; Slowness III and Nausea II.
                                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 2, false, false));
                                target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 60, 1, false, false));
                                target.playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 0.5f, 1.5f);
                            }
                        }
                    }.runTaskLater(plugin, 8L);
                }
            }
        }
    }
}
