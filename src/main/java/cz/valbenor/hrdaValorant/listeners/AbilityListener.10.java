package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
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
import org.bukkit.util.Vector;

/**
 * Handles the casting and effects of player abilities in a match.
 */
public class AbilityListener implements Listener {

    /**
     * Owner of every task and metadata value created here, and the source of all player messages.
     */
    private final HrdaValorant plugin;

    // ═══════════════════════════════════════════════════════════════
    // PHOENIX
    // ═══════════════════════════════════════════════════════════════

    /**
     * Hot Hands (Q): Throws a fire projectile that bursts on impact,
     * leaving a molotov field that heals Phoenix and burns enemies.
     */
    private void activatePhoenixHotHands(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("phoenix.hothands-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 1f);

        // Throw a fire projectile (Snowball with a visual)
        Snowball fire = player.launchProjectile(Snowball.class);
        fire.setItem(new ItemStack(Material.FIRE_CHARGE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = fire.getLocation();

            @Override
            public void run() {
                // lastLoc is updated only after this check, so the effect lands at the last
                // position recorded while the snowball was still flying. If the snowball is gone
                // on the first run, that is the launch point. ticks > 50 forces a burst after 51
                // ticks even in mid-air.
                if (fire.isDead() || !fire.isValid() || fire.isOnGround() || ticks > 50) {
                    // Impact — spawn the molly field
                    spawnPhoenixMolly(lastLoc, player, arena);
                    // Only a snowball still in the world, which has timed out or come to rest, is
                    // removed here.
                    if (fire.isValid()) fire.remove();
                    cancel();
                    return;
                }
                lastLoc = fire.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.FLAME, lastLoc, 3, 0.05, 0.05, 0.05, 0.02);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void spawnPhoenixMolly(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ITEM_FLINTANDSTEEL_USE, 1.2f, 1f);
        center.getWorld().playSound(center, Sound.BLOCK_FIRE_AMBIENT, 1f, 1.2f);
        double radius = 3.5;
        int duration = 120; // 6 seconds in ticks

        // Runs every 2 ticks and adds 2 each time, so ticks counts game ticks. A duration of 120
        // is therefore 60 runs.
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Stops as soon as the arena leaves LIVE, so the field never outlasts the round.
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                // Particle cloud
                center.getWorld().spawnParticle(Particle.FLAME, center.clone().add(0, 0.2, 0),
                        25, radius / 2, 0.2, radius / 2, 0.02);
                center.getWorld().spawnParticle(Particle.LAVA, center.clone().add(0, 0.2, 0),
                        3, radius / 2, 0.2, radius / 2, 0.0);

                // Because ticks steps by 2, this is true every fifth run, which is every 10 game
                // ticks. Over 120 ticks that is 12 pulses (0, 10, …, 110), worth up to 12 HP to
                // the caster and 30 damage to an enemy who stays inside.
                if (ticks % 10 == 0) {
                    // Heal Phoenix and damage enemies inside zone
                    for (Entity e : center.getWorld().getNearbyEntities(center, radius, 2, radius)) {
                        // The search is a box with half-extents of 3.5, 2 and 3.5, so its corners
                        // reach about 4.9 blocks out horizontally.
                        if (!(e instanceof Player target)) continue;
                        if (!isInMatch(arena, target) || !isAlive(target)) continue;

                        if (target.equals(caster)) {
                            // Heal Phoenix
                            double maxHP = caster.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
                            // setHealth rejects values above max health, hence the clamp.
                            caster.setHealth(Math.min(maxHP, caster.getHealth() + 1.0));
                            caster.getWorld().spawnParticle(Particle.HEART, caster.getLocation().add(0, 1.5, 0), 1, 0.2, 0.2, 0.2, 0);
                        } else if (isEnemy(arena, caster, target)) {
                            target.damage(2.5, caster);
                            target.setFireTicks(30);
                            target.sendMessage(plugin.getLanguageManager().getMessage("phoenix.hothands-hit"));
                        }
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Curveball (E): Throws a flash projectile that detonates on impact or shortly
     * after launch, blinding nearby enemies.
     */
    private void activatePhoenixCurveball(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("phoenix.curveball-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 1f, 1.8f);

        // A short-lived snowball with a very short countdown
        Snowball flash = player.launchProjectile(Snowball.class);
        flash.setItem(new ItemStack(Material.BLAZE_POWDER));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = flash.getLocation();

            @Override
            public void run() {
                // Detonates after at most 16 ticks of flight, about 0.8 s at 20 TPS, even mid-air.
                if (flash.isDead() || !flash.isValid() || flash.isOnGround() || ticks > 15) {
                    // Detonate
                    detonatePhoenixCurveball(lastLoc, player, arena);
                    if (flash.isValid()) flash.remove();
                    cancel();
                    return;
                }
                lastLoc = flash.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.FLAME, lastLoc, 5, 0.05, 0.05, 0.05, 0.02);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void detonatePhoenixCurveball(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 1.8f);
        center.getWorld().spawnParticle(Particle.FLASH, center, 4, 0.3, 0.3, 0.3, 0, Color.WHITE);

        double radius = 12.0;
        for (Entity e : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (!(e instanceof Player target)) continue;
            if (!isEnemy(arena, caster, target)) continue;
            if (!isAlive(target)) continue;
            // Must have line of sight to the caster or be close to the flash
            if (!target.hasLineOfSight(caster) && target.getLocation().distance(center) >= 3.5) continue;

            // Blindness at amplifier 1 lasts 50 ticks and Darkness lasts 60 ticks, both with
            // ambient and particles off.
            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 50, 1, false, false));
            target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 60, 0, false, false));
            target.sendMessage(plugin.getLanguageManager().getMessage("phoenix.blinded"));
            target.playSound(target.getLocation(), Sound.ENTITY_BAT_DEATH, 0.8f, 1.8f);
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // RAZE
    // ═══════════════════════════════════════════════════════════════

    /**
     * Boom Bot (Q): Deploys a small robot that runs in a direction,
     * chases the closest enemy it finds, then explodes — dealing damage
     * to nearby enemies.
     */
    private void activateRazeBoomBot(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("raze.boombot-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 1.5f);

        // The Boom Bot is an invisible marker armour stand that moves programmatically
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        // At 0.4 blocks per tick the bot wanders at 8 blocks per second. Steering toward a target
        // uses 0.6 instead.
        Vector vel = dir.multiply(0.4); // Slow robot speed

        // The bot starts at the caster's feet and, with gravity off, keeps that height for its
        // whole run.
        Location botLoc = player.getLocation();

        ArmorStand bot = player.getWorld().spawn(botLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("RazeBoomBot", new FixedMetadataValue(plugin, true));
        });

        new BukkitRunnable() {
            int ticks = 0;
            boolean locked = false;

            @Override
            public void run() {
                // Removes the bot without exploding after 161 ticks, about 8 s, or when the round
                // leaves LIVE.
                if (!bot.isValid() || ticks > 160 || arena.getGameState() != GameState.LIVE) {
                    if (bot.isValid()) bot.remove();
                    cancel();
                    return;
                }

                Location current = bot.getLocation();

                // Check for wall collision
                if (current.getBlock().getType().isSolid()) {
                    // Solidity is tested at the bot's own block, so it explodes after entering a
                    // wall, not before.
                    explodeBoomBot(current, player, arena);
                    bot.remove();
                    cancel();
                    return;
                }

                // Check for nearby enemy (within 7 blocks, 3 block vertical)
                Player target = null;
                // Starting at 7.0 trims the 7 by 3 by 7 box to a 7-block sphere. An enemy at
                // exactly 7 blocks is ignored.
                double closest = 7.0;
                for (Entity e : current.getWorld().getNearbyEntities(current, 7, 3, 7)) {
                    if (!(e instanceof Player enemy)) continue;
                    if (!isEnemy(arena, player, enemy)) continue;
                    if (!isAlive(enemy)) continue;
                    double dist = enemy.getLocation().distance(current);
                    if (dist < closest) {
                        closest = dist;
                        target = enemy;
                    }
                }

                if (target != null) {
                    // The lock sound and message fire once per bot. locked never resets, even if
                    // the target is lost.
                    if (!locked) {
                        locked = true;
                        current.getWorld().playSound(current, Sound.BLOCK_NOTE_BLOCK_BIT, 1.2f, 2f);
                        player.sendMessage(plugin.getLanguageManager().getMessage("raze.boombot-locked"));
                    }

                    // Steer toward target
                    Vector toTarget = target.getLocation().toVector()
                            .subtract(current.toVector()).setY(0).normalize().multiply(0.6);
                    // current is a copy from getLocation, so adding to it does not move the bot
                    // until the teleport. Later uses of current in this run see the moved
                    // position.
                    bot.teleport(current.add(toTarget));

                    // Explode when close
                    if (closest <= 1.8) {
                        // closest was measured before this step's move, so the bot steps first and
                        // then explodes where it now stands.
                        explodeBoomBot(bot.getLocation(), player, arena);
                        bot.remove();
                        cancel();
                        return;
                    }
                } else {
                    bot.teleport(current.add(vel));
                }

                // Robot particles
                current.getWorld().spawnParticle(Particle.DUST,
                        bot.getLocation().add(0, 0.3, 0), 3, 0.1, 0.1, 0.1, 0,
                        new Particle.DustOptions(Color.fromRGB(255, 100, 0), 1f));

                // This is every 6 ticks, roughly three beeps per second.
                if (ticks % 6 == 0) {
                    current.getWorld().playSound(current, Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, 1.8f);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void explodeBoomBot(Location loc, Player caster, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1f);
        loc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1);

        double radius = 3.5;
        for (Entity e : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
            if (!(e instanceof Player target)) continue;
            if (!isEnemy(arena, caster, target)) continue;
            if (!isAlive(target)) continue;
            // Only enemies in the 3.5-block box take the 9 damage. The caster and allies are
            // untouched.
            target.damage(9.0, caster);
            target.sendMessage(plugin.getLanguageManager().getMessage("raze.boombot-hit"));
        }
    }

    /**
     * Blast Pack (E): Throws a satchel that detonates on impact or after a short flight,
     * propelling all nearby players and dealing damage to enemies.
     */
    private void activateRazeBlastPack(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("raze.blastpack-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 0.8f);

        Snowball satchel = player.launchProjectile(Snowball.class);
        satchel.setItem(new ItemStack(Material.TNT));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = satchel.getLocation();

            @Override
            public void run() {
                // Forces detonation after 41 ticks in the air.
                if (satchel.isDead() || !satchel.isValid() || satchel.isOnGround() || ticks > 40) {
                    // Detonate on impact
                    explodeBlastPack(lastLoc, player, arena);
                    if (satchel.isValid()) satchel.remove();
                    cancel();
                    return;
                }
                lastLoc = satchel.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.FLAME, lastLoc, 2, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void explodeBlastPack(Location loc, Player caster, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.5f);
        loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 3, 0.3, 0.3, 0.3, 0);
        loc.getWorld().spawnParticle(Particle.LAVA, loc, 5, 0.3, 0.3, 0.3, 0);

        double radius = 4.0;
        for (Entity e : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
            if (!(e instanceof Player target)) continue;
            // Unlike the damage below, the push reaches everyone in the match who is alive, the
            // caster and allies included.
            if (!isInMatch(arena, target)) continue;
            if (!isAlive(target)) continue;

            // Propel with vertical + horizontal push
            Vector push = target.getLocation().toVector()
                    .subtract(loc.toVector()).normalize().multiply(1.4).setY(0.7);
            // setY(0.7) replaces the scaled vertical part, so every push lifts by exactly 0.7. For
            // example, a target 2 blocks due east gets velocity (1.4, 0.7, 0), and one 1 block
            // east and 1 block above gets about (0.99, 0.7, 0).
            target.setVelocity(push);
            if (isEnemy(arena, caster, target)) {
                target.damage(4.0, caster);
                target.sendMessage(plugin.getLanguageManager().getMessage("raze.blastpack-hit"));
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // REYNA
    // ═══════════════════════════════════════════════════════════════

    /**
     * Dismiss (Q): Turns invisible with a speed boost for a brief window,
     * leaving a purple particle trail.
     */
    private void activateReynaDismiss(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("reyna.dismiss-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1.5f);

        // Invisible for 2.5 seconds + speed boost
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 50, 0, false, false, true));
        // Amplifier 2 is Speed III. Both effects last 50 ticks, matching the trail below.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 50, 2, false, false, true));

        // Purple particle trail
        Particle.DustOptions purpleDust = new Particle.DustOptions(Color.fromRGB(180, 0, 220), 1.5f);
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Runs every 2 ticks but counts runs, so 25 runs cover the same 50 ticks as the
                // potions. The closing sound also plays if the player dies or goes offline early.
                if (ticks >= 25 || !player.isOnline() || !isAlive(player)) {
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 0.8f);
                    cancel();
                    return;
                }
                Location loc = player.getLocation().add(0, 1, 0);
                loc.getWorld().spawnParticle(Particle.PORTAL, loc, 8, 0.3, 0.5, 0.3, 0.05);
                loc.getWorld().spawnParticle(Particle.WITCH, loc, 3, 0.2, 0.4, 0.2, 0.01);
                loc.getWorld().spawnParticle(Particle.DUST, loc, 5, 0.2, 0.4, 0.2, 0.01, purpleDust);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Devour (E): Heals Reyna by a large amount with a visual swallow effect.
     */
    private void activateReynaDevour(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("reyna.devour-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_EVOKER_PREPARE_ATTACK, 1f, 1.2f);

        // Heal 10 HP
        double maxHP = player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        // Capped at max health, which setHealth would otherwise reject. At 15 of 20 HP this gives
        // 20, not 25.
        double newHealth = Math.min(maxHP, player.getHealth() + 10.0);
        player.setHealth(newHealth);

        // Visual
        Location loc = player.getLocation().add(0, 1.2, 0);
        loc.getWorld().spawnParticle(Particle.HEART, loc, 8, 0.4, 0.4, 0.4, 0.1);
        loc.getWorld().spawnParticle(Particle.DUST, loc, 25, 0.4, 0.5, 0.4, 0.02,
                new Particle.DustOptions(Color.fromRGB(180, 0, 220), 1.5f));
    }

    // ═══════════════════════════════════════════════════════════════
    // SKYE
    // ═══════════════════════════════════════════════════════════════

    /**
     * Regrowth (Q): Creates a ring of green particles around Skye for 5 seconds.
     * Allies inside it get Regeneration.
     */
    private void activateSkyeRegrowth(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("skye.regrowth-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_AMBIENT_WITHOUT_ITEM, 1.2f, 1f);

        Location center = player.getLocation();
        double radius = 6.0;

        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 100; // 5 seconds

            @Override
            public void run() {
                // Runs every 5 ticks and adds 5, so maxTicks 100 means 20 runs. The zone ends
                // early on death, logout or round end.
                if (ticks >= maxTicks || !player.isOnline() || !isAlive(player) || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                // Draw ring particles
                for (double a = 0; a < 360; a += 30) {
                    // Twelve points at 30-degree steps.
                    double rad = Math.toRadians(a);
                    // Each run reads the player's current position, so the ring and the heal area
                    // follow Skye rather than the spot where it was cast.
                    double px = player.getLocation().getX() + radius * Math.cos(rad);
                    double pz = player.getLocation().getZ() + radius * Math.sin(rad);
                    Location pl = new Location(player.getWorld(), px, player.getLocation().getY() + 0.2, pz);
                    pl.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, pl, 1, 0, 0, 0, 0);
                }

                for (Entity e : player.getWorld().getNearbyEntities(player.getLocation(), radius, 3, radius)) {
                    if (!(e instanceof Player target)) continue;
                    if (target.equals(player) || !isInMatch(arena, target) || !isAlive(target)) continue;

                    // The caster was skipped above, so this reaches other in-match players that
                    // are not enemies. Regeneration II for 30 ticks is refreshed every 5 ticks, so
                    // it lapses about 1.5 s after leaving the ring.
                    if (!isEnemy(arena, player, target)) {
                        target.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 30, 1, false, false, true));
                        target.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, target.getLocation().add(0, 1, 0), 2, 0.2, 0.3, 0.2, 0.02);
                    }
                }

                ticks += 5;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    /**
     * Trailblazer (E): A trail travels straight ahead and explodes on the first
     * enemy it reaches, damaging, slowing and nauseating them.
     */
    private void activateSkyeTrailblazer(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("skye.trailblazer-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_WOLF_GROWL, 1f, 1.2f);

        // Trailblazer travels in the player's horizontal forward direction
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize().multiply(0.7);
        // This Location is captured once and moved in place each tick. It marks the trail's
        // position and is not a live read of the player.
        Location current = player.getEyeLocation();

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // The block test runs before the move, so it checks the point reached on the
                // previous tick. At 0.7 per tick and at most 51 moves, the trail reaches about
                // 35.7 blocks.
                if (ticks > 50 || current.getBlock().getType().isSolid() || arena.getGameState() != GameState.LIVE) {
                    // Fizzle out on timeout, wall or round end
                    current.getWorld().playSound(current, Sound.ENTITY_WOLF_WHINE, 0.8f, 1f);
                    cancel();
                    return;
                }

                // Move
                current.add(dir);

                // Particle trail
                current.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, current, 4, 0.15, 0.15, 0.15, 0.05);
                current.getWorld().spawnParticle(Particle.CRIT, current, 2, 0.1, 0.1, 0.1, 0.01);

                // Check for hit on enemy
                for (Entity e : current.getWorld().getNearbyEntities(current, 2, 2, 2)) {
                    if (!(e instanceof Player target)) continue;
                    if (!isEnemy(arena, player, target)) continue;
                    if (!isAlive(target)) continue;

                    // EXPLODE
                    target.getWorld().playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.5f);
                    target.getWorld().spawnParticle(Particle.EXPLOSION, target.getLocation(), 2, 0.2, 0.2, 0.2, 0);
                    target.damage(5.0, player);
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 80, 2, false, false));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 0, false, false));
                    target.sendMessage(plugin.getLanguageManager().getMessage("skye.trailblazer-hit"));
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.6f);
                    // Only the first enemy found in the 2-block box is hit, and the trail ends
                    // immediately.
                    cancel();
                    return;
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ═══════════════════════════════════════════════════════════════
    // TEJO
    // ═══════════════════════════════════════════════════════════════

    /**
     * Stealth Drone (Q): Launches a drone along the player's horizontal view direction.
     * Enemies near the drone glow.
     */
    private void activateTejoDrone(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("tejo.drone-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_ITEM_TAKEN, 1f, 1.2f);

        // Fly in the direction the player is looking when cast
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize().multiply(0.65);
        // Starts 0.2 below eye height. At 0.65 per tick and up to 46 moves, it covers about 29.9
        // blocks.
        Location current = player.getEyeLocation().add(0, -0.2, 0);
        final int maxTicks = 45;

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (ticks > maxTicks || current.getBlock().getType().isSolid() || arena.getGameState() != GameState.LIVE) {
                    current.getWorld().playSound(current, Sound.ENTITY_ALLAY_DEATH, 0.8f, 1.5f);
                    cancel();
                    return;
                }

                current.add(dir);

                // Drone visual
                current.getWorld().spawnParticle(Particle.END_ROD, current, 2, 0.1, 0.1, 0.1, 0.01);
                current.getWorld().spawnParticle(Particle.DUST, current, 3, 0.1, 0.1, 0.1, 0,
                        new Particle.DustOptions(Color.fromRGB(255, 140, 0), 1.2f));

                // Detection — enemies near drone glow
                for (Entity e : current.getWorld().getNearbyEntities(current, 6, 5, 6)) {
                    if (!(e instanceof Player target)) continue;
                    if (!isEnemy(arena, player, target)) continue;
                    if (!isAlive(target)) continue;

                    // Enemy is detected — apply glow
                    target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0, false, false));
                    target.sendMessage(plugin.getLanguageManager().getMessage("tejo.drone-spotted"));
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.6f);
                }

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Delivery (E): Throws a delivery crate that deploys a delivery zone where it lands.
     */
    private void activateTejoDelivery(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("tejo.delivery-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 0.8f);

        Snowball crate = player.launchProjectile(Snowball.class);
        crate.setItem(new ItemStack(Material.CHEST));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = crate.getLocation();

            @Override
            public void run() {
                // Deploys after at most 51 ticks even if the crate is still airborne, using the
                // last position recorded in flight.
                if (crate.isDead() || !crate.isValid() || crate.isOnGround() || ticks > 50) {
                    // On landing: deploy the delivery zone
                    deployTejoDeliveryZone(lastLoc, player, arena);
                    if (crate.isValid()) crate.remove();
                    cancel();
                    return;
                }
                lastLoc = crate.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.CRIT, lastLoc, 3, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
