package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.ArenaManager;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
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
 * Handles agent abilities: area pulses, placed devices, projectiles and teleports.
 */
public class AbilityListener implements Listener {

    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;

    private void deployZeroPointPulse(final Location center, final Player caster, final Arena arena) {
        // The pulse itself goes off 20 ticks after this warning sound.
        center.getWorld().playSound(center, Sound.BLOCK_ANVIL_LAND, 0.8f, 1.8f);
        new BukkitRunnable() {
            @Override
            public void run() {
                center.getWorld().playSound(center, Sound.BLOCK_BEACON_DEACTIVATE, 1.5f, 0.7f);
                center.getWorld().spawnParticle(Particle.EXPLOSION, center, 2, 0.3, 0.3, 0.3, 0.0);
                center.getWorld().spawnParticle(Particle.ENCHANTED_HIT, center, 80, 3.0, 2.0, 3.0, 0.1);

                double suppressRadius = 8.0;
                boolean suppressedAny = false;
                // Box query, not a sphere: 8 blocks each way horizontally, 5 vertically, so
                // corners reach about 11.3 blocks flat.
                for (Entity e : center.getWorld().getNearbyEntities(center, suppressRadius, 5.0, suppressRadius)) {
                    if (e instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                        // Stored as an absolute wall-clock time in milliseconds, 8000 ms after the
                        // pulse.
                        UltimateListener.silencedUntil.put(target.getUniqueId(),
                                System.currentTimeMillis() + 8000L); // 8 seconds silence
                        target.sendMessage(plugin.getLanguageManager().getMessage("kayo.skills-disabled"));
                        target.playSound(target.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 0.5f);
                        target.getWorld().spawnParticle(Particle.ENCHANTED_HIT, target.getLocation().add(0, 1, 0), 25, 0.3, 0.5, 0.3, 0.02);
                        suppressedAny = true;
                    }
                }
                // The caster hears back only if at least one enemy was silenced.
                if (suppressedAny) {
                    caster.sendMessage(plugin.getLanguageManager().getMessage("kayo.zeropoint-suppressed"));
                    caster.playSound(caster.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
                }
            }
        }.runTaskLater(plugin, 20L);
    }

    /* -------------------------- KILLJOY -------------------------- */

    private void activateKilljoyAlarmbot(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("killjoy.alarmbot-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_COPPER_PLACE, 1.0f, 1.4f);
        
        Location center = player.getLocation();
        // Set up inside the spawn callback, so the stand enters the world already invisible,
        // markerless and weightless. The metadata key marks it as an alarmbot.
        ArmorStand bot = (ArmorStand) center.getWorld().spawn(center, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("KilljoyAlarmbot", new FixedMetadataValue(plugin, true));
        });

        double scanRadius = 5.0;
        
        new BukkitRunnable() {
            // Counts runs, not game ticks. The task runs every 2 ticks, so 600 runs is about 60
            // seconds and 10 runs is one second.
            int ticks = 0;
            @Override
            public void run() {
                if (!bot.isValid() || arena.getGameState() != GameState.LIVE || ticks > 600) { // 60 seconds expiration
                    if (bot.isValid()) bot.remove();
                    cancel(); return;
                }

                // Visible yellow pulse particle blinking
                if (ticks % 10 == 0) { // Pings every second
                    center.getWorld().spawnParticle(Particle.DUST, center.clone().add(0, 0.2, 0), 2, 0.1, 0.0, 0.1, 0.0,
                            new Particle.DustOptions(Color.fromRGB(255, 180, 0), 0.8f)); // Vibrant Yellow
                    center.getWorld().playSound(center, Sound.BLOCK_NOTE_BLOCK_BIT, 0.4f, 2.0f);
                }

                // Scan for enemies
                for (Entity e : center.getWorld().getNearbyEntities(center, scanRadius, 2.0, scanRadius)) {
                    if (e instanceof Player target && isEnemy(arena, player, target) && isAlive(target)) {
                        detonateAlarmbot(center, player, target, arena);
                        bot.remove();
                        cancel();
                        return;
                    }
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void detonateAlarmbot(Location loc, Player caster, Player victim, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.8f);
        loc.getWorld().playSound(loc, Sound.BLOCK_NOTE_BLOCK_PLING, 1.2f, 2.0f);
        loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 3, 0.2, 0.2, 0.2, 0.0);
        loc.getWorld().spawnParticle(Particle.DUST, loc, 30, 1.2, 0.5, 1.2, 0.0, new Particle.DustOptions(Color.fromRGB(255, 140, 0), 1.2f));
        
        double radius = 4.0;
        for (Entity e : loc.getWorld().getNearbyEntities(loc, radius, 2.5, radius)) {
            if (e instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                target.damage(4.0, caster);
                // 100 ticks is 5 seconds. Amplifier 2 is Slowness III and amplifier 1 is Mining
                // Fatigue II.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 100, 1, false, false));
                target.sendMessage(plugin.getLanguageManager().getMessage("killjoy.alarmbot-triggered"));
            }
        }
        // Sent even when nobody ends up inside the smaller 4-block blast box, since the trigger
        // scan reaches 5.
        caster.sendMessage(plugin.getLanguageManager().getMessage("killjoy.alarmbot-spotted"));
    }

    private void activateKilljoyTurret(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("killjoy.turret-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.8f, 1.6f);
        
        Location turretLoc = player.getLocation();
        // Same setup as the alarmbot, tagged with its own metadata key.
        ArmorStand turret = (ArmorStand) turretLoc.getWorld().spawn(turretLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("KilljoyTurret", new FixedMetadataValue(plugin, true));
        });

        double scanRadius = 12.0;
        
        new BukkitRunnable() {
            // Unlike the alarmbot, this counter advances by 2 per 2-tick run, so it counts game
            // ticks: 400 is 20 seconds.
            int ticks = 0;
            @Override
            public void run() {
                if (!turret.isValid() || arena.getGameState() != GameState.LIVE || ticks >= 400) { // 20 seconds duration
                    if (turret.isValid()) turret.remove();
                    cancel(); return;
                }

                turretLoc.getWorld().spawnParticle(Particle.CRIT, turretLoc.clone().add(0, 0.8, 0), 2, 0.1, 0.1, 0.1, 0.01);

                // Scan every 1.5 seconds (30 ticks)
                if (ticks % 30 == 0) {
                    Player target = null;
                    // Starting at the scan radius drops box corners further than 12 blocks away,
                    // so only the nearest enemy within 12 (measured to the feet) and with sight of
                    // the turret is chosen.
                    double closestDist = scanRadius;
                    for (Entity e : turretLoc.getWorld().getNearbyEntities(turretLoc, scanRadius, 5.0, scanRadius)) {
                        if (e instanceof Player enemy && isEnemy(arena, player, enemy) && isAlive(enemy)) {
                            if (enemy.hasLineOfSight(turret)) {
                                double dist = enemy.getLocation().distance(turretLoc);
                                if (dist < closestDist) {
                                    closestDist = dist;
                                    target = enemy;
                                }
                            }
                        }
                    }

                    if (target != null) {
                        fireTurretBurst(turretLoc.clone().add(0, 0.8, 0), target, player);
                    }
                }

                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void fireTurretBurst(Location start, Player target, Player owner) {
        // Aim is fixed once per burst. The three rounds land at 0, 2 and 4 ticks later, 1.5 each,
        // 4.5 in all. Each is skipped if the target has gone offline or died.
        Vector dir = target.getEyeLocation().toVector().subtract(start.toVector()).normalize();
        start.getWorld().playSound(start, Sound.BLOCK_DISPENSER_LAUNCH, 1.0f, 1.8f);

        // Fire 3 quick rounds with staggered delays
        for (int i = 0; i < 3; i++) {
            final int delay = i * 2;
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!target.isOnline() || !isAlive(target)) return;
                    // The particle is drawn half a block from the muzzle only; the damage does not
                    // depend on the path.
                    Location pLoc = start.clone().add(dir.clone().multiply(0.5));
                    pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 5, 0.1, 0.1, 0.1, 0.0, new Particle.DustOptions(Color.fromRGB(255, 200, 0), 1.0f));
                    target.damage(1.5, owner);
                    target.playSound(target.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.4f, 1.8f);
                }
            }.runTaskLater(plugin, delay);
        }
    }


    /* -------------------------- MIKS -------------------------- */

    private void activateMiksMPulse(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("miks.mpulse-cast"));
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.5f, 1.2f);
        player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.6f);

