package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.ArenaManager;
import cz.valbenor.hrdaValorant.HrdaValorant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class AbilityListener implements Listener {
    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;
    /**
     * Maps a player's UUID to their last ability use in epoch milliseconds. Within this class,
     * only sageHeal writes to it.
     */
    public final Map<UUID, Long> abilityCooldowns = new HashMap<>();

    /**
     * Heals the caster by 6 and the single nearest living ally in the match by 10.
     */
    private void sageHeal(Player sage, Arena arena) {
        double radius = 7.0;
        double selfHeal = 6.0;
        double allyHeal = 10.0;

        sage.getWorld().playSound(sage.getLocation(), Sound.ENTITY_ILLUSIONER_PREPARE_MIRROR, 1.5f, 1.2f);
        sage.playSound(sage.getLocation(), "minecraft:hrdavalorant.sage_ability", 1.0f, 1.0f);

        double selfMaxHealth = sage.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        // Capped because Bukkit's setHealth rejects values above max health. For example, 17 of 20
        // plus 6 gives 20, not 23.
        sage.setHealth(Math.min(selfMaxHealth, sage.getHealth() + selfHeal));

        sage.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, sage.getLocation().add(0, 1, 0), 50, 0.5, 0.5, 0.5, 0.05);
        sage.sendMessage(plugin.getLanguageManager().getMessage("sage.activated"));

        Player bestTarget = null;
        // Starting at the radius means an ally must be strictly closer than 7 blocks. The box
        // query can return players up to about 12.1 blocks away at its corners (the square root of
        // 3 × 49), and this filters them out.
        double bestDistance = radius;

        for (Entity entity : sage.getNearbyEntities(radius, radius, radius)) {
            if (entity instanceof Player target) {
                if (target.equals(sage)) continue;
                if (!isAlive(target) || !isInMatch(arena, target) || isEnemy(arena, sage, target)) continue;
                // Location.distance throws when the two locations are in different worlds, so this
                // check has to stay before the distance call.
                if (!target.getWorld().equals(sage.getWorld())) continue;

                double dist = target.getLocation().distance(sage.getLocation());
                if (dist < bestDistance) {
                    bestDistance = dist;
                    bestTarget = target;
                }
            }
        }

        if (bestTarget != null) {
            double targetMaxHealth = bestTarget.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
            bestTarget.setHealth(Math.min(targetMaxHealth, bestTarget.getHealth() + allyHeal));
            bestTarget.getWorld().spawnParticle(Particle.HEART, bestTarget.getLocation().add(0, 1.5, 0), 5, 0.3, 0.3, 0.3, 0.1);
            bestTarget.sendMessage(plugin.getLanguageManager().getMessage("sage.healed"));
            sage.sendMessage(plugin.getLanguageManager().getMessage("sage.healed-ally").replace("{player}", bestTarget.getName()));
        } else {
            sage.sendMessage(plugin.getLanguageManager().getMessage("sage.no-target"));
        }

        // The cooldown is stamped even when no ally was healed.
        abilityCooldowns.put(sage.getUniqueId(), System.currentTimeMillis());
    }

    private void activateKilljoyNanoswarm(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("killjoy.nanoswarm-deployed"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.killjoy_ability", 1f, 1f);
        Egg grenade = player.launchProjectile(Egg.class);
        new BukkitRunnable() {
            public void run() {
                // Either condition ends the flight, and the zone opens at the egg's last location.
                if (grenade.isDead() || grenade.isOnGround()) {
                    triggerNanoswarmZone(grenade.getLocation(), player, arena);
                    grenade.remove();
                    cancel();
                }
                grenade.getWorld().spawnParticle(Particle.DUST, grenade.getLocation(), 2, new Particle.DustOptions(Color.YELLOW, 1f));
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * The zone runs once every 5 server ticks while ticks goes from 0 to 80, which is 17 runs. An
     * enemy staying inside takes up to 17 × 3 = 51 damage. The box is 2.5 blocks each way
     * horizontally and 2 vertically.
     */
    private void triggerNanoswarmZone(Location loc, Player shooter, Arena arena) {
        loc.getWorld().playSound(loc, Sound.BLOCK_BEACON_ACTIVATE, 1f, 2f);
        new BukkitRunnable() {
            int ticks = 0;

            public void run() {
                if (ticks > 80) {
                    cancel();
                    return;
                }
                loc.getWorld().spawnParticle(Particle.GLOW, loc, 30, 2, 0.5, 2, 0.05);
                loc.getWorld().getNearbyEntities(loc, 2.5, 2, 2.5).forEach(e -> {
                    // Team names are compared case-sensitively here; the other abilities use
                    // equalsIgnoreCase.
                    if (e instanceof Player t && !t.equals(shooter) && arena.getPlayers().contains(t.getUniqueId()) && !arena.getTeam(t).equals(arena.getTeam(shooter))) {
                        t.damage(3, shooter);
                        t.playSound(t.getLocation(), Sound.ENTITY_BEE_HURT, 0.5f, 1.5f);
                    }
                });
                ticks += 5;
            }
        }.runTaskTimer(plugin, 0, 5);
    }

    private void activateSovaRecon(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("sova.recon-deployed"));
        Arrow arrow = player.launchProjectile(Arrow.class);
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.sova_ability", 1f, 1f);
        arrow.setCustomName("SOVA_RECON");
        player.playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1, 1);
        new BukkitRunnable() {
            public void run() {
                if (arrow.isDead() || arrow.isOnGround()) {
                    triggerReconScan(arrow.getLocation(), player, arena);
                    arrow.remove();
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Pulses fire at 0, 30 and 60 ticks, and the task cancels on its fourth run. Each pulse gives
     * enemies in a 10-block box 60 ticks of glowing, so an enemy who stays inside glows until
     * about tick 120.
     */
    private void triggerReconScan(Location loc, Player shooter, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_ZOMBIE_VILLAGER_CONVERTED, 1f, 1.5f);
        new BukkitRunnable() {
            int pulses = 0;

            public void run() {
                if (pulses >= 3) {
                    cancel();
                    return;
                }
                // This draws 16 particles, one every π/8 radians, on a ring of radius 10 that
                // matches the scan box's half-width.
                for (double i = 0; i < Math.PI * 2; i += Math.PI / 8) {
                    double x = Math.cos(i) * 10, z = Math.sin(i) * 10;
                    loc.getWorld().spawnParticle(Particle.WITCH, loc.clone().add(x, 0.5, z), 1, 0, 0, 0, 0);
                }
                loc.getWorld().getNearbyEntities(loc, 10, 10, 10).forEach(e -> {
                    if (e instanceof Player target && !target.equals(shooter) && arena.getPlayers().contains(target.getUniqueId()) && !arena.getTeam(target).equalsIgnoreCase(arena.getTeam(shooter))) {
                        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 60, 0));
                        target.sendMessage(plugin.getLanguageManager().getMessage("sova.revealed"));
                    }
                });
                loc.getWorld().playSound(loc, Sound.BLOCK_BEACON_AMBIENT, 1f, 2f);
                pulses++;
            }
        }.runTaskTimer(plugin, 0, 30);
    }

    /**
     * The cloud advances one block per tick from the caster's eye, since direction is normalized.
     * It runs for 16 steps, with distance going from 0 to 15.
     */
    private void activateOmenParanoia(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("omen.paranoia-cast"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.omen_ability", 1f, 1f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_VEX_CHARGE, 1f, 0.5f);
        Vector direction = player.getLocation().getDirection().normalize();
        new BukkitRunnable() {
            int distance = 0;
            // getEyeLocation returns a fresh Location, so moving it with add never moves the
            // player.
            Location currentLoc = player.getEyeLocation();

            public void run() {
                if (distance > 15) {
                    cancel();
                    return;
                }
                currentLoc.add(direction);
                currentLoc.getWorld().spawnParticle(Particle.SQUID_INK, currentLoc, 15, 0.3, 0.3, 0.3, 0.02);
                currentLoc.getWorld().spawnParticle(Particle.WITCH, currentLoc, 5, 0.2, 0.2, 0.2, 0.01);
                for (UUID uuid : arena.getPlayers()) {
                    Player target = Bukkit.getPlayer(uuid);
                    // Arena members who are offline resolve to null and are skipped.
                    if (target == null || target.equals(player) || arena.getTeam(target).equalsIgnoreCase(arena.getTeam(player))) continue;
                    // Nothing records who was already hit. An enemy within 2 blocks of several
                    // consecutive steps gets the effects, message and sound once per step.
                    if (target.getLocation().distance(currentLoc) < 2.0) {
                        // Amplifier 1 is level II. Blindness lasts 100 ticks and darkness 120.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 1));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 120, 1));
                        target.sendMessage(plugin.getLanguageManager().getMessage("omen.nearsighted"));
                        target.playSound(target.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.8f, 0.5f);
                    }
                }
                distance++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    private void activateRazeGranade(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("raze.paint-shells-out"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 0.5f);

        Snowball grenade = player.launchProjectile(Snowball.class);
        grenade.setItem(new ItemStack(Material.ORANGE_DYE));

        new BukkitRunnable() {
            public void run() {
                if (grenade.isDead() || grenade.isOnGround()) {
                    explodeRazeMain(grenade.getLocation(), player, arena);
                    grenade.remove();
                    cancel();
                    return;
                }
                grenade.getWorld().spawnParticle(Particle.FLAME, grenade.getLocation(), 2, 0, 0, 0, 0.02);
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * The main blast deals 7 damage to enemies in a 5-block box. Each of the four clusters then
     * deals 4 within 3 blocks.
     */
    private void explodeRazeMain(Location loc, Player owner, Arena arena) {
        loc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1);
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 0.8f);

        damageNearby(loc, owner, 7.0, 5.0, arena);

        for (int i = 0; i < 4; i++) {
            Item cluster = loc.getWorld().dropItem(loc, new ItemStack(Material.ORANGE_DYE));
            // 32767 is the vanilla pickup delay for an item that can never be picked up, so
            // players cannot collect the clusters.
            cluster.setPickupDelay(32767);

            // Horizontal speed is random within ±0.25 on x and z, with a fixed upward kick of 0.4.
            Vector velocity = new Vector((Math.random() - 0.5) * 0.5, 0.4, (Math.random() - 0.5) * 0.5);
            cluster.setVelocity(velocity);

            // Each cluster detonates after 15 to 24 ticks, because the cast truncates a random
            // value below 10.
            new BukkitRunnable() {
                @Override
                public void run() {
                    Location cLoc = cluster.getLocation();
                    cLoc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, cLoc, 1);
                    cLoc.getWorld().playSound(cLoc, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.5f);

                    damageNearby(cLoc, owner, 4.0, 3.0, arena);
                    cluster.remove();
                }
            }.runTaskLater(plugin, 15 + (long) (Math.random() * 10));
        }
    }

    /**
     * This is a box query, not a sphere, and the argument order is damage then radius. Only arena
     * players on another team are hit; the owner is always skipped.
     */
    private void damageNearby(Location loc, Player owner, double damage, double radius, Arena arena) {
        loc.getWorld().getNearbyEntities(loc, radius, radius, radius).forEach(entity -> {
            if (entity instanceof Player target) {
                if (target.equals(owner)) return;
                if (arena.getPlayers().contains(target.getUniqueId())) {
                    if (!arena.getTeam(target).equalsIgnoreCase(arena.getTeam(owner))) {
                        target.damage(damage, owner);
                        target.sendMessage(plugin.getLanguageManager().getMessage("raze.hit-paint-shells"));
                    }
                }
            }
        });
    }

    /**
     * Only the flight trail lives here. The splash is applied in onProjectileHit, which recognises
     * the LIGHT_BLUE_DYE item. The task ends once the snowball is no longer valid.
     */
    private void activateGekkoDizzy(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("gekko.dizzy-go"));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_CHICKEN_EGG, 1f, 1.5f);

        Snowball dizzy = player.launchProjectile(Snowball.class);
        dizzy.setItem(new ItemStack(Material.LIGHT_BLUE_DYE));

        new BukkitRunnable() {
            public void run() {
                if (dizzy.isDead() || !dizzy.isValid()) {
                    cancel();
                    return;
                }
                dizzy.getWorld().spawnParticle(Particle.FALLING_WATER, dizzy.getLocation(), 5, 0.1, 0.1, 0.1, 0.02);
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Only snowballs thrown by a player who is in an arena get past these checks. The Raze, Viper
     * and Brimstone snowballs carry orange dye, lime dye and charcoal, so the dye check below
     * ignores them and their own tasks handle detonation.
     */
    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Snowball snowball)) return;
        if (!(snowball.getShooter() instanceof Player shooter)) return;

        Arena arena = arenaManager.getArenaByPlayer(shooter);
        if (arena == null) return;

        if (snowball.hasMetadata("raze_grenade")) {
            explodeRazeMain(snowball.getLocation(), shooter, arena);
            snowball.remove();
            return;
        }

        ItemStack item = snowball.getItem();
        // Any snowball carrying LIGHT_BLUE_DYE counts as a Gekko Dizzy, so that item type has to
        // stay unique to this ability.
        if (item.getType() == Material.LIGHT_BLUE_DYE) {
            Location loc = snowball.getLocation();

            loc.getWorld().spawnParticle(Particle.FALLING_WATER, loc, 50, 0.5, 0.5, 0.5, 0.1);
            loc.getWorld().playSound(loc, Sound.ENTITY_SLIME_SQUISH, 1.0f, 1.2f);

            loc.getWorld().getNearbyEntities(loc, 6, 6, 6).forEach(entity -> {
                if (entity instanceof Player target) {
                    if (target.equals(shooter)) return;
                    if (arena.getPlayers().contains(target.getUniqueId())) {
                        if (!arena.getTeam(target).equalsIgnoreCase(arena.getTeam(shooter))) {
                            // Enemies in a 6-block box get 100 ticks of Blindness at amplifier 1,
                            // which is level II.
                            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 1));
                            target.sendMessage(plugin.getLanguageManager().getMessage("gekko.splashed"));
                        }
                    }
                }
            });
        }
    }

    private void activateViperCloud(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("viper.cloud-deployed"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 0.5f);

        Snowball grenade = player.launchProjectile(Snowball.class);
        grenade.setItem(new ItemStack(Material.LIME_DYE));

        new BukkitRunnable() {
            public void run() {
                if (grenade.isDead() || grenade.isOnGround()) {
                    spawnViperGas(grenade.getLocation(), player, arena);
                    grenade.remove();
                    cancel();
                    return;
                }
                grenade.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, grenade.getLocation(), 2, 0.1, 0.1, 0.1, 0);
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * The gas lasts 200 ticks. Damage runs whenever duration is a multiple of 20, ten times in
     * all, each applying 1 damage and 40 ticks of poison. Because the poison outlasts the 20-tick
     * gap, it stays on while an enemy remains inside.
     */
    private void spawnViperGas(Location loc, Player owner, Arena arena) {
        loc.getWorld().playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 1f, 0.5f);

        new BukkitRunnable() {
            int duration = 0;

            public void run() {
                if (duration >= 200) {
                    cancel();
                    return;
                }

                // This spawns 110 particles every tick for the full 200 ticks.
                loc.getWorld().spawnParticle(Particle.SNEEZE, loc, 100, 2.5, 1.5, 2.5, 0.02);
                loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc, 10, 2.5, 1.5, 2.5, 0.02);

                if (duration % 20 == 0) {
                    loc.getWorld().getNearbyEntities(loc, 3, 2, 3).forEach(entity -> {
                        if (entity instanceof Player target) {
                            if (target.equals(owner)) return;
                            if (arena.getPlayers().contains(target.getUniqueId())) {
                                if (!arena.getTeam(target).equalsIgnoreCase(arena.getTeam(owner))) {
                                    target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 40, 0));
                                    target.damage(1.0, owner);
                                }
                            }
                        }
                    });
                }
                duration++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * The smoke is purely visual: it does no arena or player checks and takes no arena.
     */
    private void activateBrimstoneSmoke(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("brimstone.deep-cover"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 0.7f);

        Snowball smokePod = player.launchProjectile(Snowball.class);
        smokePod.setItem(new ItemStack(Material.CHARCOAL));

        new BukkitRunnable() {
            public void run() {
                if (smokePod.isDead() || smokePod.isOnGround()) {
                    Location loc = smokePod.getLocation();
                    spawnBrimstoneSmoke(loc);
                    smokePod.remove();
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * The smoke lasts 300 ticks. The denser LARGE_SMOKE layer spawns on every fifth tick, 60 times
     * in all.
     */
    private void spawnBrimstoneSmoke(Location loc) {
        loc.getWorld().playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 1.5f, 0.5f);
        new BukkitRunnable() {
            int duration = 0;

            public void run() {
                if (duration >= 300) {
                    cancel();
                    return;
                }

                loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc.clone().add(0, 1, 0), 60, 2.5, 2, 2.5, 0.01);
                if (duration % 5 == 0) {
                    loc.getWorld().spawnParticle(Particle.LARGE_SMOKE, loc.clone().add(0, 1, 0), 40, 2, 1.5, 2, 0.02);
                }
                duration++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * The wall travels one block per tick for 25 blocks. It stops early if the caster goes
     * offline, leaves the match or dies.
     */
    private void activateIsoUnderCut(Player iso, Arena arena) {
        iso.sendMessage(plugin.getLanguageManager().getMessage("iso.wall-moving"));
        iso.playSound(iso.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CONVERTED, 1f, 1.5f);

        Vector direction = iso.getLocation().getDirection().normalize();
        // Each enemy is silenced at most once per cast, even if it stays within 2.5 blocks across
        // several steps.
        Set<UUID> hitPlayers = new HashSet<>();

        new BukkitRunnable() {
            int distance = 0;
            Location currentLoc = iso.getEyeLocation();

            public void run() {
                if (!iso.isOnline() || !isInMatch(arena, iso) || !isAlive(iso)) {
                    cancel();
                    return;
                }

                if (distance >= 25) {
                    cancel();
                    return;
                }

                currentLoc.add(direction);

                // Ring of particles around the wall's path, perpendicular to its direction
                Particle.DustOptions dustData = new Particle.DustOptions(Color.fromRGB(160, 32, 240), 1.5f);

                // sideVec is horizontal and perpendicular to direction. upVec, their cross
                // product, completes the plane the ring is drawn in.
                Vector sideVec = new Vector(-direction.getZ(), 0, direction.getX()).normalize();
                Vector upVec = direction.clone().crossProduct(sideVec).normalize();
                double radius = 1.5;

                for (double angle = 0; angle < 2 * Math.PI; angle += Math.PI / 8) {
                    Vector offset = sideVec.clone().multiply(Math.cos(angle) * radius)
                            .add(upVec.clone().multiply(Math.sin(angle) * radius));
                    Location particleLoc = currentLoc.clone().add(offset);
                    if (particleLoc.getWorld() != null) {
                        particleLoc.getWorld().spawnParticle(Particle.DUST, particleLoc, 2, 0.05, 0.05, 0.05, 0, dustData);
                    }
                }

                for (UUID uuid : arena.getPlayers()) {
                    Player target = Bukkit.getPlayer(uuid);
                    if (target == null || target.equals(iso)) continue;
                    if (!isEnemy(arena, iso, target) || !isAlive(target)) continue;
                    if (hitPlayers.contains(target.getUniqueId())) continue;

                    if (target.getLocation().distance(currentLoc) < 2.5) {
                        hitPlayers.add(target.getUniqueId());

                        // --- СИЛЕНС (8 СЕКУНД) ---
                        UltimateListener.silencedUntil.put(target.getUniqueId(), System.currentTimeMillis() + 8000);
                        target.sendMessage(plugin.getLanguageManager().getMessage("iso.wall-hit"));
                        target.sendMessage(plugin.getLanguageManager().getMessage("kayo.skills-disabled"));
                        target.playSound(target.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.8f, 0.8f);
                        target.getWorld().spawnParticle(Particle.ENCHANTED_HIT, target.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.02);
                    }
                }

                distance++;
                // distance is incremented before this check, so the chime plays at 5, 10, 15, 20
                // and 25 blocks.
                if (distance % 5 == 0) {
                    currentLoc.getWorld().playSound(currentLoc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.2f);
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }
}
