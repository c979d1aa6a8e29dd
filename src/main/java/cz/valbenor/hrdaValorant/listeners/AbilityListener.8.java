package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Ability effects for several agents. Every timed effect is a BukkitRunnable on the main server
 * thread, and most stop early once the arena leaves GameState.LIVE.
 */
public class AbilityListener implements Listener {

    /**
     * Owning plugin. It schedules every runnable and supplies the language manager for player
     * messages.
     */
    private final HrdaValorant plugin;

    // ==========================================
    // --- GEKKO: MOSH PIT ---
    // ==========================================

    private void deployGekkoMoshPitZone(Location center, Player caster, Arena arena) {
        // Mosh Pit shows a slime zone for 40 server ticks (2 s), then detonates once at the same
        // center.
        center.getWorld().playSound(center, Sound.ENTITY_SLIME_SQUISH, 1.2f, 0.6f);

        double radius = 4.0;

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Leaving LIVE does not cancel quietly. It triggers the detonation and its damage
                // straight away.
                if (ticks >= 40 || arena.getGameState() != GameState.LIVE) {
                    detonateMoshPit(center, caster, arena, radius);
                    cancel();
                    return;
                }

                // Sliznatá zóna
                center.getWorld().spawnParticle(Particle.ITEM_SLIME, center.clone().add(0, 0.1, 0), 20, radius / 2.0, 0.1, radius / 2.0, 0.02);
                center.getWorld().spawnParticle(Particle.SNEEZE, center.clone().add(0, 0.1, 0), 5, radius / 2.0, 0.1, radius / 2.0, 0.01);

                // With ticks stepping by 2, the jump sound plays at 0, 10, 20 and 30, which is
                // every half second.
                if (ticks % 10 == 0) {
                    center.getWorld().playSound(center, Sound.ENTITY_SLIME_JUMP, 0.6f, 1.4f);
                }

                // The timer runs every 2 ticks, so ticks counts server ticks rather than runs. The
                // 40-tick limit is reached after 20 runs.
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * One-shot blast. The search box is 4 blocks each way horizontally and 3 vertically, so its
     * corners reach past a 4-block circle.
     */
    private void detonateMoshPit(Location center, Player caster, Arena arena, double radius) {
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.4f);
        center.getWorld().playSound(center, Sound.ENTITY_SLIME_DEATH, 1.5f, 0.5f);
        center.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, center, 1);
        center.getWorld().spawnParticle(Particle.ITEM_SLIME, center, 100, radius / 2.0, 0.5, radius / 2.0, 0.2);

        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
            if (entity instanceof Player target) {
                if (isEnemy(arena, caster, target) && isAlive(target)) {
                    // The caster is passed as the damage source so the hit is credited to them.
                    target.damage(12.0, caster);
                    target.sendMessage(plugin.getLanguageManager().getMessage("gekko.moshpit-hit"));
                }
            }
        }
    }

    // ==========================================
    // --- GEKKO: WINGMAN! ---
    // ==========================================

    private void activateGekkoWingman(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("gekko.wingman-released"));
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_ITEM_GIVEN, 1.0f, 1.5f);

        // The aim is flattened to the horizontal plane, so Wingman travels level at 0.6 blocks per
        // tick whatever the pitch.
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize().multiply(0.6);
        Location current = player.getEyeLocation();

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The solid-block test runs on the position before it moves. The limit ticks > 50
                // allows 51 steps, about 30.6 blocks at most.
                if (ticks > 50 || current.getBlock().getType().isSolid() || arena.getGameState() != GameState.LIVE) {
                    current.getWorld().playSound(current, Sound.ENTITY_ALLAY_HURT, 0.8f, 1.2f);
                    cancel();
                    return;
                }

                // current is updated in place across runs. The runnable keeps the same Location
                // object the whole time.
                current.add(dir);
                current.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, current, 4, 0.15, 0.15, 0.15, 0.02);
                current.getWorld().spawnParticle(Particle.ITEM_SLIME, current, 2, 0.1, 0.1, 0.1, 0.01);

                for (Entity entity : current.getWorld().getNearbyEntities(current, 2.0, 2.0, 2.0)) {
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, player, target) && isAlive(target)) {
                            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.8f);
                            target.getWorld().spawnParticle(Particle.EXPLOSION, target.getLocation(), 2, 0.2, 0.2, 0.2, 0.0);

                            // Drunk Walk Effect (4 seconds)
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 3, false, false));
                            // Slowness amplifier 3 is level IV for 60 ticks. Nausea runs longer,
                            // at 80 ticks.
                            target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 80, 0, false, false));
                            target.sendMessage(plugin.getLanguageManager().getMessage("gekko.wingman-concussed"));

                            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.6f);
                            // Only the first enemy found is concussed. The flight then ends
                            // without the expiry sound.
                            cancel();
                            return;
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ==========================================
    // --- HARBOR: HIGH TIDE ---
    // ==========================================

    private void activateHarborHighTide(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("harbor.hightide-cast"));
        player.playSound(player.getLocation(), Sound.ITEM_BUCKET_EMPTY, 1.0f, 0.6f);

        // Direction is flattened so the wall follows the ground plane rather than the look pitch.
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        Location start = player.getLocation().add(dir.clone().multiply(1.5));

        List<Location> wallPoints = new ArrayList<>();
        // Twelve points one block apart starting 1.5 blocks ahead, so the wall covers 1.5 to 12.5
        // blocks in front of the feet.
        for (int i = 0; i < 12; i++) {
            wallPoints.add(start.clone().add(dir.clone().multiply(i)));
        }

        Particle.DustOptions cyanWaterDust = new Particle.DustOptions(Color.fromRGB(0, 180, 220), 1.6f);

        new BukkitRunnable() {
            int ticks = 0;
            // 120 server ticks is 6 s, since ticks advances by the 2-tick period.
            final int maxDuration = 120;

            @Override
            public void run() {
                if (ticks >= maxDuration || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                for (Location loc : wallPoints) {
                    // Four particle layers per point, at heights 0.2, 1.0, 1.8 and 2.6.
                    for (double y = 0.2; y <= 2.8; y += 0.8) {
                        Location pLoc = loc.clone().add(0, y, 0);
                        pLoc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, pLoc, 1, 0.2, 0.3, 0.2, 0.005);
                        pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.2, 0.3, 0.2, 0.01, cyanWaterDust);
                        pLoc.getWorld().spawnParticle(Particle.FALLING_WATER, pLoc, 2, 0.2, 0.3, 0.2, 0.01);
                    }

                    // Slow nepřátel v bloku blokování výhledu
                    if (ticks % 10 == 0) {
                        // Runs every 10 ticks and applies 40 ticks of Slowness II. The windows
                        // overlap, so an enemy standing in the wall stays slowed; a player inside
                        // the boxes of two neighbouring points is affected by both.
                        loc.getWorld().getNearbyEntities(loc, 1.2, 3, 1.2).forEach(entity -> {
                            if (entity instanceof Player target) {
                                if (isEnemy(arena, player, target) && isAlive(target)) {
                                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, false, false));
                                    target.playSound(target.getLocation(), Sound.ENTITY_PLAYER_SPLASH, 0.6f, 1.2f);
                                }
                            }
                        });
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ==========================================
    // --- HARBOR: COVE ---
    // ==========================================

    private void activateHarborCove(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("harbor.cove-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 0.8f);

        // The orb is a plain snowball shown as a heart of the sea. The dome appears where its
        // flight ends.
        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.HEART_OF_THE_SEA));

        new BukkitRunnable() {
            int ticks = 0;
            // The last position seen while the orb was still flying. The dome is placed here even
            // after the orb is gone.
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                // Any end condition deploys the dome, including the 61-tick limit while still in
                // the air.
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 60) {
                    deployHarborCoveDome(lastLoc, arena);
                    // Removed on timeout so the snowball does not keep flying after the dome has
                    // appeared.
                    if (orb.isValid()) orb.remove();
                    cancel();
                    return;
                }
                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.FALLING_WATER, lastLoc, 4, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void deployHarborCoveDome(Location center, Arena arena) {
        center.getWorld().playSound(center, Sound.ITEM_BUCKET_EMPTY_FISH, 1.2f, 0.8f);
        center.getWorld().playSound(center, Sound.BLOCK_WATER_AMBIENT, 1.0f, 1.0f);

        double radius = 3.2;
        // 160 server ticks is 8 s, counted in steps of 2 like the other zones.
        int duration = 160;
        Particle.DustOptions cyanWaterDustFinal = new Particle.DustOptions(Color.fromRGB(0, 180, 220), 1.8f);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    center.getWorld().playSound(center, Sound.ENTITY_PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.6f);
                    cancel();
                    return;
                }

                Location smokeLoc = center.clone().add(0, 1.0, 0);
                smokeLoc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, smokeLoc, 30, 1.8, 1.2, 1.8, 0.005);
                smokeLoc.getWorld().spawnParticle(Particle.DUST, smokeLoc, 20, 1.8, 1.2, 1.8, 0.01, cyanWaterDustFinal);
                smokeLoc.getWorld().spawnParticle(Particle.FALLING_WATER, smokeLoc, 20, 1.5, 1.0, 1.5, 0.02);

                // Bubble rings up the dome surface. Radius r = 3.2·cos u and height y = 3.2·sin u,
                // so for example u = π/6 gives r ≈ 2.77 and y = 1.6. Each ring has 8 points 45°
                // apart.
                for (double u = 0; u <= Math.PI / 2.0; u += Math.PI / 6.0) {
                    double r = radius * Math.cos(u);
                    double y = radius * Math.sin(u);
                    for (double a = 0; a < 360; a += 45.0) {
                        double rad = Math.toRadians(a);
                        double px = center.getX() + r * Math.cos(rad);
                        double pz = center.getZ() + r * Math.sin(rad);
                        Location pLoc = new Location(center.getWorld(), px, center.getY() + y, pz);
                        pLoc.getWorld().spawnParticle(Particle.BUBBLE_POP, pLoc, 1, 0, 0, 0, 0.0);
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ==========================================
    // --- ISO: DOUBLE TAP ---
    // ==========================================

    private void activateIsoDoubleTap(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("iso.doubletap-activated"));
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.2f, 1.6f);
        player.playSound(player.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 0.8f, 1.4f);

        // Absorption II na 15 sekund
        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 300, 1, false, false, true));
        // Fyzická odolnost
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 300, 0, false, false, true));

        Particle.DustOptions purpleDust = new Particle.DustOptions(Color.fromRGB(160, 32, 240), 1.4f);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The particle aura lasts only 150 ticks (7.5 s), half of the 15 s effects. It
                // stops sooner if the player logs off or dies.
                if (ticks >= 150 || !player.isOnline() || !isAlive(player)) {
                    cancel();
                    return;
                }

                Location loc = player.getLocation().add(0, 1.0, 0);
                loc.getWorld().spawnParticle(Particle.DUST, loc, 6, 0.4, 0.6, 0.4, 0.02, purpleDust);
                loc.getWorld().spawnParticle(Particle.PORTAL, loc, 3, 0.3, 0.5, 0.3, 0.05);
                // Counts server ticks at the 5-tick period, so 30 runs in total.
                ticks += 5;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    // ==========================================
    // --- ISO: CONTINGENCY ---
    // ==========================================

    private void activateIsoContingency(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("iso.contingency-cast"));
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.2f, 0.8f);
        player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_DIAMOND, 1.0f, 1.5f);

        final Vector direction = player.getLocation().getDirection().setY(0).normalize();
        // Rotating (x, z) by 90° to (-z, x) gives the horizontal perpendicular along which the
        // wall's width is laid out.
        final Vector sideVec = new Vector(-direction.getZ(), 0, direction.getX()).normalize();
        final Location startLoc = player.getLocation().add(direction.clone().multiply(1.5));

        Particle.DustOptions purpleWallDust = new Particle.DustOptions(Color.fromRGB(180, 40, 255), 1.6f);

        new BukkitRunnable() {
            int distance = 0;
            final int maxDistance = 22;
            Location currentCenter = startLoc.clone();

            @Override
            public void run() {
                // distance counts runs, one per tick. 22 steps of 0.8 move the wall 17.6 blocks
                // beyond its start 1.5 blocks ahead.
                if (distance >= maxDistance || arena.getGameState() != GameState.LIVE) {
                    currentCenter.getWorld().playSound(currentCenter, Sound.BLOCK_GLASS_BREAK, 0.8f, 1.8f);
                    cancel();
                    return;
                }

                currentCenter.add(direction.clone().multiply(0.8));

                // Rezon zvuku během pohybu
                if (distance % 5 == 0) {
                    currentCenter.getWorld().playSound(currentCenter, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.6f, 1.2f);
                }

                // The wall is 9 columns from -2 to 2 at 0.5 spacing and 5 rows at heights 0, 0.6,
                // 1.2, 1.8 and 2.4.
                for (double w = -2.0; w <= 2.0; w += 0.5) {
                    for (double h = 0.0; h <= 2.6; h += 0.6) {
                        Location particleLoc = currentCenter.clone().add(sideVec.clone().multiply(w)).add(0, h, 0);
                        particleLoc.getWorld().spawnParticle(Particle.DUST, particleLoc, 1, 0.05, 0.05, 0.05, 0, purpleWallDust);

                        if (Math.random() < 0.15) {
                            particleLoc.getWorld().spawnParticle(Particle.END_ROD, particleLoc, 1, 0, 0, 0, 0.01);
                        }
                    }
                }

                // Ničení cizích projektilů
                for (Entity entity : currentCenter.getWorld().getNearbyEntities(currentCenter, 2.5, 2.0, 2.5)) {
                    if (entity instanceof Projectile proj) {
                        // Projectiles with no shooter are destroyed as well. Only the caster's own
                        // projectiles pass through.
                        if (proj.getShooter() == null || !proj.getShooter().equals(player)) {
                            proj.getWorld().spawnParticle(Particle.CRIT, proj.getLocation(), 10, 0.1, 0.1, 0.1, 0.1);
                            proj.getWorld().playSound(proj.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.8f, 1.8f);
                            proj.remove();
                        }
                    }
                }

                // Lehká rána a odhození nepřátel
                for (Entity entity : currentCenter.getWorld().getNearbyEntities(currentCenter, 2.5, 2.0, 2.5)) {
                    // Players are checked every tick, so an enemy who stays inside the moving box
                    // is hit again on each tick.
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, player, target) && isAlive(target)) {
                            // Pushes the target along the wall's direction with a small lift,
                            // replacing its current velocity.
                            target.setVelocity(direction.clone().multiply(0.45).setY(0.1));
                            target.damage(2.0, player); // Reálně bere zdraví
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 1, false, false));
                            target.sendMessage(plugin.getLanguageManager().getMessage("iso.contingency-hit"));
                        }
                    }
                }
                distance++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ==========================================
    // --- JETT: CLOUDBURST ---
    // ==========================================

    private void activateJettCloudburst(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("jett.cloudburst-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.2f);

        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.WHITE_CONCRETE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                // At most 51 ticks of flight before the cloud is forced at the last recorded
                // position.
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 50) {
                    spawnJettCloud(lastLoc);
                    if (orb.isValid()) orb.remove();
                    cancel();
                    return;
                }
                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.CLOUD, lastLoc, 3, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void spawnJettCloud(Location loc) {
        loc.getWorld().playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 1.2f);

        new BukkitRunnable() {
            int duration = 0;
            @Override
            public void run() {
                // There is no game-state check here. The cloud always runs its full 140 ticks (7
                // s).
                if (duration >= 140) {
                    cancel();
                    return;
                }
                loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc.clone().add(0, 1.0, 0), 35, 1.8, 1.2, 1.8, 0.005);
                loc.getWorld().spawnParticle(Particle.CLOUD, loc.clone().add(0, 1.0, 0), 15, 1.5, 1.0, 1.5, 0.02);
                duration += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ==========================================
    // --- JETT: UPDRAFT ---
    // ==========================================

    private void activateJettUpdraft(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("jett.updraft-used"));
        player.playSound(player.getLocation(), Sound.ENTITY_BAT_TAKEOFF, 1.2f, 0.8f);
        player.playSound(player.getLocation(), Sound.ITEM_ELYTRA_FLYING, 1.0f, 1.5f);

        Vector currentVel = player.getVelocity();
        // Only the vertical speed is replaced, so horizontal momentum carries through the jump.
        player.setVelocity(new Vector(currentVel.getX(), 1.25, currentVel.getZ()));

        Location loc = player.getLocation();
        loc.getWorld().spawnParticle(Particle.CLOUD, loc, 30, 0.4, 0.1, 0.4, 0.1);
        loc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, loc.clone().add(0, 0.2, 0), 3, 0.2, 0.1, 0.2, 0.0);
    }

    // ==========================================
    // --- KAYO: FLASH/DRIVE ---
    // ==========================================

    private void activateKayoFlash(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("kayo.flash-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 0.8f);

        Snowball flash = player.launchProjectile(Snowball.class);
        flash.setItem(new ItemStack(Material.GLOWSTONE_DUST));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = flash.getLocation();

            @Override
            public void run() {
                // The flash pops after at most 26 ticks, even mid-air, or on any hit or landing.
                if (flash.isDead() || !flash.isValid() || flash.isOnGround() || ticks > 25) {
                    detonateKayoFlash(lastLoc, player, arena);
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

    private void detonateKayoFlash(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 1.5f);
        center.getWorld().spawnParticle(Particle.FLASH, center, 4, 0.3, 0.3, 0.3, 0.0, Color.WHITE);

        double radius = 14.0;

        // The search is a 14-block box each way. The near-range test below uses true distance
        // instead.
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof Player target) {
                if (isEnemy(arena, caster, target) && isAlive(target)) {
                    // Blinds a target who can see the caster, or anyone within 4 blocks of the
                    // blast whatever they can see.
                    if (target.hasLineOfSight(caster) || target.getLocation().distance(center) < 4.0) {
                        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1, false, false));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 70, 0, false, false));
                        target.sendMessage(plugin.getLanguageManager().getMessage("kayo.flash-blinded"));
                        target.playSound(target.getLocation(), Sound.ENTITY_BAT_DEATH, 0.8f, 1.8f);
                    }
                }
            }
        }
    }

    // ==========================================
    // --- KAYO: ZERO/POINT ---
    // ==========================================

    private void activateKayoZeroPoint(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("kayo.zeropoint-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1.0f, 0.6f);

        Arrow knife = player.launchProjectile(Arrow.class);
        knife.setCustomName("KAYO_ZEROPOINT");

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = knife.getLocation();

            @Override
            public void run() {
                // Whether the knife sticks, is removed or reaches 61 ticks, the pulse goes off at
                // the last position recorded in flight.
                if (knife.isDead() || !knife.isValid() || knife.isOnGround() || ticks > 60) {
                    deployZeroPointPulse(lastLoc, player, arena);
                    if (knife.isValid()) knife.remove();
                    cancel();
                    return;
                }
                lastLoc = knife.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.CRIT, lastLoc, 3, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

}
