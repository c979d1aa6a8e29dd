/*
 * Runs every agent ultimate in arena matches. A sneaking hand-swap is checked, announced to the
 * arena and dispatched by upper-cased agent name to a per-agent method. Most of these methods
 * start main-thread scheduler tasks that draw particles, scan nearby entities and apply effects,
 * damage or teleports to players that isEnemy accepts. Lasting states such as silence, detain,
 * jam, leash, Veto immunity, the Yoru, Reyna and Clove modes, and Phoenix return points live in
 * UUID-keyed maps and sets, mostly as epoch-millisecond end times compared with the clock. Event
 * handlers read persistent-data item tags and these maps to finish effects the activate methods
 * begin.
 */
package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.ArenaManager;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Per-match ultimate state lives in the instance fields and in several static collections. The
 * static collections are shared by every instance; the instance maps belong to this object alone.
 * All access happens on the server thread, because every task here is scheduled with the
 * synchronous runTaskLater or runTaskTimer.
 */
@SuppressWarnings("unused")
public class UltimateListener implements Listener {

    /**
     * Used to look up language messages and the skin manager, to own scheduled tasks, and as the
     * owner of the metadata set on entities.
     */
    private final HrdaValorant plugin;

    /**
     * Resolves a player's arena. isEnemy and most guards compare arenas obtained through it.
     */
    private final ArenaManager arenaManager;
    /**
     * String persistent-data key that tags ability items. The values jett_blade_storm,
     * chamber_tour_de_force, raze_showstopper and neon_overdrive are written and checked under it.
     */
    private final NamespacedKey abilityItemKey;
    /**
     * Start point of each active Phoenix ult, by player UUID. returnPhoenix removes the entry, so
     * the delayed return scheduled in activatePhoenixUlt does nothing once the player has already
     * been returned.
     */
    public final Map<UUID, Location> phoenixUltLocations = new HashMap<>();

    /**
     * Silence end time in epoch ms per UUID, written by sendKayoPulse. isSilenced compares it with
     * the current time, so an expired entry stays until it is overwritten, or removed by
     * activateVetoUlt. Static, so it is shared by every instance.
     */
    public static final Map<UUID, Long> silencedUntil = new HashMap<>();
    /**
     * Detain end time in epoch ms. applyDetain sets it to now plus 12000 ms and isDetained reads
     * it. activateVetoUlt removes the caster's entry.
     */
    public final Map<UUID, Long> detainedUntil = new HashMap<>();
    /**
     * Jam end time in epoch ms, set by applyWeaponJam. isWeaponJammed and onWeaponSlotChange use
     * it to keep the player off hotbar slot 0.
     */
    private final Map<UUID, Long> weaponJammedUntil = new HashMap<>();
    /**
     * Integer persistent-data key holding the shots left on the Chamber weapon. The count starts
     * at 5.
     */
    private final NamespacedKey chamberAmmoKey;

    /**
     * UUIDs whose Clove revive is armed. handleCloveRevive consumes the entry, and the 30 second
     * timer in activateCloveUlt removes it if it goes unused.
     */
    public final Set<UUID> cloveUltReady = new HashSet<>();
    /**
     * UUIDs in the post-revive window. If the entry is still present when the 10 second timer
     * fires, the player is killed, so removing the entry earlier spares them.
     */
    public final Set<UUID> cloveInExtraLife = new HashSet<>();

    /**
     * UUIDs currently in the Yoru ult. Membership keeps the ult's timer running and lets
     * endYoruUlt run its restore only once.
     */
    private static final Set<UUID> yoruInUlt = new HashSet<>();

    /**
     * Empress expiry time in epoch ms. The once-a-second task in activateReynaUlt removes the
     * entry and restores the skin once that time has passed.
     */
    public static final Map<UUID, Long> reynaEmpress = new HashMap<>();

    /**
     * Maps each caster's UUID to the UUID of the victim they leash. The leash task cancels itself
     * once this entry is gone or points at someone else, so removing the entry (damage threshold
     * or Veto) ends a leash early.
     */
    private final Map<UUID, UUID> deadlockLeashVictim = new HashMap<>();

    /**
     * Damage the caster has taken from enemy players during the leash. When it reaches 25 in
     * onDeadlockCasterDamaged, the leash breaks. An entry exists only while a leash runs.
     */
    private final Map<UUID, Double> deadlockLeashDamageTaken = new HashMap<>();

    /**
     * Veto immunity end time in epoch ms, written by activateVetoUlt as now plus 12000 ms.
     */
    public static final Map<UUID, Long> vetoImmuneUntil = new HashMap<>();

    /**
     * True only while a stored end time is still in the future; a missing entry means not immune.
     * Static, so it can be called without an instance.
     */
    public static boolean isVetoImmune(UUID uuid) {
        Long until = vetoImmuneUntil.get(uuid);
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * Both persistent-data keys are created under the plugin's namespace, so tags written under
     * another namespace do not match.
     */
    public UltimateListener(HrdaValorant plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.abilityItemKey = new NamespacedKey(plugin, "ability_item");
        this.chamberAmmoKey = new NamespacedKey(plugin, "chamber_ammo");
    }

    /**
     * Ultimate trigger: the hand-swap key pressed while sneaking. The checks run in this order:
     * arena, sneaking, cancel the swap, alive, ultimate ready, not silenced. Only a player who
     * passes all of them gets the announcement and the dispatch.
     */
    @EventHandler
    public void onUltimateUse(PlayerSwapHandItemsEvent event) {
        Player p = event.getPlayer();

        Arena arena = arenaManager.getArenaByPlayer(p);
        // Outside an arena the swap is left untouched and behaves normally.
        if (arena == null) return;

        // Only a sneaking swap counts; a plain swap inside an arena still swaps hands.
        if (!p.isSneaking()) return;

        // The swap is cancelled before the remaining checks, so a dead, unready or silenced player
        // does not swap items either.
        event.setCancelled(true);

        // Alive here means any game mode other than spectator.
        if (!isAlive(p)) return;

        if (!arena.canUseUltimate(p)) {
            p.sendMessage(plugin.getLanguageManager().getMessage("ability.ultimate-not-ready"));
            return;
        }

        // Kayo's silence blocks ultimates until the time in silencedUntil has passed.
        if(isSilenced(p)) {
            p.sendMessage(plugin.getLanguageManager().getMessage("kayo.skills-disabled"));
            return;
        }

        String agent = arena.getAgent(p);
        // A player without an agent gets no message and no cast.
        if (agent == null || agent.isBlank()) return;

        String team = arena.getTeam(p);
        // Team names are compared case-insensitively; any team other than ATTACKERS gets the §b
        // colour code.
        String colorCode = "ATTACKERS".equalsIgnoreCase(team) ? "§6" : "§b";
        String msg = plugin.getLanguageManager().getMessage("ability.ultimate-used")
                .replace("{player}", p.getName())
                .replace("{agent_color}", colorCode)
                .replace("{agent}", agent);

        // Resource-pack sound key built from the lower-cased agent name, for example agent Sova
        // gives minecraft:hrdavalorant.sova_ult_cast.
        String ultSound = "minecraft:hrdavalorant." + agent.toLowerCase() + "_ult_cast";

        // Players hear the cast sound at volume 2 and spectators at volume 1. UUIDs of offline
        // players are skipped, because Bukkit.getPlayer returns null for them.
        for (UUID uuid : arena.getPlayers()) {
            Player all = Bukkit.getPlayer(uuid);
            if (all != null) {
                all.sendMessage(msg);
                all.playSound(all.getLocation(), ultSound, 2.0f, 1.0f);
            }
        }
        for (UUID uuid : arena.getSpectators()) {
            Player all = Bukkit.getPlayer(uuid);
            if (all != null) {
                all.sendMessage(msg);
                all.playSound(all.getLocation(), ultSound, 1.0f, 1.0f);
            }
        }

        // Dispatch happens after the broadcast. Each agent method calls arena.resetUltimate
        // itself, and some return before that call when their target checks fail, which leaves the
        // ultimate charged.
        activateUltimate(p, agent, arena);
    }

    /**
     * Routes by upper-cased agent name, so stored names match in any letter case. CYPHER goes to
     * activateNeuralTheft. An unrecognised name only gets the unknown-ultimate message, with the
     * name filled in.
     */
    private void activateUltimate(Player p, String agent, Arena arena) {
        switch (agent.toUpperCase()) {
            case "JETT" -> activateJettUlt(p, arena);
            case "PHOENIX" -> activatePhoenixUlt(p, arena);
            case "SOVA" -> activateSovaUlt(p, arena);
            case "OMEN" -> activateOmenUlt(p, arena);
            case "KAYO" -> activateKayoUlt(p, arena);
            case "SAGE" -> activateSageUlt(p, arena);
            case "KILLJOY" -> activateKilljoyUlt(p, arena);
            case "GEKKO" -> activateGekkoUlt(p, arena);
            case "VIPER" -> activateViperUlt(p, arena);
            case "BRIMSTONE" -> activateBrimstoneUlt(p, arena);
            case "ISO" -> activateIsoUlt(p, arena);
            case "CHAMBER" -> activateChamberUlt(p, arena);
            case "VYSE" -> activateVyseUlt(p, arena);
            case "CLOVE" -> activateCloveUlt(p, arena);
            case "RAZE" -> activateRazeUlt(p, arena);
            case "BREACH" -> activateBreachUlt(p, arena);
            case "SKYE" -> activateSkyeUlt(p, arena);
            case "YORU" -> activateYoruUlt(p, arena);
            case "CYPHER" -> activateNeuralTheft(p, arena);
            case "REYNA" -> activateReynaUlt(p, arena);
            case "MIKS"       -> activateMiksUlt(p, arena);
            case "HARBOR" -> activateHarborUlt(p, arena);
            case "FADE"     -> activateFadeUlt(p, arena);
            case "NEON"     -> activateNeonUlt(p, arena);
            case "TEJO"     -> activateTejoUlt(p, arena);
            case "DEADLOCK" -> activateDeadlockUlt(p, arena);
            case "VETO"     -> activateVetoUlt(p, arena);
            case "ASTRA"    -> activateAstraUlt(p, arena);
            case "WAYLAY" -> activateWaylayUlt(p, arena);
            case "HUSH" -> activateHushUlt(p, arena);
            default -> p.sendMessage(plugin.getLanguageManager().getMessage("ability.unknown-ultimate").replace("{agent}", agent));
        }
    }

    /**
     * Builds the thrown-knife stack: breeze rods with model data 1 and the jett_blade_storm tag,
     * which isJettKnife and onKnifeHit look for.
     */
    public ItemStack createJettKnifeStack(int amount) {
        ItemStack knives = new ItemStack(Material.BREEZE_ROD, amount);
        ItemMeta meta = knives.getItemMeta();

        meta.setDisplayName("§b§lBlade Storm");
        meta.setCustomModelData(1);
        meta.getPersistentDataContainer().set(abilityItemKey, PersistentDataType.STRING, "jett_blade_storm");

        knives.setItemMeta(meta);
        return knives;
    }

    /**
     * Material, meta and tag must all match, so a renamed breeze rod without the tag does not
     * count.
     */
    public boolean isJettKnife(ItemStack item) {
        if (item == null || item.getType() != Material.BREEZE_ROD || !item.hasItemMeta()) return false;

        String value = item.getItemMeta().getPersistentDataContainer().get(abilityItemKey, PersistentDataType.STRING);
        return "jett_blade_storm".equals(value);
    }

    /**
     * Resets the ultimate first, then adds five tagged knives to the inventory with addItem.
     */
    private void activateJettUlt(Player p, Arena arena) {
        p.sendMessage(plugin.getLanguageManager().getMessage("jett.ult-cast"));
        p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.5f);

        arena.resetUltimate(p);

        p.getInventory().addItem(createJettKnifeStack(5));
    }

    /**
     * Handles damage from a snowball whose item is a Jett knife. LOW priority runs before NORMAL
     * and higher handlers, so they see the damage already set.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onKnifeHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Snowball snowball)) return;
        if (!(snowball.getShooter() instanceof Player shooter)) return;

        ItemStack item = snowball.getItem();
        if (!isJettKnife(item)) return;

        // Hits on teammates are cancelled outright. Hits on non-player entities fall through and
        // take the fixed damage.
        if (event.getEntity() instanceof Player target && !isEnemy(shooter, target)) {
            event.setCancelled(true);
            return;
        }

        // Fixed 15 damage, whatever the event had computed.
        event.setDamage(15.0);

        snowball.getWorld().spawnParticle(Particle.BLOCK, event.getEntity().getLocation().add(0, 1, 0), 20, Material.REDSTONE_BLOCK.createBlockData());
        snowball.getWorld().playSound(snowball.getLocation(), Sound.ENTITY_IRON_GOLEM_HURT, 1.0f, 1.5f);
    }

    /**
     * True while the player has a stored return point.
     */
    private boolean isPhoenixUltActive(Player p) {
        return p != null && phoenixUltLocations.containsKey(p.getUniqueId());
    }

