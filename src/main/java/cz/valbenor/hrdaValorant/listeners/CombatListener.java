/*
 * Turns clicks, item drops and damage events into the arena's gun combat. A right click on a
 * weapon passes status gates, then an ammo and cooldown check (kept by the Arena in a match, by a
 * per-player timestamp outside one), then fires one ray-traced bullet per pellet through
 * spawnBulletTrail. Bullet hits call victim.damage with the shooter as source, and that damage
 * comes back through onDamage. onDamage applies team and armor rules and turns lethal hits into a
 * scripted death: the player becomes a spectator and the arena is told through handlePlayerDeath.
 * Dropping a gun starts a timed reload, and dropping a custom knife plays an inspect animation.
 * Scope, fire-cooldown and inspect-cooldown state lives in in-memory maps keyed by player UUID.
 */
package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.ArenaManager;
import cz.valbenor.hrdaValorant.Door;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;
import cz.valbenor.hrdaValorant.WeaponManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Per-player state below is held only in memory and keyed by UUID, so one instance must handle all
 * of these events for the state to stay consistent.
 */
public class CombatListener implements Listener {

    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;
    private final SpikeListener spikeListener;
    private final AbilityListener abilityListener;
    private final NamespacedKey scopeKey;

    public CombatListener(HrdaValorant plugin, ArenaManager arenaManager, SpikeListener spikeListener, AbilityListener abilityListener) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.spikeListener = spikeListener;
        this.abilityListener = abilityListener;
        // A fixed key lets the scope slowdown be removed by key later, whatever amount it was
        // created with.
        this.scopeKey = new NamespacedKey(plugin, "scope_zoom");
    }

    /**
     * A UUID in this set means the slowdown modifier and the pumpkin helmet are applied;
     * removeScope only undoes them while the UUID is present.
     */
    private final java.util.Set<UUID> scopedPlayers = new java.util.HashSet<>();
    /**
     * Holds the time in ms of the last accepted shot or knife throw. It serves both the 200 ms
     * Jett knife throttle and the per-weapon cooldown outside an arena, so a throw also restarts
     * the gun's test cooldown.
     */
    private final Map<UUID, Long> testCooldowns = new HashMap<>();

    /**
     * Does nothing for players who are not scoped, so callers may call it freely, as
     * onItemHeldChange does on every slot change.
     */
    public void removeScope(Player p) {
        if (scopedPlayers.remove(p.getUniqueId())) {
            AttributeInstance speedAttr = p.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
            if (speedAttr != null) {
                speedAttr.removeModifier(scopeKey);
            }
            // Empties the helmet slot that toggleScope filled with a carved pumpkin, whose screen
            // overlay serves as the scope view.
            p.getInventory().setHelmet(null);
        }
    }

    @EventHandler
    public void onItemHeldChange(PlayerItemHeldEvent event) {
        // Unscoping on every hotbar change keeps the slowdown from carrying over to whatever item
        // is selected next.
        removeScope(event.getPlayer());
    }

    /**
     * Toggles on membership in scopedPlayers, so a left click on a scoped weapon alternately
     * applies and removes the zoom state.
     */
    private void toggleScope(Player p, WeaponManager.ValorantWeapon stats) {
        if (scopedPlayers.contains(p.getUniqueId())) {
            removeScope(p);
            p.playSound(p.getLocation(), Sound.ITEM_SPYGLASS_STOP_USING, 1.0f, 1.2f);
        } else {
            AttributeInstance speedAttr = p.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
            if (speedAttr != null) {
                // Remove any existing if it somehow survived
                speedAttr.removeModifier(scopeKey);
                // Slowdown of 0.35 per scope level, capped at 85%
                double zoomAmount = -0.35 * stats.scopeLevel();
                // MULTIPLY_SCALAR_1 scales speed by (1 + amount). Level 1 gives -0.35, so speed
                // x0.65. Level 2 gives -0.70, so x0.30. Level 3 would give -1.05, which is clamped
                // to -0.85, so x0.15.
                zoomAmount = Math.max(-0.85, zoomAmount);
                AttributeModifier mod = new AttributeModifier(scopeKey,
                        zoomAmount,
                        AttributeModifier.Operation.MULTIPLY_SCALAR_1);
                speedAttr.addModifier(mod);
            }
            // The helmet and set membership are applied even when the speed attribute is missing;
            // only the slowdown is skipped then.
            p.getInventory().setHelmet(new ItemStack(Material.CARVED_PUMPKIN));
            scopedPlayers.add(p.getUniqueId());
            p.playSound(p.getLocation(), Sound.ITEM_SPYGLASS_USE, 1.0f, 1.2f);
        }
    }

    @EventHandler
    public void onWeaponFire(PlayerInteractEvent event) {
        Player p = event.getPlayer();
        // Pressure-plate and tripwire triggers are not clicks, so they never fire or scope.
        if (event.getAction() == Action.PHYSICAL) return;

        // 0. ABILITY PRIORITIES
        ItemStack mainHand = p.getInventory().getItemInMainHand();
        // Checked before the left/right split, so any click while holding the Jett knife throws it
        // instead of using the scope or firing.
        if (plugin.getUltimateListener().isJettKnife(mainHand)) {
            event.setCancelled(true);
            long now = System.currentTimeMillis();
            // A click within 200 ms of the last recorded timestamp is swallowed without throwing.
            if (now - testCooldowns.getOrDefault(p.getUniqueId(), 0L) < 200) return;
            testCooldowns.put(p.getUniqueId(), now);
            Arena presumedArena = arenaManager.getArenaByPlayer(p);
            // Only counts as in-game when the player is in the arena's player list; otherwise the
            // knife flies with no arena, which turns off team checks and headshot messages.
            boolean inGame = presumedArena != null && presumedArena.getPlayers().contains(p.getUniqueId());
            fireJettKnife(p, inGame ? presumedArena : null, mainHand);
            return;
        }

        // A left click only toggles the scope on weapons that have one; on anything else the event
        // is left alone, so normal melee proceeds.
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // Left click toggles the scope on scoped weapons
            WeaponManager.ValorantWeapon stats = plugin.getWeaponManager().getWeapon(mainHand);
            if (stats != null && stats.hasScope()) {
                event.setCancelled(true);
                toggleScope(p, stats);
            }
        } else {
            // From here on the action is a right click. A detained player's right clicks are all
            // cancelled without a message.
            if (plugin.getUltimateListener().isDetained(p)) {
                event.setCancelled(true);
                return;
            }

            // Weapon Jam Check (Vyse): UltimateListener holds when the jam from Vyse's ultimate runs out.
            if (plugin.getUltimateListener().isWeaponJammed(p)) {
                event.setCancelled(true);
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("vyse.jammed")));
                return;
            }

            if (cz.valbenor.hrdaValorant.listeners.UltimateListener.isYoruInUlt(p.getUniqueId())) {
                event.setCancelled(true);
                p.sendMessage(plugin.getLanguageManager().getMessage("yoru.cannot-attack-in-ult"));
                return;
            }
            
            // 1. Try game context for balanced mechanics
            Arena preArena = arenaManager.getArenaByPlayer(p);
            // Arena rules (reload lock, per-slot ammo, arena cooldown) apply only to listed arena
            // players; everyone else gets the free testing mode below.
            boolean inArena = preArena != null && preArena.getPlayers().contains(p.getUniqueId());

            if (inArena && preArena.isReloading(p)) {
                if (event.getAction().name().contains("RIGHT")) {
                    p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("weapon.reloading")));
                    event.setCancelled(true);
                }
                return;
            }

            if (event.getAction() == Action.PHYSICAL || event.getAction().name().contains("LEFT")) return;

            ItemStack item = mainHand;
            if (!plugin.getWeaponManager().isWeapon(item)) return;
            // Cancelled so the item's vanilla right-click use does not happen alongside the shot.
            event.setCancelled(true);

            // Ultimate Weapons check
            if (item.hasItemMeta() && item.getItemMeta().getDisplayName().contains("TOUR DE FORCE")) {
                // Items whose display name contains this text go to the Chamber ultimate handler,
                // which skips this method's ammo and cooldown checks entirely.
                plugin.getUltimateListener().fireChamberUlt(p, item);
                return;
            }

            WeaponManager.ValorantWeapon stats = plugin.getWeaponManager().getWeapon(item);
            if (stats == null) return;

            // Ammo in an arena is tracked per hotbar slot, so the same gun type in two slots has
            // separate magazines.
            int slot = p.getInventory().getHeldItemSlot();
            boolean canShoot = false;
            boolean hasAmmo = false;

            if (inArena) {
                // One round is consumed only when the shot is both allowed and loaded, so a
                // blocked click costs no ammo.
                canShoot = preArena.canShootCustom(p, stats.cooldown());
                hasAmmo = preArena.getAmmo(p, slot) > 0;
                if (canShoot && hasAmmo) preArena.consumeAmmo(p, slot);
            } else {
                long now = System.currentTimeMillis();
                // Outside an arena there is no magazine. With a 150 ms cooldown and a last shot at
                // t=1000, a click at t=1100 gives 100 < 150 and nothing happens, while a click at
                // t=1150 fires and stores 1150.
                if (now - testCooldowns.getOrDefault(p.getUniqueId(), 0L) >= stats.cooldown()) {
                    testCooldowns.put(p.getUniqueId(), now);
                    canShoot = true;
                    hasAmmo = true;
                }
            }

            // When the cooldown blocks the shot nothing is shown; the no-ammo message appears only
            // for a permitted shot with an empty magazine.
            if (canShoot) {
                if (hasAmmo) {
                    // Each pellet is a separate trace with its own random spread and its own full
                    // damage roll; a pellet count of 0 or less means a single bullet.
                    int pellets = stats.pelletCount() > 0 ? stats.pelletCount() : 1;
                    for (int i = 0; i < pellets; i++) {
                        // Bullets reach at most 50 blocks.
                        spawnBulletTrail(p, 50, stats, inArena ? preArena : null);
                    }

                    // Recoil logic (Ignore KnockBack + Controlled Yaw/Pitch)
                    Vector currentVelocity = p.getVelocity();
                    Location loc = p.getLocation();
                    // Sideways kick is uniform in [-recoilSide/2, +recoilSide/2).
                    float randomYaw = (float) ((Math.random() - 0.5) * stats.recoilSide()); 
                    // Lower pitch looks higher in Minecraft, so subtracting recoilUp lifts the
                    // aim; with pitch 10 and recoilUp 2 the new pitch is 8.
                    loc.setPitch(loc.getPitch() - stats.recoilUp());
                    loc.setYaw(loc.getYaw() + randomYaw);
                    p.teleport(loc);
                    p.setVelocity(currentVelocity);

                    p.playSound(p.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 2f);

                    // The shooter hears the weapon sound twice: once played only to them, and once
                    // through the world broadcast that nearby players also hear.
                    p.playSound(p.getLocation(), stats.soundName(), 2.0f, 1.0f);
                    p.getWorld().playSound(p.getLocation(), stats.soundName(), 2.0f, 1.0f);

                    if (inArena) {
                        // Read after consumeAmmo, so the display shows the rounds left after this
                        // shot.
                        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("weapon.ammo-display")
                                .replace("{ammo}", String.valueOf(preArena.getAmmo(p, slot)))
                                .replace("{reserve}", String.valueOf(preArena.getReserve(p, slot)))));
                    } else {
                        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("weapon.testing-ammo")));
                    }
                } else {
                    p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("weapon.no-ammo")));
                }
            }
        }
    }

    /**
     * Traces one hitscan bullet and applies its effects. The order is falloff, then team check,
     * then hit-zone multiplier. Blocks receive the unscaled damage.
     */
    private void spawnBulletTrail(Player p, double dist, WeaponManager.ValorantWeapon stats, Arena arena) {
        Color col = stats.trailColor();
        double damage = stats.damage();

        // Checked per pellet, so a shotgun sends this message once for each pellet.
        if (cz.valbenor.hrdaValorant.listeners.UltimateListener.isYoruInUlt(p.getUniqueId())) {
            p.sendMessage(plugin.getLanguageManager().getMessage("yoru.cannot-attack-in-ult"));
            return;
        }

        Location eyeLoc = p.getEyeLocation();
        Vector dir = eyeLoc.getDirection();

        // Spread / Deviation logic
        if (stats.spread() > 0) {
            // Each axis gets an offset in [-spread/2, spread/2) before the direction is
            // renormalised; with spread 0.1 each axis moves by up to 0.05, about 3 degrees.
            double rx = (Math.random() - 0.5) * stats.spread();
            double ry = (Math.random() - 0.5) * stats.spread();
            double rz = (Math.random() - 0.5) * stats.spread();
            dir.add(new Vector(rx, ry, rz)).normalize();
        }

        // Training dummies are armor stands tagged with this key as a BYTE; untagged stands are
        // ignored by the trace.
        NamespacedKey dummyKey = new NamespacedKey(plugin, "dummy_target");

        // Skip spectators so they don't block bullets
        org.bukkit.util.RayTraceResult result = p.getWorld().rayTrace(eyeLoc, dir, dist, FluidCollisionMode.NEVER, true, 0.2,
                e -> {
                    // The shooter is excluded because the ray starts inside its own hitbox.
                    // Non-spectator players and tagged dummies are hit, and every other entity is
                    // passed through. A ray size of 0.2 widens entity hitboxes, and passable
                    // blocks are ignored.
                    if (e.equals(p)) return false;
                    if (e instanceof Player targetPlayer) {
                        return targetPlayer.getGameMode() != GameMode.SPECTATOR;
                    }
                    if (e instanceof ArmorStand as) {
                        return as.getPersistentDataContainer().has(dummyKey, PersistentDataType.BYTE);
                    }
                    return false;
                });

        // The trail stops at whatever was hit, block or entity, and otherwise runs the full range.
        double finalDist = result != null ? result.getHitPosition().distance(eyeLoc.toVector()) : dist;

        // One dust particle every 0.8 blocks from 0.5 out. A hit at 10 blocks gives 12 particles,
        // at 0.5, 1.3 and so on up to 9.3.
        for (double d = 0.5; d < finalDist; d += 0.8) {
            Location loc = eyeLoc.clone().add(dir.clone().multiply(d));
            p.getWorld().spawnParticle(Particle.DUST, loc, 1, new Particle.DustOptions(col, 0.6f));
        }

        if (result != null && result.getHitEntity() != null) {
            Entity hitEntity = result.getHitEntity();
            double hitY = result.getHitPosition().getY();
            double targetY = hitEntity.getLocation().getY();
            // Height of the hit above the entity's feet; the hit zones below compare against it.
            double relativeHitY = hitY - targetY;
            // Distance from the eye to the hit point feeds the weapon's falloff multiplier, which
            // scales damage before any zone multiplier.
            double hitDist = result.getHitPosition().distance(eyeLoc.toVector());

            // Apply Damage Falloff
            damage *= stats.distanceMultiplier(hitDist);

            if (hitEntity instanceof Player victim) {
                // --- FRIENDLY FIRE CHECK ---
                boolean friendly = false;
                // Team check applies only when the victim belongs to this arena, and team names
                // are compared ignoring case. A friendly hit ends here with no damage and no
                // particles.
                if (arena != null && arena.getPlayers().contains(victim.getUniqueId())) {
                    String attTeam = arena.getTeam(p);
                    String vicTeam = arena.getTeam(victim);
                    friendly = attTeam.equalsIgnoreCase(vicTeam);
                }

                if (friendly) {
                    p.sendMessage(plugin.getLanguageManager().getMessage("team.team-fire"));
                    return;
                }

                // Sneaking lowers the head. Standing, a hit 1.5 above the feet is a headshot: 40
                // base damage x1.0 falloff x2.5 = 100. A hit at 0.6 is a legshot: 40 x0.8 = 32.
                // Anything between counts as body at the full amount.
                double headThreshold = victim.isSneaking() ? 1.1 : 1.45;
                double legThreshold = 0.7;

                boolean isHeadshot = relativeHitY >= headThreshold;
                boolean isLegshot = relativeHitY <= legThreshold;

                if (isHeadshot) {
                    damage *= 2.5;
                    if (arena != null) p.sendMessage(plugin.getLanguageManager().getMessage("weapon.headshot"));
                    p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 0.5f);
                    victim.getWorld().spawnParticle(Particle.BLOCK,
                            result.getHitPosition().toLocation(victim.getWorld()), 15, 0.1, 0.1, 0.1, 0.05,
                            Material.REDSTONE_BLOCK.createBlockData());
                } else if (isLegshot) {
                    damage *= 0.8;
                    victim.getWorld().spawnParticle(Particle.BLOCK,
                            result.getHitPosition().toLocation(victim.getWorld()), 5, 0.1, 0.1, 0.1, 0.05,
                            Material.IRON_BLOCK.createBlockData());
                } else {
                    victim.getWorld().spawnParticle(Particle.BLOCK,
                            result.getHitPosition().toLocation(victim.getWorld()), 5, 0.1, 0.1, 0.1, 0.05,
                            Material.IRON_BLOCK.createBlockData());
                }

                // Clearing invulnerability ticks lets several hits in the same tick, such as
                // shotgun pellets, all register.
                victim.setNoDamageTicks(0);
                // Passing the shooter as source makes this reach onDamage as an entity-on-entity
                // hit, where friendly fire, armor and death handling run.
                victim.damage(damage, p);

            } else if (hitEntity instanceof ArmorStand dummy) {
                // Dummies use a fixed head height and no team check. They take no health loss and
                // only show the computed damage in a floating indicator.
                double headThreshold = 1.5;
                double legThreshold = 0.7;
                boolean isHeadshot = relativeHitY >= headThreshold;
                boolean isLegshot = relativeHitY <= legThreshold;

                if (isHeadshot) {
                    damage *= 2.5;
                    p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 0.5f);
                    dummy.getWorld().spawnParticle(Particle.BLOCK,
                            result.getHitPosition().toLocation(dummy.getWorld()), 15, 0.1, 0.1, 0.1, 0.05,
                            Material.REDSTONE_BLOCK.createBlockData());
                } else if (isLegshot) {
                    damage *= 0.8;
                    dummy.getWorld().spawnParticle(Particle.BLOCK,
                            result.getHitPosition().toLocation(dummy.getWorld()), 5, 0.1, 0.1, 0.1, 0.05,
                            Material.IRON_BLOCK.createBlockData());
                } else {
                    dummy.getWorld().spawnParticle(Particle.BLOCK,
                            result.getHitPosition().toLocation(dummy.getWorld()), 5, 0.1, 0.1, 0.1, 0.05,
                            Material.IRON_BLOCK.createBlockData());
                }

                p.playSound(p.getLocation(), Sound.ENTITY_ARROW_HIT_PLAYER, 0.5f, isHeadshot ? 1.5f : 1.0f);
                spawnDamageIndicator(dummy.getLocation().add(0, 2, 0), damage, isHeadshot);
            }
        } else if (result != null && result.getHitBlock() != null) {
            Block hitBlock = result.getHitBlock();
            // Only arena doors react to bullets. They take stats.damage() without falloff, because
            // falloff is applied only in the entity branch, and doors already broken are skipped.
            if (arena != null) {
                Door door = arena.getDoorAt(hitBlock);
                if (door != null && !door.isBroken()) {
                    door.damage(damage);
                }
            }
            // Block material particle
            p.getWorld().spawnParticle(Particle.BLOCK, result.getHitPosition().toLocation(p.getWorld()), 5,
                    hitBlock.getBlockData());
        }
    }

    /**
     * Uses the same 50-block trace as guns, with fixed damage: players take 40 to the head and 15
     * elsewhere, with no leg zone and no falloff. One knife is used up before the trace, so a miss
     * still spends it.
     */
    private void fireJettKnife(Player p, Arena arena, ItemStack item) {
        // For a stack of one, the amount drops to 0, which empties the slot.
        item.setAmount(item.getAmount() - 1);
        p.playSound(p.getLocation(), Sound.ITEM_TRIDENT_THROW, 1.0f, 1.5f);

        Location eyeLoc = p.getEyeLocation();
        Vector dir = eyeLoc.getDirection();
        double dist = 50.0;
        NamespacedKey dummyKey = new NamespacedKey(plugin, "dummy_target");

        org.bukkit.util.RayTraceResult result = p.getWorld().rayTrace(eyeLoc, dir, dist, FluidCollisionMode.NEVER, true, 0.2, 
                e -> {
                    if (e.equals(p)) return false;
                    if (e instanceof Player targetPlayer) {
                        return targetPlayer.getGameMode() != GameMode.SPECTATOR;
                    }
                    if (e instanceof ArmorStand as) {
                        return as.getPersistentDataContainer().has(dummyKey, PersistentDataType.BYTE);
                    }
                    return false;
                });

        // The trail ends at the hit point or runs the full 50 blocks, drawn in aqua and slightly
        // larger than gun trails.
        double finalDist = result != null ? result.getHitPosition().distance(eyeLoc.toVector()) : dist;
        for (double d = 0.5; d < finalDist; d += 0.8) {
            Location loc = eyeLoc.clone().add(dir.clone().multiply(d));
            p.getWorld().spawnParticle(Particle.DUST, loc, 1, new Particle.DustOptions(Color.AQUA, 0.8f));
        }

        if (result != null && result.getHitEntity() != null) {
            Entity hitEntity = result.getHitEntity();
            double hitY = result.getHitPosition().getY();
            double targetY = hitEntity.getLocation().getY();
            double relativeHitY = hitY - targetY;

            if (hitEntity instanceof Player victim) {
                // --- FRIENDLY FIRE CHECK ---
                boolean friendly = false;
                // Same rule as for bullets: only arena members are team-checked, and a friendly
                // hit returns before any damage.
                if (arena != null && arena.getPlayers().contains(victim.getUniqueId())) {
                    String attTeam = arena.getTeam(p);
                    String vicTeam = arena.getTeam(victim);
                    friendly = attTeam.equalsIgnoreCase(vicTeam);
                }

                if (friendly) {
                    p.sendMessage(plugin.getLanguageManager().getMessage("team.team-fire"));
                    return;
                }

                double headThreshold = victim.isSneaking() ? 1.1 : 1.45;
                boolean isHeadshot = relativeHitY >= headThreshold;
                double damage = isHeadshot ? 40 : 15;

                if (isHeadshot) {
                    if (arena != null) p.sendMessage(plugin.getLanguageManager().getMessage("weapon.headshot"));
                    p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 0.5f);
                }

                // Satisfying reaction
                victim.getWorld().spawnParticle(Particle.BLOCK, result.getHitPosition().toLocation(victim.getWorld()),
                        15, 0.1, 0.1, 0.1, 0.05, Material.REDSTONE_BLOCK.createBlockData());
                victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_IRON_GOLEM_HURT, 1.0f, 1.5f);

                // As with bullets, invulnerability ticks are cleared and the thrower is the damage
                // source, so the kill logic in onDamage applies.
                victim.setNoDamageTicks(0);
                victim.damage(damage, p);
            } else if (hitEntity instanceof ArmorStand dummy) {
                double headThreshold = 1.5; // Fixed for ArmorStand
                boolean isHeadshot = relativeHitY >= headThreshold;
                // Dummy headshots show 45, while a player hit in the same spot takes 40.
                double damage = isHeadshot ? 45 : 15;

                p.playSound(p.getLocation(), Sound.ENTITY_ARROW_HIT_PLAYER, 0.5f, isHeadshot ? 1.5f : 1.0f);
                dummy.getWorld().spawnParticle(Particle.BLOCK,
                        result.getHitPosition().toLocation(dummy.getWorld()), 15, 0.1, 0.1, 0.1, 0.05,
                        Material.REDSTONE_BLOCK.createBlockData());

                spawnDamageIndicator(dummy.getLocation().add(0, 2, 0), damage, isHeadshot);
            }
        }
    }

    /**
     * Marker armor stand whose visible name is the damage rounded to a whole number, red and bold
     * for headshots and yellow otherwise; 99.6 shows as "100".
     */
    private void spawnDamageIndicator(Location loc, double damage, boolean isHeadshot) {
        // Configuring inside the spawn callback applies the settings before the entity first
        // appears, so it never shows as a visible stand.
        ArmorStand indicator = loc.getWorld().spawn(loc, ArmorStand.class, as -> {
            as.setInvisible(true);
            as.setMarker(true);
            as.setCustomNameVisible(true);
            as.setGravity(false);
            String color = isHeadshot ? "§c§l" : "§e§l";
            as.setCustomName(color + String.format("%.0f", damage));
        });

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (ticks >= 15) { // 0.75 seconds
                    indicator.remove();
                    this.cancel();
                    return;
                }
                // Rises 0.05 blocks per tick, 0.75 blocks over its 15-tick life.
                indicator.teleport(indicator.getLocation().add(0, 0.05, 0));
                ticks++;
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Stores the time a player's cooldown ends, not the time of last use as testCooldowns does.
     */
    private final Map<UUID, Long> knifeInspectCooldown = new HashMap<>();
    private static final long KNIFE_INSPECT_COOLDOWN_MS = 3000L;
    /**
     * Shorter than the 3-second cooldown, so one inspect always ends before the next can start.
     */
    private static final int KNIFE_INSPECT_DURATION_TICKS = 50; // 2.5s * 20 ticks

    @EventHandler
    public void onReload(PlayerDropItemEvent event) {
        Player p = event.getPlayer();
        Arena arena = arenaManager.getArenaByPlayer(p);
        boolean inArena = arena != null && arena.getPlayers().contains(p.getUniqueId());

        ItemStack dropped = event.getItemDrop().getItemStack();

        // --- 1. GUN RELOAD: drop gun = reload ammo (ONLY in game) ---
        if (plugin.getWeaponManager().isWeapon(dropped)) {
            event.setCancelled(true);
            p.updateInventory(); // Force inventory sync to prevent invisible item

            // Outside an arena the gun stays in hand, since the drop is cancelled, and no reload
            // runs, matching the unlimited test ammo.
            if (!inArena) {
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText("§e[TESTING] §fInfinite Ammo"));
                return;
            }
            WeaponManager.ValorantWeapon stats = plugin.getWeaponManager().getWeapon(dropped);
            reloadWeapon(p, stats, arena);
            return;
        }

        // --- 2. KNIFE INSPECT: drop melee knife = animated inspect, item returns ---
        if (dropped.getType() == Material.IRON_SWORD && dropped.hasItemMeta()
            && dropped.getItemMeta().hasCustomModelData()) {
            // Only iron swords with custom model data count as knives; a plain iron sword falls
            // through and drops.
            event.setCancelled(true);
            // Kill the dropped item entity immediately — ensures it never hits the ground
            event.getItemDrop().remove();
            // Force inventory sync to prevent it from appearing broken
            p.updateInventory();
            // A copy goes to the display, so the animation never shares the stack that stays in
            // the inventory.
            inspectKnife(p, dropped.clone());
        }
    }

    private void inspectKnife(Player p, ItemStack knife) {
        long now = System.currentTimeMillis();
        // A start at t=10000 stores 13000, so a drop at t=12000 is ignored and one at t=13000 is
        // accepted.
        if (knifeInspectCooldown.getOrDefault(p.getUniqueId(), 0L) > now) return;
        knifeInspectCooldown.put(p.getUniqueId(), now + KNIFE_INSPECT_COOLDOWN_MS);

        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.7f, 1.3f);
        p.playSound(p.getLocation(), Sound.ITEM_ARMOR_EQUIP_IRON, 0.8f, 1.6f);
        
        Location eye = p.getEyeLocation();
        // Spawn in front of the eye and slightly lower (-0.35 Y)
        Location spawnLoc = eye.clone().add(eye.getDirection().normalize().multiply(1.3)).subtract(0, 0.35, 0);
        ItemDisplay display = p.getWorld().spawn(spawnLoc, ItemDisplay.class, d -> {
            d.setItemStack(knife);
            d.setBillboard(Display.Billboard.FIXED);
            // Not persistent, so a display left over when its chunk unloads is not saved with the
            // world.
            d.setPersistent(false);
            d.setInterpolationDuration(2); // Smooths the per-tick transformation updates
            d.setInterpolationDelay(0);
        });

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Ends when the player goes offline, the display stops being valid, or 50 ticks
                // (2.5 s) have passed, removing the display each time.
                if (!p.isOnline() || !display.isValid() || ticks >= KNIFE_INSPECT_DURATION_TICKS) {
                    if (display.isValid()) display.remove();
                    this.cancel();
                    return;
                }
                
                // Keep it in the same fixed position relative to eye
                Location currentEye = p.getEyeLocation();
                // Recomputed each tick so the knife follows the player's view as they move and
                // look around.
                Location pos = currentEye.clone().add(currentEye.getDirection().normalize().multiply(1.3)).subtract(0, 0.35, 0);
                display.teleport(pos);

                // Rotation is a continuous function of ticks
                float spin = ticks * 0.22f;
                // Spin grows by 0.22 rad per tick, about 11 rad or 1.75 turns over 50 ticks, while
                // the tilt swings between 10 and 30 degrees.
                float flip = (float) Math.toRadians(20 + 10 * Math.sin(ticks * 0.2));
                
                org.joml.Quaternionf rotation = new org.joml.Quaternionf()
                    .rotateY(spin)
                    .rotateX(flip);
                
                // No translation, the computed rotation as the left rotation, scale 1.1 and an
                // identity right rotation; the 2-tick interpolation set at spawn blends each
                // update.
                display.setTransformation(new org.bukkit.util.Transformation(
                    new org.joml.Vector3f(0, 0, 0),
                    rotation,
                    new org.joml.Vector3f(1.1f, 1.1f, 1.1f),
                    new org.joml.Quaternionf()
                ));
                
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Refills the magazine 40 ticks after the drop, if the player is not already reloading, holds
     * slot 0 or 1, has a magazine below max and has reserve above 0. While the flag is set,
     * onWeaponFire refuses shots from this player.
     */
    private void reloadWeapon(Player p, WeaponManager.ValorantWeapon stats, Arena arena) {
        if (arena.isReloading(p)) return;
        // The slot is captured now, so switching items during the wait still refills the slot that
        // was held when the reload began.
        int slot = p.getInventory().getHeldItemSlot();
        if (slot > 1) return; // Only hotbar slots 0 and 1 can be reloaded

        int max = stats.maxAmmo();
        int cur = arena.getAmmo(p, slot);
        int res = arena.getReserve(p, slot);

        if (cur >= max) {
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("weapon.mag-full")));
            return;
        }
        if (res <= 0) {
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("weapon.no-ammo")));
            return;
        }

        arena.setReloading(p, true);
        p.playSound(p.getLocation(), Sound.BLOCK_IRON_DOOR_OPEN, 0.5f, 1.5f);
        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("weapon.reloading")));

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!p.isOnline()) {
                    // An offline player's reload flag is cleared without moving any ammo.
                    arena.setReloading(p, false);
                    return;
                }
                // Ammo is re-read at completion, so any change during the wait is counted. With
                // max 25, 7 loaded and 30 in reserve, 18 load, giving 25/12; with only 10 in
                // reserve all 10 load, giving 17/0.
                int curNow = arena.getAmmo(p, slot);
                int resNow = arena.getReserve(p, slot);
                int needed = max - curNow;
                int loaded = Math.min(resNow, needed);
                
                arena.setAmmo(p, slot, curNow + loaded);
                arena.setReserve(p, slot, resNow - loaded);
                arena.setReloading(p, false);
                
                p.playSound(p.getLocation(), Sound.BLOCK_IRON_DOOR_CLOSE, 0.5f, 2.0f);
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(
                    plugin.getLanguageManager().getMessage("weapon.reloaded")
                        .replace("{ammo}", String.valueOf(arena.getAmmo(p, slot)))
                        .replace("{reserve}", String.valueOf(arena.getReserve(p, slot)))
                ));
                p.updateInventory();
            }
        }.runTaskLater(plugin, 40L); // 2 seconds reload time
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;

        // Yoru Ult Check
        if (cz.valbenor.hrdaValorant.listeners.UltimateListener.isYoruInUlt(victim.getUniqueId())) {
            // A Yoru player in the ultimate takes no damage from any source, in or out of an
            // arena.
            event.setCancelled(true);
            return;
        }

        Arena arena = arenaManager.getArenaByPlayer(victim);
        // Players not listed in an arena keep vanilla damage and deaths.
        if (arena == null || !arena.getPlayers().contains(victim.getUniqueId())) return;

        // Block damage if the game is not LIVE
        if (arena.getGameState() != GameState.LIVE) {
            event.setCancelled(true);
            return;
        }

        // --- FRIENDLY FIRE PROTECTION (EntityDamageEvent check) ---
        if (event instanceof EntityDamageByEntityEvent edbe) {
            if (edbe.getDamager() instanceof Player attacker) {
                // Catches direct player hits, bullets and knives among them, whose source is the
                // shooter. Self-damage and attackers outside this arena are let through.
                if (!attacker.equals(victim) && arena.getPlayers().contains(attacker.getUniqueId())
                        && arena.getTeam(attacker).equalsIgnoreCase(arena.getTeam(victim))) {
                    event.setCancelled(true);
                    attacker.sendMessage(plugin.getLanguageManager().getMessage("team.team-fire"));
                    return;
                }
            }
        }

        // --- ARMOR REDUCTION ---
        double damage = event.getDamage();
        // Only the chestplate counts: iron keeps 85% and diamond keeps 65%, so a 100-damage
        // headshot on diamond becomes 65. Other chest items leave damage unchanged.
        ItemStack chest = victim.getInventory().getChestplate();
        if (chest != null) {
            if (chest.getType() == Material.IRON_CHESTPLATE)
                damage *= 0.85; // 15% reduction
            else if (chest.getType() == Material.DIAMOND_CHESTPLATE)
                damage *= 0.65; // 35% reduction
        }

        event.setDamage(damage);

        // Lethal damage is cancelled and handled as a round death
        if (victim.getHealth() - event.getFinalDamage() <= 0) {
            // Lethal hits are cancelled so vanilla death never happens, and the code below stages
            // the death itself. Non-lethal hits return with the reduced damage in place.
            event.setCancelled(true);
        } else {
            return;
        }

        // The killer is either a player who hit directly or the shooter of a snowball, which
        // covers thrown abilities; other sources leave it null and give no kill credit.
        Player killer = null;
        if (event instanceof EntityDamageByEntityEvent edbe) {
            if (edbe.getDamager() instanceof Player p) {
                killer = p;
                // Jett Dash Refresh check (for kills)
                if (plugin.getUltimateListener().isJettKnife(p.getInventory().getItemInMainHand())) {
                    // Holding the Jett knife when scoring a kill returns one knife to the
                    // inventory.
                    p.getInventory().addItem(plugin.getUltimateListener().createJettKnifeStack(1));
                    p.sendMessage(plugin.getLanguageManager().getMessage("jett.refresh"));
                }
            } else if (edbe.getDamager() instanceof Snowball s && s.getShooter() instanceof Player p) {
                killer = p;
                // Refresh Blade Storm ability on Snowball kill
                if (s.getItem().hasItemMeta()
                        && s.getItem().getItemMeta().getDisplayName().contains("Blade Storm")) {
                    // A kill with a Blade Storm snowball gives back one plain snowball.
                    p.getInventory().addItem(new ItemStack(Material.SNOWBALL, 1));
                    p.sendMessage(plugin.getLanguageManager().getMessage("ability.refresh"));
                }
            }
        }

        // ANTI-DEATH TRIGGERS
        // 1. Phoenix Ult returns the player instead of dying
        if (plugin.getUltimateListener().phoenixUltLocations.containsKey(victim.getUniqueId())) {
            // Phoenix's return replaces the death with no kill credit, though the Jett and Blade
            // Storm refunds above have already been given.
            plugin.getUltimateListener().returnPhoenix(victim);
            return;
        }

        // 2. Duel Check
        UUID vid = victim.getUniqueId();
        // A player counts as in a duel whether stored as challenger (key) or opponent (value).
        boolean inDuel = arena.getActiveDuels().containsKey(vid) || arena.getActiveDuels().containsValue(vid);
        if (inDuel) {
            // Restore health so they don't "die" during duel
            double maxHealth = victim.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
            // Full health undoes the cancelled lethal hit. The killer still earns a kill and 200
            // money before the duel is closed.
            victim.setHealth(maxHealth);

            // The victim is the one who "lost" the duel here.
            if (killer != null && !killer.equals(victim)) {
                arena.addKill(killer);
                arena.rewardMoney(killer, 200, "Kill");
            }
            handleDuelEnd(victim, arena);
            return;
        }

        // Determine if this is a finisher kill (is victim the last alive enemy?)
        // Checked before the victim is handled as dead
        boolean isFinisherKill = false;
        // The kill location is copied before the victim is turned into a spectator, so the
        // finisher plays where the death happened.
        Location killLoc = victim.getLocation().clone();
        ItemStack killerWeapon = null;

        if (killer != null && !killer.equals(victim)) {
            // Checked before handlePlayerDeath, while the victim still counts as alive.
            isFinisherKill = arena.isLastAliveEnemy(victim);
            // Copied now, since the killer's hand can change before the finisher uses it.
            killerWeapon = killer.getInventory().getItemInMainHand().clone();
            arena.addKill(killer);

            // Clove Ult: a kill during the extra life heals the killer
            if (plugin.getUltimateListener().cloveInExtraLife.contains(killer.getUniqueId())) {
                plugin.getUltimateListener().cloveInExtraLife.remove(killer.getUniqueId());
                killer.sendMessage(plugin.getLanguageManager().getMessage("ability.clove-saved"));
                killer.playSound(killer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 2.0f);
                // Heals 6 with a fixed cap of 20: a killer at 15 ends at 20, one at 10 at 16.
                killer.setHealth(Math.min(20.0, killer.getHealth() + 6.0));
            }

            // Kill sounds & title
            killer.playSound(killer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
            killer.playSound(killer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.0f);
            killer.sendTitle("", "§c§l☠ §f" + victim.getName().toUpperCase(), 0, 20, 10);

            // VALORANT STYLE KILL EFFECT (VFX)
            victim.getWorld().spawnParticle(Particle.CLOUD, victim.getLocation().add(0, 1, 0), 20, 0.2, 0.5,
                    0.2, 0.05);

            // Announce kill to everyone in arena
            String killMsg = plugin.getLanguageManager().getMessage("game.kill")
                    .replace("%killer%", killer.getName()).replace("%victim%", victim.getName());
            // Sent to online arena players and spectators alike.
            for (UUID id : arena.getPlayers()) {
                Player p = Bukkit.getPlayer(id);
                if (p != null && p.isOnline()) p.sendMessage(killMsg);
            }
            for (UUID id : arena.getSpectators()) {
                Player p = Bukkit.getPlayer(id);
                if (p != null && p.isOnline()) p.sendMessage(killMsg);
            }

            // Reyna Empress Refresh & Heal (30s)
            if (cz.valbenor.hrdaValorant.listeners.UltimateListener.reynaEmpress.containsKey(killer.getUniqueId())) {
                cz.valbenor.hrdaValorant.listeners.UltimateListener.reynaEmpress.put(killer.getUniqueId(),
                        System.currentTimeMillis() + 30000);
                double maxHP = killer.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
                killer.setHealth(maxHP);
                killer.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 200, 0));
                killer.playSound(killer.getLocation(), Sound.ENTITY_PHANTOM_BITE, 1.0f, 1.2f);
                killer.getWorld().spawnParticle(Particle.HEART, killer.getLocation().add(0, 2, 0), 5, 0.3, 0.3, 0.3,
                        0.0);
                killer.sendMessage(plugin.getLanguageManager().getMessage("reyna.empress-kill-heal"));
            }

            // Every non-duel kill by another player pays 200, even when the victim is then revived
            // by Clove below.
            arena.rewardMoney(killer, 200, "Kill");
        }

        // STOP any ongoing spike interaction for the victim
        spikeListener.currentlyInteracting.remove(vid);

        // DROP SPIKE CHECK
        if (victim.getInventory().contains(Material.TINTED_GLASS)) {
            // Tinted glass is the spike. Every stack is removed and one fresh spike is dropped at
            // the victim's feet, whatever the count held.
            victim.getInventory().remove(Material.TINTED_GLASS);
            // DROP AT VICTIM'S FEET
            org.bukkit.entity.Item droppedSpike = victim.getWorld().dropItem(victim.getLocation(), createSpikeItem());
            droppedSpike.setGlowing(true);
            droppedSpike.setInvulnerable(true);
            // Invulnerable, glowing and picked up only after 20 ticks; it is added to
            // SpikeListener's droppedSpikes tracking list.
            droppedSpike.setPickupDelay(20);
            spikeListener.droppedSpikes.add(droppedSpike);

            // NOTIFY ATTACKERS
            for (UUID id : arena.getPlayers()) {
                Player p = Bukkit.getPlayer(id);
                // Only the ATTACKERS team hears of the drop; the comparison ignores case.
                if (p != null && "ATTACKERS".equalsIgnoreCase(arena.getTeam(p))) {
                    p.sendMessage(plugin.getLanguageManager().getMessage("spike.dropped-death")
                            .replace("{player}", victim.getName()));
                    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 1.0f);
                }
            }
        }

        // Clove Ult: CHECK ALSO BEFORE ACTUAL DEATH
        if (plugin.getUltimateListener().cloveUltReady.contains(vid)) {
            // The Clove revive is checked after the kill credit and the spike drop, so a revived
            // victim has still lost the spike and the killer keeps the kill.
            plugin.getUltimateListener().handleCloveRevive(victim);
            return;
        }

        // Staged death: inventory and armor cleared, absorption removed, health set to 20 and
        // spectator mode. The finisher plays next, and the arena is told last.
        victim.getInventory().clear();
        victim.getInventory().setArmorContents(null);
        victim.setAbsorptionAmount(0);
        victim.setHealth(20.0);
        victim.setGameMode(GameMode.SPECTATOR);

        // Play the finisher when the last alive enemy was killed
        if (isFinisherKill && killer != null) {
            // Plays only when the killer took the last enemy still alive.
            plugin.getFinisherManager().tryPlay(killer, killLoc, killerWeapon);
        }

        arena.handlePlayerDeath(victim);
    }

    /**
     * Returns a tinted-glass spike named from the language file; the name is skipped if the item
     * has no meta.
     */
    private ItemStack createSpikeItem() {
        ItemStack spike = new ItemStack(Material.TINTED_GLASS);
        org.bukkit.inventory.meta.ItemMeta meta = spike.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getLanguageManager().getMessage("spike.item-name"));
            spike.setItemMeta(meta);
        }
        return spike;
    }

    /**
     * Runs only when the victim is a key in the duel map; otherwise it returns at once and neither
     * side is moved or reset.
     */
    private void handleDuelEnd(Player victim, Arena arena) {
        UUID vid = victim.getUniqueId();
        UUID opponentId = arena.getActiveDuels().get(vid);
        if (opponentId == null)
            return;

        Player opponent = Bukkit.getPlayer(opponentId);
        // Each fighter's return point comes from the arena's pre-ult location map; a missing entry
        // leaves that player where they are.
        Location returnLoc1 = arena.getPreUltLocations().get(vid);
        Location returnLoc2 = arena.getPreUltLocations().get(opponentId);

        // Teleport Victim back (though they are going to spectator)
        if (returnLoc1 != null)
            victim.teleport(returnLoc1);

        // Kill Victim
        victim.getInventory().clear();
        victim.getInventory().setArmorContents(null);
        victim.setAbsorptionAmount(0);
        victim.setHealth(20.0);
        victim.setGameMode(GameMode.SPECTATOR);

        // Return Opponent
        if (opponent != null && returnLoc2 != null) {
            // The winner is moved back and healed to max health; their inventory is left
            // untouched.
            opponent.teleport(returnLoc2);
            // Heal and DO NOT lose health/ammo/pistol
            double maxHP = opponent.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
            opponent.setHealth(maxHP);
            opponent.sendMessage(plugin.getLanguageManager().getMessage("duel.won"));
            // Opponent keeps their current inventory (untouched)
        }

        // Cleanup
        arena.getActiveDuels().remove(vid);
        // Both directions are removed so no stale entry marks either player as still dueling.
        arena.getActiveDuels().remove(opponentId);
        arena.getPreUltLocations().remove(vid);
        arena.getPreUltLocations().remove(opponentId);

        // Called only after the duel state is cleared, so the arena handles the death as an
        // ordinary one.
        arena.handlePlayerDeath(victim);
    }
}
