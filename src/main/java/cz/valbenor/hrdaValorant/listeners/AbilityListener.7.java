package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Ability effects built from sounds, particles, potion effects, tagged marker armor stands and
 * scheduled tasks. Every effect hits only targets that are both enemies of the caster and alive.
 */
public class AbilityListener implements Listener {

    /**
     * Maps a player's UUID to the System.currentTimeMillis() at which their cooldown started.
     */
    public final Map<UUID, Long> abilityCooldowns = new HashMap<>();
    private final HrdaValorant plugin;

    private void explodeCloveMeddle(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_WITCH_CELEBRATE, 1f, 0.5f);
        center.getWorld().playSound(center, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 0.8f, 1.5f);

        Particle.DustOptions decayDust = new Particle.DustOptions(Color.fromRGB(120, 20, 160), 1.6f);
        center.getWorld().spawnParticle(Particle.DUST, center, 60, 2.0, 1.0, 2.0, 0.05, decayDust);
        center.getWorld().spawnParticle(Particle.SQUID_INK, center, 25, 1.5, 0.8, 1.5, 0.02);

        double radius = 4.0;
        // getNearbyEntities checks a box, 4 blocks each way horizontally and 3 vertically, not a
        // sphere.
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
            if (entity instanceof Player target) {
                if (isEnemy(arena, caster, target) && isAlive(target)) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 100, 0, false, false));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 0, false, false));
                    target.sendMessage(plugin.getLanguageManager().getMessage("clove.meddle-hit"));
                    target.playSound(target.getLocation(), Sound.ENTITY_WITHER_HURT, 0.8f, 1.2f);
                }
            }
        }
    }
    private void activateCypherTrapwire(Player player, Arena arena) {
        RayTraceResult ray = player.getWorld().rayTraceBlocks(player.getEyeLocation(),
                player.getEyeLocation().getDirection(), 6.0);
        if (ray == null || ray.getHitBlock() == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("cypher.trapwire-invalid"));
            return;
        }

        // The trap sits in the block next to the struck face, centered on X and Z and raised 0.2,
        // so a trap aimed at a floor rests just above it.
        Location trapLoc = ray.getHitBlock().getRelative(ray.getHitBlockFace()).getLocation().add(0.5, 0.2, 0.5);
        player.sendMessage(plugin.getLanguageManager().getMessage("cypher.trapwire-placed"));
        player.playSound(trapLoc, Sound.BLOCK_TRIPWIRE_ATTACH, 1.0f, 1.2f);

        // Spawn invisible armor stand proximity core
        ArmorStand trap = (ArmorStand) trapLoc.getWorld().spawn(trapLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("CypherTrapwire", new org.bukkit.metadata.FixedMetadataValue(plugin, true));
        });

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // ticks counts runs, not game ticks. At one run every 2 game ticks, the limit of
                // 800 is about 1600 game ticks, roughly 80 seconds, and the particle every 10 runs
                // shows once per second.
                if (!trap.isValid() || arena.getGameState() != GameState.LIVE || ticks > 800) {
                    if (trap.isValid()) trap.remove();
                    cancel();
                    return;
                }

                if (ticks % 10 == 0) {
                    trapLoc.getWorld().spawnParticle(Particle.CRIT, trapLoc, 2, 0.1, 0.1, 0.1, 0.01);
                }

                for (Entity entity : trapLoc.getWorld().getNearbyEntities(trapLoc, 2.0, 1.5, 2.0)) {
                    if (entity instanceof Player target) {
                        // Only the first enemy found is caught. The trap is then removed and the
                        // task stops.
                        if (isEnemy(arena, player, target) && isAlive(target)) {
                            triggerTrapwire(target, player, trapLoc);
                            trap.remove();
                            cancel();
                            return;
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void triggerTrapwire(Player victim, Player caster, Location loc) {
        loc.getWorld().playSound(loc, Sound.BLOCK_TRIPWIRE_CLICK_ON, 1.2f, 0.6f);
        victim.sendMessage(plugin.getLanguageManager().getMessage("cypher.trapwire-trapped"));
        caster.sendMessage(plugin.getLanguageManager().getMessage("cypher.trapwire-triggered"));

        // Slowness V for 60 ticks matches the 3-second delay before damage. Glowing lasts one
        // second longer.
        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 4, false, false));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 80, 0, false, false));

        // 3-second delay before the damage
        new BukkitRunnable() {
            @Override
            public void run() {
                // The victim may leave or die during the 3-second delay, so both are checked
                // before damage.
                if (victim.isOnline() && isAlive(victim)) {
                    // Passing caster attributes the damage to the caster.
                    victim.damage(4.0, caster); // 2 Hearts damage
                    victim.playSound(victim.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.6f, 2.0f);
                }
            }
        }.runTaskLater(plugin, 60L);
    }
    // --- CYPHER SPYCAM ---
    private final Map<UUID, org.bukkit.entity.ArmorStand> cypherCams = new HashMap<>();

    public void handleCypherSpycam(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();

        // A second use while a camera exists fires it instead of placing another. The cooldown
        // starts only at the reveal, not at placement.
        if (cypherCams.containsKey(uuid)) {
            org.bukkit.entity.ArmorStand cam = cypherCams.get(uuid);
            if (cam != null && cam.isValid()) {
                Location camLoc = cam.getLocation();
                camLoc.getWorld().playSound(camLoc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.2f, 1.6f);
                camLoc.getWorld().spawnParticle(Particle.FLASH, camLoc.clone().add(0, 1.5, 0), 1, 0, 0, 0, 0, Color.WHITE);

                boolean foundEnemy = false;
                for (Entity entity : camLoc.getWorld().getNearbyEntities(camLoc, 15, 15, 15)) {
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, player, target) && isAlive(target)) {
                            // Sight is checked from the enemy to the camera, so a wall between
                            // them hides the enemy even within the 15-block box.
                            if (target.hasLineOfSight(cam)) {
                                target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0, false, false));
                                target.sendMessage(plugin.getLanguageManager().getMessage("cypher.cam-spotted"));
                                foundEnemy = true;
                            }
                        }
                    }
                }

                if (foundEnemy) {
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.5f);
                    player.sendMessage(plugin.getLanguageManager().getMessage("cypher.cam-enemies-revealed"));
                } else {
                    player.sendMessage(plugin.getLanguageManager().getMessage("cypher.cam-no-targets"));
                }

                cam.remove();
                cypherCams.remove(uuid);
                abilityCooldowns.put(uuid, System.currentTimeMillis());
                return;
            } else {
                // A destroyed camera is forgotten without starting the cooldown.
                cypherCams.remove(uuid);
                player.sendMessage(plugin.getLanguageManager().getMessage("cypher.cam-destroyed"));
                return;
            }
        }

        // The cooldown gates only placing a new camera, never firing an existing one.
        if (!isOffCooldown(player)) return;

        RayTraceResult ray = player.getWorld().rayTraceBlocks(player.getEyeLocation(),
                player.getEyeLocation().getDirection(), 10.0);
        // Unlike the trapwire, a miss within 10 blocks does not cancel; the camera goes at the
        // player's feet.
        Location spawnLoc = (ray != null && ray.getHitBlock() != null) ?
                ray.getHitBlock().getRelative(ray.getHitBlockFace()).getLocation().add(0.5, 0.2, 0.5) :
                player.getLocation();

        org.bukkit.entity.ArmorStand cam = (org.bukkit.entity.ArmorStand) spawnLoc.getWorld().spawn(spawnLoc, org.bukkit.entity.ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("CypherSpycam", new org.bukkit.metadata.FixedMetadataValue(plugin, true));
        });

        cypherCams.put(uuid, cam);
        player.sendMessage(plugin.getLanguageManager().getMessage("cypher.cam-placed"));
        player.playSound(spawnLoc, org.bukkit.Sound.BLOCK_COPPER_STEP, 1f, 1.5f);

        new BukkitRunnable() {
            @Override
            public void run() {
                // This particle loop has no time limit. It stops only when the camera is invalid
                // or its map entry has been cleared.
                if (!cam.isValid() || !cypherCams.containsKey(uuid)) {
                    if (cam.isValid()) cam.remove();
                    cancel();
                    return;
                }
                org.bukkit.Location eye = cam.getLocation().add(0, 0.5, 0);
                org.bukkit.Particle.DustOptions cyanDust = new org.bukkit.Particle.DustOptions(org.bukkit.Color.fromRGB(0, 220, 255), 0.8f);
                eye.getWorld().spawnParticle(org.bukkit.Particle.DUST, eye, 2, 0.05, 0.05, 0.05, 0, cyanDust);
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }
    private void activateDeadlockBarrier(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("deadlock.barrier-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 0.8f);

        org.bukkit.entity.Snowball orb = player.launchProjectile(org.bukkit.entity.Snowball.class);
        orb.setItem(new org.bukkit.inventory.ItemStack(org.bukkit.Material.LIGHT_BLUE_STAINED_GLASS));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                // Polled every tick. The mesh goes up at the last position seen while the orb was
                // alive, once it dies, lands, or has flown for about 60 ticks (3 seconds).
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 60) {
                    deployDeadlockBarrierMesh(lastLoc, arena);
                    if (orb.isValid()) orb.remove();
                    cancel();
                    return;
                }
                // Updated only while the orb is valid, so the deploy position always comes from a
                // live orb.
                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.INSTANT_EFFECT, lastLoc, 3, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Builds a glass cross at center and restores it after 200 ticks, whether or not the round is
     * still live.
     */
    private void deployDeadlockBarrierMesh(Location center, Arena arena) {
        center.getWorld().playSound(center, Sound.BLOCK_GLASS_PLACE, 1.2f, 0.5f);
        center.getWorld().playSound(center, Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.8f);

        List<Block> barrierBlocks = new ArrayList<>();
        Map<Block, Material> originalBlocks = new HashMap<>();

        int armLength = 3;
        int height = 3;

        // Build two 1-block thick diagonal walls crossing at the center
        for (int h = 0; h < height; h++) {
            for (int i = -armLength; i <= armLength; i++) {
                Block b1 = center.clone().add(i, h, i).getBlock();
                Block b2 = center.clone().add(i, h, -i).getBlock();

                // Only replace air or light blocks
                for (Block b : List.of(b1, b2)) {
                    if (b.getType() == Material.AIR || b.getType() == Material.LIGHT) {
                        // The original type is recorded so the timer puts back LIGHT where LIGHT
                        // was, not plain air.
                        originalBlocks.put(b, b.getType());
                        b.setType(Material.LIGHT_BLUE_STAINED_GLASS);
                        barrierBlocks.add(b);
                    }
                }
            }
        }

        // Self-destruct countdown 10 seconds (200 ticks)
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Block b : barrierBlocks) {
                    // A block changed by something else during the 10 seconds is no longer glass
                    // and is left as it is.
                    if (b.getType() == Material.LIGHT_BLUE_STAINED_GLASS) {
                        b.setType(originalBlocks.getOrDefault(b, Material.AIR));
                        b.getWorld().spawnParticle(Particle.BLOCK, b.getLocation().add(0.5, 0.5, 0.5), 8, 0.2, 0.2, 0.2,
                                Material.LIGHT_BLUE_STAINED_GLASS.createBlockData());
                    }
                }
                // The list is empty when no air or light block was found, so no sound is played.
                if (!barrierBlocks.isEmpty()) {
                    barrierBlocks.get(0).getWorld().playSound(barrierBlocks.get(0).getLocation(),
                            Sound.BLOCK_GLASS_BREAK, 1f, 1f);
                }
            }
        }.runTaskLater(plugin, 200L);
    }
    private void activateDeadlockSensor(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("deadlock.sensor-placed"));
        player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_AMETHYST_BLOCK_PLACE, 1f, 1.2f);

        // The sensor stays where the caster's feet were at placement.
        Location center = player.getLocation();
        org.bukkit.entity.ArmorStand sensor = (org.bukkit.entity.ArmorStand) center.getWorld().spawn(center, org.bukkit.entity.ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("DeadlockSensor", new org.bukkit.metadata.FixedMetadataValue(plugin, true));
        });

        double scanRadius = 4.5;
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Same timing as the trapwire: about 80 seconds of life, one particle burst per
                // second.
                if (!sensor.isValid() || arena.getGameState() != GameState.LIVE || ticks > 800) {
                    if (sensor.isValid()) sensor.remove();
                    cancel();
                    return;
                }

                if (ticks % 10 == 0) {
                    center.getWorld().spawnParticle(org.bukkit.Particle.SCULK_SOUL, center.clone().add(0, 0.2, 0), 2, 0.1, 0, 0.1, 0.01);
                }

                // Detect enemies sprinting or jumping
                for (Entity entity : center.getWorld().getNearbyEntities(center, scanRadius, 2.5, scanRadius)) {
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, player, target) && isAlive(target)) {
                            // Not being on the ground covers jumping, falling and any other
                            // airborne state, not only jumps.
                            if (target.isSprinting() || !target.isOnGround()) {
                                // The blast hits every enemy within 5 blocks of the sensor, not
                                // just the one who set it off.
                                triggerSonicSensor(center, player, arena);
                                sensor.remove();
                                cancel();
                                return;
                            }
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void triggerSonicSensor(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, org.bukkit.Sound.ENTITY_WARDEN_SONIC_BOOM, 1f, 1.2f);
        center.getWorld().spawnParticle(org.bukkit.Particle.SONIC_BOOM, center.clone().add(0, 1, 0), 1);

        double radius = 5.0;
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3, radius)) {
            if (entity instanceof Player target) {
                if (isEnemy(arena, caster, target) && isAlive(target)) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 70, 3, false, false)); // Slowness IV
                    target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 90, 0, false, false)); // Confusion
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 50, 0, false, false)); // Concussed
                    target.sendMessage(plugin.getLanguageManager().getMessage("deadlock.sensor-concussed"));
                    target.playSound(target.getLocation(), org.bukkit.Sound.ENTITY_WARDEN_AMBIENT, 1f, 1f);
                }
            }
        }
    }
    private void activateFadeSeize(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("fade.seize-cast"));
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_WITCH_THROW, 1f, 0.6f);

        org.bukkit.entity.Snowball orb = player.launchProjectile(org.bukkit.entity.Snowball.class);
        orb.setItem(new org.bukkit.inventory.ItemStack(org.bukkit.Material.ENDER_PEARL));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 60) {
                    deployFadeSeizeZone(lastLoc, player, arena);
                    if (orb.isValid()) orb.remove();
                    cancel();
                    return;
                }
                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(org.bukkit.Particle.SQUID_INK, lastLoc, 4, 0.05, 0.05, 0.05, 0.01);
                lastLoc.getWorld().spawnParticle(org.bukkit.Particle.SCULK_SOUL, lastLoc, 2, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void deployFadeSeizeZone(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, org.bukkit.Sound.ENTITY_WARDEN_HEARTBEAT, 1.2f, 0.8f);
        center.getWorld().playSound(center, org.bukkit.Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.8f, 1.5f);

        double radius = 4.5;
        int duration = 80; // 4 seconds

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The zone also ends as soon as the round leaves LIVE.
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                // Ink ring border & inner mist
                for (double a = 0; a < 360; a += 30) {
                    double rad = Math.toRadians(a);
                    double px = center.getX() + radius * Math.cos(rad);
                    double pz = center.getZ() + radius * Math.sin(rad);
                    Location edge = new Location(center.getWorld(), px, center.getY() + 0.1, pz);
                    edge.getWorld().spawnParticle(org.bukkit.Particle.SQUID_INK, edge, 2, 0, 0, 0, 0.01);
                }
                center.getWorld().spawnParticle(org.bukkit.Particle.SCULK_SOUL, center.clone().add(0, 0.5, 0), 10, radius / 2, 0.5, radius / 2, 0.02);

                for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3, radius)) {
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, caster, target) && isAlive(target)) {
                            // Pull players toward the Seize center
                            Vector pull = center.toVector().subtract(target.getLocation().toVector());
                            // Pull only beyond 0.8 blocks. A target closer than that is left
                            // alone, so it is not jerked back and forth across the center and a
                            // near-zero vector is never normalized.
                            if (pull.length() > 0.8) {
                                // setY replaces the vertical part after scaling, so the horizontal
                                // push is at most 0.25 and shrinks when the target is above or
                                // below the center.
                                target.setVelocity(pull.normalize().multiply(0.25).setY(0.05));
                            }

                            // Re-applied every 2 ticks, this 30-tick Slowness V holds while the
                            // target is inside and lingers 1.5 seconds after it leaves.
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 4, false, false));
                            target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 40, 0, false, false)); // Disorientation
                            if (ticks % 10 == 0) {
                                target.damage(1.5, caster);
                                target.sendMessage(plugin.getLanguageManager().getMessage("fade.seize-hit"));
                            }
                        }
                    }
                }
                // The timer fires every 2 game ticks, so ticks advances by 2 to count game ticks.
                // Duration 80 then means 4 seconds, and ticks % 10 == 0 lands on 0, 10, ..., 70,
                // giving 8 hits of 1.5 damage (12 in total) to an enemy who stays inside.
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
    private void activateFadeProwler(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("fade.prowler-cast"));
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_WARDEN_AGITATED, 1f, 1.4f);

        // The heading starts level. Homing can add a vertical part, so the prowler may climb or
        // dive toward a target.
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        Location current = player.getEyeLocation();

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The solid check runs before moving, so the prowler stops on the tick after it
                // enters a solid block.
                if (ticks > 60 || current.getBlock().getType().isSolid() || arena.getGameState() != GameState.LIVE) {
                    // Prowler fades out after timeout, hitting a wall or the round ending
                    current.getWorld().playSound(current, org.bukkit.Sound.ENTITY_WARDEN_DEATH, 0.8f, 1.5f);
                    cancel();
                    return;
                }

                // Seek: find closest enemy to home in on
                Player targetPlayer = null;
                // Starting at 8 limits seeking to enemies within 8 blocks, which turns the 8 by 4
                // by 8 box into a distance cut.
                double closestDist = 8.0;
                for (Entity entity : current.getWorld().getNearbyEntities(current, 8.0, 4.0, 8.0)) {
                    if (entity instanceof Player enemy) {
                        if (isEnemy(arena, player, enemy) && isAlive(enemy)) {
                            double dist = enemy.getLocation().distance(current);
                            if (dist < closestDist) {
                                closestDist = dist;
                                targetPlayer = enemy;
                            }
                        }
                    }
                }

                if (targetPlayer != null) {
                    Vector toTarget = targetPlayer.getEyeLocation().toVector().subtract(current.toVector()).normalize();
                    // Each tick turns the heading 30% toward the target and renormalizes, so it
                    // curves gradually rather than snapping.
                    dir.add(toTarget.multiply(0.3)).normalize();
                }

                // current is moved in place, 0.7 blocks per tick. Over the 61-tick limit that is
                // about 43 blocks.
                current.add(dir.clone().multiply(0.7));
                current.getWorld().spawnParticle(org.bukkit.Particle.SQUID_INK, current, 12, 0.2, 0.3, 0.2, 0.02);
                current.getWorld().spawnParticle(org.bukkit.Particle.SCULK_SOUL, current, 3, 0.1, 0.2, 0.1, 0.01);

                // Impact with an enemy
                for (Entity entity : current.getWorld().getNearbyEntities(current, 1.8, 1.8, 1.8)) {
                    if (entity instanceof Player victim) {
                        if (isEnemy(arena, player, victim) && isAlive(victim)) {
                            victim.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 70, 1, false, false));
                            victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 80, 0, false, false));
                            victim.playSound(victim.getLocation(), org.bukkit.Sound.ENTITY_WARDEN_ATTACK_IMPACT, 1f, 0.8f);
                            victim.sendMessage(plugin.getLanguageManager().getMessage("fade.prowler-bitten"));

                            // Notify the caster of the hit
                            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.5f);
                            // Only the first enemy hit is bitten. This path ends without the
                            // fade-out sound.
                            cancel();
                            return;
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
    private void activateGekkoMoshPit(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("gekko.moshpit-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_SLIME_ATTACK, 1f, 1.2f);

        org.bukkit.entity.Snowball pit = player.launchProjectile(org.bukkit.entity.Snowball.class);
        pit.setItem(new org.bukkit.inventory.ItemStack(Material.SLIME_BALL));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = pit.getLocation();

            @Override
            public void run() {
                // Same flight rule as the other thrown orbs: deploys at the last seen position
                // when the pit dies, lands, or has flown for about 3 seconds.
                if (pit.isDead() || !pit.isValid() || pit.isOnGround() || ticks > 60) {
                    deployGekkoMoshPitZone(lastLoc, player, arena);
                    if (pit.isValid()) pit.remove();
                    cancel();
                    return;
                }
                lastLoc = pit.getLocation();
                lastLoc.getWorld().spawnParticle(org.bukkit.Particle.ITEM_SLIME, lastLoc, 4, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }


}
