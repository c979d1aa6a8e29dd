package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.ArenaManager;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class AbilityListener implements Listener {

    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;

    // Fade: Haunt
    public void activateFadeHaunt(Player player, Arena arena) {
        player.sendMessage(this.plugin.getLanguageManager().getMessage("fade.haunt-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_WITCH_THROW, 1.0f, 0.5f);

        final Snowball hauntBall = player.launchProjectile(Snowball.class);
        
        // Mark this snowball as FadeHaunt for the ProjectileHitEvent
        hauntBall.setMetadata("FadeHaunt", new FixedMetadataValue(this.plugin, true));
        
        new BukkitRunnable() {
            @Override
            public void run() {
                // The trail stops once the snowball hits something and is removed.
                if (!hauntBall.isValid() || hauntBall.isDead()) {
                    this.cancel();
                    return;
                }
                
                Location loc = hauntBall.getLocation();
                loc.getWorld().spawnParticle(Particle.SQUID_INK, loc, 5, 0.05, 0.05, 0.05, 0.01);
                loc.getWorld().spawnParticle(Particle.SCULK_SOUL, loc, 2, 0.05, 0.05, 0.05, 0.01);
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    @EventHandler
    public void onHauntHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Snowball hauntBall)) {
            return;
        }

        if (!hauntBall.hasMetadata("FadeHaunt")) {
            return;
        }

        // Only player-thrown haunts deploy, since the caster decides who counts as an enemy.
        if (!(hauntBall.getShooter() instanceof Player caster)) {
            return;
        }

        Arena arena = this.arenaManager.getArenaByPlayer(caster);
        if (arena == null) {
            return;
        }

        // Deploy watcher pawn (hidden ArmorStand) at impact location
        Location spawnLoc = event.getHitBlock() != null 
            ? event.getHitBlock().getLocation().add(0.5, 1.0, 0.5) 
            : hauntBall.getLocation();
        
        spawnLoc.getWorld().playSound(spawnLoc, Sound.ENTITY_ELDER_GUARDIAN_CURSE, 1.0f, 1.8f);
        
        final ArmorStand watcher = (ArmorStand) spawnLoc.getWorld().spawnEntity(spawnLoc, EntityType.ARMOR_STAND);
        watcher.setVisible(false);
        watcher.setGravity(false);
        // A non-marker armor stand keeps its hitbox, so players can hit it and trigger
        // onWatcherDamage.
        watcher.setMarker(false);
        // The damage handler checks only that this key is present; the caster UUID stored in it is
        // not read there.
        watcher.setMetadata("HauntWatcher", new FixedMetadataValue(this.plugin, caster.getUniqueId().toString()));

        // getNearbyEntities takes half-extents, so this scans a 40-block cube, not a sphere.
        final double scanRadius = 20.0; // 20 blocks sight range

        // Start scanner loop
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Lifetime is 30 game ticks, about 1.5 seconds. Since the counter grows by 3 per
                // run, that is 10 scans. The watcher is also removed early when it is hit or the
                // arena leaves LIVE.
                if (ticks >= 30 || !watcher.isValid() || arena.getGameState() != GameState.LIVE) {
                    if (watcher.isValid()) {
                        watcher.getWorld().spawnParticle(Particle.SQUID_INK, watcher.getLocation().add(0, 1, 0), 20, 0.3, 0.3, 0.3, 0.05);
                        watcher.getWorld().playSound(watcher.getLocation(), Sound.ENTITY_ENDER_EYE_DEATH, 1.0f, 0.5f);
                        watcher.remove();
                    }
                    this.cancel();
                    return;
                }

                Location eyeLoc = watcher.getLocation().add(0, 1.5, 0);
                eyeLoc.getWorld().spawnParticle(Particle.SCULK_SOUL, eyeLoc, 4, 0.2, 0.2, 0.2, 0.02);
                eyeLoc.getWorld().spawnParticle(Particle.SQUID_INK, eyeLoc, 8, 0.2, 0.2, 0.2, 0.01);

                for (Entity entity : eyeLoc.getWorld().getNearbyEntities(eyeLoc, scanRadius, scanRadius, scanRadius)) {
                    if (!(entity instanceof Player victim)) continue;
                    if (victim.equals(caster) || victim.getGameMode() == GameMode.SPECTATOR) continue;
                    // Only players in this arena are affected, even if others stand inside the
                    // box.
                    if (!arena.getPlayers().contains(victim.getUniqueId())) continue;
                    if (!isEnemy(arena, caster, victim)) continue;

                    // Check line-of-sight
                    if (victim.hasLineOfSight(watcher)) {
                        // Apply 2-second Glow Effect
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 40, 0, false, false));
                        
                        // Spawn "Terror" trail particles at victim's feet
                        applyTerrorTrail(victim, arena);
                    }
                }
                // Counts game ticks, not runs, so it must match the 3-tick timer period.
                ticks += 3;
            }
        }.runTaskTimer(this.plugin, 0L, 3L);
    }

    private void applyTerrorTrail(Player victim, Arena arena) {
        // Prevent stacking trails on the same player
        if (victim.hasMetadata("TerrorTrailActive")) return;
        // This flag is the only guard against stacking trails, so every exit path of the trail
        // task below must clear it.
        victim.setMetadata("TerrorTrailActive", new FixedMetadataValue(this.plugin, true));

        victim.sendMessage(this.plugin.getLanguageManager().getMessage("fade.haunt-revealed"));
        victim.playSound(victim.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 1.0f, 1.5f);

        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 240; // 12 seconds long (240 ticks)

            @Override
            public void run() {
                // 240 ticks at 4 per run is 60 runs. The trail also ends on logout, death or round
                // end, each clearing the flag.
                if (ticks >= maxTicks || !victim.isOnline() || !isAlive(victim) || arena.getGameState() != GameState.LIVE) {
                    // The qualifier is needed because inside the runnable "this" is the task, not
                    // the listener.
                    victim.removeMetadata("TerrorTrailActive", AbilityListener.this.plugin);
                    this.cancel();
                    return;
                }

                Location trailLoc = victim.getLocation().add(0, 0.1, 0);
                trailLoc.getWorld().spawnParticle(Particle.SQUID_INK, trailLoc, 3, 0.1, 0.0, 0.1, 0.01);
                trailLoc.getWorld().spawnParticle(Particle.ASH, trailLoc, 2, 0.2, 0.2, 0.2, 0.01);

                ticks += 4;
            }
        }.runTaskTimer(this.plugin, 0L, 4L);
    }

    // Watcher death on hit
    @EventHandler
    public void onWatcherDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ArmorStand watcher)) return;
        if (!watcher.hasMetadata("HauntWatcher")) return;

        // Cancelled so the stand takes no damage. It is destroyed on the first hit by any entity
        // instead.
        event.setCancelled(true);
        
        // Death effects
        watcher.getWorld().spawnParticle(Particle.SQUID_INK, watcher.getLocation().add(0, 1, 0), 25, 0.3, 0.3, 0.3, 0.05);
        watcher.getWorld().playSound(watcher.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);

        if (event.getDamager() instanceof Player attacker) {
            attacker.playSound(attacker.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.8f);
        }
        watcher.remove();
    }

    // Neon: High Gear
    private void activateNeonHighGear(Player player) {
        player.sendMessage(this.plugin.getLanguageManager().getMessage("neon.high-gear"));
        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.6f, 1.8f);
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.neon_ability", 1.0f, 1.0f);

        // Speed II for 10 seconds (200 ticks)
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 1, false, false, true));

        // Lightning particle trailing effects
        Particle.DustOptions blueDust = new Particle.DustOptions(Color.fromRGB(0, 191, 255), 1.2f);
        Particle.DustOptions yellowDust = new Particle.DustOptions(Color.fromRGB(255, 215, 0), 1.2f);

        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 200;

            @Override
            public void run() {
                if (ticks >= maxTicks || !player.isOnline() || !isAlive(player)) {
                    this.cancel();
                    return;
                }

                Location loc = player.getLocation().add(0, 0.2, 0);
                // Places the trail 0.4 blocks behind the player, measured horizontally.
                Vector backVector = loc.getDirection().setY(0).normalize().multiply(-0.4);
                Location trailLoc = loc.clone().add(backVector);

                // Draw alternating dust trails and electric sparks
                trailLoc.getWorld().spawnParticle(Particle.DUST, trailLoc, 4, 0.15, 0.2, 0.15, 0.02, blueDust);
                trailLoc.getWorld().spawnParticle(Particle.DUST, trailLoc, 3, 0.15, 0.2, 0.15, 0.02, yellowDust);
                trailLoc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, trailLoc, 2, 0.1, 0.1, 0.1, 0.05);

                // Counts game ticks, so 200 ticks at 2 per run is 100 runs.
                ticks += 2;
            }
        }.runTaskTimer(this.plugin, 0L, 2L);
    }

    // Tejo: Guided Salvo
    private void activateTejoGuidedSalvo(Player player, Arena arena) {
        player.sendMessage(this.plugin.getLanguageManager().getMessage("tejo.salvo-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 1.2f);
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.tejo_ability", 1.0f, 1.0f);

        // Launch guided mini-missile (projectile steered every tick)
        final Snowball rocket = player.launchProjectile(Snowball.class);
        rocket.setItem(new ItemStack(Material.FIRE_CHARGE)); // Fire charge item represents the missile

        // Find target location via raytracing (up to 35 blocks away)
        RayTraceResult ray = player.getWorld().rayTraceBlocks(player.getEyeLocation(), player.getEyeLocation().getDirection(), 35.0);
        Location targetLoc;
        if (ray != null && ray.getHitBlock() != null) {
            // Targets the centre of the top face of the hit block.
            targetLoc = ray.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
        } else {
            targetLoc = player.getEyeLocation().add(player.getEyeLocation().getDirection().multiply(25));
        }

        // Apply custom guided steering logic
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Every end of flight detonates: a hit, removal, or the 51-tick limit. After tick
                // 50 the rocket is removed here so it cannot keep flying unguided.
                if (rocket.isDead() || !rocket.isValid() || ticks > 50) {
                    // Missile expires or hits target
                    explodeTejoSalvo(rocket.getLocation(), player, arena);
                    if (rocket.isValid()) rocket.remove();
                    this.cancel();
                    return;
                }

                // Perform smooth guided trajectory modification towards targetLoc
                Vector currentVel = rocket.getVelocity();
                // Steering adds a quarter of a 1.2-long vector toward the target, then rescales to
                // a speed of 1.3 blocks per tick. Example: a velocity of (1.3, 0, 0) with the
                // target straight up gives (1.3, 0.3, 0), rescaled to about (1.267, 0.292, 0), a
                // turn of about 13 degrees per tick.
                Vector targetDir = targetLoc.toVector().subtract(rocket.getLocation().toVector()).normalize().multiply(1.2);
                
                // Blend current and target velocity smoothly (steer with momentum)
                Vector newVel = currentVel.add(targetDir.multiply(0.25)).normalize().multiply(1.3);
                rocket.setVelocity(newVel);

                // Particle wake trail
                Location loc = rocket.getLocation();
                loc.getWorld().spawnParticle(Particle.FLAME, loc, 3, 0.05, 0.05, 0.05, 0.02);
                loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc, 1, 0.02, 0.02, 0.02, 0.01);
                loc.getWorld().spawnParticle(Particle.CRIT, loc, 2, 0.05, 0.05, 0.05, 0.05);

                ticks++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    private void explodeTejoSalvo(Location loc, Player caster, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.0f);
        loc.getWorld().playSound(loc, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 1.0f, 1.2f);
        loc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1);
        loc.getWorld().spawnParticle(Particle.SONIC_BOOM, loc, 1);
        loc.getWorld().spawnParticle(Particle.ENTITY_EFFECT, loc, 20, 0.5, 0.5, 0.5, Color.fromRGB(255, 100, 0));

        // Deal AoE Damage to enemies
        double radius = 4.5;
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
            if (!(entity instanceof Player target)) continue;
            if (target.equals(caster) || !arena.getPlayers().contains(target.getUniqueId())) continue;
            if (!isEnemy(arena, caster, target)) continue;

            // Damage is credited to the caster. Slowness II lasts 3 seconds and the glow 5
            // seconds.
            target.damage(6.0, caster);
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1, false, false));
            target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0, false, false));
            
            target.sendMessage(this.plugin.getLanguageManager().getMessage("tejo.hit"));
            target.playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 0.8f, 1.5f);
        }
    }

    // Sova: Recon Drone
    private void activateSovaDrone(Player player, Arena arena) {
        player.sendMessage(this.plugin.getLanguageManager().getMessage("sova.drone-deployed"));
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_ITEM_TAKEN, 1.0f, 0.6f);

        // The drone flies level at 0.6 blocks per tick. With up to 41 moves it covers about 24.6
        // blocks.
        Vector direction = player.getEyeLocation().getDirection().setY(0).normalize().multiply(0.6);
        Location start = player.getEyeLocation().add(0, -0.2, 0);

        new BukkitRunnable() {
            int ticks = 0;
            Location current = start.clone();

            @Override
            public void run() {
                // The solid check looks at the point reached on the previous run, so the drone
                // stops one step into a wall.
                if (ticks > 40 || current.getBlock().getType().isSolid() || arena.getGameState() != GameState.LIVE) {
                    current.getWorld().playSound(current, Sound.ENTITY_ALLAY_DEATH, 0.8f, 1.2f);
                    this.cancel();
                    return;
                }

                current.add(direction);
                current.getWorld().spawnParticle(Particle.END_ROD, current, 3, 0.1, 0.1, 0.1, 0.01);
                current.getWorld().spawnParticle(Particle.DUST, current, 2, 0.1, 0.1, 0.1, 0.0, new Particle.DustOptions(Color.fromRGB(0, 200, 255), 1.0f));

                // Reconnaissance scan radius: 5 blocks
                for (Entity entity : current.getWorld().getNearbyEntities(current, 5.0, 5.0, 5.0)) {
                    if (!(entity instanceof Player target)) continue;
                    if (!isEnemy(arena, player, target) || !isAlive(target)) continue;

                    // Apply 4-second Glow Effect
                    target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 80, 0, false, false));
                    target.sendMessage(AbilityListener.this.plugin.getLanguageManager().getMessage("sova.revealed"));
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.5f);
                }
                ticks++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    private void activateSovaShock(Player player, Arena arena) {
        player.sendMessage(this.plugin.getLanguageManager().getMessage("sova.shock-fired"));
        player.playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1.0f, 1.2f);

        final Arrow arrow = player.launchProjectile(Arrow.class);
        arrow.setMetadata("SovaShock", new FixedMetadataValue(this.plugin, true));

        new BukkitRunnable() {
            int ticks = 0;
            // Holds the last position seen while the arrow was valid, since the arrow may already
            // be gone when the blast is placed.
            Location lastLoc = arrow.getLocation();

            @Override
            public void run() {
                // A landed arrow counts as an impact. The flight is capped at 61 ticks.
                if (arrow.isDead() || !arrow.isValid() || arrow.isOnGround() || ticks > 60) {
                    explodeSovaShock(lastLoc, player, arena);
                    if (arrow.isValid()) arrow.remove();
                    this.cancel();
                    return;
                }

                lastLoc = arrow.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, lastLoc, 4, 0.05, 0.05, 0.05, 0.02);
                ticks++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    private void explodeSovaShock(Location loc, Player shooter, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.8f, 1.8f);
        loc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, loc, 50, 1.5, 1.5, 1.5, 0.1);
        loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 2, 0.2, 0.2, 0.2, 0.0);

        double radius = 3.5;
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
            if (!(entity instanceof Player target)) continue;
            if (!isEnemy(arena, shooter, target)  || !isAlive(target)) continue;

            target.damage(7.0, shooter);
            target.sendMessage(this.plugin.getLanguageManager().getMessage("sova.shock-hit"));
        }
    }

    // Sage: Ice Barrier Wall
    private void activateSageBarrier(Player player, Arena arena) {
        player.sendMessage(this.plugin.getLanguageManager().getMessage("sage.barrier-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_GLASS_PLACE, 1.0f, 0.8f);

        // Wall is constructed 2 blocks directly in front of player, oriented perpendicular to look direction
        Vector look = player.getEyeLocation().getDirection().setY(0).normalize();
        // Rotates the horizontal look 90 degrees about Y. Example: look (0, 0, 1) gives side (-1,
        // 0, 0).
        Vector side = new Vector(-look.getZ(), 0, look.getX()).normalize();
        
        // multiply mutates look, which is not used again after this.
        Location center = player.getLocation().add(look.multiply(2));
        List<Block> placedBlocks = new ArrayList<>();
        Map<Block, Material> originalState = new HashMap<>();

        // Build a 4-block wide, 3-block high wall of Packed Ice
        for (int w = -1; w <= 2; w++) {
            for (int h = 0; h < 3; h++) {
                Location point = center.clone().add(side.clone().multiply(w)).add(0, h, 0);
                Block block = point.getBlock();

                // Only air or light blocks are replaced, so existing terrain is never overwritten.
                // A light block is remembered so it can be put back.
                if (block.getType() == Material.AIR || block.getType() == Material.LIGHT) {
                    originalState.put(block, block.getType());
                    block.setType(Material.PACKED_ICE);
                    placedBlocks.add(block);
                }
            }
        }

        // Remove the wall after 10 seconds (200 ticks)
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Block b : placedBlocks) {
                    // A block changed since placement is left alone rather than overwritten.
                    if (b.getType() == Material.PACKED_ICE) {
                        // AIR is the fallback, though every placed block has an entry.
                        b.setType(originalState.getOrDefault(b, Material.AIR));
                        b.getWorld().spawnParticle(Particle.BLOCK, b.getLocation().add(0.5, 0.5, 0.5), 10, 0.3, 0.3, 0.3, Material.PACKED_ICE.createBlockData());
                    }
                }
                // No sound when every target block was occupied and nothing was placed.
                if (!placedBlocks.isEmpty()) {
                    placedBlocks.get(0).getWorld().playSound(placedBlocks.get(0).getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 1.2f);
                }
            }
        }.runTaskLater(this.plugin, 200L);
    }

    // Sage: Ice Slow Ability
    private void activateSageSlow(Player player, Arena arena) {
        player.sendMessage(this.plugin.getLanguageManager().getMessage("sage.slow-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.0f);

        final Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.ICE));

        new BukkitRunnable() {
            int ticks = 0;
            // Same pattern as the shock arrow: the zone opens at the last tracked position.
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 60) {
                    deploySageSlowZone(lastLoc, player, arena);
                    if (orb.isValid()) orb.remove();
                    this.cancel();
                    return;
                }

                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.SNOWFLAKE, lastLoc, 3, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    private void deploySageSlowZone(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.BLOCK_GLASS_BREAK, 1.2f, 0.7f);

        // Deploy a slowdown zone (slashing speed and mining speed) lasting 7 seconds
        double radius = 3.5;
        // 140 ticks at 2 per run is 70 runs, or 7 seconds.
        final int duration = 140;

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    this.cancel();
                    return;
                }

                // Draw frost circle boundary on ground
                for (double a = 0; a < 360; a += 30) {
                    double rad = Math.toRadians(a);
                    double px = center.getX() + radius * Math.cos(rad);
                    double pz = center.getZ() + radius * Math.sin(rad);
                    Location edge = new Location(center.getWorld(), px, center.getY() + 0.1, pz);
                    edge.getWorld().spawnParticle(Particle.SNOWFLAKE, edge, 1, 0.0, 0.0, 0.0, 0.0);
                }

                // Apply slowness + mining fatigue effects inside zone
                for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 2.0, radius)) {
                    if (!(entity instanceof Player target)) continue;
                    if (!isEnemy(arena, caster, target) || !isAlive(target)) continue;

                    // Amplifier 2 is Slowness III and amplifier 1 is Mining Fatigue II. The
                    // 40-tick effects refresh every 2 ticks, so they linger up to 2 seconds after
                    // leaving.
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 2, false, false));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 40, 1, false, false));
                    
                    // ticks steps by 2, so this fires every fifth run, once per 10 game ticks.
                    if (ticks % 10 == 0) {
                        target.playSound(target.getLocation(), Sound.BLOCK_GLASS_STEP, 0.5f, 1.5f);
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(this.plugin, 0L, 2L);
    }

    // Astra: Nova
    private void activateAstraNova(Player player, Arena arena) {
        player.sendMessage(this.plugin.getLanguageManager().getMessage("astra.nova-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_PEARL_THROW, 1.0f, 0.8f);

        final Snowball star = player.launchProjectile(Snowball.class);
        star.setItem(new ItemStack(Material.NETHER_STAR));

        new BukkitRunnable() {
            int ticks = 0;
            // Same pattern: the last tracked position is used because the star may be gone when
            // detonating.
            Location lastLoc = star.getLocation();

            @Override
            public void run() {
                if (star.isDead() || !star.isValid() || star.isOnGround() || ticks > 60) {
                    detonateAstraNova(lastLoc, player, arena);
                    if (star.isValid()) star.remove();
                    this.cancel();
                    return;
                }

                lastLoc = star.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.WITCH, lastLoc, 3, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }
}
