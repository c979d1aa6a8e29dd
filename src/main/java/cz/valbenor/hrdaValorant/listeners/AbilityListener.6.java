package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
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
 * Runs agent abilities, each through its own delayed or repeating BukkitRunnable. Most zone and
 * projectile tasks cancel themselves on timeout or when the arena leaves LIVE.
 */
public class AbilityListener implements Listener {

    private final HrdaValorant plugin;

    /**
     * Last-use time per player in milliseconds, keyed by UUID.
     */
    public final Map<UUID, Long> abilityCooldowns = new HashMap<>();

    /**
     * Damage and effects land 24 ticks (1.2 s) after the chime, at the fixed center. The delayed
     * task does not check the game state.
     */
    private void detonateAstraNova(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.2f, 0.5f);

        // Взрыв звезды Астры через 24 тика
        new BukkitRunnable() {
            @Override
            public void run() {
                center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.5f);
                center.getWorld().spawnParticle(Particle.EXPLOSION, center, 3, 0.3, 0.3, 0.3, 0);
                center.getWorld().spawnParticle(Particle.DUST, center, 40, 1.5, 1, 1.5, 0, new Particle.DustOptions(Color.fromRGB(180, 50, 255), 1.2f));

                double radius = 4.5;
                // The box reaches 4.5 blocks horizontally and 3 vertically. Only living enemies of
                // the caster take 4 damage, Slowness IV for 4 s and Nausea for 5 s.
                for (org.bukkit.entity.Entity entity : center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
                    if (entity instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                        target.damage(4.0, caster);
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 80, 3, false, false));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 0, false, false));
                        target.sendMessage(plugin.getLanguageManager().getMessage("astra.nova-hit"));
                    }
                }
            }
        }.runTaskLater(plugin, 24L);
    }

    private void activateAstraNebula(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("astra.nebula-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_PEARL_THROW, 1.0f, 1.2f);

        org.bukkit.entity.Snowball orb = (org.bukkit.entity.Snowball) player.launchProjectile(org.bukkit.entity.Snowball.class);
        orb.setItem(new ItemStack(Material.ENDER_PEARL));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                // lastLoc holds the orb's position from the previous tick, so the cloud spawns
                // where the orb was last tracked. After more than 60 ticks the cloud spawns even
                // if the orb is still flying.
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 60) {
                    spawnAstraNebulaCloud(lastLoc, arena);
                    if (orb.isValid()) orb.remove();
                    this.cancel();
                    return;
                }
                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.PORTAL, lastLoc, 4, 0.05, 0.05, 0.05, 0.02);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void spawnAstraNebulaCloud(Location loc, Arena arena) {
        loc.getWorld().playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 0.5f);

        Particle.DustOptions purpleDust = new Particle.DustOptions(Color.fromRGB(100, 20, 160), 1.5f);

        new BukkitRunnable() {
            int duration = 0;
            @Override
            public void run() {
                // duration counts game ticks, growing by 2 on each 2-tick run. The cloud therefore
                // lasts 240 ticks (12 s), or until the arena leaves LIVE.
                if (duration >= 240 || arena.getGameState() != GameState.LIVE) {
                    this.cancel();
                    return;
                }

                // Эффект фиолетового облака
                loc.getWorld().spawnParticle(Particle.SQUID_INK, loc.clone().add(0, 1, 0), 25, 2.0, 1.5, 2.0, 0.01);
                loc.getWorld().spawnParticle(Particle.DUST, loc.clone().add(0, 1, 0), 15, 2.0, 1.5, 2.0, 0.01, purpleDust);

                // Blindness is renewed every 10 ticks for 40 ticks, so anyone inside stays blind
                // without gaps and keeps it up to 2 s after leaving. No team check is made: every
                // living player in range is affected, caster and allies included.
                if (duration % 10 == 0) {
                    loc.getWorld().getNearbyEntities(loc, 2.5, 2.5, 2.5).forEach(e -> {
                        if (e instanceof Player target && isAlive(target)) {
                            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0, false, false));
                        }
                    });
                }
                duration += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void activateBreachAftershock(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("breach.aftershock-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 0.5f);

        // Y is zeroed before normalizing so the ray and the landing offset stay horizontal
        // whatever the caster's pitch.
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        RayTraceResult ray = player.getWorld().rayTraceBlocks(player.getEyeLocation(), dir, 12.0);
        // If a block is hit within 12 blocks, the shock lands 1.5 blocks past that block's centre,
        // on its far side. Otherwise it lands 6 blocks ahead of the eye. dir is scaled in place
        // but not used afterwards.
        Location targetLoc = (ray != null && ray.getHitBlock() != null)
                ? ray.getHitBlock().getLocation().add(0.5, 0.5, 0.5).add(dir.multiply(1.5))
                : player.getEyeLocation().add(dir.multiply(6));

        // The first pulse fires 24 ticks after the cast, then one every 10 ticks, at 24, 34 and
        // 44. An enemy who stays in range takes up to 3 × 6.5 = 19.5 damage.
        new BukkitRunnable() {
            int pulse = 0;
            @Override
            public void run() {
                if (pulse >= 3 || arena.getGameState() != GameState.LIVE) {
                    this.cancel();
                    return;
                }

                // Эффект мощной ударной волны
                targetLoc.getWorld().playSound(targetLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.7f);
                targetLoc.getWorld().spawnParticle(Particle.EXPLOSION, targetLoc, 5, 0.8, 0.8, 0.8, 0.1);
                targetLoc.getWorld().spawnParticle(Particle.CRIT, targetLoc, 30, 1.2, 1.2, 1.2, 0.2);

                double radius = 5.5;
                for (org.bukkit.entity.Entity entity : targetLoc.getWorld().getNearbyEntities(targetLoc, radius, radius, radius)) {
                    if (entity instanceof Player target && isEnemy(arena, player, target) && isAlive(target)) {
                        target.damage(6.5, player);
                        target.sendMessage(plugin.getLanguageManager().getMessage("breach.aftershock-hit"));
                    }
                }
                pulse++;
            }
        }.runTaskTimer(plugin, 24L, 10L);
    }

    private void activateBreachFlashpoint(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("breach.flashpoint-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 1.0f, 1.5f);

        Vector dir = player.getEyeLocation().getDirection().normalize();
        Location start = player.getEyeLocation();

        new BukkitRunnable() {
            int step = 0;
            Location current = start.clone();

            @Override
            public void run() {
                // The bolt moves 1.2 blocks per tick for steps 0 to 15, so with no wall it
                // detonates 16 × 1.2 = 19.2 blocks from the eye. Leaving the LIVE state also
                // detonates it where it is, instead of just stopping.
                if (step > 15 || arena.getGameState() != GameState.LIVE) {
                    detonateFlashpoint(current, player, arena);
                    this.cancel();
                    return;
                }

                current.add(dir.clone().multiply(1.2));
                current.getWorld().spawnParticle(Particle.FLASH, current, 1, 0, 0, 0, 0, Color.WHITE);

                // On entering a solid block the blast point is pushed 0.5 blocks further along the
                // path, beyond the block face. This multiplies dir in place, and dir is not read
                // again because the task cancels right after.
                if (current.getBlock().getType().isSolid()) {
                    detonateFlashpoint(current.add(dir.multiply(0.5)), player, arena);
                    this.cancel();
                    return;
                }
                step++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void detonateFlashpoint(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 1.8f);
        center.getWorld().spawnParticle(Particle.FLASH, center, 3, 0.5, 0.5, 0.5, 0, Color.WHITE);

        for (org.bukkit.entity.Entity entity : center.getWorld().getNearbyEntities(center, 12.0, 12.0, 12.0)) {
            if (entity instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 50, 1, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 60, 0, false, false));
                target.sendMessage(plugin.getLanguageManager().getMessage("breach.blinded"));
                target.playSound(target.getLocation(), Sound.ENTITY_BAT_DEATH, 0.8f, 1.6f);
            }
        }
    }

    /**
     * Брими: Stim Beacon — Ставит бафф на друзей в радиусе 4.5м (скорость и хейст).
     */
    private void activateBrimstoneStimBeacon(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("brimstone.stim-beacon-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 1.4f);

        Location beaconLoc = player.getLocation();
        double radius = 4.5;

        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 160;

            @Override
            public void run() {
                // ticks follows game ticks (+5 per 5-tick run), so the beacon lasts 160 ticks (8
                // s). It stays fixed where the caster stood when casting.
                if (ticks >= maxTicks || arena.getGameState() != GameState.LIVE) {
                    this.cancel();
                    return;
                }

                // Визуальный желтый круг баффа
                for (double a = 0; a < 360; a += 20) {
                    double rad = Math.toRadians(a);
                    double px = beaconLoc.getX() + radius * Math.cos(rad);
                    double pz = beaconLoc.getZ() + radius * Math.sin(rad);
                    Location edge = new Location(beaconLoc.getWorld(), px, beaconLoc.getY() + 0.1, pz);
                    edge.getWorld().spawnParticle(Particle.DUST, edge, 1, 0, 0, 0, 0, new Particle.DustOptions(Color.fromRGB(255, 200, 0), 1.0f));
                }

                // Даем бафф своим (игрокам из своей команды)
                for (org.bukkit.entity.Entity entity : beaconLoc.getWorld().getNearbyEntities(beaconLoc, radius, 3.0, radius)) {
                    // isInMatch keeps players outside the match from getting the buff. Because of
                    // !isEnemy, the caster buffs themselves too. The 30-tick effects outlast the
                    // 5-tick refresh, so the buff is unbroken inside the ring and ends 1.5 s after
                    // leaving it.
                    if (entity instanceof Player mate && isInMatch(arena, mate) && isAlive(mate) && !isEnemy(arena, player, mate)) {
                        mate.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 0, false, false));
                        mate.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 30, 1, false, false));
                    }
                }
                ticks += 5;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    /**
     * Брими: Incendiary — Метает зажигательную бомбу, создающую зону огня.
     */
    private void activateBrimstoneIncendiary(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("brimstone.incendiary-fired"));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.6f);

        org.bukkit.entity.Snowball molotov = (org.bukkit.entity.Snowball) player.launchProjectile(org.bukkit.entity.Snowball.class);
        molotov.setItem(new ItemStack(Material.FIRE_CHARGE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = molotov.getLocation();

            @Override
            public void run() {
                // Same landing rule as the other thrown orbs: the fire zone starts at the last
                // tracked position, at the latest after 61 ticks.
                if (molotov.isDead() || !molotov.isValid() || molotov.isOnGround() || ticks > 60) {
                    spawnFireZone(lastLoc, player, arena);
                    if (molotov.isValid()) molotov.remove();
                    this.cancel();
                    return;
                }
                lastLoc = molotov.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.FLAME, lastLoc, 3, 0.05, 0.05, 0.05, 0.02);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void spawnFireZone(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ITEM_FLINTANDSTEEL_USE, 1.2f, 0.8f);
        center.getWorld().playSound(center, Sound.BLOCK_FIRE_AMBIENT, 1.0f, 1.0f);

        double radius = 3.5;
        int duration = 140; // 7 секунд

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    this.cancel();
                    return;
                }

                // Эффект пылающей зоны incendiary
                center.getWorld().spawnParticle(Particle.FLAME, center.clone().add(0, 0.2, 0), 20, radius/2, 0.2, radius/2, 0.02);
                center.getWorld().spawnParticle(Particle.LAVA, center.clone().add(0, 0.2, 0), 2, radius/2, 0.2, radius/2, 0);

                // Damage is dealt every 10 game ticks. An enemy who stays for the full 140 ticks
                // takes 14 hits of 3.0, 42 damage in total.
                if (ticks % 10 == 0) {
                    for (org.bukkit.entity.Entity entity : center.getWorld().getNearbyEntities(center, radius, 2.0, radius)) {
                        if (entity instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                            target.damage(3.0, caster);
                            target.setFireTicks(30);
                            target.sendMessage(plugin.getLanguageManager().getMessage("brimstone.incendiary-hit"));
                        }
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // Карта для хранения точек телепортации Чемпион Rendezvous
    private final Map<UUID, ArmorStand> chamberAnchors = new HashMap<>();

    /**
     * Чемпион: Rendezvous — при первом использовании ставит точку телепортации.
     * При втором использовании телепортирует к точке, если она не дальше 18 блоков.
     */
    public void handleChamberRendezvous(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();
        // A use while an anchor exists resolves that anchor. It teleports if the player is within
        // 18 blocks; otherwise it reports out of range and keeps the anchor for a later try.
        if (chamberAnchors.containsKey(uuid)) {
            ArmorStand anchor = chamberAnchors.get(uuid);
            if (anchor != null && anchor.isValid()) {
                Location anchorLoc = anchor.getLocation();
                if (player.getLocation().distance(anchorLoc) > 18.0) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("chamber.out-of-range"));
                    return;
                }
                player.teleport(anchorLoc);
                player.playSound(anchorLoc, Sound.ITEM_CHORUS_FRUIT_TELEPORT, 1.0f, 1.5f);
                player.getWorld().spawnParticle(Particle.END_ROD, anchorLoc.clone().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.1);
                player.sendMessage(plugin.getLanguageManager().getMessage("chamber.teleported"));

                anchor.remove();
                chamberAnchors.remove(uuid);
                // The cooldown starts only on a completed teleport. Placing the anchor is gated by
                // isOffCooldown but does not start the cooldown.
                abilityCooldowns.put(uuid, System.currentTimeMillis()); // Устанавливаем кулдаун
                return;
            } else {
                // The stored stand is gone, so the entry is dropped and this use ends without
                // placing a new anchor.
                chamberAnchors.remove(uuid);
                player.sendMessage(plugin.getLanguageManager().getMessage("chamber.anchor-destroyed"));
                return;
            }
        }

        // Установка точки Рандеву
        if (!isOffCooldown(player)) return;

        Location startLoc = player.getLocation();
        // An invisible marker stand without gravity stays exactly at the placed spot. The metadata
        // marks it as a Chamber anchor.
        ArmorStand anchor = (ArmorStand) startLoc.getWorld().spawn(startLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("ChamberAnchor", new FixedMetadataValue(plugin, true));
        });

        chamberAnchors.put(uuid, anchor);
        player.sendMessage(plugin.getLanguageManager().getMessage("chamber.anchor-placed"));
        player.playSound(startLoc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.8f);

        new BukkitRunnable() {
            @Override
            public void run() {
                // The glow ends when the anchor is used or its map entry removed. It does not
                // check the game state, so it keeps running as long as the entry and the stand
                // exist.
                if (!anchor.isValid() || !chamberAnchors.containsKey(uuid)) {
                    if (anchor.isValid()) anchor.remove();
                    this.cancel();
                    return;
                }
                Location loc = anchor.getLocation().add(0, 0.2, 0);
                loc.getWorld().spawnParticle(Particle.DUST, loc, 3, 0.2, 0.1, 0.2, 0, new Particle.DustOptions(Color.fromRGB(255, 215, 0), 1.0f));
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    /**
     * Чемпион: Trademark — ставит невидимую ловушку, замедляющую противника.
     */
    private void activateChamberTrademark(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("chamber.trademark-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_COPPER_PLACE, 1.0f, 1.2f);

        Location center = player.getLocation();
        ArmorStand trap = (ArmorStand) center.getWorld().spawn(center, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("ChamberTrademark", new FixedMetadataValue(plugin, true));
        });

        double triggerRadius = 3.5;

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // ticks counts timer runs, not game ticks. The task runs every 2 ticks, so the 600
                // limit keeps the trap armed for about 1200 game ticks (60 s) before it removes
                // itself.
                if (!trap.isValid() || arena.getGameState() != GameState.LIVE || ticks > 600) {
                    if (trap.isValid()) trap.remove();
                    this.cancel();
                    return;
                }

                // Because ticks grows by one per run, the marker particle shows every 10 runs,
                // which is once per 20 game ticks.
                if (ticks % 10 == 0) {
                    center.getWorld().spawnParticle(Particle.DUST, center.clone().add(0, 0.1, 0), 2, 0.1, 0, 0.1, 0, new Particle.DustOptions(Color.fromRGB(255, 215, 0), 0.7f));
                }

                // The first living enemy within 3.5 blocks horizontally and 2 vertically springs
                // the trap. The zone is spawned once and the stand removed, so one trap never
                // fires twice.
                for (org.bukkit.entity.Entity entity : center.getWorld().getNearbyEntities(center, triggerRadius, 2.0, triggerRadius)) {
                    if (entity instanceof Player target && isEnemy(arena, player, target) && isAlive(target)) {
                        triggerTrademarkZone(center, player, arena);
                        trap.remove();
                        this.cancel();
                        return;
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void triggerTrademarkZone(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        center.getWorld().playSound(center, Sound.BLOCK_GLASS_BREAK, 1.0f, 1.5f);

        double radius = 4.0;
        int duration = 120; // 6 секунд

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // ticks follows game ticks (+4 per 4-tick run), so the zone lasts 120 ticks. The
                // 40-tick slow outlasts the refresh and lingers 2 s after an enemy leaves.
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    this.cancel();
                    return;
                }

                center.getWorld().spawnParticle(Particle.DUST, center.clone().add(0, 0.1, 0), 12, radius/2, 0.1, radius/2, 0, new Particle.DustOptions(Color.fromRGB(200, 170, 0), 1.2f));

                for (org.bukkit.entity.Entity entity : center.getWorld().getNearbyEntities(center, radius, 2.0, radius)) {
                    if (entity instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 3, false, false));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 40, 2, false, false));
                    }
                }
                ticks += 4;
            }
        }.runTaskTimer(plugin, 0L, 4L);
    }

    // =========================================================================
    // АБИЛКИ CLOVE
    // =========================================================================

    /**
     * Клов: Pick Me Up — дает игроку Абсорбцию II и бафф скорости.
     */
    private void activateClovePickMeUp(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("clove.pickmeup-activated"));
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_AMBIENT_WITH_ITEM, 1.0f, 1.4f);
        player.playSound(player.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 0.8f, 1.2f);

        // Абсорбция II на 8 секунд (160 тактов), Скорость I на 8 секунд
        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 160, 1, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 160, 0, false, false, true));

        Particle.DustOptions pinkDust = new Particle.DustOptions(Color.fromRGB(230, 80, 200), 1.5f);
        player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 1.0, 0), 30, 0.4, 0.6, 0.4, 0.05, pinkDust);
        player.getWorld().spawnParticle(Particle.WAX_OFF, player.getLocation().add(0, 1.0, 0), 15, 0.3, 0.5, 0.3, 0.02);
    }

    /**
     * Клов: Meddle — метает фиолетовую гранату, которая взрывается при падении.
     */
    private void activateCloveMeddle(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("clove.meddle-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_HURT, 1.0f, 0.6f);

        org.bukkit.entity.Snowball orb = (org.bukkit.entity.Snowball) player.launchProjectile(org.bukkit.entity.Snowball.class);
        orb.setItem(new ItemStack(Material.PURPLE_DYE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                // The explosion uses the last tracked position and happens on landing, on despawn,
                // or after 61 ticks of flight.
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 60) {
                    explodeCloveMeddle(lastLoc, player, arena);
                    if (orb.isValid()) orb.remove();
                    this.cancel();
                    return;
                }
                lastLoc = orb.getLocation();
                Particle.DustOptions trail = new Particle.DustOptions(Color.fromRGB(160, 40, 200), 1.0f);
                lastLoc.getWorld().spawnParticle(Particle.DUST, lastLoc, 4, 0.05, 0.05, 0.05, 0.01, trail);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

}
