package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Handles the secondary abilities of several agents: projectile flight, the zones or traps they
 * leave, and destruction of the placed devices by damage.
 */
public class AbilityListener implements Listener {

    private final HrdaValorant plugin;
    /**
     * This maps a player UUID to the time of their last ability use. isOffCooldown only reads it.
     */
    public final Map<UUID, Long> abilityCooldowns = new HashMap<>();

    // Cloves persistentní kouřový obláček
    private void createCloveCloud(Location loc) {
        loc.getWorld().playSound(loc, org.bukkit.Sound.BLOCK_CANDLE_EXTINGUISH, 2.0f, 0.5f);
        loc.getWorld().playSound(loc, org.bukkit.Sound.ENTITY_ALLAY_AMBIENT_WITH_ITEM, 1.0f, 0.1f);

        new org.bukkit.scheduler.BukkitRunnable() {
            int duration = 0;
            @Override
            public void run() {
                // duration grows by 10 per 10-tick run, so it counts ticks. Runs at 0 through 300
                // spawn particles, 31 in all, and the run at 310 cancels, about 15.5 seconds.
                if (duration > 300) { // 15 sekund setrvačnosti
                    this.cancel();
                    return;
                }

                // Spawnuje částice v poli o rozsahu 3 bloky
                for (int i = 0; i < 30; i++) {
                    // The offsets are uniform in [-3, 3) on x and z and [-2, 2) on y. With the 1.5
                    // lift, the cloud spans about -0.5 to 3.5 blocks above loc.
                    double x = (Math.random() - 0.5) * 6.0;
                    double y = (Math.random() - 0.5) * 4.0;
                    double z = (Math.random() - 0.5) * 6.0;
                    Location pLoc = loc.clone().add(x, y + 1.5, z);
                    pLoc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, pLoc, 10, 0.1, 0.1, 0.1, 0.01);
                    org.bukkit.Particle.DustOptions cloveDust = new org.bukkit.Particle.DustOptions(Color.fromRGB(130, 80, 160), 2.0f);
                    pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.1, 0.1, 0.1, 0.01, cloveDust);
                }

                duration += 10;
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    //Systém sledování doby odpočinku pro schopnosti agentů
    private boolean isOffCooldown(Player player) {
        // No stored entry means the player has never been put on cooldown, so the ability is
        // ready. This method only reads the map and never records a new use.
        if (!abilityCooldowns.containsKey(player.getUniqueId())) return true;

        int COOLDOWN_TIME = 30;

        // The stored value is read as the last use time in epoch milliseconds. Integer division
        // truncates, so a use 12.5 s ago gives (30000 - 12500) / 1000 = 17. With under one second
        // left the result is 0 and the ability already counts as ready.
        long timeLeft = ((abilityCooldowns.get(player.getUniqueId()) + (COOLDOWN_TIME * 1000)) - System.currentTimeMillis()) / 1000;
        if (timeLeft > 0) {
            player.sendMessage(plugin.getLanguageManager().getMessage("ability.cooldown").replace("{time}", String.valueOf(timeLeft)));
            return false;
        }
        return true;
    }

    // ==========================================
    // DEADLOCK - SEKUNDARNÍ SCHOPNOST: GRAVITY NETTING
    // ==========================================

    /**
     * Aktivuje sekundární dovednost Deadlocka: hodí gravitační past, která po
     * dopadu vytvoří gravitační zónu o poloměru 3.5 bloku.
     * Nepřátelé v zóně jsou zpomaleni; po 3 sekundách jsou zcela znehybněni.
     */
    private void activateDeadlockGravNet(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("deadlock.gravnet-thrown"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.deadlock_ability", 1f, 1f);
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ARROW_SHOOT, 1f, 0.8f);

        // Vystřelí vizuální gravitační past
        final org.bukkit.entity.Snowball net = player.launchProjectile(org.bukkit.entity.Snowball.class);
        net.setItem(new org.bukkit.inventory.ItemStack(Material.STRING));

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;
            // This is set at launch so that a projectile gone on the first run still yields a
            // deploy location.
            Location lastLoc = net.getLocation();

            @Override
            public void run() {
                // The check runs before lastLoc is refreshed, so the zone deploys at the last
                // position sampled while the projectile was still valid. The ticks > 60 cap ends a
                // flight after about 3 seconds even if it never lands.
                if (net.isDead() || !net.isValid() || net.isOnGround() || ticks > 60) {
                    // Po dopadu spawnuje gravitační zónu
                    deployGravNet(lastLoc, player, arena);
                    if (net.isValid()) {
                        net.remove();
                    }
                    this.cancel();
                    return;
                }
                lastLoc = net.getLocation();
                // Šedé částice za letící pastí
                lastLoc.getWorld().spawnParticle(Particle.DUST, lastLoc, 4, 0.1, 0.1, 0.1, 0.01, new Particle.DustOptions(Color.fromRGB(90, 90, 100), 1f));
                lastLoc.getWorld().spawnParticle(Particle.CRIT, lastLoc, 1, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Spawnuje gravitační zónu při dopadu gravitační pasti.
     * Zóna má poloměr 3.5 bloku a trvá 8 sekund (160 ticků); nepřátelé v ní jsou po 3 sekundách znehybněni.
     */
    private void deployGravNet(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, org.bukkit.Sound.BLOCK_BEACON_ACTIVATE, 1f, 0.6f);
        center.getWorld().spawnParticle(Particle.SWEEP_ATTACK, center, 1);

        // An invisible, gravity-free marker stand anchors the zone. The metadata tag is what
        // onGravNetDamage uses to recognise it among all armor stands.
        org.bukkit.entity.ArmorStand device = center.getWorld().spawn(center, org.bukkit.entity.ArmorStand.class, as -> {
            as.setInvisible(true);
            as.setMarker(true);
            as.setGravity(false);
            as.setSmall(true);
            as.setMetadata("GravNetDevice", new FixedMetadataValue(plugin, true));
        });

        final double radius = 3.5;
        final int zoneDuration = 160;         // 8 sekund zóna trvá
        final int entangleThreshold = 60;     // 3 sekundy expozice před úplným zatažením
        // Exposure is per zone, so overlapping zones track each player separately.
        final java.util.Map<UUID, Integer> exposure = new java.util.HashMap<>();

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Every player still tracked in exposure is cleared here, including those who
                // already left but had not fully drained. Otherwise their effects and the
                // entangled flag would outlive the zone.
                if (ticks >= zoneDuration || device.isDead() || !device.isValid() || arena.getGameState() != GameState.LIVE) {
                    for (UUID uuid : exposure.keySet()) {
                        Player p = Bukkit.getPlayer(uuid);
                        if (p != null) {
                            p.removePotionEffect(PotionEffectType.SLOWNESS);
                            p.removePotionEffect(PotionEffectType.MINING_FATIGUE);
                            p.removePotionEffect(PotionEffectType.NAUSEA);
                            p.removeMetadata("GravNetEntangled", plugin);
                        }
                    }
                    if (device.isValid()) {
                        device.remove();
                    }
                    this.cancel();
                    return;
                }

                // Spawnuje okraj zóny
                for (double a = 0; a < 360; a += 20) {
                    double rad = Math.toRadians(a);
                    double px = center.getX() + radius * Math.cos(rad);
                    double pz = center.getZ() + radius * Math.sin(rad);
                    Location edge = new Location(center.getWorld(), px, center.getY() + 0.1, pz);
                    edge.getWorld().spawnParticle(Particle.DUST, edge, 1, 0.0, 0.0, 0.0, 0.0, new Particle.DustOptions(Color.fromRGB(70, 70, 80), 1f));
                }

                // This set is rebuilt every run and separates players inside now from those only
                // being drained.
                Set<UUID> insideNow = new HashSet<>();

                // getNearbyEntities takes half-extents, so this is a 7 × 4 × 7 box around the
                // center, not the drawn circle. Its corners reach about 4.95 blocks horizontally.
                for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 2.0, radius)) {
                    if (entity instanceof Player target) {
                        if (!isAlive(target) || !isInMatch(arena, target) || !isEnemy(arena, caster, target)) continue;

                        insideNow.add(target.getUniqueId());
                        // The timer runs every 2 ticks, so adding 2 makes exposure count ticks
                        // spent in the zone. The 60-tick threshold is reached after 30 runs, which
                        // is 3 seconds.
                        int time = exposure.getOrDefault(target.getUniqueId(), 0) + 2;
                        exposure.put(target.getUniqueId(), time);

                        if (time >= entangleThreshold) {
                            // The metadata flag makes the message and heartbeat play once per
                            // entanglement, not on every run. It is cleared together with the
                            // effects.
                            if (!target.hasMetadata("GravNetEntangled")) {
                                target.setMetadata("GravNetEntangled", new FixedMetadataValue(plugin, true));
                                target.sendMessage(plugin.getLanguageManager().getMessage("deadlock.entangled"));
                                target.playSound(target.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 0.7f, 1.6f);
                            }

                            // Effects last 40 ticks but are reapplied every 2 ticks, so they hold
                            // steady while the target stays inside. Amplifier 6 is Slowness VII,
                            // against Slowness II before the threshold.
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 6, false, false));
                            target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 40, 3, false, false));
                            target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 40, 0, false, false));
                        } else {
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, false, false));
                        }
                    }
                }

                // Postupné vymazání expozice těch, co vylezli z pasti
                Iterator<Map.Entry<UUID, Integer>> it = exposure.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<UUID, Integer> entry = it.next();
                    if (!insideNow.contains(entry.getKey())) {
                        // Exposure drains by 6 per 2-tick run, three times faster than it builds.
                        // A full 60 is gone after 10 runs, or 1 second outside the zone.
                        int reduced = entry.getValue() - 6;
                        Player p = Bukkit.getPlayer(entry.getKey());

                        // The entry and its effects are dropped only once exposure reaches zero.
                        // Until then the last applied effects run out on their own within 40
                        // ticks.
                        if (reduced <= 0) {
                            if (p != null) {
                                p.removePotionEffect(PotionEffectType.SLOWNESS);
                                p.removePotionEffect(PotionEffectType.MINING_FATIGUE);
                                p.removePotionEffect(PotionEffectType.NAUSEA);
                                p.removeMetadata("GravNetEntangled", plugin);
                            }
                            it.remove();
                        } else {
                            entry.setValue(reduced);
                        }
                    }
                }

                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Při poškození zařízení gravitační pasti Deadlocka se zařízení zničí.
     */
    @EventHandler
    public void onGravNetDamage(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof org.bukkit.entity.ArmorStand device) {
            if (!device.hasMetadata("GravNetDevice")) return;
            // The hit is cancelled so the stand takes no normal damage; it is removed directly.
            // The zone task sees the invalid device on its next run and clears its effects.
            event.setCancelled(true);
            device.getWorld().spawnParticle(Particle.CRIT, device.getLocation().add(0, 0.3, 0), 15, 0.3, 0.3, 0.3, 0.05);
            device.getWorld().playSound(device.getLocation(), org.bukkit.Sound.ENTITY_ITEM_BREAK, 1f, 0.8f);
            if (event.getDamager() instanceof Player attacker) {
                attacker.playSound(attacker.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.6f);
            }
            device.remove();
        }
    }

    // ==========================================
    // VETO - SEKUNDARNÍ SCHOPNOST: CHOKEHOLD TRAP
    // ==========================================

    /**
     * Aktivuje sekundární schopnost Veta: hodí past, která se po dopadu aktivuje.
     * Když se nepřítel přiblíží na 2.5 bloku, past vybuchne v poloměru 4.5 bloku,
     * ubere 35 % aktuálního zdraví a na 3.5 s zpomalí a způsobí nevolnost.
     */
    private void activateVetoChokehold(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("veto.chokehold-thrown"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.veto_ability", 1f, 1f);
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ARROW_SHOOT, 1f, 0.7f);

        final org.bukkit.entity.Snowball trap = player.launchProjectile(org.bukkit.entity.Snowball.class);
        trap.setItem(new org.bukkit.inventory.ItemStack(Material.COBWEB));

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = trap.getLocation();

            @Override
            public void run() {
                if (trap.isDead() || !trap.isValid() || trap.isOnGround() || ticks > 60) {
                    armChokeholdTrap(lastLoc, player, arena);
                    if (trap.isValid()) {
                        trap.remove();
                    }
                    this.cancel();
                    return;
                }
                lastLoc = trap.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.DUST, lastLoc, 3, 0.1, 0.1, 0.1, 0.01, new Particle.DustOptions(org.bukkit.Color.fromRGB(150, 0, 0), 1f));
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Umístí past Chokehold po dopadu.
     * Past je neviditelná, aktivuje se po 20 ticích a zanikne po 20 sekundách.
     */
    private void armChokeholdTrap(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, org.bukkit.Sound.BLOCK_TRIPWIRE_CLICK_ON, 1f, 0.8f);

        org.bukkit.entity.ArmorStand device = center.getWorld().spawn(center, org.bukkit.entity.ArmorStand.class, as -> {
            as.setInvisible(true);
            as.setMarker(true);
            as.setGravity(false);
            as.setSmall(true);
            as.setMetadata("ChokeholdTrap", new FixedMetadataValue(plugin, true));
        });

        final double triggerRadius = 2.5;
        final double blastRadius = 4.5;
        final int armDelay = 20;   // 1.0 sekunda na vlastní "rozmístění"
        final int maxLifetime = 400; // zanikne po 20 sekundách

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // A device removed from outside, for example by onChokeholdDamage, only stops this
                // task; nothing is triggered.
                if (device.isDead() || !device.isValid()) {
                    this.cancel();
                    return;
                }
                // Lifetime counts from placement and includes the arming delay, so the active
                // window is 380 ticks.
                if (ticks >= maxLifetime) {
                    device.remove();
                    this.cancel();
                    return;
                }
                // ticks advances only here and at the end of a run, so the trap stays inert for
                // the first 20 one-tick runs.
                if (ticks < armDelay) {
                    ticks++;
                    return;
                }

                // Tiché červené částice aktivní pasti
                center.getWorld().spawnParticle(Particle.DUST, center.clone().add(0, 0.2, 0), 2, 0.15, 0.05, 0.15, 0, new Particle.DustOptions(org.bukkit.Color.fromRGB(150, 0, 0), 0.8f));

                boolean triggered = false;
                // This is a square trigger area of 2.5 blocks each way and 2 blocks vertically.
                // Any single qualifying enemy is enough, so the loop stops at the first one.
                for (Entity entity : center.getWorld().getNearbyEntities(center, triggerRadius, 2.0, triggerRadius)) {
                    if (entity instanceof Player target) {
                        if (!isAlive(target) || !isInMatch(arena, target) || !isEnemy(arena, caster, target)) continue;
                        // Veto-immune players neither set off the trap nor take its effects.
                        if (UltimateListener.isVetoImmune(target.getUniqueId())) continue;
                        triggered = true;
                        break;
                    }
                }

                if (triggered) {
                    triggerChokehold(center, caster, arena, blastRadius);
                    device.remove();
                    this.cancel();
                    return;
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Odpálí past Chokehold: nepřátelům v dosahu dočasně ubere zdraví a uvalí negativní efekty.
     */
    private void triggerChokehold(Location center, Player caster, Arena arena, double radius) {
        center.getWorld().playSound(center, Sound.ENTITY_WARDEN_ROAR, 1f, 1.4f);
        center.getWorld().spawnParticle(Particle.EXPLOSION, center, 3, 0.3, 0.3, 0.3, 0.0);
        center.getWorld().spawnParticle(Particle.SQUID_INK, center, 40, 2.0, 1.0, 2.0, 0.05);

        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 2.5, radius)) {
            if (entity instanceof Player target) {
                if (!isAlive(target) || !isInMatch(arena, target) || !isEnemy(arena, caster, target)) continue;
                if (UltimateListener.isVetoImmune(target.getUniqueId())) continue;

                // Ubere 35 % aktuálního zdraví, nejméně však ponechá 1
                double decayAmount = target.getHealth() * 0.35;
                double newHealth = Math.max(1.0, target.getHealth() - decayAmount);

                target.setHealth(newHealth);
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 70, 3, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 70, 0, false, false));

                target.sendMessage(plugin.getLanguageManager().getMessage("veto.chokehold-hit"));
                target.playSound(target.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 0.8f, 1.8f);

                // Vrátí odebrané zdraví po 3.5 s
                final double regen = decayAmount;
                new org.bukkit.scheduler.BukkitRunnable() {
                    @Override
                    public void run() {
                        if (target.isOnline() && isAlive(target)) {
                            // Max health is read at restore time, so changes to the attribute
                            // during the 3.5 s are respected.
                            double maxHealth = target.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH).getValue();
                            target.setHealth(Math.min(maxHealth, target.getHealth() + regen));
                        }
                    }
                }.runTaskLater(plugin, 70L);
            }
        }
        caster.sendMessage(plugin.getLanguageManager().getMessage("veto.chokehold-triggered"));
    }

    /**
     * Při poškození pasti Chokehold se past zničí.
     */
    @EventHandler
    public void onChokeholdDamage(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof org.bukkit.entity.ArmorStand device) {
            if (!device.hasMetadata("ChokeholdTrap")) return;
            event.setCancelled(true);
            device.getWorld().spawnParticle(Particle.CRIT, device.getLocation().add(0, 0.3, 0), 15, 0.3, 0.3, 0.3, 0.05);
            device.getWorld().playSound(device.getLocation(), org.bukkit.Sound.ENTITY_ITEM_BREAK, 1f, 0.8f);
            if (event.getDamager() instanceof Player attacker) {
                attacker.playSound(attacker.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.6f);
            }
            device.remove();
        }
    }

    // ==========================================
    // ASTRA - SEKUNDÁRNÍ: GRAVITY WELL
    // ==========================================
    /**
     * Aktivuje sekundární schopnost Astry: hodí kouli, která po dopadu
     * vytvoří gravitační studnu.
     */
    private void activateAstraGravityWell(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("astra.gravitywell-cast"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.astra_ability", 1f, 1f);
        player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ARROW_SHOOT, 1f, 0.6f);

        final org.bukkit.entity.Snowball orb = player.launchProjectile(org.bukkit.entity.Snowball.class);
        orb.setItem(new org.bukkit.inventory.ItemStack(Material.ENDER_EYE));

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 60) {
                    deployGravityWell(lastLoc, player, arena);
                    if (orb.isValid()) {
                        orb.remove();
                    }
                    this.cancel();
                    return;
                }
                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.PORTAL, lastLoc, 6, 0.1, 0.1, 0.1, 0.02);
                lastLoc.getWorld().spawnParticle(Particle.DUST, lastLoc, 2, 0.05, 0.05, 0.05, 0, new Particle.DustOptions(org.bukkit.Color.fromRGB(120, 40, 200), 1f));
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Gravitační studna po dobu 2.5 s přitahuje nepřátele v poloměru 6 bloků
     * a poté vybuchne.
     */
    private void deployGravityWell(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, org.bukkit.Sound.ENTITY_ENDER_DRAGON_FLAP, 1f, 0.5f);
        center.getWorld().spawnParticle(Particle.EXPLOSION, center, 1);

        final double pullRadius = 6.0;
        final double detonateRadius = 3.0;
        final int pullDuration = 50;

        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Both running out the 50 ticks (25 runs of 2 ticks) and leaving the LIVE state
                // lead to detonation, not a silent cancel.
                if (ticks >= pullDuration || arena.getGameState() != GameState.LIVE) {
                    detonateGravityWell(center, caster, arena, detonateRadius);
                    this.cancel();
                    return;
                }

                // Rotující okraj studny
                for (double a = 0; a < 360; a += 30) {
                    // The angle advances 6 degrees per tick, 12 per run, so the 12-point ring
                    // visibly rotates.
                    double rad = Math.toRadians(a + ticks * 6);
                    double px = center.getX() + pullRadius * Math.cos(rad);
                    double pz = center.getZ() + pullRadius * Math.sin(rad);
                    Location edge = new Location(center.getWorld(), px, center.getY() + 0.2, pz);
                    edge.getWorld().spawnParticle(Particle.DUST, edge, 1, 0, 0, 0, 0, new Particle.DustOptions(org.bukkit.Color.fromRGB(120, 40, 200), 1f));
                }
                center.getWorld().spawnParticle(Particle.PORTAL, center, 8, 1.0, 1.0, 1.0, 0.05);

                for (Entity entity : center.getWorld().getNearbyEntities(center, pullRadius, 4.0, pullRadius)) {
                    if (entity instanceof Player target) {
                        if (!isAlive(target) || !isInMatch(arena, target) || !isEnemy(arena, caster, target)) continue;
                        if (UltimateListener.isVetoImmune(target.getUniqueId())) continue;

                        org.bukkit.util.Vector pull = center.toVector().subtract(target.getLocation().toVector());
                        double dist = pull.length();
                        // Below 0.6 blocks the pull is skipped, which also keeps normalize() away
                        // from a zero-length vector at the center.
                        if (dist > 0.6) {
                            // setY after normalizing replaces the vertical part. The pull is a
                            // fixed 0.35-speed horizontal drag with a small lift of 0.08,
                            // regardless of height difference.
                            target.setVelocity(pull.normalize().multiply(0.35).setY(0.08));
                        }
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void detonateGravityWell(Location center, Player caster, Arena arena, double radius) {
        center.getWorld().playSound(center, org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 0.8f);
        center.getWorld().spawnParticle(Particle.EXPLOSION, center, 4, 0.4, 0.4, 0.4, 0.0);
        center.getWorld().spawnParticle(Particle.DUST, center, 60, 2.0, 1.0, 2.0, 0, new Particle.DustOptions(org.bukkit.Color.fromRGB(120, 40, 200), 1.4f));

        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
            if (entity instanceof Player victim) {
                if (!isAlive(victim) || !isInMatch(arena, victim) || !isEnemy(arena, caster, victim)) continue;
                if (UltimateListener.isVetoImmune(victim.getUniqueId())) continue;

                // Passing the caster as source credits the 8 damage to them.
                victim.damage(8.0, caster);
                victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 2, false, false));
                victim.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 60, 0, false, false));
                victim.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 60, 1, false, false));
                victim.sendMessage(plugin.getLanguageManager().getMessage("astra.gravitywell-hit"));
                victim.playSound(victim.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.2f);
            }
        }
        caster.sendMessage(plugin.getLanguageManager().getMessage("astra.gravitywell-detonated"));
    }

    // ==========================================
    // SEKUNDÁRNÍ SCHOPNOST: KAYO - FRAG
    // ==========================================

    /**
     * Sekundární schopnost Kaya: hodí malý výbušný granát, který po dopadu
     * vybuchne ve čtyřech pulzech.
     */
    private void activateKayoGrenade(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("kayo.frag-thrown"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.kayo_ability", 1f, 1f);

        final org.bukkit.entity.Snowball grenade = player.launchProjectile(org.bukkit.entity.Snowball.class);
        grenade.setItem(new org.bukkit.inventory.ItemStack(Material.IRON_NUGGET));

        // Při zasažení zdi/země explode
        new org.bukkit.scheduler.BukkitRunnable() {
            @Override
            public void run() {
                // Unlike the other throws, this flight has no tick cap and lasts until the grenade
                // dies or lands.
                if (grenade.isDead() || grenade.isOnGround()) {
                    triggerKayoExplosions(grenade.getLocation(), arena);
                    grenade.remove();
                    this.cancel();
                }
                grenade.getWorld().spawnParticle(Particle.GLOW, grenade.getLocation(), 2, 0, 0, 0, 0.05);
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void triggerKayoExplosions(Location loc, Arena arena) {
        new org.bukkit.scheduler.BukkitRunnable() {
            int pulses = 0;
            @Override
            public void run() {
                // Pulses fire at 0, 20, 40 and 60 ticks, and the fifth run only cancels.
                if (pulses >= 4) {
                    this.cancel();
                    return;
                }
                loc.getWorld().playSound(loc, org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.5f);
                loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 5, 2.0, 0.1, 2.0, 0);

                // Krátký rádius 4 bloků
                loc.getWorld().getNearbyEntities(loc, 4.0, 2.0, 4.0).forEach(e -> {
                    // Here the only filter is arena membership, so the caster and teammates within
                    // the 8 × 4 × 8 box are hit as well.
                    if (e instanceof Player t && arena.getPlayers().contains(t.getUniqueId())) {
                        // The damage has no source entity. Four pulses deal at most 16 in total.
                        t.damage(4.0); // 2 srdce poškození
                        t.sendMessage(plugin.getLanguageManager().getMessage("kayo.hit"));
                    }
                });
                pulses++;
            }
        }.runTaskTimer(plugin, 0L, 20L); // Pulzuje každou sekundu, celkem 4x
    }
}
