package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.ArenaManager;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class AbilityListener implements Listener {

    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;
    /**
     * This map stores the last ability use per player, in milliseconds since the epoch.
     */
    public final Map<UUID, Long> abilityCooldowns = new HashMap<>();

    // --- CHAMBER (Headhunter) ---
    private void activateChamberPistol(Player player, Arena arena) {
        // Shots are throttled to one per 300 ms. With no entry yet, the first shot always fires.
        // Gatecrash writes to this same map, so a Yoru recall or tether timeout also blocks this
        // pistol for 300 ms.
        if (abilityCooldowns.containsKey(player.getUniqueId())) {
            long lastShot = abilityCooldowns.get(player.getUniqueId());
            if (System.currentTimeMillis() - lastShot < 300) return;
        }

        // Zvuk exploze a hromu (Tlumení)
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 2.0f);
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.4f, 1.2f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 0.8f, 1.0f);

        Vector direction = player.getEyeLocation().getDirection();
        Location eyeLoc = player.getEyeLocation();

        // Zjistíme, kde narazí kulka do zdi
        org.bukkit.util.RayTraceResult blockHit = player.getWorld().rayTraceBlocks(eyeLoc, direction, 50.0, FluidCollisionMode.NEVER);
        // The shot length stops at the first wall, so the tracer and the player search never pass
        // through blocks. A wall 12 blocks away gives a 12-block trace and 24 dust points at
        // 0.5-block spacing. With no wall, the range is 50.
        double maxDist = blockHit != null ? blockHit.getHitPosition().distance(eyeLoc.toVector()) : 50.0;

        // Vykreslíme žlutou čáru (DustOptions)
        for (double i = 0; i < maxDist; i += 0.5) {
            Location pLoc = eyeLoc.clone().add(direction.clone().multiply(i));
            player.getWorld().spawnParticle(Particle.DUST, pLoc, 1, 0, 0, 0, 0, new Particle.DustOptions(Color.YELLOW, 0.8f));
        }

        // Ray tracing pro hráče
        org.bukkit.util.RayTraceResult entityHit = player.getWorld().rayTraceEntities(eyeLoc, direction, maxDist, 0.3,
                entity -> {
                    if (!(entity instanceof Player target)) return false;
                    if (target.equals(player)) return false;
                    if (!arena.getPlayers().contains(target.getUniqueId())) return false;

                    // Teams are compared ignoring case. Only arena players on another team can be
                    // struck.
                    return !arena.getTeam(target).equalsIgnoreCase(arena.getTeam(player));
                });

        if (entityHit != null && entityHit.getHitEntity() instanceof Player target) {
            double yHit = entityHit.getHitPosition().getY();
            double targetY = target.getLocation().getY();
            double relativeHitY = yHit - targetY;

            // The hit height is measured from the target's feet, so 1.45 blocks and above counts
            // as the head. For example, a hit at y 65.6 on a target standing at y 64.0 gives 1.6,
            // which is a headshot. A hit at 64.9 gives 0.9, which is a body shot.
            boolean isHeadshot = relativeHitY >= 1.45;

            if (isHeadshot) {
                target.damage(30.0, player);
                player.sendMessage(plugin.getLanguageManager().getMessage("chamber.headshot"));
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 0.5f);
                // Efekt krve při headshotu
                target.getWorld().spawnParticle(Particle.BLOCK, entityHit.getHitPosition().toLocation(target.getWorld()), 30, 0.1, 0.1, 0.1, 0.05, Material.REDSTONE_BLOCK.createBlockData());
            } else {
                target.damage(8.0, player);
                player.sendMessage(plugin.getLanguageManager().getMessage("chamber.hit-bodyshot").replace("{damage}", "40"));
                // Efekt železa/krve při zásahu těla
                target.getWorld().spawnParticle(Particle.BLOCK, entityHit.getHitPosition().toLocation(target.getWorld()), 10, 0.1, 0.1, 0.1, 0.05, Material.IRON_BLOCK.createBlockData());
            }

            target.sendMessage(plugin.getLanguageManager().getMessage("chamber.hit-by-headhunter"));
        }

        float currentPitch = player.getLocation().getPitch();
        Location loc = player.getLocation();
        // In Minecraft a lower pitch looks further up, so this kicks the view 2 degrees upward as
        // recoil.
        loc.setPitch(currentPitch - 2.0f);
        player.teleport(loc);

        // The timestamp is taken after the shot, hit or miss.
        abilityCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
    }

    // --- BREACH (Fault Line) ---
    private void activateBreachFaultLine(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("breach.fault-line-cast"));
        player.playSound(player.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 1.0f, 0.5f);

        Vector direction = player.getLocation().getDirection().setY(0).normalize();
        Location startLoc = player.getLocation().clone().add(0, 0.2, 0);

        new BukkitRunnable() {
            int distance = 0;
            final int maxDistance = 25;

            @Override
            public void run() {
                // The line grows one block per tick and stops at 25 blocks, after 1.25 seconds.
                if (distance >= maxDistance || !player.isOnline()) {
                    cancel();
                    return;
                }

                Location currentLoc = startLoc.clone().add(direction.clone().multiply(distance));
                currentLoc.getWorld().spawnParticle(Particle.EXPLOSION, currentLoc, 2, 0.5, 0.2, 0.5, 0.05);
                currentLoc.getWorld().playSound(currentLoc, Sound.ENTITY_IRON_GOLEM_STEP, 1.0f, 0.5f);

                // The check repeats at every step. A target within 1.5 blocks of several steps is
                // hit again, and the 60-tick effects restart each time.
                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 1.5, 2, 1.5)) {
                    if (entity instanceof Player target && !target.equals(player) && arena.getPlayers().contains(target.getUniqueId()) && !arena.getTeam(target).equalsIgnoreCase(arena.getTeam(player))) {
                        // Amplifier 2 is Slowness III.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 2));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0));
                        target.playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 0.5f, 1.5f);
                    }
                }
                distance++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    // --- SKYE (Guiding Light) ---
    private void activateSkyeGuidingLight(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("skye.guiding-light"));
        player.playSound(player.getLocation(), Sound.ENTITY_BAT_TAKEOFF, 1.0f, 1.0f);

        Snowball bird = player.launchProjectile(Snowball.class);
        bird.setItem(new ItemStack(Material.LIME_DYE));

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The condition is ticks > 40, so the bird flies for 41 ticks, about 2 seconds.
                if (bird.isDead() || ticks > 40) { // 2 sekundy letu
                    if (!bird.isDead()) bird.remove();
                    // This runs both on timeout and when the bird dies from hitting something.
                    explodeSkyeBird(bird.getLocation(), player, arena);
                    cancel();
                    return;
                }
                // Particles in-flight
                bird.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, bird.getLocation(), 2, 0.1, 0.1, 0.1, 0.05);
                ticks++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    private void explodeSkyeBird(Location loc, Player owner, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.0f, 1.2f);
        loc.getWorld().spawnParticle(Particle.FLASH, loc, 1, org.bukkit.Color.WHITE);

        // The search area is a 15-block box around the burst, not a sphere.
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, 15, 15, 15)) {
            if (entity instanceof Player target && !target.equals(owner) && arena.getPlayers().contains(target.getUniqueId()) && isEnemy(arena, owner, target)) {

                // Kontrola zorného pole (Line of Sight)
                Vector dir = loc.toVector().subtract(target.getEyeLocation().toVector());
                org.bukkit.util.RayTraceResult ray = target.getWorld().rayTraceBlocks(target.getEyeLocation(), dir.normalize(), dir.length());

                // Blindness applies only if no block lies between the target's eyes and the burst.
                // A null result means the ray reached the burst point.
                if (ray == null || ray.getHitBlock() == null) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1));
                    target.sendMessage(plugin.getLanguageManager().getMessage("skye.blinded"));
                    owner.playSound(owner.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
                }
            }
        }
    }

    /**
     * Each player has at most one tether. Having an entry here makes the next Gatecrash a recall.
     */
    private final Map<UUID, ArmorStand> activeTethers = new HashMap<>();

    // --- YORU (Gatecrash) ---
    public void handleGatecrash(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();

        // Pokud už existuje spoj, aktivuj teleportaci domů
        if (activeTethers.containsKey(uuid)) {
            ArmorStand tether = activeTethers.remove(uuid);
            if (tether != null && tether.isValid()) {
                Location tpLoc = tether.getLocation();
                tether.remove();

                player.teleport(tpLoc);
                player.playSound(tpLoc, Sound.ITEM_CHORUS_FRUIT_TELEPORT, 1.0f, 1.2f);
                player.sendMessage(plugin.getLanguageManager().getMessage("yoru.teleported"));

                // Nastavíme cooldown po úspěšné teleportaci
                abilityCooldowns.put(uuid, System.currentTimeMillis());
            }
            return;
        }

        // --- BRZDA: Kontrola cooldownu před spuštěním nového spoje ---
        if (!isOffCooldown(player)) return;

        Location startLoc = player.getLocation();

        // Spawnutí neviditelné "duše" (ArmorStand)
        ArmorStand tether = (ArmorStand) startLoc.getWorld().spawnEntity(startLoc, EntityType.ARMOR_STAND);
        tether.setVisible(false);
        tether.setGravity(false);
        // A marker stand has no hitbox, so it never blocks players or projectiles.
        tether.setMarker(true);

        activeTethers.put(uuid, tether);
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 0.8f, 1.5f);

        // The tether moves 0.4 blocks every 2 ticks, which is 0.2 blocks per tick. The direction
        // is flattened, so it never climbs or sinks.
        Vector direction = player.getLocation().getDirection().setY(0).normalize().multiply(0.4);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Tick 200 is reached after 100 runs, which is 10 seconds. A tether can drift at
                // most 100 × 0.4 = 40 blocks.
                if (ticks >= 200 || !tether.isValid() || !activeTethers.containsKey(uuid)) {
                    // Když se teleport nevyužije, zahaj odpočet cooldownu
                    if (activeTethers.get(uuid) == tether) {
                        activeTethers.remove(uuid);
                        abilityCooldowns.put(uuid, System.currentTimeMillis());
                    }
                    tether.remove();
                    cancel();
                    return;
                }

                Location nextLoc = tether.getLocation().add(direction);
                // A solid block ahead stops movement but not the task. The tether waits at the
                // wall until it times out or is used.
                if (!nextLoc.getBlock().getType().isSolid()) {
                    tether.teleport(nextLoc);
                }

                nextLoc.getWorld().spawnParticle(Particle.PORTAL, tether.getLocation().clone().add(0, 0.5, 0), 4, 0.1, 0.2, 0.1, 0.05);
                ticks += 2;
            }
        }.runTaskTimer(this.plugin, 0L, 2L);
    }

    // --- CYPHER (Cyber Cage) ---
    private void activateCyberCage(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("cypher.cage-deployed"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.2f);
        Snowball cage = player.launchProjectile(Snowball.class);
        cage.setItem(new ItemStack(Material.GRAY_DYE));

        new BukkitRunnable() {
            @Override
            public void run() {
                // The cage opens where the snowball stopped, either on hitting something or on
                // resting on the ground.
                if (cage.isDead() || cage.isOnGround()) {
                    spawnCyberCage(cage.getLocation(), player, arena);
                    cage.remove();
                    cancel();
                    return;
                }
                cage.getWorld().spawnParticle(Particle.INSTANT_EFFECT, cage.getLocation(), 2, 0, 0, 0, 0.05);
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    private void spawnCyberCage(Location loc, Player owner, Arena arena) {
        loc.getWorld().playSound(loc, Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 1.8f);

        new BukkitRunnable() {
            int duration = 0;
            @Override
            public void run() {
                if (duration >= 140) { // 7 sekund
                    cancel();
                    return;
                }

                // Vykreslení stěny (válec)
                for (double y = 0; y <= 3; y += 0.6) {
                    // Thirty-degree steps place 12 points on each ring, 2.5 blocks from the
                    // centre.
                    for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 6) {
                        double x = Math.cos(angle) * 2.5;
                        double z = Math.sin(angle) * 2.5;
                        Location pLoc = loc.clone().add(x, y, z);
                        pLoc.getWorld().spawnParticle(Particle.SMOKE, pLoc, 1, 0, 0, 0, 0);
                    }
                }

                // Omezení nepřátel v kleci
                loc.getWorld().getNearbyEntities(loc, 2.5, 3, 2.5).forEach(e -> {
                    if (e instanceof Player target && isEnemy(arena, owner, target)) {
                        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0));
                    }
                });
                // The counter goes up by 5 per 5-tick run. It reaches 140 after 28 runs, which is
                // 7 seconds. The 40-tick blindness is reapplied every 5 ticks, so an enemy stays
                // blind while inside the cage.
                duration += 5;
            }
        }.runTaskTimer(this.plugin, 0L, 5L);
    }

    // --- REYNA (Leer) ---
    private void activateReynaLeer(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("reyna.leer-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.5f);

        // The eye appears 6 blocks ahead of the caster's eyes and stays fixed there.
        Location eyeLoc = player.getEyeLocation().add(player.getLocation().getDirection().multiply(6));
        ArmorStand eye = (ArmorStand) eyeLoc.getWorld().spawnEntity(eyeLoc, EntityType.ARMOR_STAND);
        eye.setVisible(false);
        eye.setGravity(false);
        eye.setMarker(true);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The counter goes up by 2 per 2-tick run, so the eye lasts 60 ticks, which is 3
                // seconds.
                if (ticks >= 60 || !eye.isValid()) {
                    eye.remove();
                    eyeLoc.getWorld().playSound(eyeLoc, Sound.ENTITY_ENDERMAN_DEATH, 0.8f, 1.5f);
                    cancel();
                    return;
                }

                eyeLoc.getWorld().spawnParticle(Particle.PORTAL, eyeLoc, 15, 0.3, 0.3, 0.3, 0.05);
                eyeLoc.getWorld().spawnParticle(Particle.WITCH, eyeLoc, 5, 0.2, 0.2, 0.2, 0.01);

                // Ticks only take even values, so this is true at 0, 10, 20, 30, 40 and 50. That
                // gives six sight checks over 3 seconds. The 40-tick effects outlast the 10-tick
                // gap, so a target who keeps looking stays blinded.
                if (ticks % 5 == 0) {
                    for (UUID targetId : arena.getPlayers()) {
                        Player target = Bukkit.getPlayer(targetId);
                        if (target != null && isAlive(target) && isEnemy(arena, player, target)) {
                            if (target.hasLineOfSight(eye)) {
                                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 1));
                                target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 40, 1));
                            }
                        }
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(this.plugin, 0L, 2L);
    }

    // --- MIKS (Waveform) ---
    private void activateMiksWaveform(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("miks.waveform-deployed"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.2f);
        org.bukkit.entity.Snowball smokePod = player.launchProjectile(org.bukkit.entity.Snowball.class);
        smokePod.setItem(new ItemStack(Material.CYAN_DYE));

        new BukkitRunnable() {
            @Override
            public void run() {
                if (smokePod.isDead() || smokePod.isOnGround()) {
                    spawnMiksSmoke(smokePod.getLocation());
                    smokePod.remove();
                    cancel();
                    return;
                }
                Particle.DustOptions trailDust = new Particle.DustOptions(Color.fromRGB(0, 220, 255), 1.0f);
                smokePod.getWorld().spawnParticle(Particle.DUST, smokePod.getLocation(), 3, 0.05, 0.05, 0.05, 0D, trailDust);
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    private void spawnMiksSmoke(Location loc) {
        // Sounds play at loc, the center of the smoke
        loc.getWorld().playSound(loc, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.5f, 0.8f);
        loc.getWorld().playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 1.0f, 0.6f);

        // Cyan dust particle effect
        Particle.DustOptions cyanDust = new Particle.DustOptions(Color.fromRGB(0, 210, 255), 1.8f);

        new BukkitRunnable() {
            int duration = 0;

            @Override
            public void run() {
                // One step per tick gives 300 ticks, which is 15 seconds. The glow and note bursts
                // fire every 10 ticks, 30 times in all. This smoke applies no effects to players.
                if (duration >= 300) { // 15 sekund
                    cancel();
                    return;
                }

                // 1. Large cozy campfire-smoke fill
                loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc.clone().add(0, 1, 0), 50, 2.5, 2.0, 2.5, 0.01);

                // 2. Spectral cyan smoke details
                loc.getWorld().spawnParticle(Particle.DUST, loc.clone().add(0, 1, 0), 20, 2.2, 1.8, 2.2, 0.01, cyanDust);

                if (duration % 10 == 0) {
                    loc.getWorld().spawnParticle(Particle.GLOW, loc.clone().add(0, 1, 0), 8, 2.0, 1.5, 2.0, 0.02);
                    loc.getWorld().spawnParticle(Particle.NOTE, loc.clone().add(0, 1.5, 0), 3, 1.8, 1.2, 1.8, 0.5);
                }

                duration++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    // =========================================================================
    // HARBOR (Storm Surge)
    // =========================================================================

    public void activateHarborStormSurge(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("harbor.stormsurge-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_FISHING_BOBBER_THROW, 1.0f, 0.8f);

        Snowball surge = player.launchProjectile(Snowball.class);
        // This tag is how onStormSurgeHit picks this snowball out of every projectile hit on the
        // server.
        surge.setMetadata("HarborStormSurge", new FixedMetadataValue(plugin, true));

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!surge.isValid() || surge.isDead()) {
                    cancel();
                    return;
                }
                Location loc = surge.getLocation();
                loc.getWorld().spawnParticle(Particle.FALLING_WATER, loc, 6, 0.1, 0.1, 0.1, 0.05);
                loc.getWorld().spawnParticle(Particle.DRIPPING_WATER, loc, 3, 0.05, 0.05, 0.05, 0.01);
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    @EventHandler
    public void onStormSurgeHit(org.bukkit.event.entity.ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Snowball surge)) return;
        if (!surge.hasMetadata("HarborStormSurge")) return;
        // The caster must be a player who is still in an arena when the snowball lands.
        if (!(surge.getShooter() instanceof Player caster)) return;

        Arena arena = arenaManager.getArenaByPlayer(caster);
        if (arena == null) return;

        // A block hit centres the swirl on top of that block, 1.1 above its base. An entity hit
        // uses the snowball's own position.
        Location center = event.getHitBlock() != null
                ? event.getHitBlock().getLocation().add(0.5, 1.1, 0.5)
                : surge.getLocation();

        center.getWorld().playSound(center, Sound.ITEM_BUCKET_EMPTY_FISH, 1.2f, 0.6f);
        center.getWorld().playSound(center, Sound.ENTITY_PLAYER_SPLASH, 1.0f, 0.5f);

        final double radius = 4.0;

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Twelve ticks at 2 per run gives 6 swirl frames, then the explosion. If the game
                // leaves LIVE, the explosion still fires at once.
                if (ticks >= 12 || arena.getGameState() != GameState.LIVE) {
                    triggerStormSurgeExplosion(caster, center, radius, arena);
                    cancel();
                    return;
                }

                // Radii 0.5, 1.3, 2.1, 2.9 and 3.7 give five points per frame. Each point's angle
                // also grows with ticks, so the points trace a spiral.
                for (double r = 0.5; r <= radius; r += 0.8) {
                    double angle = (ticks * 0.4) + r;
                    double x = Math.cos(angle) * r;
                    double z = Math.sin(angle) * r;
                    Location particleLoc = center.clone().add(x, 0.1, z);

                    center.getWorld().spawnParticle(Particle.FALLING_WATER, particleLoc, 1, 0, 0, 0, 0);
                    center.getWorld().spawnParticle(Particle.BUBBLE_POP, particleLoc, 1, 0.02, 0.02, 0.02, 0.01);
                }
                ticks += 2;
            }
        }.runTaskTimer(this.plugin, 0L, 2L);
    }

    private void triggerStormSurgeExplosion(Player caster, Location center, double radius, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.2f);
        center.getWorld().playSound(center, Sound.ENTITY_PLAYER_SPLASH_HIGH_SPEED, 1.5f, 0.6f);
        center.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, center, 1);
        center.getWorld().spawnParticle(Particle.FALLING_WATER, center, 150, radius/2, 0.5, radius/2, 0.2);

        // The search area is a box, 4 blocks out and 3 blocks up and down. Corners reach about 5.7
        // blocks horizontally.
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3, radius)) {
            if (entity instanceof Player victim) {
                if (!victim.equals(caster) && victim.getGameMode() != GameMode.SPECTATOR) {
                    if (arena.getPlayers().contains(victim.getUniqueId()) && isEnemy(arena, caster, victim)) {

                        // Nastavení doby trvání na 120 tiků (6 sekund)
                        int duration = 120;

                        // Amplifier 1 is Slowness II. The two false flags make the effect
                        // non-ambient and hide its particles.
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 1, false, false));
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 120, 0, false, false));
                        // Darkness lasts 160 ticks, outlasting the 120-tick blindness by 2
                        // seconds.
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 160, 0, false, false));

                        victim.playSound(victim.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.8f, 1.5f);
                        victim.sendMessage(plugin.getLanguageManager().getMessage("harbor.stormsurge-hit"));
                    }
                }
            }
        }
    }
}