        // Flattened to horizontal, so the wave travels level whatever the pitch. The first run
        // steps before drawing, so the wave covers 1 to 13 blocks ahead: 13 runs, one per tick.
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        Location start = player.getEyeLocation();
        
        Particle.DustOptions cyanDust = new Particle.DustOptions(Color.fromRGB(0, 220, 255), 1.6f);

        new BukkitRunnable() {
            int distance = 0;
            Location current = start.clone();

            @Override
            public void run() {
                if (distance > 12 || arena.getGameState() != GameState.LIVE) {
                    cancel(); return;
                }
                
                current.add(dir.clone().multiply(1.0));
                current.getWorld().spawnParticle(Particle.NOTE, current, 6, 0.8, 0.5, 0.8, 0.5);
                current.getWorld().spawnParticle(Particle.GLOW, current, 8, 0.8, 0.5, 0.8, 0.02);
                current.getWorld().spawnParticle(Particle.DUST, current, 12, 0.8, 0.5, 0.8, 0.01, cyanDust);

                // Pushing soundwave damage
                for (Entity e : current.getWorld().getNearbyEntities(current, 2.2, 2.0, 2.2)) {
                    if (e instanceof Player target && isEnemy(arena, player, target) && isAlive(target)) {
                        target.damage(5.0, player);
                        target.setVelocity(dir.clone().multiply(0.8).setY(0.2));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 2, false, false));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 80, 0, false, false)); // ringing audio jitter
                        target.sendMessage(plugin.getLanguageManager().getMessage("miks.mpulse-hit"));
                        target.playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    }
                }
                distance++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void activateMiksHarmonize(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("miks.harmonize-activated"));
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.5f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_AMBIENT_WITH_ITEM, 1.2f, 1.5f);

        Location loc = player.getLocation();
        double radius = 6.0;
        // Looked up from the caster, not passed in. Match membership of each mate is checked
        // against this arena.
        Arena arena = arenaManager.getArenaByPlayer(player);

        // Ring particle effect
        Particle.DustOptions cyanDust = new Particle.DustOptions(Color.fromRGB(0, 210, 255), 1.2f);
        // 24 ring points, one every 15 degrees, 6 blocks out and 0.2 above the feet.
        for (double a = 0; a < 360; a += 15) {
            double rad = Math.toRadians(a);
            double px = loc.getX() + radius * Math.cos(rad);
            double pz = loc.getZ() + radius * Math.sin(rad);
            Location edge = new Location(loc.getWorld(), px, loc.getY() + 0.2, pz);
            edge.getWorld().spawnParticle(Particle.NOTE, edge, 1, 0.0, 0.0, 0.0, a / 360.0);
            edge.getWorld().spawnParticle(Particle.DUST, edge, 2, 0.1, 0.1, 0.1, 0.0, cyanDust);
        }

        for (Entity e : loc.getWorld().getNearbyEntities(loc, radius, 3.0, radius)) {
            // Buffs go to match players the caster does not count as enemies, within the 6/3/6
            // box.
            if (e instanceof Player mate && isInMatch(arena, mate) && isAlive(mate) && !isEnemy(arena, player, mate)) {
                // 120 ticks is 6 seconds at level I. The last flag keeps the effect icon visible.
                mate.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 120, 0, false, false, true));
                mate.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 120, 0, false, false, true));
                mate.sendMessage(plugin.getLanguageManager().getMessage("miks.harmonize-buff"));
                mate.playSound(mate.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8f, 1.8f);
            }
        }
    }

    /* -------------------------- NEON -------------------------- */

    private void activateNeonFastLine(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("neon.fastline-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.8f, 1.8f);

        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        // Create a perpendicular (side-step) vector
        Vector sideVec = new Vector(-dir.getZ(), 0, dir.getX()).normalize().multiply(1.8);
        Location startLeft = player.getLocation().add(sideVec);
        Location startRight = player.getLocation().subtract(sideVec);

        // Points are fixed at cast time; the walls stay where cast and do not follow the caster.
        List<Location> leftWall = new ArrayList<>();
        List<Location> rightWall = new ArrayList<>();

        for (int i = 0; i < 12; i++) {
            leftWall.add(startLeft.clone().add(dir.clone().multiply(i)));
            rightWall.add(startRight.clone().add(dir.clone().multiply(i)));
        }

        Particle.DustOptions blueDust = new Particle.DustOptions(Color.fromRGB(0, 191, 255), 1.5f);
        Particle.DustOptions yellowDust = new Particle.DustOptions(Color.fromRGB(255, 215, 0), 1.5f);

        new BukkitRunnable() {
            int ticks = 0;
            final int maxDuration = 120; // 6 seconds

            @Override
            public void run() {
                // ticks counts game ticks (plus 2 per 2-tick run), so 120 is 6 seconds.
                if (ticks >= maxDuration || arena.getGameState() != GameState.LIVE) {
                    cancel(); return;
                }

                // Draw the walls
                for (int i = 0; i < leftWall.size(); i++) {
                    Location lLoc = leftWall.get(i);
                    Location rLoc = rightWall.get(i);

                    // Four layers, at 0.2, 1.0, 1.8 and 2.6 above the wall points.
                    for (double y = 0.2; y <= 2.6; y += 0.8) {
                        Location pLeft = lLoc.clone().add(0, y, 0);
                        Location pRight = rLoc.clone().add(0, y, 0);

                        for (Location p : List.of(pLeft, pRight)) {
                            p.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, p, 1, 0.1, 0.3, 0.1, 0.005); // Dark loose smoke
                            p.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, p, 2, 0.1, 0.2, 0.1, 0.02); // Yellow electrical slips
                            p.getWorld().spawnParticle(Particle.DUST, p, 1, 0.1, 0.2, 0.1, 0.0, blueDust);
                        }
                    }

                    // Damage enemies touching the walls every 0.5 seconds
                    if (ticks % 10 == 0) {
                        // Each wall point's box reaches 1.2 to either side. With walls at ±1.8,
                        // only the band 0.6 to 3.0 from the centre line hurts, so a player within
                        // 0.6 of the middle is never hit. Points sit one block apart, so one
                        // player can be inside several boxes in the same pass.
                        for (Location p : List.of(lLoc, rLoc)) {
                            p.getWorld().getNearbyEntities(p, 1.2, 3.0, 1.2).forEach(e -> {
                                if (e instanceof Player target && isEnemy(arena, player, target) && isAlive(target)) {
                                    target.damage(2.0, player);
                                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, false, false));
                                    target.playSound(target.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.5f, 2.0f);
                                }
                            });
                        }
                    }
                }

                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void activateNeonRelayBolt(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("neon.relaybolt-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.4f);

        Snowball bolt = (Snowball) player.launchProjectile(Snowball.class);
        bolt.setItem(new ItemStack(Material.YELLOW_DYE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = bolt.getLocation();

            @Override
            public void run() {
                // The dead check runs before lastLoc is updated, so the blast happens at the last
                // recorded point, up to one tick of flight short. If the bolt ends before its
                // first update, that point is the launch position. The timeout also bursts mid-air
                // after 51 runs, about 2.5 seconds.
                if (bolt.isDead() || !bolt.isValid() || bolt.isOnGround() || ticks > 50) { // flight stops after 2.5s
                    explodeRelayBolt(lastLoc, player, arena);
                    if (bolt.isValid()) bolt.remove();
                    cancel(); return;
                }

                lastLoc = bolt.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, lastLoc, 5, 0.05, 0.05, 0.05, 0.02);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void explodeRelayBolt(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 1.8f);
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.6f);
        center.getWorld().spawnParticle(Particle.EXPLOSION, center, 3, 0.3, 0.3, 0.3, 0.0);
        center.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, center, 60, 2.0, 1.5, 2.0, 0.1);

        double radius = 4.5;
        for (Entity e : center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
            if (e instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                target.damage(4.0, caster);
                // Amplifier 3 is Slowness IV for 3.5 seconds, plus 4.5 seconds of nausea.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 70, 3, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 90, 0, false, false));
                target.sendMessage(plugin.getLanguageManager().getMessage("neon.relaybolt-hit"));
                target.playSound(target.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.8f, 1.5f);
            }
        }
    }

    /* -------------------------- OMEN -------------------------- */

    private void activateOmenShroudedStep(Player player) {
        RayTraceResult ray = player.getWorld().rayTraceBlocks(player.getEyeLocation(),
                player.getEyeLocation().getDirection(), 12.0);
        Location tpLoc;
        if (ray != null && ray.getHitBlock() != null) {
            // Lands in the air block in front of the struck face, centred on it and lifted 0.1.
            tpLoc = ray.getHitBlock().getRelative(ray.getHitBlockFace()).getLocation().add(0.5, 0.1, 0.5);
        } else {
            // With no block within 12, the target is 10 blocks along the view from eye height. The
            // player's feet go there, so this can be mid-air.
            tpLoc = player.getEyeLocation().add(player.getEyeLocation().getDirection().multiply(10));
        }
        // Copied because the computed location carries no view angles; this keeps the player
        // facing the same way after the teleport.
        tpLoc.setYaw(player.getLocation().getYaw());
        tpLoc.setPitch(player.getLocation().getPitch());

        player.sendMessage(plugin.getLanguageManager().getMessage("omen.shroudedstep-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_VEX_CHARGE, 1.0f, 0.5f);
        player.getWorld().spawnParticle(Particle.SQUID_INK, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.05);

        // Teleport with a delay so the ink dissolves out of the origin first
        new BukkitRunnable() {
            @Override
            public void run() {
                // The target was fixed at cast time. It is only used if the player is still online
                // and alive 16 ticks later.
                if (player.isOnline() && isAlive(player)) {
                    player.teleport(tpLoc);
                    player.playSound(tpLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.6f);
                    player.getWorld().spawnParticle(Particle.SQUID_INK, tpLoc.clone().add(0, 1, 0), 25, 0.3, 0.5, 0.3, 0.05);
                }
            }
        }.runTaskLater(plugin, 16L); // 0.8 seconds
    }

    private void activateOmenDarkCover(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("omen.darkcover-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 0.6f);

        Snowball orb = (Snowball) player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.BLACK_CONCRETE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                // Same pattern as the relay bolt: the smoke appears at the last recorded point, or
                // mid-air after 61 runs.
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 60) { // 3 seconds limit
                    spawnOmenDarkCoverSmoke(lastLoc);
                    if (orb.isValid()) orb.remove();
                    cancel(); return;
                }

                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.SQUID_INK, lastLoc, 4, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void spawnOmenDarkCoverSmoke(Location loc) {
        loc.getWorld().playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 0.5f);
        Particle.DustOptions darkDust = new Particle.DustOptions(Color.fromRGB(40, 20, 60), 1.6f); // extremely dark purple

        new BukkitRunnable() {
            // Counts game ticks (plus 2 per 2-tick run); 240 is 12 seconds.
            int duration = 0; // 12 seconds total (12s * 20 ticks = 240 ticks)

            @Override
            public void run() {
                if (duration >= 240) {
                    cancel(); return;
                }
                loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc.clone().add(0, 1.2, 0), 40, 2.0, 1.5, 2.0, 0.005); // thick wispy smoke
                loc.getWorld().spawnParticle(Particle.SQUID_INK, loc.clone().add(0, 1.2, 0), 20, 1.8, 1.2, 1.8, 0.01);
                loc.getWorld().spawnParticle(Particle.DUST, loc.clone().add(0, 1.2, 0), 15, 1.8, 1.2, 1.8, 0.01, darkDust);
                duration += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

}