    /**
     * Stores a copy of the start location, so later movement does not change it, then schedules
     * the return 200 ticks (10 s) later.
     */
    private void activatePhoenixUlt(Player p, Arena arena) {
        UUID uuid = p.getUniqueId();

        Location startLoc = p.getLocation().clone();
        phoenixUltLocations.put(uuid, startLoc);

        arena.resetUltimate(p);

        p.sendMessage(plugin.getLanguageManager().getMessage("phoenix.run-it-back"));
        p.playSound(startLoc, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 1.0f);

        startLoc.getWorld().spawnParticle(Particle.FLAME, startLoc, 50, 0.2, 1.0, 0.2, 0.05);

        // The delayed return fires only if the entry still exists and the player is still in an
        // arena. If returnPhoenix already ran, the entry is gone and this does nothing.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (phoenixUltLocations.containsKey(uuid) && isInMatch(p)) {
                returnPhoenix(p);
            }
        }, 20L * 10);
    }

    /**
     * Removing the entry before teleporting means the return happens at most once per cast,
     * whoever calls this first.
     */
    public void returnPhoenix(Player p) {
        if (p == null || !p.isOnline()) return;

        Location loc = phoenixUltLocations.remove(p.getUniqueId());
        if (loc == null) return;

        p.teleport(loc);
        p.setFireTicks(0);
        // Heals to 20, or to max health if that is lower. A player with 24 max health ends at 20;
        // one with 16 ends at 16.
        p.setHealth(Math.min(20.0, p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue()));

        p.sendMessage(plugin.getLanguageManager().getMessage("phoenix.back-in-flash"));
        p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.2f);
        p.getWorld().spawnParticle(Particle.LAVA, p.getLocation(), 30, 0.3, 1.0, 0.3, 0.1);
    }

    /**
     * Schedules three beams at ticks 0, 30 and 60. A shot is skipped if, at that moment, Sova has
     * left this arena or is spectating.
     */
    private void activateSovaUlt(Player sova, Arena arena) {
        sova.sendMessage(plugin.getLanguageManager().getMessage("sova.hunters-fury"));

        arena.resetUltimate(sova);

        for (int i = 0; i < 3; i++) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (arenaManager.getArenaByPlayer(sova) != arena) return;
                if (!isAlive(sova)) return;

                fireSovaBeam(sova, arena);

            }, i * 30L);
        }
    }

    /**
     * Draws a 60 block beam from the eye along the look direction. It then tests every living
     * enemy within the 60 block cube with isPlayerNearBeam at a 1.5 block radius. Each hit deals
     * 16 damage credited to Sova and 60 ticks of glowing.
     */
    private void fireSovaBeam(Player sova, Arena arena) {
        Location start = sova.getEyeLocation().clone();
        Vector direction = start.getDirection().normalize();
        double maxDist = 60.0;

        sova.playSound(start, Sound.ENTITY_ZOMBIE_VILLAGER_CONVERTED, 1.0f, 2.0f);
        // A witch particle goes at every block. The extra soul-fire burst on even whole distances
        // gives 30 bursts along the 60 blocks.
        for (double d = 0; d < maxDist; d += 1.0) {
            Location point = start.clone().add(direction.clone().multiply(d));

            point.getWorld().spawnParticle(Particle.WITCH, point, 2, 0.1, 0.1, 0.1, 0.01);

            if ((int)d % 2 == 0) {
                point.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, point, 3, 0.2, 0.2, 0.2, 0.02);
            }
        }

        // The cube query only narrows the candidates; isPlayerNearBeam below does the actual line
        // test.
        Collection<Entity> hitEntities = sova.getWorld().getNearbyEntities(start, maxDist, maxDist, maxDist, entity -> {
            if (!(entity instanceof Player target)) return false;
            if (target.equals(sova)) return false;
            if (!isEnemy(sova, target)) return false;
            if (!isAlive(target)) return false;

            return true;
        });

        // Makes sure one player is handled only once per beam.
        Set<UUID> hitPlayers = new HashSet<>();

        for (Entity entity : hitEntities) {
            Player target = (Player) entity;
            if (hitPlayers.contains(target.getUniqueId())) continue;

            if (isPlayerNearBeam(target, start.toVector(), direction, maxDist, 1.5)) {
                hitPlayers.add(target.getUniqueId());

                target.damage(16.0, sova);
                target.sendMessage(plugin.getLanguageManager().getMessage("sova.hit"));
                target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 60, 1, false, false));

                sova.playSound(sova.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
                target.getWorld().spawnParticle(Particle.FLASH, target.getLocation().add(0, 1, 0), 1, 0, 0, 0, 0, Color.WHITE);
            }
        }
    }

    /**
     * Projects the target's chest point (feet plus 1) onto the beam. Points behind the start or
     * past beamLength miss. Otherwise the squared distance to the nearest beam point is compared
     * with hitRadius squared. Example: start (0,0,0), direction (1,0,0), chest (10,1,0) give
     * projection 10 and nearest point (10,0,0); the squared distance 1 is within 2.25, so it hits.
     * beamDir must be normalised for the projection to be in blocks.
     */
    private boolean isPlayerNearBeam(Player target, Vector beamStart, Vector beamDir, double beamLength, double hitRadius) {
        Vector targetPos = target.getLocation().add(0, 1, 0).toVector();
        Vector toTarget = targetPos.clone().subtract(beamStart);

        double projection = toTarget.dot(beamDir);

        if (projection < 0 || projection > beamLength) return false;

        Vector closestPoint = beamStart.clone().add(beamDir.clone().multiply(projection));
        double distanceSquared = targetPos.distanceSquared(closestPoint);

        return distanceSquared <= (hitRadius * hitRadius);
    }

    /**
     * A block counts if it is air or the platform reports it as passable.
     */
    private boolean isPassable(Block block) {
        return block.getType().isAir() || block.isPassable();
    }

    /**
     * Needs free blocks at feet and head and a solid block underneath.
     */
    private boolean canStandAt(Location loc) {
        Block feet = loc.getBlock();
        Block head = loc.clone().add(0, 1, 0).getBlock();
        Block below = loc.clone().add(0, -1, 0).getBlock();

        return isPassable(feet) && isPassable(head) && below.getType().isSolid();
    }

    /**
     * Ray-traces blocks up to 100 blocks from the eye and aims at the block on the hit face's
     * side, centred on X and Z, keeping the player's facing. If nothing is hit or there is no
     * room, the cast is refused before the ultimate is reset.
     */
    private void activateOmenUlt(Player p, Arena arena) {
        RayTraceResult result = p.getWorld().rayTraceBlocks(p.getEyeLocation(), p.getEyeLocation().getDirection(), 100.0);

        if (result == null || result.getHitBlock() == null || result.getHitBlockFace() == null) {
            p.sendMessage(plugin.getLanguageManager().getMessage("omen.target-invalid"));
            return;
        }

        // The block next to the hit face is the open space in front of the surface. Looking at a
        // floor, for example, gives the block above it.
        Block targetBlock = result.getHitBlock().getRelative(result.getHitBlockFace());
        Location target = targetBlock.getLocation().add(0.5, 0, 0.5);
        target.setDirection(p.getLocation().getDirection());

        if (!canStandAt(target)) {
            p.sendMessage(plugin.getLanguageManager().getMessage("omen.not-enough-space"));
            return;
        }

        arena.resetUltimate(p);
        p.sendMessage(plugin.getLanguageManager().getMessage("omen.choosing-place"));
        p.playSound(p.getLocation(), Sound.AMBIENT_CAVE, 1.0f, 0.5f);

        target.getWorld().spawnParticle(Particle.LARGE_SMOKE, target.clone().add(0, 1, 0), 50, 0.5, 1, 0.5, 0.02);
        target.getWorld().playSound(target, Sound.ENTITY_WITHER_SPAWN, 0.5f, 0.5f);

        // Slowness amplifier 4 for 40 ticks holds the player in place during the wind-up;
        // blindness covers the first 20 ticks.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 4, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 20, 0, false, false));

        // The teleport runs 40 ticks later. Before it, the code checks again that Omen is still in
        // this arena and alive, and that the spot is still free, since blocks may have changed in
        // the meantime.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (arenaManager.getArenaByPlayer(p) != arena) return;
            if (!isAlive(p)) return;

            if (!canStandAt(target)) {
                p.sendMessage(plugin.getLanguageManager().getMessage("omen.target-invalid"));
                return;
            }

            p.teleport(target);
            p.sendMessage(plugin.getLanguageManager().getMessage("omen.teleported"));

            p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.5f);
            p.getWorld().spawnParticle(Particle.SQUID_INK, p.getLocation().add(0, 1, 0), 100, 0.5, 1, 0.5, 0.1);
            // Omen is invisible for 60 ticks after arriving.
            p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 60, 0, false, false));

        }, 40L);
    }

    /**
     * Pulses every 40 ticks, starting at once. Five pulses land at ticks 0, 40, 80, 120 and 160;
     * the run at tick 200 sends the depleted message and stops. Leaving the arena or dying ends it
     * early with the same message.
     */
    private void activateKayoUlt(Player kayo, Arena arena) {
        kayo.sendMessage(plugin.getLanguageManager().getMessage("kayo.active"));
        kayo.playSound(kayo.getLocation(), Sound.ENTITY_IRON_GOLEM_DEATH, 1.0f, 0.5f);

        arena.resetUltimate(kayo);

        new BukkitRunnable() {
            int pulses = 0;

            @Override
            public void run() {
                if (pulses >= 5 || arenaManager.getArenaByPlayer(kayo) != arena || !isAlive(kayo)) {
                    if (kayo.isOnline()) kayo.sendMessage(plugin.getLanguageManager().getMessage("kayo.depleted"));
                    cancel();
                    return;
                }

                sendKayoPulse(kayo, arena);
                pulses++;
            }
        }.runTaskTimer(plugin, 0L, 40L);
    }

    /**
     * Applies the silence at once to every living enemy in a 25 by 6 by 25 box around where Kayo
     * stands. The expanding ring drawn alongside is visual only.
     */
    private void sendKayoPulse(Player kayo, Arena arena) {
        Location center = kayo.getLocation().clone();
        kayo.playSound(center, Sound.ENTITY_IRON_GOLEM_ATTACK, 1.0f, 0.5f);
        kayo.playSound(center, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.5f);

        new BukkitRunnable() {
            // The ring radius starts at 1 and grows by 1.5 per tick, stopping after 25: 17 frames
            // at 1, 2.5, ..., 25.
            double r = 1.0;
            @Override
            public void run() {
                if (r > 25) {
                    cancel();
                    return;
                }
                if (!kayo.isOnline()) {
                    cancel();
                    return;
                }
                // A step of pi/12 gives 24 particles per ring.
                for (double i = 0; i < 2 * Math.PI; i += Math.PI / 12) {
                    double x = Math.cos(i) * r;
                    double z = Math.sin(i) * r;
                    center.getWorld().spawnParticle(Particle.WITCH, center.clone().add(x, 0.5, z), 1, 0, 0, 0, 0);
                }
                r += 1.5;
            }
        }.runTaskTimer(plugin, 0L, 1L);

        // The box has half-extents of 25 horizontally and 6 vertically around the pulse origin,
        // which was captured when the pulse started.
        Collection<Entity> nearby = center.getWorld().getNearbyEntities(center, 25, 6, 25);

        for (Entity entity : nearby) {
            if (!(entity instanceof Player target)) continue;
            if (target.equals(kayo)) continue;
            if (!isAlive(target)) continue;

            if (isEnemy(kayo, target)) {

                // Each pulse overwrites the end time with now plus 12000 ms, so repeated pulses
                // extend the silence rather than add to it.
                long silenceDurationMs = 12 * 1000;
                silencedUntil.put(target.getUniqueId(), System.currentTimeMillis() + silenceDurationMs);

                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 20 * 4, 0, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20 * 4, 1, false, false));

                target.getWorld().spawnParticle(Particle.ENCHANTED_HIT, target.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.1);

                target.sendMessage(plugin.getLanguageManager().getMessage("kayo.skills-disabled"));
                target.playSound(target.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 0.5f);
            }
        }
    }

    /**
     * Null-safe; a stored time in the past counts as not silenced.
     */
    public boolean isSilenced(Player p) {
        if (p == null) return false;
        Long until = silencedUntil.get(p.getUniqueId());
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * Revives the nearest dead teammate. Dead means in spectator mode, listed among the arena's
     * players or spectators, and on Sage's team. Only candidates in Sage's world and closer than
     * 12 blocks qualify. With none, the cast is refused before the ultimate is reset.
     */
    private void activateSageUlt(Player sage, Arena arena) {
        Player target = null;
        double closestDist = 12.0;

        String sageTeam = arena.getTeam(sage);
        if (sageTeam == null) {
            sage.sendMessage(plugin.getLanguageManager().getMessage("sage.team-not-found"));
            return;
        }

        // Players and spectators are merged because a dead teammate may be in either list; a UUID
        // in both lists is simply measured twice.
        List<UUID> candidates = new ArrayList<>(arena.getPlayers());
        candidates.addAll(arena.getSpectators());

        for (UUID uuid : candidates) {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null || p.getGameMode() != GameMode.SPECTATOR) continue;

            String spectatorTeam = arena.getTeam(p);
            if (spectatorTeam == null) continue;

            if (spectatorTeam.equalsIgnoreCase(sageTeam)) {
                if (!p.getWorld().equals(sage.getWorld())) continue;

                double dist = p.getLocation().distance(sage.getLocation());
                // Only a strictly closer candidate replaces the current one. With teammates at 5
                // and 9 blocks, the one at 5 is chosen; one at exactly 12 is never picked.
                if (dist < closestDist) {
                    closestDist = dist;
                    target = p;
                }
            }
        }

        if (target == null) {
            sage.sendMessage(plugin.getLanguageManager().getMessage("sage.no-target"));
            return;
        }

        arena.resetUltimate(sage);

        Player revivedPlayer = target;
        Location reviveLocation = sage.getLocation().clone();

        // The revived player is moved to Sage's current position, switched back to adventure mode
        // and healed to full.
        revivedPlayer.teleport(reviveLocation);
        revivedPlayer.setGameMode(GameMode.ADVENTURE);

        double maxHealth = revivedPlayer.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        revivedPlayer.setHealth(maxHealth);

        // Resistance amplifier 5 for 40 ticks and slowness for 30 ticks cover the moment of
        // revival.
        revivedPlayer.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 20 * 2, 5, false, false));
        revivedPlayer.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 2, false, false));

        sage.sendMessage(plugin.getLanguageManager().getMessage("sage.ult-cast"));
        revivedPlayer.sendMessage(plugin.getLanguageManager().getMessage("sage.ult-target"));

        sage.playSound(sage.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.2f);
        revivedPlayer.playSound(revivedPlayer.getLocation(), Sound.ENTITY_ILLUSIONER_PREPARE_MIRROR, 1.0f, 1.0f);

        // Five particle bursts, 2 ticks apart, at ticks 0, 2, 4, 6 and 8.
        for (int i = 0; i < 5; i++) {
            int delay = i;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if(revivedPlayer.isOnline())
                    revivedPlayer.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, revivedPlayer.getLocation().add(0, 1, 0), 40, 0.3, 1, 0.3, 0.1);
            }, delay * 2L);
        }
    }

    /**
     * Places a daylight detector as the device in the block at Killjoy's feet, but only if that
     * block is air. A one-second task counts 13 down with sounds and a 30 block ring, then detains
     * enemies in range. If the device is broken first, the lockdown is cancelled.
     */
    private void activateKilljoyUlt(Player kj, Arena arena) {
        Location loc = kj.getLocation().getBlock().getLocation().add(0.5, 0.0, 0.5);
        Block block = loc.getBlock();

        if (!block.getType().isAir()) {
            kj.sendMessage(plugin.getLanguageManager().getMessage("killjoy.no-space"));
            return;
        }

        arena.resetUltimate(kj);
        kj.sendMessage(plugin.getLanguageManager().getMessage("killjoy.planted"));
        kj.playSound(loc, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.2f);

        block.setType(Material.DAYLIGHT_DETECTOR);

        new BukkitRunnable() {
            int timer = 13;
            final double finalRadius = 30.0;

            @Override
            public void run() {
                // If Killjoy goes offline or the arena returns to LOBBY, the device is removed and
                // the task stops without a lockdown.
                if (!kj.isOnline() || arena.getGameState() == GameState.LOBBY) {
                    if (block.getType() == Material.DAYLIGHT_DETECTOR) block.setType(Material.AIR);
                    cancel();
                    return;
                }

                // Any change of this block away from a daylight detector counts as destroyed.
                if (block.getType() != Material.DAYLIGHT_DETECTOR) {
                    kj.sendMessage(plugin.getLanguageManager().getMessage("killjoy.destroyed"));
                    cancel();
                    return;
                }

                if (timer > 0) {
                    // Pitch rises by 0.12 each second, from 0.5 at timer 13 to 1.94 at timer 1.
                    float pitch = 0.5f + (13 - timer) * 0.12f;
                    loc.getWorld().playSound(loc, Sound.BLOCK_NOTE_BLOCK_BIT, 1.5f, pitch);

                    // The ring particle alternates each second between electric sparks and
                    // wax-off.
                    if (timer % 2 == 0) drawSimpleCircle(loc, finalRadius, Particle.ELECTRIC_SPARK);
                    else drawSimpleCircle(loc, finalRadius, Particle.WAX_OFF);
                    if (timer % 3 == 0) loc.getWorld().spawnParticle(Particle.WITCH, loc.clone().add(0, 1, 0), 10, 0.2, 0.5, 0.2, 0.05);

                    timer--;
                } else {
                    // Reached on the 14th run, 13 seconds after planting. The device is removed
                    // once the lockdown has fired.
                    executeLockdown(kj, loc, finalRadius, arena);
                    if (block.getType() == Material.DAYLIGHT_DETECTOR) block.setType(Material.AIR);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Detains every online, non-spectator arena player on another team within radius of the
     * device, using full 3D distance and only in the device's world. A player with no team is
     * never detained, and nobody is detained if Killjoy has no team.
     */
    private void executeLockdown(Player kj, Location center, double radius, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 3.0f, 0.5f);
        center.getWorld().playSound(center, Sound.ITEM_TOTEM_USE, 1.0f, 0.5f);
        center.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, center, 10, 2.0, 2.0, 2.0, 0.1);

        double radiusSquared = radius * radius;
        String kjTeam = arena.getTeam(kj);

        for (UUID uuid : arena.getPlayers()) {
            Player target = Bukkit.getPlayer(uuid);
            if (target == null || !target.isOnline() || target.getGameMode() == GameMode.SPECTATOR) continue;
            if (!target.getWorld().equals(center.getWorld())) continue;

            // Compares squared distances to avoid square roots; radius 30 is compared as 900.
            if (target.getLocation().distanceSquared(center) > radiusSquared) continue;

            String targetTeam = arena.getTeam(target);
            if (targetTeam != null && kjTeam != null && !targetTeam.equalsIgnoreCase(kjTeam)) {
                applyDetain(target);
                target.sendMessage(plugin.getLanguageManager().getMessage("killjoy.detained-victim"));
                target.playSound(target.getLocation(), Sound.BLOCK_ANVIL_LAND, 1.0f, 0.5f);
                target.getWorld().spawnParticle(Particle.TRIAL_OMEN, target.getLocation().add(0, 1, 0), 60, 0.5, 1, 0.5, 0.05);
            }
        }
        if(kj.isOnline()) kj.sendMessage(plugin.getLanguageManager().getMessage("killjoy.activated"));
    }

    /**
     * Draws 64 particles (a step of pi/32) at the given radius, 0.2 above the centre.
     */
    private void drawSimpleCircle(Location loc, double radius, Particle particle) {
        for (double t = 0; t < Math.PI * 2; t += Math.PI / 32) {
            double x = radius * Math.cos(t);
            double z = radius * Math.sin(t);
            Location particleLoc = loc.clone().add(x, 0.2, z);
            loc.getWorld().spawnParticle(particle, particleLoc, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Launches a point from half a block below the eyes along the full look direction, moving 0.8
     * blocks per tick for up to 120 ticks (96 blocks). It explodes when its lifetime runs out,
     * when it enters a solid block, or when it comes within 1.2 blocks of an enemy arena player.
     */
    private void activateGekkoUlt(Player p, Arena arena) {
        p.sendMessage(plugin.getLanguageManager().getMessage("gekko.caliente"));
        p.playSound(p.getLocation(), Sound.ENTITY_SLIME_SQUISH, 1.0f, 0.5f);
        p.playSound(p.getLocation(), Sound.ENTITY_GHAST_WARN, 0.5f, 2.0f);

        arena.resetUltimate(p);

        Location thrashLoc = p.getEyeLocation().clone().subtract(0, 0.5, 0);

        Vector direction = p.getLocation().getDirection().normalize();
        double speed = 0.8;

        new BukkitRunnable() {
            int lifetime = 120;

            public void run() {
                // If Gekko goes offline or leaves the arena's players, or the arena returns to
                // LOBBY, the task stops with no explosion.
                if (!p.isOnline() || !arena.getPlayers().contains(p.getUniqueId())) {
                    cancel();
                    return;
                }
                if (arena.getGameState() == GameState.LOBBY) {
                    cancel();
                    return;
                }

                if (lifetime <= 0) {
                    explodeThrash(thrashLoc.clone(), p, arena);
                    cancel();
                    return;
                }

                // The location is moved in place each tick. explodeThrash receives a clone, so the
                // blast centre does not change afterwards.
                thrashLoc.add(direction.clone().multiply(speed));

                thrashLoc.setPitch(0.0f);

                if (thrashLoc.getBlock().getType().isSolid()) {
                    explodeThrash(thrashLoc.clone(), p, arena);
                    cancel();
                    return;
                }

                thrashLoc.getWorld().spawnParticle(Particle.ITEM_SLIME, thrashLoc, 10, 0.2, 0.2, 0.2, 0.02);
                thrashLoc.getWorld().spawnParticle(Particle.SNEEZE, thrashLoc, 4, 0.1, 0.1, 0.1, 0.01);

                // The slime step sound plays every 5 ticks.
                if (lifetime % 5 == 0) {
                    thrashLoc.getWorld().playSound(thrashLoc, Sound.BLOCK_SLIME_BLOCK_STEP, 0.6f, 1.4f);
                }

                Collection<Entity> nearby = thrashLoc.getWorld().getNearbyEntities(thrashLoc, 1.2, 1.2, 1.2);
                for (Entity entity : nearby) {
                    if (entity instanceof Player target) {
                        if (target.equals(p)) continue;
                        if (target.getGameMode() == GameMode.SPECTATOR) continue;
                        if (!arena.getPlayers().contains(target.getUniqueId())) continue;

                        if (!arena.getTeam(p).equalsIgnoreCase(arena.getTeam(target))) {
                            explodeThrash(thrashLoc.clone(), p, arena);
                            cancel();
                            return;
                        }
                    }
                }
                lifetime--;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Detains every non-spectator arena player on another team within a 3.5 block box of the
     * blast; Gekko and teammates are not affected.
     */
    private void explodeThrash(Location loc, Player gekko, Arena arena) {
        loc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1);
        loc.getWorld().spawnParticle(Particle.SNEEZE, loc, 60, 1.5, 1.0, 1.5, 0.1);
        loc.getWorld().playSound(loc, Sound.ENTITY_SLIME_DEATH, 1.0f, 0.5f);
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.1f);

        Collection<Entity> nearby = loc.getWorld().getNearbyEntities(loc, 3.5, 3.5, 3.5);

        for (Entity entity : nearby) {
            if (entity instanceof Player target) {
                if (target.equals(gekko)) continue;
                if (target.getGameMode() == GameMode.SPECTATOR) continue;
                if (!arena.getPlayers().contains(target.getUniqueId())) continue;

                if (!arena.getTeam(gekko).equalsIgnoreCase(arena.getTeam(target))) {
                    applyDetain(target);
                    target.sendMessage(plugin.getLanguageManager().getMessage("gekko.detained-msg"));
                }
            }
        }
    }

    /**
     * Applies 240 ticks (12 s) of slowness, blindness and jump boost and shows the detained title.
     * It records the end as now plus 240 × 50 ms = 12000 ms, so isDetained matches the effects'
     * length. Killjoy's lockdown and Gekko's blast both call this, so both show the gekko title
     * keys.
     */
    private void applyDetain(Player p) {
        int durationTicks = 20 * 12;

        p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, durationTicks, 10, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, durationTicks, 10, false, false));

        p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, durationTicks, 200, false, false));

        p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_LAND, 1.0f, 0.1f);
        p.sendTitle(plugin.getLanguageManager().getMessage("gekko.detained-title"), plugin.getLanguageManager().getMessage("gekko.detained-subtitle"), 10, 40, 10);

        long endTime = System.currentTimeMillis() + (durationTicks * 50L);
        detainedUntil.put(p.getUniqueId(), endTime);
    }

    /**
     * Keeps a radius 8 cloud at the cast point for 400 ticks, updating every 5 ticks (80 runs).
     * Each run gives Viper night vision and reapplies short poison, slowness and glowing to
     * enemies inside, so those wear off about 30 ticks after a victim leaves.
     */
    private void activateViperUlt(Player p, Arena arena) {
        Location center = p.getLocation().clone();
        int radius = 8;
        int durationTicks = 20 * 20;

        arena.resetUltimate(p);

        p.sendMessage(plugin.getLanguageManager().getMessage("viper.welcome"));

        new BukkitRunnable() {
            int elapsedTicks = 0;

            final Particle.DustOptions poisonDust = new Particle.DustOptions(Color.fromRGB(20, 150, 20), 1.5f);
            final Particle.DustOptions borderDust = new Particle.DustOptions(Color.fromRGB(0, 50, 0), 2.0f);

            @Override
            public void run() {
                // Ends early if Viper goes offline or the arena returns to LOBBY. Viper dying does
                // not end it.
                if (elapsedTicks >= durationTicks || !p.isOnline() || arena.getGameState() == GameState.LOBBY) {
                    cancel();
                    return;
                }

                // Draws 100 random points per run. r is uniform from 0 to 8, so particles are
                // denser near the centre.
                for (int i = 0; i < 100; i++) {
                    double r = Math.random() * radius;
                    double angle = Math.random() * 2 * Math.PI;
                    double x = Math.cos(angle) * r;
                    double z = Math.sin(angle) * r;
                    double y = Math.random() * 3.5;

                    Location particleLoc = center.clone().add(x, y, z);

                    center.getWorld().spawnParticle(Particle.DUST, particleLoc, 3, 0.5, 0.5, 0.5, 0, poisonDust);
                    center.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, particleLoc, 1, 0.2, 0.2, 0.2, 0.0);
                }

                // elapsedTicks rises by 5 per run, so this runs every second run, that is every 10
                // ticks.
                if (elapsedTicks % 10 == 0) {
                    for (int i = 0; i < 30; i++) {
                        double angle = (i * 2 * Math.PI) / 30;
                        double x = Math.cos(angle) * radius;
                        double z = Math.sin(angle) * radius;

                        for (double y = 0; y < 3.5; y += 1.5) {
                            center.getWorld().spawnParticle(Particle.DUST, center.clone().add(x, y, z), 1, 0, 0, 0, 0, borderDust);
                        }
                    }
                }

                p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 40, 0, false, false));

                // Box query of 8 by 4 by 8 around the centre; its corners reach past the drawn
                // circle.
                Collection<Entity> nearby = center.getWorld().getNearbyEntities(center, radius, 4.0, radius);

                for (Entity entity : nearby) {
                    if (entity instanceof Player target) {
                        if (target.equals(p)) continue;
                        if (target.getGameMode() == GameMode.SPECTATOR) continue;
                        if (!arena.getPlayers().contains(target.getUniqueId())) continue;

                        if (!arena.getTeam(p).equalsIgnoreCase(arena.getTeam(target))) {
                            target.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 30, 1, false, false));
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 1, false, false));
                            target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 30, 0, false, false));

                            // Every 10 ticks the victim gets 60 ticks of blindness, which renews
                            // it before it can run out.
                            if (elapsedTicks % 10 == 0) {
                                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0, false, false));
                            }

                            target.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                                    TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("viper.decaying")));

                            // Runs every fourth run, every 20 ticks.
                            if (elapsedTicks % 20 == 0) {
                                target.playSound(target.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 0.5f, 0.5f);
                            }
                        }
                    }
                }
                elapsedTicks += 5;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    /**
     * Targets the top of the first block hit within 50 blocks; a miss refuses the cast before the
     * ultimate is reset. Over 100 ticks in steps of 2, the first 40 show an orange warning ring
     * and the next 60 burn enemies in an 8 block radius box, 10 blocks high.
     */
    private void activateBrimstoneUlt(Player p, Arena arena) {
        RayTraceResult result = p.getWorld().rayTraceBlocks(p.getEyeLocation(), p.getEyeLocation().getDirection(), 50);

        if (result == null || result.getHitBlock() == null) {
            p.sendMessage(plugin.getLanguageManager().getMessage("brimstone.invalid-target"));
            return;
        }

        Location targetLoc = result.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
        p.sendMessage(plugin.getLanguageManager().getMessage("brimstone.preparing"));
        arena.resetUltimate(p);
        p.playSound(p.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 0.5f);

        int radius = 8;
        int durationTicks = 20 * 5;

        Particle.DustOptions warningDust = new Particle.DustOptions(Color.ORANGE, 1.5f);
        Particle.DustOptions fireDust = new Particle.DustOptions(Color.RED, 2.0f);

        new BukkitRunnable() {
            int elapsedTicks = 0;

            @Override
            public void run() {
                // Only the elapsed time and ROUND_END stop this task.
                if (elapsedTicks >= durationTicks || arena.getGameState() == GameState.ROUND_END) {
                    cancel();
                    return;
                }

                if (elapsedTicks < 40) {
                    for (int i = 0; i < 20; i++) {
                        double angle = (i * Math.PI * 2) / 20;
                        double x = Math.cos(angle) * radius;
                        double z = Math.sin(angle) * radius;
                        targetLoc.getWorld().spawnParticle(Particle.DUST, targetLoc.clone().add(x, 0.1, z), 1, 0, 0, 0, 0, warningDust);
                    }
                    // elapsedTicks only takes even values, so 38 is the last warning step; the
                    // thunder plays 2 ticks before the strike.
                    if (elapsedTicks == 38) {
                        targetLoc.getWorld().playSound(targetLoc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 0.5f);
                    }
                }
                else {
                    // Draws 20 layers of 5 random points each, reaching up to 19 blocks above the
                    // target.
                    for (int h = 0; h < 20; h++) {
                        for (int j = 0; j < 5; j++) {
                            double angle = Math.random() * 2 * Math.PI;
                            double r = Math.random() * radius;
                            double x = Math.cos(angle) * r;
                            double z = Math.sin(angle) * r;
                            targetLoc.getWorld().spawnParticle(Particle.DUST, targetLoc.clone().add(x, h, z), 2, 0.1, 0.1, 0.1, 0.1, fireDust);
                        }
                    }

                    if (elapsedTicks % 10 == 0) {
                        targetLoc.getWorld().playSound(targetLoc, Sound.BLOCK_FIRE_AMBIENT, 2.0f, 1.0f);
                    }

                    // Because elapsedTicks is always even, this matches only at 40, 50, 60, 70, 80
                    // and 90. A victim inside the whole time takes 6 hits of 4 damage, 24 in
                    // total.
                    if (elapsedTicks % 5 == 0) {
                        Collection<Entity> nearby = targetLoc.getWorld().getNearbyEntities(targetLoc, radius, 10, radius);
                        for (Entity entity : nearby) {
                            if (entity instanceof Player victim) {
                                if (victim.getGameMode() != GameMode.SPECTATOR &&
                                        arena.getPlayers().contains(victim.getUniqueId()) &&
                                        !arena.getTeam(victim).equalsIgnoreCase(arena.getTeam(p))) {

                                    victim.damage(4.0, p);
                                    // Each hit also sets the victim's fire ticks to 20.
                                    victim.setFireTicks(20);
                                }
                            }
                        }
                    }
                }
                elapsedTicks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Eye-to-eye line-of-sight check. Returns false beyond maxDistance; otherwise true only when
     * the block ray trace between the eyes, ignoring fluids, finds nothing.
     */
    private boolean hasClearLine(Player from, Player to, double maxDistance) {
        Location eye = from.getEyeLocation();
        Vector toTarget = to.getEyeLocation().toVector().subtract(eye.toVector());
        double distance = toTarget.length();

        if (distance > maxDistance) return false;

        Vector direction = toTarget.normalize();

        RayTraceResult wallCheck = from.getWorld().rayTraceBlocks(eye, direction, distance, FluidCollisionMode.NEVER);

        return wallCheck == null;
    }

    /**
     * Picks the enemy closest to the crosshair within 30 blocks. The eye-to-eye direction must
     * have a dot product above 0.94 with the look vector (within about 20 degrees), and the line
     * must be clear. Both players' locations are then saved, the duel pair is recorded in the
     * arena, the spike is dropped, and each player is teleported to the map's iso or enemy point
     * at full health.
     */
    private void activateIsoUlt(Player p, Arena arena) {
        Player enemy = null;
        double maxDistance = 30.0;
        double bestThreshold = 0.94;

        Vector lookingAt = p.getEyeLocation().getDirection().normalize();
        String playerTeam = arena.getTeam(p);

        if (playerTeam == null) {
            p.sendMessage(plugin.getLanguageManager().getMessage("iso.no-one-found"));
            return;
        }

        for (Entity entity : p.getNearbyEntities(maxDistance, maxDistance, maxDistance)) {
            if (!(entity instanceof Player target)) continue;
            if (target.getGameMode() == GameMode.SPECTATOR || !arena.getPlayers().contains(target.getUniqueId())) continue;

            String targetTeam = arena.getTeam(target);
            if (targetTeam == null || targetTeam.equalsIgnoreCase(playerTeam)) continue;

            Vector toTarget = target.getEyeLocation().toVector().subtract(p.getEyeLocation().toVector());
            double distance = toTarget.length();
            // Skips targets at almost the same eye position, where normalising the vector would
            // not work.
            if (distance > maxDistance || distance <= 0.01) continue;

            double dot = toTarget.normalize().dot(lookingAt);

            // Raising bestThreshold to each accepted dot keeps the most centred target. For dots
            // 0.95 then 0.97 the second wins, and a later 0.96 is rejected.
            if (dot > bestThreshold && hasClearLine(p, target, maxDistance)) {
                enemy = target;
                bestThreshold = dot;
            }
        }

        if (enemy == null) {
            p.sendMessage(plugin.getLanguageManager().getMessage("iso.no-one-found"));
            arena.resetUltimate(p);
            return;
        }

        Location isoArena = arena.getMapLocation(arena.getActiveMap(), "iso");
        Location enemyArena = arena.getMapLocation(arena.getActiveMap(), "enemy");

        // Checked before any state is changed, so if the map lacks an iso or enemy point, both
        // players are left untouched.
        if (isoArena == null || enemyArena == null) {
            p.sendMessage(plugin.getLanguageManager().getMessage("iso.not-setup"));
            return;
        }

        // Locations are cloned before the teleport, so the stored values keep the pre-duel
        // positions.
        arena.getPreUltLocations().put(p.getUniqueId(), p.getLocation().clone());
        arena.getPreUltLocations().put(enemy.getUniqueId(), enemy.getLocation().clone());

        arena.resetUltimate(p);

        // The duel map is filled in both directions, so either player's UUID leads to the
        // opponent.
        arena.getActiveDuels().put(p.getUniqueId(), enemy.getUniqueId());
        arena.getActiveDuels().put(enemy.getUniqueId(), p.getUniqueId());

        // Both duellists drop the spike before being moved.
        arena.dropSpikeManually(p);
        arena.dropSpikeManually(enemy);

        p.teleport(isoArena);
        enemy.teleport(enemyArena);

        double maxHealth = p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        p.setHealth(maxHealth);
        double enemyMaxHealth = enemy.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        enemy.setHealth(enemyMaxHealth);

        p.playSound(p.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1f, 1f);
        enemy.playSound(enemy.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1f, 1f);

        p.sendMessage(plugin.getLanguageManager().getMessage("iso.start-iso"));
        enemy.sendMessage(plugin.getLanguageManager().getMessage("iso.start-enemy"));
    }



    /**
     * Builds the sniper: an unbreakable netherite hoe with model data 6, the chamber_tour_de_force
     * tag and 5 stored under chamberAmmoKey. The second lore line shows the same count.
     */
    private ItemStack createChamberUltWeapon() {
        ItemStack sniper = new ItemStack(Material.NETHERITE_HOE);
        ItemMeta meta = sniper.getItemMeta();

        meta.setDisplayName("§e§lTOUR DE FORCE");
        meta.setUnbreakable(true);
        meta.setCustomModelData(6);
        meta.getPersistentDataContainer().set(abilityItemKey, PersistentDataType.STRING, "chamber_tour_de_force");
        meta.getPersistentDataContainer().set(chamberAmmoKey, PersistentDataType.INTEGER, 5);

        meta.setLore(List.of(
                plugin.getLanguageManager().getMessage("chamber.item-lore-1"),
                plugin.getLanguageManager().getMessage("chamber.item-lore-2").replace("{ammo}", "5")
        ));

        sniper.setItemMeta(meta);
        return sniper;
    }
    /**
     * Matches only the netherite hoe material together with the chamber tag.
     */
    private boolean isChamberUltWeapon(ItemStack item) {
        if (item == null || item.getType() != Material.NETHERITE_HOE || !item.hasItemMeta()) return false;

        String value = item.getItemMeta().getPersistentDataContainer().get(abilityItemKey, PersistentDataType.STRING);
        return "chamber_tour_de_force".equals(value);
    }
    /**
     * Returns 0 for any other item, and for a weapon with no stored count.
     */
    private int getChamberAmmo(ItemStack item) {
        if (!isChamberUltWeapon(item)) return 0;

        Integer ammo = item.getItemMeta().getPersistentDataContainer().get(chamberAmmoKey, PersistentDataType.INTEGER);
        return ammo != null ? ammo : 0;
    }
    /**
     * Writes the count and rebuilds both lore lines so the number shown matches it. Items that are
     * not the weapon are left alone.
     */
    private void setChamberAmmo(ItemStack item, int ammo) {
        if (!isChamberUltWeapon(item)) return;

        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(chamberAmmoKey, PersistentDataType.INTEGER, ammo);

        meta.setLore(List.of(
                plugin.getLanguageManager().getMessage("chamber.item-lore-1"),
                plugin.getLanguageManager().getMessage("chamber.item-lore-2").replace("{ammo}", String.valueOf(ammo))
        ));

        item.setItemMeta(meta);
    }

    /**
     * Overwrites hotbar slot 4 with the weapon, replacing whatever was there, and selects that
     * slot.
     */
    private void activateChamberUlt(Player player, Arena arena) {

        arena.resetUltimate(player);
        player.getInventory().setItem(4, createChamberUltWeapon());
        player.getInventory().setHeldItemSlot(4);
        player.sendMessage(plugin.getLanguageManager().getMessage("chamber.activated"));
    }
    /**
     * Fires one shot from the given weapon stack if it has ammo, then stores the reduced count.
     * After the last shot it schedules removal of the weapon from slot 4 ten ticks later. The
     * player must be in an arena.
     */
    public void fireChamberUlt(Player player, ItemStack item) {
        Arena arena = arenaManager.getArenaByPlayer(player);
        if (arena == null) return;

        if (!isChamberUltWeapon(item)) return;

        int ammo = getChamberAmmo(item);

        // An empty weapon only gives a message and a click sound.
        if (ammo <= 0) {
            player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("chamber.out-of-ammo"))
            );
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1f);
            return;
        }

        // The shot fires before the count drops. With 1 shot left, the shot fires, the count
        // becomes 0 and removal is scheduled.
        performUltShotLogic(player, arena);

        ammo--;
        setChamberAmmo(item, ammo);

        if (ammo <= 0) {
            player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("chamber.expired"))
            );

            new BukkitRunnable() {
                @Override
                public void run() {

                    ItemStack slotItem = player.getInventory().getItem(4);

                    // The item is removed only if slot 4 still holds a Chamber weapon, so another
                    // item moved there stays.
                    if (isChamberUltWeapon(slotItem)) {
                        player.getInventory().setItem(4, null);
                    }

                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 1f);
                }
            }.runTaskLater(plugin, 10L);

        } else {
            player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("chamber.shots-left").replace("{ammo}", String.valueOf(ammo)))
            );
        }
    }

    /**
     * Hitscan shot. A 100 block block ray trace sets the range, then an entity ray trace with a
     * 0.3 ray size finds the first enemy arena player before that block. A hit deals 30 damage and
     * leaves a slowing field at the victim's feet.
     */
    private void performUltShotLogic(Player player, Arena arena) {
        Vector direction = player.getEyeLocation().getDirection().normalize();
        Location eyeLoc = player.getEyeLocation().clone();

        RayTraceResult blockHit = player.getWorld().rayTraceBlocks(eyeLoc, direction, 100);
        // Range is the distance to the first block hit: a wall 42 blocks away gives 42, no block
        // gives 100.
        double maxDist = (blockHit != null) ? blockHit.getHitPosition().distance(eyeLoc.toVector()) : 100.0;

        // Draws one flame every 0.8 blocks up to the range.
        for (double i = 0; i < maxDist; i += 0.8) {
            Location particleLoc = eyeLoc.clone().add(direction.clone().multiply(i));
            player.getWorld().spawnParticle(Particle.FLAME, particleLoc, 1, 0.0, 0.0, 0.0, 0.02);
        }

        player.getWorld().playSound(player.getLocation(), "minecraft:hrdavalorant.chamber_gun", 1.0f, 0.8f);

        RayTraceResult result = player.getWorld().rayTraceEntities(
                eyeLoc,
                direction,
                maxDist,
                0.3,
                e -> e instanceof Player shotTarget
                        && !shotTarget.equals(player)
                        && shotTarget.getGameMode() != GameMode.SPECTATOR
                        && arena.getPlayers().contains(shotTarget.getUniqueId())
                        && !arena.getTeam(shotTarget).equalsIgnoreCase(arena.getTeam(player))
        );

        if (result != null && result.getHitEntity() instanceof Player target) {
            target.damage(30.0, player);

            Location hitLoc = target.getLocation().clone();

            // The field runs every 5 ticks while ticks is at most 100, so 21 runs over about 105
            // ticks. Each run gives enemies in a 4 by 2 by 4 box 30 ticks of slowness. ROUND_END
            // stops it.
            new BukkitRunnable() {
                int ticks = 0;

                @Override
                public void run() {

                    if (ticks > 100 || arena.getGameState() == GameState.ROUND_END) {
                        cancel();
                        return;
                    }

                    hitLoc.getWorld().spawnParticle(
                            Particle.DUST,
                            hitLoc.clone().add(0, 0.1, 0),
                            15, 2.5, 0.1, 2.5, new Particle.DustOptions(Color.YELLOW, 2.0f)
                    );

                    for (Entity e : hitLoc.getWorld().getNearbyEntities(hitLoc, 4, 2, 4)) {
                        if (e instanceof Player nearby
                                && !nearby.equals(player)
                                && nearby.getGameMode() != GameMode.SPECTATOR
                                && arena.getPlayers().contains(nearby.getUniqueId())
                                && !arena.getTeam(nearby).equalsIgnoreCase(arena.getTeam(player))) {

                            nearby.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 2, false, false));
                        }
                    }

                    ticks += 5;
                }
            }.runTaskTimer(plugin, 0L, 5L);
        }
    }

    /**
     * Null-safe; a stored time in the past counts as not jammed.
     */
    public boolean isWeaponJammed(Player p) {
        if (p == null) return false;
        Long until = weaponJammedUntil.get(p.getUniqueId());
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * Every 5 ticks draws a ring around the cast point whose radius is timer × 0.4, growing from 0
     * to 16. On the run where timer exceeds 40 (tick 45), enemies are jammed. Vyse going offline,
     * or any state other than LIVE, cancels it with no effect.
     */
    private void activateVyseUlt(Player player, Arena arena) {
        Location center = player.getLocation().clone();
        player.sendMessage(plugin.getLanguageManager().getMessage("vyse.casting"));

        arena.resetUltimate(player);

        new BukkitRunnable() {
            int timer = 0;
            @Override
            public void run() {
                if (!player.isOnline() || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                if (timer > 40) {
                    triggerVyseEffect(player, center, arena);
                    cancel();
                    return;
                }

                // 18 points per ring, one every 20 degrees.
                for (int i = 0; i < 360; i += 20) {
                    double angle = Math.toRadians(i);
                    double x = Math.cos(angle) * (timer * 0.4);
                    double z = Math.sin(angle) * (timer * 0.4);
                    center.getWorld().spawnParticle(Particle.CHERRY_LEAVES, center.clone().add(x, 0.1, z), 1, 0, 0, 0, 0.05);
                }
                timer += 5;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    /**
     * Jams every non-spectator arena player on another team within a 25 by 10 by 25 box around the
     * cast point. If the caster has no team, nobody is jammed.
     */
    private void triggerVyseEffect(Player caster, Location center, Arena arena) {
        center.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, center, 1);

        String casterTeam = arena.getTeam(caster);
        if (casterTeam == null) return;

        for (Entity entity : center.getWorld().getNearbyEntities(center, 25, 10, 25)) {
            if (entity instanceof Player target) {
                if (target.equals(caster)) continue;
                if (target.getGameMode() == GameMode.SPECTATOR) continue;
                if (!arena.getPlayers().contains(target.getUniqueId())) continue;

                String targetTeam = arena.getTeam(target);
                if (targetTeam != null && !targetTeam.equalsIgnoreCase(casterTeam)) {
                    applyWeaponJam(target);
                }
            }
        }
    }

    /**
     * Sets a 12000 ms jam, moves the player off slot 0, and shows crit particles every 10 ticks
     * while the jam lasts, for at most 25 runs.
     */
    private void applyWeaponJam(Player target) {
        target.sendMessage(plugin.getLanguageManager().getMessage("vyse.jammed"));
        target.playSound(target.getLocation(), Sound.BLOCK_ANVIL_PLACE, 1, 2.0f);

        weaponJammedUntil.put(target.getUniqueId(), System.currentTimeMillis() + (12 * 1000));

        // onWeaponSlotChange blocks slot 0, so a player already holding it is moved to slot 2 at
        // once.
        if (target.getInventory().getHeldItemSlot() == 0) {
            target.getInventory().setHeldItemSlot(2);
        }

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Stops after ticks passes 240, when the player leaves, or once the jam has
                // expired.
                if (ticks > 240 || !target.isOnline() || !isWeaponJammed(target)) {
                    cancel();
                    return;
                }
                target.getWorld().spawnParticle(Particle.CRIT, target.getEyeLocation().add(0, 0.5, 0), 3, 0.2, 0.2, 0.2, 0);
                ticks += 10;
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    /**
     * While a player is jammed, switching to hotbar slot 0 is cancelled with an action-bar
     * message; every other slot change is allowed.
     */
    @EventHandler
    public void onWeaponSlotChange(PlayerItemHeldEvent event) {
        Player p = event.getPlayer();
        if (!isWeaponJammed(p)) return;

        int newSlot = event.getNewSlot();
        if (newSlot == 0) {
            event.setCancelled(true);
            p.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(plugin.getLanguageManager().getMessage("vyse.jammed"))
            );
        }
    }

    /**
     * Arms a revive for 30 seconds by adding the player to cloveUltReady. The expiry task only
     * sends its message if its removal succeeds, so a revive already used by handleCloveRevive
     * stays quiet.
     */
    private void activateCloveUlt(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();
        cloveUltReady.add(uuid);
        arena.resetUltimate(player);

        player.sendMessage(plugin.getLanguageManager().getMessage("clove.not-dead-yet"));
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_AMBIENT_WITHOUT_ITEM, 1, 2.0f);

        new BukkitRunnable() {
            @Override
            public void run() {
                if (cloveUltReady.remove(uuid)) {
                    if (player.isOnline()) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("clove.expired"));
                    }
                }
            }
        }.runTaskLater(plugin, 20L * 30);
    }

    /**
     * Uses up an armed revive for a player in an arena. The player is switched to spectator, and
     * 60 ticks later put back at the death spot in adventure mode at full health. They then spend
     * 200 ticks in cloveInExtraLife and are killed unless that entry is removed first.
     */
    public void handleCloveRevive(Player player) {
        UUID uuid = player.getUniqueId();

        Arena arena = arenaManager.getArenaByPlayer(player);
        if (arena == null) return;

        // remove returns false when no revive is armed, so an unarmed or repeated call does
        // nothing.
        if (!cloveUltReady.remove(uuid)) return;

        Location deathLoc = player.getLocation().clone();

        player.setGameMode(GameMode.SPECTATOR);
        player.sendMessage(plugin.getLanguageManager().getMessage("clove.reviving"));

        deathLoc.getWorld().playSound(deathLoc, Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 1.5f);

        new BukkitRunnable() {
            @Override
            public void run() {
                // If the player has left or the round is no longer LIVE, they stay in spectator
                // mode and are not revived.
                if (!player.isOnline() || arena.getGameState() != GameState.LIVE) return;

                player.teleport(deathLoc);
                player.setGameMode(GameMode.ADVENTURE);

                double maxHealth = player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
                player.setHealth(maxHealth);
                player.setFireTicks(0);

                // Resets fall distance so the teleport back does not count as a fall.
                player.setFallDistance(0f);

                Particle.DustOptions options = new Particle.DustOptions(Color.fromRGB(255, 100, 255), 1.5f);
                player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 50, 0.5, 1, 0.5, options);
                player.playSound(player.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CONVERTED, 1, 1);

                cloveInExtraLife.add(uuid);
                player.sendTitle(
                        plugin.getLanguageManager().getMessage("clove.get-a-kill-title"),
                        plugin.getLanguageManager().getMessage("clove.get-a-kill-subtitle"),
                        10, 40, 10
                );

                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // Removing the entry here also means the kill happens at most once.
                        if (!cloveInExtraLife.remove(uuid)) return;

                        if (!player.isOnline()) return;

                        player.sendMessage(plugin.getLanguageManager().getMessage("clove.failed"));
                        // A 1000 damage hit, far above the health pools set elsewhere in this
                        // class.
                        player.damage(1000.0);
                    }
                }.runTaskLater(plugin, 20L * 10);
            }
        }.runTaskLater(plugin, 60L);
    }

    /**
     * Builds the launcher: a warped fungus on a stick with model data 8 and the raze_showstopper
     * tag.
     */
    private ItemStack createRazeRocketLauncher() {
        ItemStack rocketLauncher = new ItemStack(Material.WARPED_FUNGUS_ON_A_STICK);
        ItemMeta meta = rocketLauncher.getItemMeta();

        meta.setDisplayName("§e§lSHOWSTOPPER");
        meta.setLore(List.of(plugin.getLanguageManager().getMessage("raze.item-lore")));
        meta.setCustomModelData(8);
        meta.getPersistentDataContainer().set(abilityItemKey, PersistentDataType.STRING, "raze_showstopper");

        rocketLauncher.setItemMeta(meta);
        return rocketLauncher;
    }

    /**
     * Material, meta and tag must all match.
     */
    private boolean isRazeLauncher(ItemStack item) {
        if (item == null || item.getType() != Material.WARPED_FUNGUS_ON_A_STICK || !item.hasItemMeta()) return false;

        String value = item.getItemMeta().getPersistentDataContainer().get(abilityItemKey, PersistentDataType.STRING);
        return "raze_showstopper".equals(value);
    }

    /**
     * Overwrites hotbar slot 4 with the launcher and selects that slot.
     */
    private void activateRazeUlt(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("raze.here-comes-the-party"));

        arena.resetUltimate(player);
        player.getInventory().setItem(4, createRazeRocketLauncher());
        player.getInventory().setHeldItemSlot(4);
    }

    /**
     * A right-click with the launcher in the main hand removes the launcher, so it fires once, and
     * launches a fireball. The fireball is tagged with RazeRocket metadata so onRocketHit can
     * recognise it. A one-tick trail task follows the rocket until it is dead or invalid.
     */
    @EventHandler
    public void onRazeFire(PlayerInteractEvent event) {
        Player p = event.getPlayer();
        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null) return;

        ItemStack item = p.getInventory().getItemInMainHand();
        if (!isRazeLauncher(item)) return;

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;

        // Cancelling stops the normal right-click use of the item.
        event.setCancelled(true);
        p.getInventory().setItemInMainHand(null);

        p.playSound(p.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 0.5f);

        Fireball rocket = p.launchProjectile(Fireball.class);
        // Zero yield and no fire mean the vanilla explosion breaks nothing and lights nothing;
        // onRocketHit applies the damage.
        rocket.setYield(0.0f);
        rocket.setIsIncendiary(false);
        rocket.setMetadata("RazeRocket", new FixedMetadataValue(plugin, true));

        new BukkitRunnable() {
            @Override
            public void run() {
                if (rocket.isDead() || !rocket.isValid()) {
                    cancel();
                    return;
                }

                Particle.DustOptions options = new Particle.DustOptions(Color.ORANGE, 1.2f);
                rocket.getWorld().spawnParticle(Particle.DUST, rocket.getLocation(), 5, 0.1, 0.1, 0.1, 0.05, options);
                rocket.getWorld().spawnParticle(Particle.FLAME, rocket.getLocation(), 3, 0.05, 0.05, 0.05, 0.02);
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * The blast centre is the centre of the hit block, else the hit entity's location, else the
     * rocket's own position. Enemy arena players within 6 blocks take damage that falls off
     * linearly with distance, and are knocked away from the centre.
     */
    @EventHandler
    public void onRocketHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Fireball rocket)) return;
        if (!rocket.hasMetadata("RazeRocket")) return;

        if (!(rocket.getShooter() instanceof Player shooter)) return;
        Arena arena = arenaManager.getArenaByPlayer(shooter);
        if (arena == null) return;

        Location loc;
        // Adding half a block moves the point from the block's corner to its centre.
        if (event.getHitBlock() != null) {

            loc = event.getHitBlock().getLocation().add(0.5, 0.5, 0.5);
        } else if (event.getHitEntity() != null) {
            loc = event.getHitEntity().getLocation().clone();
        } else {
            loc = rocket.getLocation().clone();
        }

        loc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 5, 1, 1, 1, 0.1);
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.7f);
        loc.getWorld().playSound(loc, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 2.0f, 1.0f);

        double maxRadius = 6.0;

        Collection<Entity> nearby = loc.getWorld().getNearbyEntities(loc, maxRadius, maxRadius, maxRadius);

        for (Entity entity : nearby) {
            if (!(entity instanceof Player victim)) continue;

            if (victim.getGameMode() == GameMode.SPECTATOR) continue;
            if (!arena.getPlayers().contains(victim.getUniqueId())) continue;

            if (victim.equals(shooter)) continue;

            String shooterTeam = arena.getTeam(shooter);
            String victimTeam  = arena.getTeam(victim);
            // A player is skipped only when both teams are known and equal; a player without a
            // team is treated as an enemy.
            if (shooterTeam != null && victimTeam != null && shooterTeam.equalsIgnoreCase(victimTeam)) {
                continue;
            }

            double distance = victim.getLocation().distance(loc);
            // Linear falloff: the ratio is 1 at the centre and 0 at 6 blocks. The box query's
            // corners reach beyond 6 blocks, so the next check removes them.
            double damageRatio = 1.0 - (distance / maxRadius);

            if (damageRatio <= 0) continue;

            double baseDamage = 15.0;
            // Scales up to 60 damage: at 3 blocks the ratio is 0.5, giving 30; at 4.5 blocks it is
            // 0.25, giving 15.
            double finalDamage = baseDamage * 4.0 * damageRatio;

            Vector knockback = victim.getLocation()
                    .toVector()
                    .subtract(loc.toVector())
                    .normalize()
                    .multiply(1.5 * damageRatio);
            // Horizontal push of 1.5 × ratio, with the Y component replaced by a fixed 0.5 upward.
            victim.setVelocity(knockback.setY(0.5));

            victim.damage(finalDamage, shooter);
        }
    }

    /**
     * Clears every launcher from the inventory of each online arena player, with one expiry
     * message per stack removed.
     */
    public void clearRazeUltimate(Arena arena) {
        for (UUID uuid : arena.getPlayers()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null) continue;

            ItemStack[] inventory = p.getInventory().getContents();
            for (int i = 0; i < inventory.length; i++) {
                ItemStack item = inventory[i];
                if (isRazeLauncher(item)) {
                    p.getInventory().setItem(i, null);
                    p.sendMessage(plugin.getLanguageManager().getMessage("raze.expired"));
                }
            }
        }
    }

    /**
     * Sends a quake along the horizontal look direction every 3 ticks. It starts 2 blocks out and
     * moves 3 further per step until 35, so steps fall at 2, 5, ..., 32 (11 steps). The strip
     * widens with distance.
     */
    private void activateBreachUlt(Player p, Arena arena) {
        p.sendMessage(plugin.getLanguageManager().getMessage("breach.rolling-thunder"));
        arena.resetUltimate(p);
        p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 0.5f);

        Vector direction = p.getLocation().getDirection().setY(0).normalize();
        Location startLoc = p.getLocation().clone().add(0, 0.2, 0);

        new BukkitRunnable() {
            int distance = 2;
            final int maxDistance = 35;

            @Override
            public void run() {
                if (distance >= maxDistance || !p.isOnline() || arena.getGameState() == GameState.ROUND_END) {
                    cancel();
                    return;
                }

                Location centerLoc = startLoc.clone().add(direction.clone().multiply(distance));

                // Horizontal perpendicular to the direction, so particles spread sideways across
                // the path.
                Vector sideVec = new Vector(-direction.getZ(), 0, direction.getX()).normalize();

                centerLoc.getWorld().playSound(centerLoc, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.5f);

                // Half-width is 3 + 0.1 × distance. At distance 20 it is 5, giving 11 particle
                // columns from -5 to 5.
                double width = 3.0 + (distance * 0.1);

                for (double w = -width; w <= width; w += 1.0) {
                    Location particleLoc = centerLoc.clone().add(sideVec.clone().multiply(w));

                    particleLoc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, particleLoc, 1);

                    particleLoc.getWorld().spawnParticle(Particle.BLOCK, particleLoc, 5, 0.5, 0.5, 0.5, 0.1, Material.DIRT.createBlockData());
                }

                // No list of hit players is kept, so anyone inside the box on several steps is hit
                // on each.
                for (Entity entity : centerLoc.getWorld().getNearbyEntities(centerLoc, width, 3, width)) {
                    if (entity instanceof Player target) {
                        if (target.equals(p)) continue;
                        if (!arena.getPlayers().contains(target.getUniqueId())) continue;
                        if (arena.getTeam(target).equalsIgnoreCase(arena.getTeam(p))) continue;

                        // Each hit deals 5 damage, launches the target 0.9 upward, and gives 100
                        // ticks of slowness and nausea.
                        target.damage(5.0, p);
                        target.setVelocity(new Vector(0, 0.9, 0));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 4));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 100, 1));
                        target.playSound(target.getLocation(), Sound.BLOCK_ANVIL_PLACE, 1f, 0.5f);
                    }
                }

                distance += 3;
            }
        }.runTaskTimer(plugin, 0L, 3L);
    }

    /**
     * Sends a seeker at each of the three nearest living enemies, or at all of them if there are
     * fewer. The ultimate is reset even when there are no enemies.
     */
    private void activateSkyeUlt(Player p, Arena arena) {
        p.sendMessage(plugin.getLanguageManager().getMessage("skye.seekers"));
        p.playSound(p.getLocation(), Sound.ENTITY_EVOKER_PREPARE_SUMMON, 1.0f, 1.0f);

        arena.resetUltimate(p);

        List<Player> enemies = new ArrayList<>();
        for (UUID uuid : arena.getPlayers()) {
            Player target = Bukkit.getPlayer(uuid);
            if (target != null && isAlive(target) && isEnemy(p, target)) {
                enemies.add(target);
            }
        }

        // Nejbližší nepřátelé dostanou seekera jako první
        enemies.sort(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(p.getLocation())));

        int seekersToSpawn = Math.min(3, enemies.size());
        for (int i = 0; i < seekersToSpawn; i++) {
            Player target = enemies.get(i);
            spawnSeeker(p, target, arena);
        }
    }

    /**
     * Moves a point from the owner's chest height toward the target's chest at 0.4 blocks per
     * tick, for up to 200 ticks, without regard to blocks. Within 2 blocks of the target's feet
     * (squared distance under 4) it blinds them for 300 ticks and stops. The target dying or going
     * offline, or the owner dying, ends it.
     */
    private void spawnSeeker(Player owner, Player target, Arena arena) {
        Location loc = owner.getLocation().clone().add(0, 1, 0);

        new BukkitRunnable() {
            int life = 200;

            @Override
            public void run() {
                if (life <= 0 || !target.isOnline() || !isAlive(target) || !isAlive(owner)) {
                    cancel();
                    return;
                }

                if (loc.distanceSquared(target.getLocation()) < 4.0) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 300, 1));
                    target.sendMessage(plugin.getLanguageManager().getMessage("skye.seeker-hit"));
                    loc.getWorld().playSound(loc, Sound.ENTITY_ELDER_GUARDIAN_CURSE, 1f, 1f);
                    loc.getWorld().spawnParticle(Particle.SQUID_INK, loc, 30, 0.5, 0.5, 0.5, 0.1);
                    cancel();
                    return;
                }

                // The direction is recomputed every tick, so the seeker follows a moving target.
                Vector dir = target.getLocation().add(0,1,0).toVector().subtract(loc.toVector()).normalize().multiply(0.4);
                loc.add(dir);

                loc.getWorld().spawnParticle(Particle.DUST, loc, 5, 0.1, 0.1, 0.1, 0, new Particle.DustOptions(Color.fromRGB(0, 200, 100), 1.5f));

                life--;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * An entity ray trace of 20 blocks with a 0.5 ray size picks the first living enemy arena
     * player; blocks are not traced. The beam is drawn to the hit point or at full length. If the
     * hit player is Veto-immune, the caster gets a message and the ultimate is already spent;
     * otherwise the leash starts.
     */
    private void activateDeadlockUlt(Player player, Arena arena) {
        arena.resetUltimate(player);
        player.sendMessage(plugin.getLanguageManager().getMessage("deadlock.annihilation-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 0.7f);

        Location start = player.getEyeLocation();
        Vector direction = start.getDirection().normalize();
        double maxDist = 20.0;

        RayTraceResult entityHit = player.getWorld().rayTraceEntities(start, direction, maxDist, 0.5,
                e -> e instanceof Player t && !t.equals(player) && isAlive(t) &&
                        arena.getPlayers().contains(t.getUniqueId()) && isEnemy(player, t));

        // A hit at 12.3 blocks, for example, draws particles at 0, 0.5, ..., 12.0.
        double drawDist = entityHit != null ? entityHit.getHitPosition().distance(start.toVector()) : maxDist;
        for (double d = 0; d < drawDist; d += 0.5) {
            Location point = start.clone().add(direction.clone().multiply(d));
            point.getWorld().spawnParticle(Particle.CRIT, point, 2, 0.05, 0.05, 0.05, 0.01);
            point.getWorld().spawnParticle(Particle.SQUID_INK, point, 1, 0.02, 0.02, 0.02, 0.01);
        }

        if (entityHit != null && entityHit.getHitEntity() instanceof Player victim) {
            if (UltimateListener.isVetoImmune(victim.getUniqueId())) {
                player.sendMessage(plugin.getLanguageManager().getMessage("veto.immune-blocked"));
                return;
            }
            beginDeadlockLeash(player, victim, arena);
        } else {
            player.sendMessage(plugin.getLanguageManager().getMessage("deadlock.annihilation-miss"));
        }
    }

    /**
     * Records the leash with a damage counter of zero, then every 2 ticks for 80 ticks pulls the
     * victim toward the caster. At full duration a victim who is still alive takes 1000 damage
     * credited to the caster. However the leash ends, both map entries and the victim's slowness
     * and blindness are cleared.
     */
    private void beginDeadlockLeash(Player caster, Player victim, Arena arena) {
        UUID casterId = caster.getUniqueId();
        deadlockLeashVictim.put(casterId, victim.getUniqueId());
        deadlockLeashDamageTaken.put(casterId, 0.0);

        victim.sendMessage(plugin.getLanguageManager().getMessage("deadlock.leashed"));
        victim.playSound(victim.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 1.0f, 1.2f);
        caster.sendMessage(plugin.getLanguageManager().getMessage("deadlock.leash-holding"));

        int leashDuration = 80;
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // If the same caster starts another leash or the entry is removed (damage
                // threshold, Veto), this task stops without the finishing hit.
                UUID currentVictimId = deadlockLeashVictim.get(casterId);
                if (currentVictimId == null || !currentVictimId.equals(victim.getUniqueId())) {
                    cancel();
                    return;
                }

                boolean shouldEnd = ticks >= leashDuration
                        || !victim.isOnline() || !isAlive(victim)
                        || !caster.isOnline() || !isAlive(caster)
                        || arena.getGameState() != GameState.LIVE;

                if (shouldEnd) {
                    // Only the timeout path kills. Ending through death, logout or a state change
                    // just cleans up.
                    if (ticks >= leashDuration && victim.isOnline() && isAlive(victim)) {
                        victim.sendMessage(plugin.getLanguageManager().getMessage("deadlock.annihilated"));
                        victim.getWorld().spawnParticle(Particle.SONIC_BOOM, victim.getLocation(), 1);
                        victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 1.2f, 0.8f);
                        victim.damage(1000.0, caster);
                    }
                    deadlockLeashVictim.remove(casterId);
                    deadlockLeashDamageTaken.remove(casterId);
                    victim.removePotionEffect(PotionEffectType.SLOWNESS);
                    victim.removePotionEffect(PotionEffectType.BLINDNESS);
                    cancel();
                    return;
                }

                Vector pull = caster.getLocation().toVector()
                        .subtract(victim.getLocation().toVector());
                double dist = pull.length();
                // Pulls at 0.5 horizontally with 0.15 upward while the two are more than 1.2
                // blocks apart; closer than that, the victim is left where they are.
                if (dist > 1.2) {
                    victim.setVelocity(pull.normalize().multiply(0.5).setY(0.15));
                }

                // These 10 tick effects are reapplied every 2 ticks, so they last only as long as
                // the leash holds.
                victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 10, 5, false, false));
                victim.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 10, 0, false, false));

                victim.getWorld().spawnParticle(Particle.SQUID_INK,
                        victim.getLocation().add(0, 1, 0), 4, 0.2, 0.3, 0.2, 0.01);
                caster.getWorld().spawnParticle(Particle.CRIT,
                        caster.getLocation().add(0, 1, 0), 2, 0.1, 0.1, 0.1, 0.01);

                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Adds up the final damage enemy players deal to a caster whose leash is running. At a total
     * of 25, both entries are removed, so the leash task stops on its next run, and the victim is
     * freed. Hits of 10, 8 and 9 make 27 and break the leash on the third.
     */
    @EventHandler
    public void onDeadlockCasterDamaged(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player caster)) return;
        UUID casterId = caster.getUniqueId();

        // Only casters with a running leash are tracked.
        if (!deadlockLeashDamageTaken.containsKey(casterId)) return;
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (!isEnemy(caster, attacker)) return;

        double freeThreshold = 25.0;
        double total = deadlockLeashDamageTaken.get(casterId) + event.getFinalDamage();
        deadlockLeashDamageTaken.put(casterId, total);

        if (total >= freeThreshold) {
            UUID victimId = deadlockLeashVictim.remove(casterId);
            deadlockLeashDamageTaken.remove(casterId);
            if (victimId != null) {
                Player victim = Bukkit.getPlayer(victimId);
                if (victim != null) {
                    victim.sendMessage(plugin.getLanguageManager().getMessage("deadlock.leash-broken"));
                    victim.removePotionEffect(PotionEffectType.SLOWNESS);
                    victim.removePotionEffect(PotionEffectType.BLINDNESS);
                    victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                }
            }
        }
    }

    /**
     * Grants 12 seconds of immunity. It switches to the ult skin, records the end time, removes
     * five control effects, clears silence and detain, and drops any leash holding Veto. A 5 tick
     * task shows the aura and restores the normal skin after 240 ticks, or on death or logout.
     */
    private void activateVetoUlt(Player player, Arena arena) {
        arena.resetUltimate(player);

        UUID uuid = player.getUniqueId();
        int durationTicks = 12 * 20;
        // 240 ticks × 50 ms gives 12000 ms.
        long durationMs   = durationTicks * 50L;

        plugin.getSkinManager().applyAgentSkin(player, "vetoult");
        vetoImmuneUntil.put(uuid, System.currentTimeMillis() + durationMs);

        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.removePotionEffect(PotionEffectType.NAUSEA);
        player.removePotionEffect(PotionEffectType.MINING_FATIGUE);
        player.removePotionEffect(PotionEffectType.WEAKNESS);

        silencedUntil.remove(uuid);
        detainedUntil.remove(uuid);

        // Removing through the iterator is allowed during iteration. The matching damage counter
        // goes too, and the leash task then cancels on its next run.
        Iterator<Map.Entry<UUID, UUID>> leashIt = deadlockLeashVictim.entrySet().iterator();
        while (leashIt.hasNext()) {
            Map.Entry<UUID, UUID> entry = leashIt.next();
            if (entry.getValue().equals(uuid)) {
                deadlockLeashDamageTaken.remove(entry.getKey());
                leashIt.remove();
            }
        }

        player.sendMessage(plugin.getLanguageManager().getMessage("veto.evolution-cast"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.veto_ult_ability", 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 1.5f);

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // The closing message and the skin restore both need the player to be online.
                if (ticks >= durationTicks || !player.isOnline() || !isAlive(player)) {
                    if (player.isOnline()) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("veto.evolution-ended"));
                        plugin.getSkinManager().applyAgentSkin(player, "veto");
                    }
                    cancel();
                    return;
                }

                // Aura – bílé jiskry a červený prach
                player.getWorld().spawnParticle(Particle.END_ROD,
                        player.getLocation().add(0, 1, 0), 6, 0.4, 0.6, 0.4, 0.02);
                player.getWorld().spawnParticle(Particle.DUST,
                        player.getLocation().add(0, 1, 0), 4, 0.4, 0.6, 0.4, 0,
                        new Particle.DustOptions(Color.fromRGB(255, 60, 60), 1.1f));

                ticks += 5;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    /**
     * While a player is immune, every potion effect a plugin adds or changes on them is cancelled;
     * removals and other causes pass through. This covers the effects this class gives, such as
     * Viper's poison or Deadlock's slowness.
     */
    @EventHandler
    public void onVetoImmunityBlock(EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof Player target)) return;

        if (event.getCause() != EntityPotionEffectEvent.Cause.PLUGIN) return;

        if (event.getAction() != EntityPotionEffectEvent.Action.ADDED
                && event.getAction() != EntityPotionEffectEvent.Action.CHANGED) return;

        if (!UltimateListener.isVetoImmune(target.getUniqueId())) return;

        event.setCancelled(true);
    }

    /**
     * Builds a wall across the player's horizontal look, at the first block hit within 25 blocks,
     * or 25 blocks along the look if nothing is hit. The wall runs along side, the horizontal
     * perpendicular to the look.
     */
    private void activateAstraUlt(Player player, Arena arena) {
        arena.resetUltimate(player);
        player.sendMessage(plugin.getLanguageManager().getMessage("astra.divide-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 0.6f);

        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection().setY(0);
        // Looking straight up or down leaves no horizontal component, so the X axis is used
        // instead.
        if (look.lengthSquared() < 0.0001) look = new Vector(1, 0, 0);
        look = look.normalize();

        Vector side = new Vector(-look.getZ(), 0, look.getX()).normalize();

        double maxDist = 25.0;
        RayTraceResult blockHit = player.getWorld().rayTraceBlocks(eye, eye.getDirection(), maxDist);
        // Location.getDirection returns a new vector, so multiply here does not change eye.
        Location target = (blockHit != null)
                ? new Location(player.getWorld(),
                blockHit.getHitPosition().getX(),
                blockHit.getHitPosition().getY(),
                blockHit.getHitPosition().getZ())
                : eye.clone().add(eye.getDirection().multiply(maxDist));

        int width = 20;
        int height = 10;
        int durationTicks = 20 * 20;

        buildCosmicDivide(target, side, player, arena, width, height, durationTicks);
    }

    /**
     * Turns passable blocks into barriers in columns along side, from -width/2 to width/2 (21
     * columns for width 20) and height blocks up from the centre's Y. The original block data is
     * saved and restored after durationTicks. Columns where an online arena player stands are
     * skipped.
     */
    private void buildCosmicDivide(Location center, Vector side, Player caster, Arena arena,
                                   int width, int height, int durationTicks) {
        World world = center.getWorld();

        Map<Block, BlockData> originalBlocks = new LinkedHashMap<>();

        int baseX = center.getBlockX();
        int baseY = center.getBlockY();
        int baseZ = center.getBlockZ();

        for (int w = -width / 2; w <= width / 2; w++) {
            // Rounding keeps diagonal walls joined. With side (0.707, 0, 0.707) and w = 3, the
            // offset is about 2.12 on both axes, which rounds to 2.
            int bx = (int) Math.round(baseX + side.getX() * w);
            int bz = (int) Math.round(baseZ + side.getZ() * w);

            boolean playerHere = false;
            for (UUID uuid : arena.getPlayers()) {
                Player p = Bukkit.getPlayer(uuid);
                if (p == null || !p.isOnline()) continue;
                Location loc = p.getLocation();
                // A player counts if standing in that X-Z column within height blocks above or
                // below the base Y.
                if (loc.getBlockX() == bx && loc.getBlockZ() == bz && Math.abs(loc.getBlockY() - baseY) <= height) {
                    playerHere = true;
                    break;
                }
            }
            if (playerHere) continue;

            for (int h = 0; h < height; h++) {
                Block block = world.getBlockAt(bx, baseY + h, bz);
                // Non-passable blocks are left alone and not recorded, so the restore only undoes
                // the barriers placed here.
                if (!block.isPassable()) continue;
                originalBlocks.put(block, block.getBlockData());
                // Passing false skips physics updates, so neighbouring blocks do not react to the
                // swap.
                block.setType(Material.BARRIER, false);
            }
        }

        world.playSound(center, Sound.BLOCK_BEACON_ACTIVATE, 1.5f, 0.4f);
        world.spawnParticle(Particle.DUST, center, 80,
                width / 2.0, height / 2.0, 0.3, 0,
                new Particle.DustOptions(Color.fromRGB(120, 40, 200), 1.5f));

        caster.sendMessage(plugin.getLanguageManager().getMessage("astra.divide-formed"));

        int particleIntervalTicks = 4;

        new BukkitRunnable() {
            int elapsed = 0;

            @Override
            public void run() {
                // Restores every recorded block with physics off, then stops. This happens
                // whatever state the caster is in.
                if (elapsed >= durationTicks) {
                    for (Map.Entry<Block, BlockData> entry : originalBlocks.entrySet()) {
                        entry.getKey().setBlockData(entry.getValue(), false);
                    }

                    if (caster.isOnline()) {
                        caster.sendMessage(plugin.getLanguageManager().getMessage("astra.divide-ended"));
                    }
                    cancel();
                    return;
                }

                // Every 4 ticks each barrier gets a dust particle; every 20th tick adds portal
                // particles.
                for (Block block : originalBlocks.keySet()) {
                    Location p = block.getLocation().add(0.5, 0.5, 0.5);
                    p.getWorld().spawnParticle(Particle.DUST, p, 1, 0.3, 0.3, 0.3, 0,
                            new Particle.DustOptions(Color.fromRGB(140, 40, 220), 1.1f));
                }

                if (elapsed % 20 == 0) {
                    for (Block block : originalBlocks.keySet()) {
                        Location p = block.getLocation().add(0.5, 0.5, 0.5);
                        p.getWorld().spawnParticle(Particle.PORTAL, p, 1, 0.2, 0.2, 0.2, 0.01);
                    }
                }

                elapsed += particleIntervalTicks;
            }
        }.runTaskTimer(plugin, 0L, particleIntervalTicks);
    }

    /**
     * True for an online player who belongs to some arena.
     */
    private boolean isInMatch(Player p) { return p != null && p.isOnline() && arenaManager.getArenaByPlayer(p) != null; }
    /**
     * Alive means any game mode other than spectator, regardless of arena.
     */
    private boolean isAlive(Player p) { return p != null && p.getGameMode() != GameMode.SPECTATOR; }
    /**
     * Two players are enemies only if both are in the same arena object and both have teams that
     * differ case-insensitively. A null player, no arena or no team all give false.
     */
    private boolean isEnemy(Player a, Player b) {
        if (a == null || b == null) return false;
        Arena arenaA = arenaManager.getArenaByPlayer(a);
        Arena arenaB = arenaManager.getArenaByPlayer(b);

        if (arenaA == null || arenaA != arenaB) return false;

        String t1 = arenaA.getTeam(a);
        String t2 = arenaA.getTeam(b);

        return t1 != null && t2 != null && !t1.equalsIgnoreCase(t2);
    }

    /**
     * Null-safe; a stored time in the past counts as not detained.
     */
    public boolean isDetained(Player p) {
        if (p == null) return false;
        Long until = detainedUntil.get(p.getUniqueId());
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * Static so it can be queried without this instance.
     */
    public static boolean isYoruInUlt(UUID uuid) {
        return yoruInUlt.contains(uuid);
    }

    /**
     * Hides Yoru from every other online player and gives speed and night vision for 200 ticks.
     * The helmet is swapped for blue stained glass; the old helmet is kept in the task's closure.
     * A 2 tick task ends the ult after 200 ticks, on logout, or once the UUID leaves yoruInUlt.
     */
    private void activateYoruUlt(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();
        yoruInUlt.add(uuid);

        arena.resetUltimate(player);

        player.sendMessage(plugin.getLanguageManager().getMessage("yoru.ult-activate"));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.2f, 0.5f);

        // Hides the player from everyone online on the server, not only from this arena.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!online.equals(player)) {
                online.hidePlayer(plugin, player);
            }
        }

        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * 10, 1, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 20 * 10, 0, false, false));

        ItemStack originalHelmet = player.getEquipment().getHelmet();
        player.getEquipment().setHelmet(new ItemStack(Material.BLUE_STAINED_GLASS));

        new BukkitRunnable() {
            int ticks = 0;
            public void run() {
                // If the set entry was already removed elsewhere, endYoruUlt returns at once and
                // restores nothing.
                if (ticks >= 20 * 10 || !player.isOnline() || !yoruInUlt.contains(uuid)) {
                    endYoruUlt(player, originalHelmet);
                    cancel();
                    return;
                }

                Location eyeLoc = player.getEyeLocation();
                eyeLoc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME,
                        eyeLoc.clone().add(eyeLoc.getDirection().multiply(0.3)),
                        3, 0.1, 0.1, 0.1, 0.01);
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Does its work only if the player was still in the set, so it runs at most once per cast. It
     * puts back the saved helmet, shows the player to everyone online and removes speed and night
     * vision.
     */
    public void endYoruUlt(Player player, ItemStack originalHelmet) {
        if (!yoruInUlt.remove(player.getUniqueId())) return;

        player.getEquipment().setHelmet(originalHelmet);
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.showPlayer(plugin, player);
        }

        player.removePotionEffect(PotionEffectType.SPEED);
        player.removePotionEffect(PotionEffectType.NIGHT_VISION);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.8f, 1.5f);
        player.sendMessage(plugin.getLanguageManager().getMessage("yoru.ult-end"));
    }

    /**
     * Gives 100 ticks of glowing to each living enemy in the arena. The caster hears a
     * confirmation only if at least one enemy was revealed.
     */
    public void activateNeuralTheft(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("cypher.ult-activated"));
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1.0f, 1.5f);

        arena.resetUltimate(player);

        int revealedCount = 0;

        for (UUID targetId : arena.getPlayers()) {
            Player target = Bukkit.getPlayer(targetId);
            if (target == null || !isAlive(target) || !isEnemy(player, target)) continue;

            target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 20 * 5, 0));
            target.playSound(target.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.5f, 1.8f);
            target.sendMessage(plugin.getLanguageManager().getMessage("cypher.revealed-by-ult"));

            revealedCount++;
        }

        if (revealedCount > 0) {
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 0.5f);
        }
    }

    /**
     * Starts a 30000 ms empress window and switches the skin. Every 20 ticks the task reapplies
     * speed and haste for 40 ticks, twice the interval, so they never lapse between runs. Once the
     * time has passed, it removes the entry, restores the reyna skin and stops.
     */
    public void activateReynaUlt(Player player, Arena arena) {
        reynaEmpress.put(player.getUniqueId(), System.currentTimeMillis() + 30000L);

        arena.resetUltimate(player);
        player.sendMessage(plugin.getLanguageManager().getMessage("reyna.ult-activate"));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.7f, 1.2f);
        plugin.getSkinManager().applyAgentSkin(player, "reynault");

        player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0),
                50, 0.5, 1.0, 0.5, 0, new Particle.DustOptions(Color.fromRGB(138, 43, 226), 1.5f));

        new BukkitRunnable() {
            public void run() {
                // If the entry was removed elsewhere, the task stops without restoring the skin.
                if (!player.isOnline() || !reynaEmpress.containsKey(player.getUniqueId())) {
                    cancel();
                    return;
                }

                long expireTime = reynaEmpress.get(player.getUniqueId());
                if (System.currentTimeMillis() > expireTime) {
                    reynaEmpress.remove(player.getUniqueId());
                    player.sendMessage(plugin.getLanguageManager().getMessage("reyna.ult-end"));
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 0.8f);
                    plugin.getSkinManager().applyAgentSkin(player, "reyna");

                    cancel();
                    return;
                }

                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 40, 1, false, false));
                player.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 40, 1, false, false));

                player.getWorld().spawnParticle(Particle.CRIMSON_SPORE,
                        player.getLocation(), 5, 0.2, 0.1, 0.2, 0.02);
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Starts a 25 tick task that triggers basswaves centred on the cast point. It stops on logout
     * or when the arena leaves LIVE.
     */
    private void activateMiksUlt(Player player, Arena arena) {
        Location center = player.getLocation().clone();
        player.sendMessage(plugin.getLanguageManager().getMessage("miks.bassquake-cast"));
        player.playSound(center, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.5f, 0.5f);
        player.playSound(center, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 2.0f, 0.5f);

        arena.resetUltimate(player);

        Particle.DustOptions cyanDust = new Particle.DustOptions(Color.fromRGB(0, 220, 255), 2.0f);

        new BukkitRunnable() {
            int waveCount = 2;

            @Override
            public void run() {
                if (waveCount >= 3 || !player.isOnline() || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                triggerBasswave(player, center, arena, cyanDust);
                waveCount++;
            }
        }.runTaskTimer(plugin, 0L, 25L);
    }

    /**
     * Expands a ring from the centre by 1.5 blocks per tick out to 22 blocks. An enemy arena
     * player is hit once per wave when their distance from the centre is within 2 blocks of the
     * current radius. A hit launches them upward and applies slowness, nausea and darkness.
     */
    private void triggerBasswave(Player caster, Location center, Arena arena, Particle.DustOptions cyanDust) {
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.5f);
        center.getWorld().playSound(center, Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 2.0f, 0.5f);

        Set<UUID> hitVictims = new HashSet<>();

        new BukkitRunnable() {
            double currentRadius = 1.0;
            final double maxRadius = 22.0;

            @Override
            public void run() {
                if (currentRadius > maxRadius || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                // Particle count grows by 8 per block of radius: 8 at radius 1, 176 at radius 22.
                int points = (int) (currentRadius * 8);
                for (int i = 0; i < points; i++) {
                    double angle = (2 * Math.PI / points) * i;
                    double x = Math.cos(angle) * currentRadius;
                    double z = Math.sin(angle) * currentRadius;

                    Location particleLoc = center.clone().add(x, 0.2, z);
                    center.getWorld().spawnParticle(Particle.DUST, particleLoc, 1, 0, 0, 0, 0, cyanDust);

                    if (i % 4 == 0) {
                        center.getWorld().spawnParticle(Particle.NOTE, particleLoc.clone().add(0, 0.5, 0), 1, 0, 0, 0, 1);
                    }
                }

                // The box is 1.5 blocks larger than the ring, so players near its edge still reach
                // the 2 block band test below.
                for (Entity entity : center.getWorld().getNearbyEntities(center, currentRadius + 1.5, 4.0, currentRadius + 1.5)) {
                    if (!(entity instanceof Player victim)) continue;
                    if (victim.equals(caster)) continue;
                    if (victim.getGameMode() == GameMode.SPECTATOR) continue;
                    if (!arena.getPlayers().contains(victim.getUniqueId())) continue;
                    if (!isEnemy(caster, victim)) continue;

                    if (hitVictims.contains(victim.getUniqueId())) continue;

                    double dist = victim.getLocation().distance(center);
                    // At radius 10, anyone between 8 and 12 blocks away is hit. Radius steps of
                    // 1.5 are narrower than the band, so no distance falls between two steps.
                    if (Math.abs(dist - currentRadius) <= 2.0) {
                        hitVictims.add(victim.getUniqueId());

                        victim.setVelocity(new Vector(0, 0.75, 0));

                        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 160, 2, false, false));
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 240, 1, false, false));
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 100, 0, false, false));

                        victim.playSound(victim.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 0.8f);
                        victim.getWorld().spawnParticle(Particle.SONIC_BOOM, victim.getLocation().add(0, 1, 0), 1);

                        victim.sendMessage(plugin.getLanguageManager().getMessage("miks.bassquake-hit"));
                    }
                }

                currentRadius += 1.5;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Moves a 6 block pool forward horizontally, 0.35 blocks per run, every 2 ticks for 140 ticks
     * (70 runs, 24.5 blocks). Every 20 ticks each enemy arena player inside is struck by a geyser,
     * so the same player can be hit several times.
     */
    private void activateHarborUlt(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("harbor.reckoning-cast"));
        arena.resetUltimate(player);

        Location startLoc = player.getLocation().clone();
        Vector direction = player.getLocation().getDirection().setY(0).normalize();
        double speed = 0.35;
        double poolRadius = 6.0;

        new BukkitRunnable() {
            int elapsedTicks = 0;
            final int maxTicks = 140;
            Location currentCenter = startLoc.clone();

            @Override
            public void run() {
                if (elapsedTicks >= maxTicks || !player.isOnline() || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                currentCenter.add(direction.clone().multiply(speed));

                for (int i = 0; i < 24; i++) {
                    double angle = (Math.PI * 2 * i) / 24;
                    double x = Math.cos(angle) * poolRadius;
                    double z = Math.sin(angle) * poolRadius;
                    Location edgeLoc = currentCenter.clone().add(x, 0.2, z);

                    currentCenter.getWorld().spawnParticle(Particle.FALLING_WATER, edgeLoc, 2, 0.1, 0.1, 0.1, 0.05);
                    currentCenter.getWorld().spawnParticle(Particle.BUBBLE_POP, edgeLoc, 1, 0, 0, 0, 0);
                }
                currentCenter.getWorld().spawnParticle(Particle.DRIPPING_WATER, currentCenter.clone().add(0, 0.1, 0), 12, poolRadius/2, 0.1, poolRadius/2, 0.05);

                // elapsedTicks rises by 2, so this runs every fifth run.
                if (elapsedTicks % 10 == 0) {
                    currentCenter.getWorld().playSound(currentCenter, Sound.ITEM_BUCKET_EMPTY_FISH, 1.2f, 0.5f);
                }

                // Runs every tenth run, at 0, 20, ..., 120: seven checks in all.
                if (elapsedTicks % 20 == 0) {
                    for (Entity entity : currentCenter.getWorld().getNearbyEntities(currentCenter, poolRadius, 4.0, poolRadius)) {
                        if (!(entity instanceof Player victim)) continue;
                        if (victim.equals(player)) continue;
                        if (victim.getGameMode() == GameMode.SPECTATOR) continue;
                        if (!arena.getPlayers().contains(victim.getUniqueId())) continue;
                        if (!isEnemy(player, victim)) continue;

                        triggerGeyserStrike(victim);
                    }
                }

                elapsedTicks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Gives 60 ticks of blindness and darkness and 40 ticks of slowness, with splash and explosion
     * effects at the victim's feet.
     */
    private void triggerGeyserStrike(Player victim) {
        Location strikeLoc = victim.getLocation();

        strikeLoc.getWorld().spawnParticle(Particle.SPLASH, strikeLoc.clone().add(0, 1, 0), 100, 0.5, 2.0, 0.5, 0.3);
        strikeLoc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, strikeLoc, 1);
        strikeLoc.getWorld().playSound(strikeLoc, Sound.ENTITY_PLAYER_SPLASH_HIGH_SPEED, 1.5f, 0.5f);

        victim.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0, false, false));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 60, 0, false, false));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, false, false));

        victim.playSound(victim.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.8f, 1.2f);

        victim.sendMessage(plugin.getLanguageManager().getMessage("harbor.reckoning-hit"));

    }

    /**
     * Sends a wall of particles, 12 wide and 3.5 high, forward from eye level at 0.8 blocks per
     * tick until it has covered 30 blocks (about 38 ticks). Each enemy arena player it touches
     * gets applyNightfallEffects once per cast.
     */
    private void activateFadeUlt(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("fade.nightfall-cast"));
        arena.resetUltimate(player);

        Location startLoc = player.getEyeLocation().clone();
        Vector direction = player.getLocation().getDirection().setY(0).normalize();
        Vector right = new Vector(-direction.getZ(), 0, direction.getX()).normalize();

        startLoc.getWorld().playSound(startLoc, Sound.ENTITY_WARDEN_EMERGE, 1.2f, 0.5f);
        startLoc.getWorld().playSound(startLoc, Sound.ENTITY_ELDER_GUARDIAN_CURSE, 1.0f, 0.5f);

        Set<UUID> hitVictims = new HashSet<>();
        double waveWidth = 12.0;
        double waveHeight = 3.5;
        double maxDistance = 30.0;

        new BukkitRunnable() {
            double traveled = 0.0;
            Location currentLoc = startLoc.clone();

            @Override
            public void run() {
                if (traveled >= maxDistance || !player.isOnline() || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                currentLoc.add(direction.clone().multiply(0.8));
                traveled += 0.8;

                // Grid points sit 0.6 apart across and 0.7 apart upward, starting one block below
                // eye level.
                for (double w = -waveWidth / 2; w <= waveWidth / 2; w += 0.6) {
                    for (double h = 0; h <= waveHeight; h += 0.7) {
                        Location pLoc = currentLoc.clone()
                                .add(right.clone().multiply(w))
                                .add(0, h - 1, 0);

                        pLoc.getWorld().spawnParticle(Particle.SQUID_INK, pLoc, 2, 0.1, 0.1, 0.1, 0.01);
                        pLoc.getWorld().spawnParticle(Particle.SCULK_SOUL, pLoc, 1, 0.05, 0.05, 0.05, 0.02);
                        pLoc.getWorld().spawnParticle(Particle.ASH, pLoc, 1, 0.1, 0.1, 0.1, 0.01);
                    }
                }

                // Box half-extents are 6 across and 3.5 vertically. The box is aligned to the
                // world axes, not turned to face the wave.
                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, waveWidth / 2, waveHeight, waveWidth / 2)) {
                    if (!(entity instanceof Player victim)) continue;
                    if (victim.equals(player)) continue;
                    if (victim.getGameMode() == GameMode.SPECTATOR) continue;
                    if (!arena.getPlayers().contains(victim.getUniqueId())) continue;
                    if (!isEnemy(player, victim)) continue;

                    if (hitVictims.contains(victim.getUniqueId())) continue;
                    hitVictims.add(victim.getUniqueId());

                    applyNightfallEffects(victim, arena);
                }

                // (int)traveled is the whole number of blocks covered, so this plays on every tick
                // whose floor is a multiple of 4, for example at both 4.0 and 4.8.
                if ((int)traveled % 4 == 0) {
                    currentLoc.getWorld().playSound(currentLoc, Sound.ENTITY_WARDEN_HEARTBEAT, 1.0f, 0.8f);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Gives 8 s of darkness and 2 s of slowness and starts the trail. It also takes up to 10
     * health while leaving at least 1, and gives the same amount back 12 s later if the victim is
     * alive and the round is still LIVE. 20 health drops to 10, 6 drops to 1, and at 1 nothing is
     * taken.
     */
    private void applyNightfallEffects(Player victim, Arena arena) {
        victim.sendMessage(plugin.getLanguageManager().getMessage("fade.nightfall-hit"));
        victim.playSound(victim.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 0.6f);

        victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 20 * 8, 0, false, false));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 2 * 20, 0, false, false));

        applyTerrorTrailCustom(victim, arena, 20 * 8);

        double currentHealth = victim.getHealth();
        double decayAmount = Math.min(10.0, currentHealth - 1.0);

        if (decayAmount > 0) {
            victim.setHealth(currentHealth - decayAmount);
            victim.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, victim.getLocation().add(0, 1, 0), 10, 0.2, 0.2, 0.2, 0.1);

            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!victim.isOnline() || !isAlive(victim)) return;
                    if (arena.getGameState() != GameState.LIVE) return;

                    // The restore is capped at max health and adds to current health, so damage
                    // taken in between stays.
                    double restoredHealth = Math.min(victim.getMaxHealth(), victim.getHealth() + decayAmount);
                    victim.setHealth(restoredHealth);

                    victim.playSound(victim.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 1.5f);
                }
            }.runTaskLater(plugin, 20L * 12);
        }
    }

    /**
     * The metadata flag keeps one trail per player; a second call while one is active returns
     * without extending it. The trail runs every 4 ticks until durationTicks, death, logout or the
     * round leaving LIVE, then clears the flag.
     */
    private void applyTerrorTrailCustom(Player victim, Arena arena, int durationTicks) {
        if (victim.hasMetadata("TerrorTrailActive")) return;
        victim.setMetadata("TerrorTrailActive", new FixedMetadataValue(plugin, true));

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= durationTicks || !victim.isOnline() || !isAlive(victim) || arena.getGameState() != GameState.LIVE) {
                    victim.removeMetadata("TerrorTrailActive", plugin);
                    cancel();
                    return;
                }

                Location trailLoc = victim.getLocation().add(0, 0.1, 0);
                trailLoc.getWorld().spawnParticle(Particle.SQUID_INK, trailLoc, 4, 0.1, 0.0, 0.1, 0.01);
                trailLoc.getWorld().spawnParticle(Particle.SCULK_SOUL, trailLoc, 2, 0.1, 0.1, 0.1, 0.01);

                ticks += 4;
            }
        }.runTaskTimer(plugin, 0L, 4L);
    }

    /**
     * Builds the weapon: a prismarine shard with model data 9, two lore lines and the
     * neon_overdrive tag.
     */
    public ItemStack createNeonOverdriveWeapon() {
        ItemStack weapon = new ItemStack(Material.PRISMARINE_SHARD);
        ItemMeta meta = weapon.getItemMeta();

        meta.setDisplayName("§b§lOVERDRIVE");
        meta.setCustomModelData(9);
        meta.setLore(List.of(
                plugin.getLanguageManager().getMessage("neon.item-lore-1"),
                plugin.getLanguageManager().getMessage("neon.item-lore-2")
        ));
        meta.getPersistentDataContainer().set(abilityItemKey, PersistentDataType.STRING, "neon_overdrive");

        weapon.setItemMeta(meta);
        return weapon;
    }

    /**
     * Matches by tag alone, without checking the material.
     */
    public boolean isNeonWeapon(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        String value = item.getItemMeta().getPersistentDataContainer().get(abilityItemKey, PersistentDataType.STRING);
        return "neon_overdrive".equals(value);
    }

    /**
     * Overwrites slot 4 with the weapon, selects it and gives 400 ticks of speed. After 20 s the
     * weapon is removed if it is still in slot 4.
     */
    private void activateNeonUlt(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("neon.overdrive-activate"));
        player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 1.2f, 1.5f);
        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.6f, 2.0f);

        arena.resetUltimate(player);
        player.getInventory().setItem(4, createNeonOverdriveWeapon());
        player.getInventory().setHeldItemSlot(4);

        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * 20, 1, false, false));

        new BukkitRunnable() {
            @Override
            public void run() {
                // If the player is offline, neither the removal nor the message happens.
                if (!player.isOnline()) return;
                ItemStack currentItem = player.getInventory().getItem(4);
                if (isNeonWeapon(currentItem)) {
                    player.getInventory().setItem(4, null);
                }
                player.sendMessage(plugin.getLanguageManager().getMessage("neon.overdrive-end"));
                player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 1.5f);
            }
        }.runTaskLater(plugin, 20L * 20);
    }

    /**
     * A right-click with the weapon in the main hand fires a beam. The click is cancelled before
     * the alive and silence checks, so even a refused shot does not trigger the item's normal use.
     */
    @EventHandler
    public void onNeonFire(PlayerInteractEvent event) {
        Player p = event.getPlayer();
        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null) return;

        ItemStack item = p.getInventory().getItemInMainHand();
        if (!isNeonWeapon(item)) return;

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;

        event.setCancelled(true);

        if (!isAlive(p) || isSilenced(p)) return;

        fireNeonBeam(p, arena);
    }

    /**
     * Range is 22 blocks, cut short at the first block hit; fluids and passable blocks are
     * ignored. Within that range, an entity ray trace with a 0.4 ray size picks the first living
     * enemy arena player, who takes 8 damage.
     */
    private void fireNeonBeam(Player player, Arena arena) {
        Location start = player.getEyeLocation().clone();
        Vector direction = start.getDirection().normalize();
        double maxDist = 22.0;

        player.playSound(start, Sound.BLOCK_NOTE_BLOCK_BIT, 1.0f, 2.0f);
        player.playSound(start, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.3f, 2.0f);

        Particle.DustOptions cyanDust = new Particle.DustOptions(Color.fromRGB(0, 240, 255), 1.2f);

        RayTraceResult blockHit = player.getWorld().rayTraceBlocks(start, direction, maxDist, FluidCollisionMode.NEVER, true);
        if (blockHit != null && blockHit.getHitBlock() != null) {
            // A wall 9.5 blocks away, for example, shortens both the drawn beam and the entity
            // trace to 9.5.
            maxDist = blockHit.getHitPosition().distance(start.toVector());
        }

        for (double d = 0; d < maxDist; d += 0.5) {
            Location point = start.clone().add(direction.clone().multiply(d));
            point.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, point, 2, 0.05, 0.05, 0.05, 0.01);
            point.getWorld().spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, cyanDust);
        }

        RayTraceResult entityHit = player.getWorld().rayTraceEntities(start, direction, maxDist, 0.4, e ->
                e instanceof Player target && !target.equals(player)
                        && isAlive(target) && arena.getPlayers().contains(target.getUniqueId())
                        && isEnemy(player, target)
        );

        if (entityHit != null && entityHit.getHitEntity() instanceof Player victim) {
            victim.damage(8.0, player);

            victim.getWorld().spawnParticle(Particle.CRIT, victim.getLocation().add(0, 1, 0), 10, 0.2, 0.4, 0.2, 0.1);

            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
        }
    }

    /**
     * Sends a fire wave, 10 wide and 3 high, forward at 0.9 blocks per tick until it has covered
     * 28 blocks (about 32 ticks). Each enemy arena player it touches gets applyArmageddonImpact
     * once per cast.
     */
    private void activateTejoUlt(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("tejo.armageddon-cast"));
        arena.resetUltimate(player);

        Location startLoc = player.getEyeLocation().clone();
        Vector direction = player.getLocation().getDirection().setY(0).normalize();
        Vector right = new Vector(-direction.getZ(), 0, direction.getX()).normalize();

        startLoc.getWorld().playSound(startLoc, Sound.ENTITY_ENDER_DRAGON_GROWL, 1.2f, 0.6f);
        startLoc.getWorld().playSound(startLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.8f);

        Set<UUID> hitVictims = new HashSet<>();
        double waveWidth = 10.0;
        double waveHeight = 3.0;
        double maxDistance = 28.0;

        new BukkitRunnable() {
            double traveled = 0.0;
            Location currentLoc = startLoc.clone();

            @Override
            public void run() {
                if (traveled >= maxDistance || !player.isOnline() || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                currentLoc.add(direction.clone().multiply(0.9));
                traveled += 0.9;

                for (double w = -waveWidth / 2; w <= waveWidth / 2; w += 0.8) {
                    for (double h = 0; h <= waveHeight; h += 0.8) {
                        Location pLoc = currentLoc.clone()
                                .add(right.clone().multiply(w))
                                .add(0, h - 0.5, 0);

                        pLoc.getWorld().spawnParticle(Particle.FLAME, pLoc, 2, 0.1, 0.1, 0.1, 0.02);
                        pLoc.getWorld().spawnParticle(Particle.SMOKE, pLoc, 2, 0.1, 0.1, 0.1, 0.01);
                        pLoc.getWorld().spawnParticle(Particle.LAVA, pLoc, 1, 0.05, 0.05, 0.05);
                    }
                }

                // Shows an explosion on ticks whose whole distance is a multiple of 3, for example
                // at 0.9, 3.6 and 6.3 blocks.
                if ((int) traveled % 3 == 0) {
                    currentLoc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, currentLoc, 1);
                    currentLoc.getWorld().playSound(currentLoc, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 1.0f, 0.9f);
                }

                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, waveWidth / 2, waveHeight, waveWidth / 2)) {
                    if (!(entity instanceof Player victim)) continue;
                    if (victim.equals(player)) continue;
                    if (victim.getGameMode() == GameMode.SPECTATOR) continue;
                    if (!arena.getPlayers().contains(victim.getUniqueId())) continue;
                    if (!isEnemy(player, victim)) continue;

                    if (hitVictims.contains(victim.getUniqueId())) continue;
                    hitVictims.add(victim.getUniqueId());

                    applyArmageddonImpact(victim, player, arena);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Deals 14 damage credited to the caster and pushes the victim away from the caster's
     * position. The unit horizontal vector gets Y set to 0.35, and the whole is scaled by 0.75,
     * giving 0.75 horizontal and about 0.26 upward.
     */
    private void applyArmageddonImpact(Player victim, Player caster, Arena arena) {
        victim.sendMessage(plugin.getLanguageManager().getMessage("tejo.hit"));

        victim.playSound(victim.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 0.6f);

        victim.damage(14.0, caster);

        Vector knockback = victim.getLocation().toVector().subtract(caster.getLocation().toVector()).normalize();
        knockback.setY(0.35);
        knockback.multiply(0.75);
        victim.setVelocity(knockback);
        victim.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, victim.getLocation().add(0, 1, 0), 2);
    }

    /**
     * Gives the caster 200 ticks of speed and sends a light wave, 12 wide and 3.5 high, forward at
     * 0.8 blocks per tick up to 35 blocks. Each enemy is considered once; Veto-immune ones are
     * reported to the caster and skipped.
     */
    private void activateWaylayUlt(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("waylay.ult-cast"));
        arena.resetUltimate(player);

        Location startLoc = player.getEyeLocation().clone();
        Vector direction = player.getLocation().getDirection().setY(0).normalize();
        Vector right = new Vector(-direction.getZ(), 0, direction.getX()).normalize();

        startLoc.getWorld().playSound(startLoc, Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 2.0f, 0.5f);
        player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_3, 1.2f, 1.4f);

        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * 10, 2, false, false));

        Set<UUID> hitVictims = new HashSet<>();
        double waveWidth = 12.0;
        double waveHeight = 3.5;
        double maxDist = 35.0;

        new BukkitRunnable() {
            double distance = 0;
            Location currentLoc = startLoc.clone();

            @Override
            public void run() {
                if (distance >= maxDist || !player.isOnline() || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                currentLoc.add(direction.clone().multiply(0.8));
                distance += 0.8;

                Particle.DustOptions lightDust = new Particle.DustOptions(Color.fromRGB(180, 255, 120), 1.6f);
                for (double w = -waveWidth / 2; w <= waveWidth / 2; w += 0.8) {
                    for (double h = 0; h <= waveHeight; h += 0.8) {
                        Location pLoc = currentLoc.clone()
                                .add(right.clone().multiply(w))
                                .add(0, h - 1, 0);

                        pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 1, 0.1, 0.1, 0.1, 0.02, lightDust);
                        if (Math.random() < 0.15) {
                            pLoc.getWorld().spawnParticle(Particle.END_ROD, pLoc, 1, 0.05, 0.05, 0.05, 0.02);
                        }
                    }
                }

                if ((int)distance % 4 == 0) {
                    currentLoc.getWorld().playSound(currentLoc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.5f, 1.8f);
                }

                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, waveWidth / 2, waveHeight, waveWidth / 2)) {
                    if (!(entity instanceof Player victim)) continue;
                    if (victim.equals(player)) continue;
                    if (victim.getGameMode() == GameMode.SPECTATOR) continue;
                    if (!arena.getPlayers().contains(victim.getUniqueId())) continue;
                    if (!isEnemy(player, victim)) continue;

                    // The victim is recorded before the immunity check, so an immune enemy is not
                    // retried later in the same wave.
                    if (hitVictims.contains(victim.getUniqueId())) continue;
                    hitVictims.add(victim.getUniqueId());

                    if (UltimateListener.isVetoImmune(victim.getUniqueId())) {
                        player.sendMessage(plugin.getLanguageManager().getMessage("veto.immune-blocked"));
                        continue;
                    }

                    victim.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 80, 0, false, false));
                    victim.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 120, 0, false, false));
                    victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 300, 1, false, false));

                    victim.sendMessage(plugin.getLanguageManager().getMessage("waylay.ult-hit"));
                    victim.playSound(victim.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_BREAK, 1.2f, 1.5f);
                    victim.getWorld().spawnParticle(Particle.FLASH, victim.getLocation().add(0, 1, 0), 2, 0.2, 0.2, 0.2, 0);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Moves a point forward horizontally, 1 block per tick for 25 blocks. Enemy arena players
     * within a 3.5 block box of it get 60 ticks of levitation, along with strong slowness and jump
     * boost.
     */
    private void activateHushUlt(Player player, Arena arena) {
        arena.resetUltimate(player);
        player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 0.8f);

        Location startLoc = player.getEyeLocation().clone();
        Vector direction = player.getLocation().getDirection().setY(0).normalize();

        new BukkitRunnable() {
            double traveled = 0;
            Location currentLoc = startLoc.clone();

            @Override
            public void run() {
                double maxDist = 25.0;
                if (traveled >= maxDist || !player.isOnline() || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                currentLoc.add(direction.clone().multiply(1.0));
                traveled += 1.0;

                currentLoc.getWorld().spawnParticle(Particle.SONIC_BOOM, currentLoc, 1);
                currentLoc.getWorld().spawnParticle(Particle.END_ROD, currentLoc, 8, 2, 1, 2, 0.05);

                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 3.5, 3.5, 3.5)) {
                    if (!(entity instanceof Player victim)) continue;
                    if (victim.equals(player)) continue;
                    if (victim.getGameMode() == GameMode.SPECTATOR) continue;
                    if (!arena.getPlayers().contains(victim.getUniqueId())) continue;
                    if (!isEnemy(player, victim)) continue;

                    // The levitation check stops a victim from being refreshed on every tick while
                    // the wave passes. It also skips anyone already levitating from another
                    // source.
                    if (!victim.hasPotionEffect(PotionEffectType.LEVITATION)) {
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 60, 0, false, false));
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 10, false, false));
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 60, 200, false, false));
                        victim.playSound(victim.getLocation(), Sound.ENTITY_SHULKER_SHOOT, 1.0f, 1.0f);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
