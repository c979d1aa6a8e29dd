package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;

import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class AbilityListener implements Listener {

    private final HrdaValorant plugin;
    /**
     * The key is the player, and the value is the time in milliseconds at which the cooldown
     * began.
     */
    public final java.util.Map<UUID, Long> abilityCooldowns = new java.util.HashMap<>();

    private void deployTejoDeliveryZone(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.0f);
        center.getWorld().playSound(center, org.bukkit.Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 0.7f);
        center.getWorld().spawnParticle(org.bukkit.Particle.EXPLOSION_EMITTER, center, 1);
        center.getWorld().spawnParticle(org.bukkit.Particle.EXPLOSION, center, 4, 0.5, 0.5, 0.5, 0);

        // Draw a radius of explosive damage
        double radius = 4.5;
        Particle.DustOptions orangeDust = new Particle.DustOptions(Color.fromRGB(255, 140, 0), 1.6f);
        // 18 ring points, one every 20 degrees.
        for (double a = 0; a < 360; a += 20) {
            double rad = Math.toRadians(a);
            double px = center.getX() + radius * Math.cos(rad);
            double pz = center.getZ() + radius * Math.sin(rad);
            Location edge =
                    new Location(center.getWorld(), px, center.getY() + 0.1, pz);
            edge.getWorld()
                    .spawnParticle(
                            org.bukkit.Particle.DUST,
                            edge,
                            2,
                            0.1,
                            0.1,
                            0.1,
                            0.0,
                            orangeDust);
        }

        // getNearbyEntities takes a box, so the hit area is a 9 × 9 square whose corners reach
        // about 6.4 blocks (4.5 × √2), beyond the ring drawn above. Vertical reach is 3 blocks
        // each way.
        for (org.bukkit.entity.Entity entity :
                center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
            if (entity instanceof Player target) {
                if (isInMatch(arena, target)
                        && isAlive(target)
                        && isEnemy(arena, caster, target)) {
                    target.damage(8.0, caster);
                    // Amplifier 2 is Slowness III. 60 ticks is 3 seconds, and the nausea lasts 4.
                    target.addPotionEffect(
                            new PotionEffect(PotionEffectType.SLOWNESS, 60, 2, false, false));
                    target.addPotionEffect(
                            new PotionEffect(PotionEffectType.NAUSEA, 80, 0, false, false));
                    target.sendMessage(plugin.getLanguageManager().getMessage("tejo.delivery-hit"));
                    target.playSound(
                            target.getLocation(), org.bukkit.Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 0.8f, 1.5f);
                }
            }
        }
    }

    // --- VETO ABILITIES ---
    private final java.util.Map<UUID, org.bukkit.entity.ArmorStand> vetoCrosscuts =
            new java.util.HashMap<>();

    /**
     * Toggles Veto's crosscut. The first use drops an anchor that slides forward, and the next use
     * teleports the player to it.
     */
    public void handleVetoCrosscut(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();
        // A use while an anchor exists is the teleport, otherwise the use deploys. The entry is
        // removed even when the anchor is no longer valid, in which case this use only clears it
        // and starts no cooldown.
        if (vetoCrosscuts.containsKey(uuid)) {
            // Teleport to anchor
            org.bukkit.entity.ArmorStand anchor = vetoCrosscuts.remove(uuid);
            if (anchor != null && anchor.isValid()) {
                Location tpLoc = anchor.getLocation();
                anchor.remove();
                player.teleport(tpLoc);
                player.playSound(tpLoc, org.bukkit.Sound.ITEM_TRIDENT_RIPTIDE_1, 1.0f, 1.2f);
                player.playSound(tpLoc, org.bukkit.Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
                tpLoc.getWorld()
                        .spawnParticle(
                                org.bukkit.Particle.DUST,
                                tpLoc.clone().add(0, 1, 0),
                                25,
                                0.3,
                                0.5,
                                0.3,
                                0.1,
                                new Particle.DustOptions(Color.fromRGB(220, 20, 40), 1.5f));
                tpLoc.getWorld()
                        .spawnParticle(
                                org.bukkit.Particle.SWEEP_ATTACK,
                                tpLoc.clone().add(0, 1, 0),
                                3,
                                0.2,
                                0.2,
                                0.2,
                                0);
                player.sendMessage(
                        plugin.getLanguageManager().getMessage("veto.crosscut-teleported"));
                // The cooldown starts on the teleport or when the anchor expires, not on deploy,
                // so a player can recall an anchor that is already out.
                abilityCooldowns.put(uuid, System.currentTimeMillis());
            }
        } else if (isOffCooldown(player)) {
            // Deploy anchor
            Location startLoc = player.getLocation();
            org.bukkit.entity.ArmorStand anchor =
                    startLoc.getWorld()
                            .spawn(
                                    startLoc,
                                    org.bukkit.entity.ArmorStand.class,
                                    stand -> {
                                        stand.setInvisible(true);
                                        stand.setMarker(true);
                                        stand.setGravity(false);
                                        stand
                                                .setMetadata(
                                                        "VetoCrosscutAnchor",
                                                        new org.bukkit.metadata.FixedMetadataValue(
                                                                plugin, true));
                                    });
            vetoCrosscuts.put(uuid, anchor);
            player.sendMessage(plugin.getLanguageManager().getMessage("veto.crosscut-deployed"));
            player.playSound(player.getLocation(), org.bukkit.Sound.ITEM_TRIDENT_THROW, 1.0f, 0.8f);

            // Move anchor forward 10 seconds
            org.bukkit.util.Vector direction =
                    player.getLocation().getDirection().setY(0).normalize().multiply(0.45);
            Particle.DustOptions redDust =
                    new Particle.DustOptions(Color.fromRGB(220, 20, 40), 1.3f);

            new org.bukkit.scheduler.BukkitRunnable() {
                int ticks = 0;

                @Override
                public void run() {
                    // ticks rises by 2 per 2-tick run, so 200 means 10 seconds (100 runs). The
                    // anchor travels at most 100 × 0.45 = 45 blocks.
                    if (ticks >= 200
                            || !anchor.isValid()
                            || !vetoCrosscuts.containsKey(uuid)) {
                        // Only the run that still owns the map entry clears it and starts the
                        // cooldown. After a teleport the entry is already gone and the cooldown
                        // already set, so the expiring run must not overwrite either.
                        if (vetoCrosscuts.get(uuid) == anchor) {
                            vetoCrosscuts.remove(uuid);
                            abilityCooldowns.put(uuid, System.currentTimeMillis());
                        }
                        if (anchor.isValid()) anchor.remove();
                        cancel();
                        return;
                    }

                    Location nextLoc = anchor.getLocation().add(direction);
                    // A solid block ahead halts the anchor where it is rather than ending the
                    // ability. It waits there until the time limit or a teleport.
                    if (!nextLoc.getBlock().getType().isSolid()) {
                        anchor.teleport(nextLoc);
                    }

                    Location particleLoc = anchor.getLocation().clone().add(0, 0.5, 0);
                    particleLoc.getWorld()
                            .spawnParticle(
                                    org.bukkit.Particle.DUST,
                                    particleLoc,
                                    4,
                                    0.1,
                                    0.2,
                                    0.1,
                                    0.0,
                                    redDust);
                    // With ticks stepping by 2, this is every second run, which is every 4 server
                    // ticks.
                    if (ticks % 4 == 0) {
                        particleLoc.getWorld()
                                .spawnParticle(
                                        org.bukkit.Particle.SWEEP_ATTACK,
                                        particleLoc,
                                        1,
                                        0,
                                        0,
                                        0,
                                        0);
                    }
                    ticks += 2;
                }
            }.runTaskTimer(plugin, 0L, 2L);
        }
    }

    private void activateVetoInterceptor(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("veto.interceptor-cast"));
        player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_BEACON_POWER_SELECT, 1.2f, 1.5f);
        player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_ANVIL_LAND, 0.6f, 1.8f);

        Particle.DustOptions shieldDust = new Particle.DustOptions(Color.fromRGB(200, 30, 30), 1.2f);

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 120; // 6 seconds

            @Override
            public void run() {
                // Stops early when the caster leaves, dies or the round is no longer live.
                // Otherwise it lasts 60 runs at 2-tick spacing, which is 6 seconds.
                if (ticks >= maxTicks || !player.isOnline() || !isAlive(player) || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                Location center = player.getLocation().add(0, 1, 0);
                
                // Draw a slowly rotating shield around Veto
                for (double a = 0; a < 360; a += 45) {
                    // ticks * 8 turns the ring 16 degrees per run. There are 8 points, one every
                    // 45 degrees.
                    double rad = Math.toRadians(a + (ticks * 8));
                    double px = center.getX() + 2.2 * Math.cos(rad);
                    double pz = center.getZ() + 2.2 * Math.sin(rad);
                    Location pLoc = new Location(center.getWorld(), px, center.getY(), pz);
                    pLoc.getWorld().spawnParticle(org.bukkit.Particle.DUST, pLoc, 1, 0, 0, 0, 0, shieldDust);
                    pLoc.getWorld().spawnParticle(org.bukkit.Particle.ELECTRIC_SPARK, pLoc, 1, 0, 0, 0, 0.01);
                }

                // Detect projectiles colliding with shield bubble
                for (org.bukkit.entity.Entity entity : center.getWorld().getNearbyEntities(center, 2.5, 2.5, 2.5)) {
                    if (entity instanceof org.bukkit.entity.Projectile proj) {
                        // Any projectile without a shooter, or from anyone but the caster, is
                        // destroyed, including ones fired by teammates. The caster's own shots
                        // pass through.
                        if (proj.getShooter() == null || !proj.getShooter().equals(player)) {
                            proj.getWorld().spawnParticle(org.bukkit.Particle.CRIT, proj.getLocation(), 10, 0.1, 0.1, 0.1, 0.1);
                            proj.getWorld().playSound(proj.getLocation(), org.bukkit.Sound.BLOCK_SHULKER_BOX_CLOSE, 0.8f, 1.8f);
                            proj.remove();
                        }
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // --- VIPER ABILITIES ---
    private void activateViperSnakeBite(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("viper.snakebite-cast"));
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_SNOWBALL_THROW, 1.0f, 0.8f);

        org.bukkit.entity.Snowball acid = player.launchProjectile(org.bukkit.entity.Snowball.class);
        acid.setItem(new ItemStack(Material.LIME_DYE));

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;
            // The pool uses the last position seen while the projectile was still live. If the
            // flight ends on the first run, the pool forms where the projectile was launched.
            Location lastLoc = acid.getLocation();

            @Override
            public void run() {
                // Runs every tick, so ticks > 50 allows at most 51 runs, about 2.5 seconds of
                // flight, before the pool forms wherever the projectile is, even in mid-air.
                if (acid.isDead() || !acid.isValid() || acid.isOnGround() || ticks > 50) {
                    deployViperAcidPool(lastLoc, player, arena);
                    if (acid.isValid()) acid.remove();
                    cancel();
                    return;
                }

                lastLoc = acid.getLocation();
                lastLoc.getWorld()
                        .spawnParticle(
                                org.bukkit.Particle.HAPPY_VILLAGER,
                                lastLoc,
                                2,
                                0.05,
                                0.05,
                                0.05,
                                0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void deployViperAcidPool(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, org.bukkit.Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 0.8f);
        center.getWorld().playSound(center, org.bukkit.Sound.ENTITY_SLIME_SQUISH, 1.0f, 1.2f);

        // Draw neon pool radius (radius: 3.5 blocks)
        double radius = 3.5;
        int duration = 120; // 6 seconds
        Particle.DustOptions limeDust = new Particle.DustOptions(Color.fromRGB(120, 255, 0), 1.5f);

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // duration counts server ticks because ticks steps by 2 every 2-tick run. 120
                // means 60 runs, which is 6 seconds.
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                // Draw neon green pool base
                center.getWorld()
                        .spawnParticle(
                                org.bukkit.Particle.DUST,
                                center.clone().add(0, 0.1, 0),
                                20,
                                radius / 2,
                                0.1,
                                radius / 2,
                                0.01,
                                limeDust);
                center.getWorld()
                        .spawnParticle(
                                org.bukkit.Particle.ITEM_SLIME,
                                center.clone().add(0, 0.1, 0),
                                5,
                                radius / 2,
                                0.1,
                                radius / 2,
                                0.01);

                // Apply slowness & light bio damage every 0.5 seconds (10 ticks)
                if (ticks % 10 == 0) {
                    // Because ticks steps by 2, the pulse test only works while the step divides
                    // 10. Pulses land every 5 runs, 12 per pool, for up to 12 × 2.0 = 24 damage.
                    // The 30-tick slowness outlasts the 10-tick gap, so it stays on while the
                    // target is inside.
                    for (org.bukkit.entity.Entity entity :
                            center.getWorld().getNearbyEntities(center, radius, 2.0, radius)) {
                        if (entity instanceof Player target) {
                            if (isEnemy(arena, caster, target) && isAlive(target)) {
                                target.damage(2.0, caster);
                                target.addPotionEffect(
                                        new PotionEffect(
                                                PotionEffectType.SLOWNESS,
                                                30,
                                                0,
                                                false,
                                                false));
                                target.sendMessage(
                                        plugin.getLanguageManager()
                                                .getMessage("viper.snakebite-hit"));
                            }
                        }
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void activateViperToxicScreen(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("viper.toxicscreen-cast"));
        player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 0.5f);

        // Wall starts 1.5 blocks ahead and runs 15 blocks along the looking direction
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        Location start = player.getLocation().add(dir.clone().multiply(1.5));

        java.util.List<Location> wallPoints = new java.util.ArrayList<>();
        // Points are 1 block apart, so the wall reaches from 1.5 to 15.5 blocks ahead.
        for (int i = 0; i < 15; i++) {
            wallPoints.add(start.clone().add(dir.clone().multiply(i)));
        }

        Particle.DustOptions greenDust = new Particle.DustOptions(Color.fromRGB(50, 205, 50), 1.6f);

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;
            final int maxDuration = 320; // 16 seconds

            @Override
            public void run() {
                // 320 means 160 runs of 2 ticks, which is 16 seconds. The wall also ends when the
                // round leaves LIVE.
                if (ticks >= maxDuration || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                // Draw vertical clouds of smoke and poison particles
                for (Location loc : wallPoints) {
                    // Heights are 0.2, 1.0, 1.8 and 2.6. The next step, 3.4, is past 2.8, so each
                    // point gets four layers.
                    for (double y = 0.2; y <= 2.8; y += 0.8) {
                        Location pLoc = loc.clone().add(0, y, 0);
                        pLoc.getWorld().spawnParticle(org.bukkit.Particle.CAMPFIRE_COSY_SMOKE, pLoc, 1, 0.2, 0.3, 0.2, 0.005);
                        pLoc.getWorld().spawnParticle(org.bukkit.Particle.DUST, pLoc, 2, 0.2, 0.3, 0.2, 0.01, greenDust);
                        pLoc.getWorld().spawnParticle(org.bukkit.Particle.SNEEZE, pLoc, 1, 0.2, 0.3, 0.2, 0.01);
                    }

                    // Apply poison and slowness to enemies caught inside
                    if (ticks % 10 == 0) {
                        // The boxes around neighbouring points overlap (1.2 half-width, 1-block
                        // spacing), so one player can be caught by two points in the same pulse.
                        // The effects just refresh.
                        loc.getWorld().getNearbyEntities(loc, 1.2, 3.0, 1.2).forEach(entity -> {
                            if (entity instanceof Player target) {
                                if (isEnemy(arena, player, target) && isAlive(target)) {
                                    // 40-tick effects renewed every 10 ticks stay on while the
                                    // player is in the wall and fade 2 seconds after leaving.
                                    target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 40, 0, false, false));
                                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 0, false, false));
                                }
                            }
                        });
                    }
                }

                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // --- VYSE ABILITIES ---
    private void activateVyseRazovine(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("vyse.razovine-cast"));
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_SNOWBALL_THROW, 1.0f, 0.8f);

        org.bukkit.entity.Snowball vine = player.launchProjectile(org.bukkit.entity.Snowball.class);
        vine.setItem(new ItemStack(Material.MOSS_BLOCK));

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = vine.getLocation();

            @Override
            public void run() {
                // Same flight limit as the snake bite, about 51 ticks, before the zone forms where
                // the vine was last seen.
                if (vine.isDead() || !vine.isValid() || vine.isOnGround() || ticks > 50) {
                    deployVyseRazovineZone(lastLoc, player, arena);
                    if (vine.isValid()) vine.remove();
                    cancel();
                    return;
                }

                lastLoc = vine.getLocation();
                lastLoc.getWorld().spawnParticle(org.bukkit.Particle.CRIT, lastLoc, 3, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void deployVyseRazovineZone(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, org.bukkit.Sound.BLOCK_GRASS_BREAK, 1.2f, 0.6f);
        center.getWorld().playSound(center, org.bukkit.Sound.ENTITY_PLAYER_HURT_SWEET_BERRY_BUSH, 1.0f, 1.0f);

        // Draw growing spiky vines radius (radius: 4 blocks)
        double radius = 4.0;
        int duration = 120; // 6 seconds
        Particle.DustOptions vineDust = new Particle.DustOptions(Color.fromRGB(80, 120, 40), 1.4f);

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                // Draw sprawling vines
                center.getWorld()
                        .spawnParticle(
                                org.bukkit.Particle.DUST,
                                center.clone().add(0, 0.1, 0),
                                15,
                                radius / 2,
                                0.1,
                                radius / 2,
                                0.01,
                                vineDust);
                center.getWorld()
                        .spawnParticle(
                                org.bukkit.Particle.CRIT,
                                center.clone().add(0, 0.1, 0),
                                4,
                                radius / 2,
                                0.1,
                                radius / 2,
                                0.01);

                // Apply light bleeding damage and slowness
                if (ticks % 10 == 0) {
                    for (org.bukkit.entity.Entity entity :
                            center.getWorld().getNearbyEntities(center, radius, 2.0, radius)) {
                        if (entity instanceof Player target) {
                            if (isEnemy(arena, caster, target) && isAlive(target)) {
                                // Same pulse timing as the acid pool: 12 pulses of 2.5, for up to
                                // 30 damage, with Slowness III renewed on each pulse.
                                target.damage(2.5, caster);
                                target.addPotionEffect(
                                        new PotionEffect(
                                                PotionEffectType.SLOWNESS,
                                                30,
                                                2,
                                                false,
                                                false));
                                target.sendMessage(
                                        plugin.getLanguageManager().getMessage("vyse.razovine-hit"));
                            }
                        }
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void activateVyseShear(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("vyse.shear-placed"));
        player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_ANVIL_PLACE, 0.8f, 1.4f);

        Location center = player.getLocation();
        org.bukkit.entity.ArmorStand trap =
                center.getWorld()
                        .spawn(
                                center,
                                org.bukkit.entity.ArmorStand.class,
                                stand -> {
                                    stand.setInvisible(true);
                                    stand.setMarker(true);
                                    stand.setGravity(false);
                                    stand.setMetadata(
                                            "VyseShear",
                                            new org.bukkit.metadata.FixedMetadataValue(
                                                    plugin, true));
                                });

        // Check proximity trigger for enemies
        double triggerRadius = 3.0;
        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // ticks goes up once per 2-tick run, so the 600 limit keeps an untriggered trap
                // for about 1200 ticks, roughly 60 seconds.
                if (!trap.isValid() || arena.getGameState() != GameState.LIVE || ticks > 600) {
                    if (trap.isValid()) trap.remove();
                    cancel();
                    return;
                }

                // Scan for enemies
                for (org.bukkit.entity.Entity entity :
                        center.getWorld().getNearbyEntities(center, triggerRadius, 2.0, triggerRadius)) {
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, player, target) && isAlive(target)) {
                            // Fires on the first enemy found and returns, so a trap triggers once
                            // and ignores any further players in range.
                            triggerVyseShearWall(center, target, player);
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

    private void triggerVyseShearWall(Location center, Player target, Player owner) {
        center.getWorld().playSound(center, org.bukkit.Sound.BLOCK_ANVIL_LAND, 1.2f, 0.8f);
        center.getWorld().playSound(center, org.bukkit.Sound.BLOCK_IRON_DOOR_CLOSE, 1.0f, 0.6f);

        // Create a 3x3 wall of gray stained glass behind the target
        Vector look = target.getLocation().getDirection().setY(0).normalize();
        // Side must be taken before look is scaled on the next line, since multiply changes look
        // in place. It is look turned 90 degrees in the horizontal plane and gives the wall its
        // width axis.
        Vector side = new Vector(-look.getZ(), 0, look.getX()).normalize();

        // Steps back 1.5 blocks against the way the target faces, so the wall forms behind them,
        // not in front.
        Location wallCenter = target.getLocation().subtract(look.multiply(1.5));
        java.util.List<org.bukkit.block.Block> wallBlocks = new java.util.ArrayList<>();
        java.util.Map<org.bukkit.block.Block, Material> originalBlocks = new java.util.HashMap<>();

        // Place blocks perpendicular, only where there is air or light
        for (int w = -1; w <= 1; w++) {
            for (int h = 0; h < 3; h++) {
                org.bukkit.block.Block b =
                        wallCenter
                                .clone()
                                .add(side.clone().multiply(w))
                                .add(0, h, 0)
                                .getBlock();
                // Only air or light blocks are replaced, so any other block stays as it is and
                // leaves a gap in the wall. The old type is stored so removal puts light blocks
                // back.
                if (b.getType() == Material.AIR || b.getType() == Material.LIGHT) {
                    originalBlocks.put(b, b.getType());
                    b.setType(Material.GRAY_STAINED_GLASS);
                    wallBlocks.add(b);
                }
            }
        }

        target.sendMessage(plugin.getLanguageManager().getMessage("vyse.shear-triggered"));
        owner.sendMessage(plugin.getLanguageManager().getMessage("vyse.shear-trapped"));

        // Remove blocks after 4 seconds
        new org.bukkit.scheduler.BukkitRunnable() {
            @Override
            public void run() {
                for (org.bukkit.block.Block b : wallBlocks) {
                    // A block is reverted only if it is still the glass placed here. If something
                    // else changed it in the meantime, it is left as is.
                    if (b.getType() == Material.GRAY_STAINED_GLASS) {
                        b.setType(originalBlocks.getOrDefault(b, Material.AIR));
                        b.getWorld()
                                .spawnParticle(
                                        org.bukkit.Particle.BLOCK,
                                        b.getLocation().add(0.5, 0.5, 0.5),
                                        8,
                                        0.2,
                                        0.2,
                                        0.2,
                                        Material.GRAY_STAINED_GLASS.createBlockData());
                    }
                }
                // The sound needs a block to play at. When every spot was obstructed, no glass
                // went up and nothing plays.
                if (!wallBlocks.isEmpty()) {
                    wallBlocks
                            .get(0)
                            .getWorld()
                            .playSound(
                                    wallBlocks.get(0).getLocation(),
                                    org.bukkit.Sound.BLOCK_GLASS_BREAK,
                                    1.0f,
                                    1.0f);
                }
            }
        }.runTaskLater(plugin, 80L);
    }

    // --- YORU ABILITIES ---
    private void activateYoruFakeout(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("yoru.fakeout-cast"));
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.6f);

        // 0.35 blocks per tick, kept horizontal.
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize().multiply(0.35); // slow decoy walk speed

        Location current = player.getLocation();
        org.bukkit.entity.ArmorStand decoy =
                current.getWorld()
                        .spawn(
                                current,
                                org.bukkit.entity.ArmorStand.class,
                                stand -> {
                                    stand.setInvisible(true);
                                    stand.setMarker(true);
                                    stand.setGravity(false);
                                    stand.setMetadata(
                                            "YoruFakeout",
                                            new org.bukkit.metadata.FixedMetadataValue(
                                                    plugin, true));
                                });

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // This runs every tick and ticks counts runs, so the decoy lives at most 81 ticks
                // (about 4 seconds) and walks up to about 28 blocks at 0.35 per tick.
                if (!decoy.isValid() || ticks > 80 || arena.getGameState() != GameState.LIVE) {
                    if (decoy.isValid()) decoy.remove();
                    cancel();
                    return;
                }

                Location loc = decoy.getLocation();
                // The solid check runs on the position before the step, so the decoy can step into
                // a block and is only removed on the following tick.
                if (loc.getBlock().getType().isSolid()) {
                    decoy.remove();
                    cancel();
                    return;
                }

                // Move decoy forward
                decoy.teleport(loc.add(dir));
                if (ticks % 8 == 0) {
                    loc.getWorld().playSound(loc, org.bukkit.Sound.BLOCK_STONE_STEP, 0.8f, 1.0f);
                }

                // Trail particles
                loc
                        .getWorld()
                        .spawnParticle(
                                org.bukkit.Particle.PORTAL,
                                loc.clone().add(0, 1, 0),
                                3,
                                0.1,
                                0.2,
                                0.1,
                                0.02);

                // Enemies near the decoy detonate the Fakeout Flash
                for (org.bukkit.entity.Entity entity :
                        loc.getWorld().getNearbyEntities(loc, 1.5, 2.0, 1.5)) {
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, player, target) && isAlive(target)) {
                            detonateFakeoutFlash(loc, player, arena);
                            decoy.remove();
                            cancel();
                            return;
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

}
