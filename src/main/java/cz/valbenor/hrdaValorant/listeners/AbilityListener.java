/*
 * Turns right-clicks on tagged skill items into match abilities, and runs most abilities as
 * scheduled Bukkit tasks that move projectiles, marker stands and particle zones tick by tick.
 * onAbilityItemUse reads the ability id from the item's persistent data and checks silence, game
 * state and cooldown. It then dispatches to one activate or handle method, and afterwards either
 * stamps the shared 30-second signature cooldown or spends one item charge. Most throwables share
 * one pattern: a snowball or arrow is polled each tick, and once it dies, lands or times out, a
 * deploy, explode or detonate method acts at its last seen location. Recast skills keep per-player
 * state in UUID-keyed maps (rose, tethers, anchors, cameras, crosscut anchors, beacons), the
 * damage handlers destroy tagged armor stands, and team checks go through isInMatch, isAlive and
 * isEnemy near the end.
 */
package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.ArenaManager;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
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
 * Handles the casting and effects of player abilities in a match.
 */
public class AbilityListener implements Listener {

    /**
     * Owner of every scheduled task and metadata value, and the source of the language manager
     * behind every player message.
     */
    private final HrdaValorant plugin;
    /**
     * Resolves the arena a player belongs to; a null result makes the item handler and every event
     * handler do nothing.
     */
    private final ArenaManager arenaManager;
    /**
     * Asked by onAbilityItemUse whether a player is silenced before any skill runs.
     */
    private final UltimateListener ultimateListener;

    // Stav pro Vyse Rose
    private final Map<UUID, Location> vyseRose = new HashMap<>();
    // Cooldowny signature skillů
    public final Map<UUID, Long> abilityCooldowns = new HashMap<>();
    // Persistent key pro skill itemy
    private final NamespacedKey abilityKey;

    // Waylay beacony
    private final Map<UUID, ArmorStand> waylayBeacons = new HashMap<>();

    /** Prefix záznamu použité abilitky v nákupech arény. */
    public static final String USED_PREFIX = "used:";

    /**
     * Returns the key under which this listener reads the ability id string from an item's
     * persistent data container.
     */
    public NamespacedKey getAbilityKey() { return abilityKey; }

    /**
     * Builds the item key and picks the UltimateListener instance before any event can reach the
     * handlers.
     */
    public AbilityListener(HrdaValorant plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        // Items without a string stored under this key are ignored by onAbilityItemUse, so this
        // key is what marks an item as a skill item.
        this.abilityKey = new NamespacedKey(plugin, "ability_id");
        // Uses the plugin's own listener when it has one; otherwise a separate instance is
        // created, so the silence check in onAbilityItemUse always has an object to call.
        this.ultimateListener = plugin.getUltimateListener() != null
                ? plugin.getUltimateListener()
                : new UltimateListener(plugin, arenaManager);
    }

    /**
     * Entry point for all active skills. A main-hand right-click with a tagged item is cancelled,
     * then checked against sneaking, arena membership, silence and the live-only list, and routed
     * by id. vyse_rose and the five handle methods return before the shared cooldown and charge
     * code, because they decide per use whether to place, recall or stamp a cooldown. Every other
     * id goes through the switch and then has either its signature cooldown stamped or one charge
     * removed.
     */
    @EventHandler
    public void onAbilityItemUse(PlayerInteractEvent event) {
        // Ignorujeme vedlejší ruku, abychom zabránili dvojitému spuštění
        if (event.getHand() != EquipmentSlot.HAND) return;

        // Left clicks and physical actions such as stepping on pressure plates fall through here,
        // so only right-clicks in the air or on a block can cast.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player p = event.getPlayer();
        ItemStack item = p.getInventory().getItemInMainHand();
        // Items without meta cannot carry the persistent tag, so they are rejected before
        // getItemMeta is used.
        if (!item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        if (!meta.getPersistentDataContainer().has(abilityKey, PersistentDataType.STRING)) return;

        // The has check above already filtered untagged items; this guard only covers a null read.
        String abilityId = meta.getPersistentDataContainer().get(abilityKey, PersistentDataType.STRING);
        if (abilityId == null) return;

        // Signature = cena <= 0 (cooldown, ne charge). Čteme ze skill itemu.
        Integer priceTag = meta.getPersistentDataContainer().get(
                new NamespacedKey(plugin, "ability_price"), PersistentDataType.INTEGER);
        // A missing price tag counts as not signature, so such an item is treated as a charge
        // skill and loses a charge on each use. Example: a price of 0 or -1 gives a signature
        // skill on the 30-second cooldown; a price of 200 gives a charge skill.
        boolean isSignature = priceTag != null && priceTag.intValue() <= 0;

        // Zrušit default event (blok interakce atd.)
        event.setCancelled(true);

        // Se sneakem se skill nespouští; skilly fungují jen uvnitř arény
        if (p.isSneaking()) return;
        // A player outside any arena gets no message. The click is still swallowed, because the
        // event was already cancelled above, so a skill item never uses a block.
        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null) return;

        // Umlčený hráč nemůže používat skilly
        if (ultimateListener.isSilenced(p)) {
            // The silence check comes before the game-state gate, so a silenced player only sees
            // this message, even for live-only skills.
            p.sendMessage(plugin.getLanguageManager().getMessage("kayo.skills-disabled"));
            return;
        }

        // Restrictive check for Live-only skills based on item ID
        if (arena.getGameState() != GameState.LIVE) {
            // Ids on this list are refused in every state except LIVE, for example during the buy
            // phase; ids not listed, such as cypher_spycam, can still be used then.
            Set<String> liveOnlyAbilities = Set.of("hush_flow", "jett_tailwind", "jett_updraft", "raze_blastpack", "waylay_lightspeed", "omen_shroudedstep", "chamber_rendezvous", "veto_crosscut", "yoru_gatecrash");
            if (liveOnlyAbilities.contains(abilityId)) {
                // Only veto_crosscut gets its own message key; every other live-only id,
                // yoru_gatecrash included, falls to the yoru key.
                String msgKey = switch (abilityId) {
                    case "veto_crosscut" -> "veto.only-in-game";
                    case "yoru_gatecrash" -> "yoru.only-in-game";
                    default -> "yoru.only-in-game";
                };
                p.sendMessage(plugin.getLanguageManager().getMessage(msgKey));
                return;
            }
        }

        // Vyse Rose: první použití položí, další aktivuje (s cooldownem)
        if (abilityId.equals("vyse_rose")) {
            // The first use only places the rose and sets no cooldown. The next use triggers it,
            // but only once the signature cooldown has run out, and then stamps it.
            // activateVyseRose branches on the same map, so both calls land in the matching
            // branch.
            if (!vyseRose.containsKey(p.getUniqueId())) {
                // Umístění
                activateVyseRose(p, arena);
            } else {
                // Aktivace
                if (isOffCooldown(p)) {
                    activateVyseRose(p, arena);
                    // Stamped here because the method returns before the shared cooldown code
                    // further down.
                    abilityCooldowns.put(p.getUniqueId(), System.currentTimeMillis());
                }
            }
            return;
        }

        // Yoru Gatecrash
        if (abilityId.equals("yoru_gatecrash")) {
            // The five handle methods below manage their own cooldowns and never consume a charge,
            // whatever price tag the item carries.
            handleGatecrash(p, arena);
            return;
        }
        // Chamber Rendezvous
        if (abilityId.equals("chamber_rendezvous")) {
            handleChamberRendezvous(p, arena);
            return;
        }
        // Cypher Spycam
        if (abilityId.equals("cypher_spycam")) {
            handleCypherSpycam(p, arena);
            return;
        }
        // Veto Crosscut
        if (abilityId.equals("veto_crosscut")) {
            handleVetoCrosscut(p, arena);
            return;
        }
        // Waylay Refract
        if (abilityId.equals("waylay_refract")) {
            handleWaylayRefract(p, arena);
            return;
        }

        // Cooldown check pro signaturu. Charge skilly (cena > 0) nepotřebují cooldown.
        if (isSignature && !isOffCooldown(p)) return;

        // Charge skills skip the cooldown check just above; only their item count limits them.
        // handled stays true for every listed id, and only the default branch clears it, so an
        // unknown id neither stamps a cooldown nor costs a charge.
        boolean handled = true;
        switch (abilityId) {
            case "jett_tailwind" -> activateJettDash(p);
            case "jett_cloudburst" -> activateJettCloudburst(p);
            case "jett_updraft" -> activateJettUpdraft(p);

            case "chamber_trademark" -> activateChamberTrademark(p, arena);
            case "chamber_headhunter" -> activateChamberPistol(p, arena);

            case "cypher_cage" -> activateCyberCage(p, arena);
            case "cypher_trapwire" -> activateCypherTrapwire(p, arena);

            case "reyna_leer" -> activateReynaLeer(p, arena);
            case "reyna_dismiss" -> activateReynaDismiss(p);
            case "reyna_devour" -> activateReynaDevour(p);

            case "omen_darkcover" -> activateOmenDarkCover(p, arena);
            case "omen_shroudedstep" -> activateOmenShroudedStep(p);
            case "omen_paranoia" -> activateOmenParanoia(p, arena);

            case "yoru_blindside" -> activateYoruBlindside(p, arena);
            case "yoru_fakeout" -> activateYoruFakeout(p, arena);

            case "harbor_cove" -> activateHarborCove(p, arena);
            case "harbor_hightide" -> activateHarborHighTide(p, arena);
            case "harbor_stormsurge" -> activateHarborStormSurge(p, arena);

            case "fade_prowler" -> activateFadeProwler(p, arena);
            case "fade_seize" -> activateFadeSeize(p, arena);
            case "fade_haunt" -> activateFadeHaunt(p, arena);

            case "gekko_moshpit" -> activateGekkoMoshPit(p, arena);
            case "gekko_wingman" -> activateGekkoWingman(p, arena);
            case "gekko_dizzy" -> activateGekkoDizzy(p);

            case "deadlock_barrier" -> activateDeadlockBarrier(p, arena);
            case "deadlock_sensor" -> activateDeadlockSensor(p, arena);
            case "deadlock_gravnet" -> activateDeadlockGravNet(p, arena);

            case "iso_doubletap" -> activateIsoDoubleTap(p);
            case "iso_undercut" -> activateIsoUnderCut(p, arena);
            case "iso_contingency" -> activateIsoContingency(p, arena);

            case "clove_pickmeup" -> activateClovePickMeUp(p);
            case "clove_meddle" -> activateCloveMeddle(p, arena);
            case "clove_ruse" -> activateCloveRuse(p);

            case "viper_toxicscreen" -> activateViperToxicScreen(p, arena);
            case "viper_snakebite" -> activateViperSnakeBite(p, arena);
            case "viper_poisoncloud" -> activateViperCloud(p, arena);

            case "astra_nova" -> activateAstraNova(p, arena);
            case "astra_nebula" -> activateAstraNebula(p, arena);
            case "astra_gravitywell" -> activateAstraGravityWell(p, arena);

            case "breach_flashpoint" -> activateBreachFlashpoint(p, arena);
            case "breach_faultline" -> activateBreachFaultLine(p, arena);
            case "breach_aftershock" -> activateBreachAftershock(p, arena);

            case "sage_slow" -> activateSageSlow(p, arena);
            case "sage_barrier" -> activateSageBarrier(p, arena);

            case "sova_shock" -> activateSovaShock(p, arena);
            case "sova_recon" -> activateSovaRecon(p, arena);
            case "sova_drone" -> activateSovaDrone(p, arena);

            case "skye_guidinglight" -> activateSkyeGuidingLight(p, arena);
            case "skye_trailblazer" -> activateSkyeTrailblazer(p, arena);
            case "skye_regrowth" -> activateSkyeRegrowth(p, arena);

            case "kayo_zeropoint" -> activateKayoZeroPoint(p, arena);
            case "kayo_frag" -> activateKayoGrenade(p, arena);
            case "kayo_flash" -> activateKayoFlash(p, arena);

            case "neon_highgear" -> activateNeonHighGear(p);
            case "neon_fastline" -> activateNeonFastLine(p, arena);
            case "neon_relaybolt" -> activateNeonRelayBolt(p, arena);

            case "phoenix_blaze" -> activatePhoenixWall(p, arena);
            case "phoenix_hothands" -> activatePhoenixHotHands(p, arena);
            case "phoenix_curveball" -> activatePhoenixCurveball(p, arena);

            case "raze_boombot" -> activateRazeBoomBot(p, arena);
            case "raze_paintshells" -> activateRazeGranade(p, arena); // Paint Shells = Grenade
            case "raze_blastpack" -> activateRazeBlastPack(p, arena);

            case "tejo_salvo" -> activateTejoGuidedSalvo(p, arena);
            case "tejo_drone" -> activateTejoDrone(p, arena);
            case "tejo_delivery" -> activateTejoDelivery(p, arena);

            case "veto_interceptor" -> activateVetoInterceptor(p, arena);
            case "veto_chokehold" -> activateVetoChokehold(p, arena);

            case "vyse_razorvine" -> activateVyseRazovine(p, arena);
            case "vyse_shear" -> activateVyseShear(p, arena);

            case "waylay_saturate" -> activateWaylaySaturate(p, arena);
            case "waylay_lightspeed" -> activateWaylayLightspeed(p);

            case "miks_waveform" -> activateMiksWaveform(p);
            case "miks_harmonize" -> activateMiksHarmonize(p);
            case "miks_mpulse" -> activateMiksMPulse(p, arena);

            case "killjoy_alarmbot" -> activateKilljoyAlarmbot(p, arena);
            case "killjoy_turret" -> activateKilljoyTurret(p, arena);
            case "killjoy_nanoswarm" -> activateKilljoyNanoswarm(p, arena);

            case "sage_heal" -> sageHeal(p, arena);

            case "brim_skysmoke" -> activateBrimstoneSmoke(p);
            case "brim_stim" -> activateBrimstoneStimBeacon(p, arena);
            case "brim_incendiary" -> activateBrimstoneIncendiary(p, arena);

            case "hush_flow" -> activateHushFlow(p, arena);
            case "hush_flashbulb" -> activateHushFlashbulb(p, arena);
            case "hush_displacement" -> activateHushDisplacement(p, arena);

            default -> handled = false;
        }

        // The cooldown or charge is taken after the ability method returns, even when that method
        // gave up early, for example activateCypherTrapwire with no block in reach or
        // activateChamberPistol inside its 300 ms window.
        if (handled) {
            if (isSignature) {
                abilityCooldowns.put(p.getUniqueId(), System.currentTimeMillis());
            } else {
                // The clicked stack is passed on so the decrement applies to the exact item in the
                // hand.
                consumeAbilityCharge(p, item, abilityId, arena);
            }
        } else {
            // Nothing is spent for an id that has no case in the switch.
            p.sendMessage(plugin.getLanguageManager().getMessage("ability.not-implemented"));
        }
    }
    /**
     * Records the use in the arena under "used:" plus the id, then takes one from the held stack.
     * Example: a stack of 2 becomes 1 and stays a skill item. A stack of 1 reaches 0 and is
     * swapped for a red glass pane that carries no ability tag, so later clicks on that slot are
     * ignored by onAbilityItemUse.
     */
    private void consumeAbilityCharge(Player player, ItemStack item, String abilityId, Arena arena) {
        // Recorded before the stack changes, so the use is counted even when the last charge turns
        // into the empty pane.
        arena.recordPurchase(player, USED_PREFIX + abilityId);

        int newAmount = item.getAmount() - 1;
        if (newAmount <= 0) {
            // The pane keeps the slot filled with a named placeholder instead of leaving it empty.
            ItemStack empty = new ItemStack(Material.RED_STAINED_GLASS_PANE);
            ItemMeta emptyMeta = empty.getItemMeta();
            if (emptyMeta != null) {
                emptyMeta.setDisplayName(plugin.getLanguageManager().getMessage("ability.empty-slot"));
                empty.setItemMeta(emptyMeta);
            }
            player.getInventory().setItemInMainHand(empty);
        } else {
            // The changed stack is written back to the main hand.
            item.setAmount(newAmount);
            player.getInventory().setItemInMainHand(item);
        }
    }

    // --- SKILL IMPLEMENTATIONS ---

    private void activateJettDash(Player player) {
        // Sets the velocity once along the full look direction at twice its length, with the
        // vertical part then forced to 0.2, so the dash is mostly horizontal whatever the pitch. A
        // one-tick task then draws the trail.
        Location startLoc = player.getLocation();
        World world = player.getWorld();
        
        // Vztah na směr pohledu
        player.setVelocity(startLoc.getDirection().multiply(2.0).setY(0.2));
        
        player.playSound(startLoc, Sound.ENTITY_BAT_TAKEOFF, 1.0f, 1.2f);
        player.playSound(startLoc, "minecraft:hrdavalorant.jett_ability", 1.0f, 1.0f);
        
        // Částicový efekt startu (chmura v nohách)
        world.spawnParticle(Particle.CLOUD, startLoc.clone().add(0, 0.5, 0), 25, 0.4, 0.2, 0.4, 0.15);
        world.spawnParticle(Particle.SWEEP_ATTACK, startLoc.clone().add(0, 1, 0), 2, 0.2, 0.2, 0.2, 0.0);

        // The trail task draws on ticks 0 to 6 and cancels on its eighth run, giving seven frames,
        // or fewer if the player leaves or dies.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (!player.isOnline() || player.isDead() || ticks >= 7) {
                    cancel();
                    return;
                }
                
                Location currentLoc = player.getLocation().add(0, 0.8, 0);
                // Částice Jettina "vzduchového proudu"
                world.spawnParticle(Particle.CLOUD, currentLoc, 6, 0.2, 0.2, 0.2, 0.02);
                world.spawnParticle(Particle.END_ROD, currentLoc, 2, 0.1, 0.1, 0.1, 0.01);
                world.spawnParticle(Particle.SNOWFLAKE, currentLoc, 4, 0.2, 0.2, 0.2, 0.03);
                
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Fire wall: one point per tick is added along the horizontal facing until 12 exist, and then
     * maintainWall keeps the same list burning for 8 seconds. The start point uses the full look
     * vector, so looking down starts the wall lower than looking ahead; later points only move
     * horizontally.
     */
    private void activatePhoenixWall(Player player, Arena arena) {
        // Začátek stěny 1 blok před hráčem, o 0.5 výš
        Location startLoc = player.getLocation().add(player.getLocation().getDirection().multiply(1)).add(0, 0.5, 0); 
        // Flattening and normalizing keeps the 12 points exactly one block apart on the ground
        // plane.
        Vector direction = player.getLocation().getDirection().setY(0).normalize();
        
        player.sendMessage(plugin.getLanguageManager().getMessage("phoenix.going-up"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.phoenix_ability", 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ITEM_FIRECHARGE_USE, 1.0f, 1.0f);

        final List<Location> wallPoints = new ArrayList<>();
        final int maxLength = 12;
        
        // wallPoints is filled by this task and handed unchanged to maintainWall, so the wall
        // always has maxLength points.
        new BukkitRunnable() {
            int length = 0;

            @Override
            public void run() {
                // On the thirteenth run all 12 points exist; the build task stops and the maintain
                // task takes over.
                if (length >= maxLength) {
                    cancel();
                    maintainWall(player, wallPoints, arena);
                    return;
                }

                // Point n lies n blocks from the start along the flattened direction, so the wall
                // spans 0 to 11 blocks from the start.
                Location nextPoint = startLoc.clone().add(direction.clone().multiply(length));
                wallPoints.add(nextPoint);

                nextPoint.getWorld().spawnParticle(Particle.FLAME, nextPoint, 10, 0.2, 0.5, 0.2, 0.05);
                nextPoint.getWorld().spawnParticle(Particle.LARGE_SMOKE, nextPoint, 3, 0.1, 0.1, 0.1, 0.02);
                nextPoint.getWorld().playSound(nextPoint, Sound.BLOCK_FIRE_AMBIENT, 1.0f, 1.5f);

                length++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Keeps the wall burning. life starts at 160 and drops by 2 every 2 ticks, so the task runs 80
     * times over 160 ticks, 8 seconds. The heal or damage step fires when life is a multiple of 5;
     * since life is always even, that means multiples of 10, i.e. every 10 ticks, starting on the
     * first run.
     */
    private void maintainWall(Player player, List<Location> points, Arena arena) {
        new BukkitRunnable() {
            int life = 160;

            @Override
            public void run() {
                if (life <= 0) {
                    cancel();
                    return;
                }

                // Each point gets particle columns at heights 0, 0.8, 1.6 and 2.4.
                for (Location loc : points) {
                    // Vizuální efekt
                    for (double y = 0; y < 2.5; y += 0.8) {
                        loc.getWorld().spawnParticle(Particle.FLAME, loc.clone().add(0, y, 0), 2, 0.2, 0.4, 0.2, 0.02);
                        if (life % 10 == 0) {
                            loc.getWorld().spawnParticle(Particle.SMALL_FLAME, loc.clone().add(0, y, 0), 1, 0.1, 0.1, 0.1, 0.01);
                        }
                    }

                    // Poškození/léčení
                    if (life % 5 == 0) {
                        // The box reaches 1 block sideways and 3 vertically around each point, and
                        // points are 1 block apart, so one player can fall into two or three boxes
                        // and is processed once per box in the same pulse.
                        loc.getWorld().getNearbyEntities(loc, 1.0, 3.0, 1.0).forEach(entity -> {
                            if (entity instanceof Player target) {
                                if (target.equals(player)) {
                                    // Heal self
                                    double currentHealth = player.getHealth();
                                    // The cap of 20 is fixed rather than read from the max-health
                                    // attribute. Example: the caster at 19.8 in one box rises to
                                    // 20, not 20.3.
                                    player.setHealth(Math.min(20.0, currentHealth + 0.5));
                                } else if (arena.getPlayers().contains(target.getUniqueId()) 
                                        && !arena.getTeam(player).equals(arena.getTeam(target))) {
                                    // Damage enemies
                                    target.damage(1.5, player);
                                    // 20 fire ticks keep the enemy burning for about one second
                                    // after each pulse.
                                    target.setFireTicks(20); 
                                }
                            }
                        });
                    }
                }
                // The decrement matches the 2-tick period, so life counts game ticks.
                life -= 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Handles both rose actions by checking the map: with no entry it places, with an entry it
     * removes it and flashes. Placement ray-traces up to 15 blocks and puts the rose in the block
     * in front of the face that was hit. The flash blinds enemies within 12 blocks who have no
     * block between their eyes and the rose.
     */
    private void activateVyseRose(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();
        if (!vyseRose.containsKey(uuid)) {
            // Umístění
            RayTraceResult ray = player.getWorld().rayTraceBlocks(player.getEyeLocation(), player.getEyeLocation().getDirection(), 15.0);
            // With nothing hit in 15 blocks, or no hit face, no rose is stored, so the next use
            // tries placement again.
            if (ray != null && ray.getHitBlock() != null && ray.getHitBlockFace() != null) {
                // getRelative on the hit face picks the open block in front of the surface; the
                // offset centres the rose in it, 0.2 above its floor.
                Location roseLoc = ray.getHitBlock().getRelative(ray.getHitBlockFace()).getLocation().add(0.5, 0.2, 0.5);
                vyseRose.put(uuid, roseLoc);
                player.sendMessage(plugin.getLanguageManager().getMessage("vyse.rose-placed"));
                player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.0f);
                
                // Růžové částice růže
                Particle.DustOptions options = new Particle.DustOptions(Color.fromRGB(255, 105, 180), 1.0f);
                roseLoc.getWorld().spawnParticle(Particle.DUST, roseLoc, 20, 0.2, 0.2, 0.2, 0.1, options);

                // The pulse runs every 10 ticks while the rose is mapped and the owner online. It
                // stops by itself after the run that lifts ticks above 600, about 30 seconds, but
                // the rose stays in the map and can still be triggered later.
                new BukkitRunnable() {
                    int ticks = 0;
                    @Override
                    public void run() {
                        // Triggering the rose removes the entry, which ends this loop on its next
                        // run.
                        if (!vyseRose.containsKey(uuid)) { cancel(); return; }
                        Location current = vyseRose.get(uuid);
                        // An owner who goes offline loses the rose here, so after returning the
                        // next use places a new one.
                        if (current == null || !player.isOnline()) { vyseRose.remove(uuid); cancel(); return; }
                        
                        Particle.DustOptions pulse = new Particle.DustOptions(Color.fromRGB(255, 105, 180), 0.8f);
                        current.getWorld().spawnParticle(Particle.DUST, current.clone().add(0, 0.15, 0), 4, 0.12, 0.05, 0.12, 0.01, pulse);
                        ticks += 10;
                        if (ticks > 600) cancel(); // Pulzování max. 600 ticků
                    }
                }.runTaskTimer(plugin, 0L, 10L);
            } else {
                player.sendMessage(plugin.getLanguageManager().getMessage("vyse.no-place"));
            }
        } else {
            // Aktivace Vyse Rose (Flashbang stylem)
            Location loc = vyseRose.remove(uuid);
            // remove gives null only if the entry vanished between the caller's check and this
            // point.
            if (loc == null) return;
            
            loc.getWorld().playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 2.0f);
            loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 5, 0.1, 0.1, 0.1, 0.05);

            // Iterace hráčů a apply Blindness
            for (UUID targetId : arena.getPlayers()) {
                Player target = Bukkit.getPlayer(targetId);
                // isEnemy skips the owner and teammates; isAlive skips spectators.
                if (target != null && target.isOnline() && isAlive(target) && isEnemy(arena, player, target)) {
                    // The world check comes first because Location.distance throws for locations
                    // in different worlds.
                    if (target.getWorld().equals(loc.getWorld()) && target.getLocation().distance(loc) <= 12) {
                        // dir runs from the target's eyes to the rose; its length limits the ray
                        // so blocks behind the rose do not count.
                        Vector dir = loc.toVector().subtract(target.getEyeLocation().toVector());
                        // A null result, or one without a hit block, means a clear line of sight.
                        RayTraceResult view = target.getWorld().rayTraceBlocks(target.getEyeLocation(), dir.clone().normalize(), dir.length());
                        if (view == null || view.getHitBlock() == null) {
                            // Blindness with amplifier 1 (level II) for 160 ticks, 8 seconds.
                            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 160, 1));
                            target.sendMessage(plugin.getLanguageManager().getMessage("vyse.blinded"));
                            target.sendTitle("§f§l█", "", 0, 10, 5);
                            target.playSound(target.getLocation(), Sound.ENTITY_EVOKER_CAST_SPELL, 0.8f, 1.8f);
                        }
                    }
                }
            }
        }
    }

    /**
     * A dust point starts at the eyes and moves 1.2 blocks per tick along the look direction. It
     * stops and leaves a cloud when it enters a solid block or after its 26th step, about 31
     * blocks out, whichever comes first.
     */
    private void activateCloveRuse(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("clove.ruse-deployed"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.clove_ability", 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_DEATH, 1.0f, 0.5f);
        
        // The direction already carries the step length, so each add moves the point exactly 1.2
        // blocks.
        Vector direction = player.getLocation().getDirection().multiply(1.2);
        Location start = player.getEyeLocation();
        
        new BukkitRunnable() {
            int distance = 0;
            Location current = start.clone();

            @Override
            public void run() {
                current.add(direction);
                distance++;

                // Jemné fialové tečky (dust pro Clove barvu)
                Particle.DustOptions dust = new Particle.DustOptions(Color.fromRGB(180, 100, 200), 1.2f);
                current.getWorld().spawnParticle(Particle.DUST, current, 5, 0.05, 0.05, 0.05, 0.02, dust);

                // Pokud narazí na blok nebo dojde vzdálenost (max 25 kroků)
                if (current.getBlock().getType().isSolid() || distance > 25) {
                    // The cloud is centred on the point that entered the block, so against a wall
                    // its centre sits inside that block.
                    createCloveCloud(current);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // Cloves persistentní kouřový obláček
    private void createCloveCloud(Location loc) {
        // Runs every 10 ticks and stops once duration passes 300, giving 31 runs over about 15.5
        // seconds. Each run places 30 random points in a 6 by 4 by 6 box whose centre is 1.5
        // blocks above loc. Only particles and sounds, no player is affected.
        loc.getWorld().playSound(loc, Sound.BLOCK_CANDLE_EXTINGUISH, 2.0f, 0.5f);
        loc.getWorld().playSound(loc, Sound.ENTITY_ALLAY_AMBIENT_WITH_ITEM, 1.0f, 0.1f);

        new BukkitRunnable() {
            int duration = 0;
            @Override
            public void run() {
                if (duration > 300) { // 15 sekund setrvačnosti
                    this.cancel();
                    return;
                }

                // Spawnuje částice v poli o rozsahu 3 bloky
                for (int i = 0; i < 30; i++) {
                    // Math.random() - 0.5 lies between -0.5 and 0.5, so scaling by 6 gives offsets
                    // of up to 3 blocks either way, and by 4 up to 2 blocks.
                    double x = (Math.random() - 0.5) * 6.0;
                    double y = (Math.random() - 0.5) * 4.0;
                    double z = (Math.random() - 0.5) * 6.0;
                    Location pLoc = loc.clone().add(x, y + 1.5, z);
                    pLoc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, pLoc, 10, 0.1, 0.1, 0.1, 0.01);
                    Particle.DustOptions cloveDust = new Particle.DustOptions(Color.fromRGB(130, 80, 160), 2.0f);
                    pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.1, 0.1, 0.1, 0.01, cloveDust);
                }

                duration += 10;
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    //Systém sledování doby odpočinku pro schopnosti agentů
    private boolean isOffCooldown(Player player) {
        // Cooldown check shared by every signature skill: one timestamp per player, so using any
        // of them locks all of them for 30 seconds. A player with no entry is always off cooldown.
        // When time remains it also sends the remaining seconds, so callers only need to return.
        if (!abilityCooldowns.containsKey(player.getUniqueId())) return true;

        int COOLDOWN_TIME = 30;

        // Integer division drops the fraction. Example: used at t and checked at t+12,500 ms gives
        // (30,000 - 12,500) / 1000 = 17, so "17" is shown. At t+29,600 ms the result is 0 and the
        // skill is allowed again.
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
        // The thrown snowball is polled every tick; when it dies, lands, turns invalid or passes
        // 60 ticks, the zone is deployed at the last position sampled in flight.
        player.sendMessage(plugin.getLanguageManager().getMessage("deadlock.gravnet-thrown"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.deadlock_ability", 1f, 1f);
        player.playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1f, 0.8f);

        // Vystřelí vizuální gravitační past
        final Snowball net = player.launchProjectile(Snowball.class);
        // The item only changes how the snowball looks while it flies.
        net.setItem(new ItemStack(Material.STRING));

        // lastLoc is refreshed only while the stop condition is false, so the zone goes to the
        // last position read before the snowball stopped.
        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = net.getLocation();

            @Override
            public void run() {
                // The 60-tick limit ends a throw that never lands; the zone then appears in
                // mid-air where the snowball was.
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
        // Each 2-tick run adds 2 to the exposure of every enemy inside and subtracts 6 from those
        // who left, so entangling needs 60 ticks inside, while a full 60 decays in 10 runs
        // outside. When the zone ends for any reason, every tracked player loses the three effects
        // and the entangled tag.
        center.getWorld().playSound(center, Sound.BLOCK_BEACON_ACTIVATE, 1f, 0.6f);
        center.getWorld().spawnParticle(Particle.SWEEP_ATTACK, center, 1);

        // An invisible, gravity-free stand anchors the zone. It is no marker, so it keeps a hitbox
        // and a hit reaches onGravNetDamage; the metadata tag is what that handler uses to
        // recognise it among all armor stands.
        ArmorStand device = center.getWorld().spawn(center, ArmorStand.class, as -> {
            as.setInvisible(true);
            as.setMarker(false);
            as.setGravity(false);
            as.setSmall(true);
            as.setMetadata("GravNetDevice", new FixedMetadataValue(plugin, true));
        });

        // Half-size of the search box for both the edge ring and the scan; the scan box is square,
        // so its corners reach about 4.9 blocks from the centre.
        final double radius = 3.5;
        final int zoneDuration = 160;         // 8 sekund zóna trvá
        final int entangleThreshold = 60;     // 3 sekundy expozice před úplným zatažením
        // Holds the exposure of enemies who are inside or still decaying after leaving; entries
        // disappear once they reach 0.
        final Map<UUID, Integer> exposure = new HashMap<>();

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // Ending covers the stand being destroyed by onGravNetDamage and the round leaving
                // LIVE, so a destroyed device frees everyone on the next run.
                if (ticks >= zoneDuration || device.isDead() || !device.isValid() || arena.getGameState() != GameState.LIVE) {
                    // Removing by type takes off any slowness, mining fatigue or nausea the player
                    // has, whatever applied it.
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
                    // 18 points, one every 20 degrees, mark the edge at the zone radius.
                    double rad = Math.toRadians(a);
                    double px = center.getX() + radius * Math.cos(rad);
                    double pz = center.getZ() + radius * Math.sin(rad);
                    Location edge = new Location(center.getWorld(), px, center.getY() + 0.1, pz);
                    edge.getWorld().spawnParticle(Particle.DUST, edge, 1, 0.0, 0.0, 0.0, 0.0, new Particle.DustOptions(Color.fromRGB(70, 70, 80), 1f));
                }

                // Collects who was inside on this run, so the decay pass can tell those who left
                // from those who stayed.
                Set<UUID> insideNow = new HashSet<>();

                for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 2.0, radius)) {
                    if (entity instanceof Player target) {
                        // Teammates, spectators and players from other arenas are skipped.
                        if (!isAlive(target) || !isInMatch(arena, target) || !isEnemy(arena, caster, target)) continue;

                        insideNow.add(target.getUniqueId());
                        // Exposure counts game ticks, +2 per 2-tick run. Example: an enemy inside
                        // for 30 runs reaches 60 and becomes entangled.
                        int time = exposure.getOrDefault(target.getUniqueId(), 0) + 2;
                        exposure.put(target.getUniqueId(), time);

                        if (time >= entangleThreshold) {
                            // The tag is set once, so the message and heartbeat play only when
                            // entanglement starts, not on every run.
                            if (!target.hasMetadata("GravNetEntangled")) {
                                target.setMetadata("GravNetEntangled", new FixedMetadataValue(plugin, true));
                                target.sendMessage(plugin.getLanguageManager().getMessage("deadlock.entangled"));
                                target.playSound(target.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 0.7f, 1.6f);
                            }

                            // Amplifiers 6, 3 and 0 are Slowness VII, Mining Fatigue IV and Nausea
                            // I; refreshed every 2 ticks, the 40-tick effects outlast the last
                            // refresh by about 2 seconds.
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 6, false, false));
                            target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 40, 3, false, false));
                            target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 40, 0, false, false));
                        } else {
                            // Below the threshold the enemy only gets Slowness II.
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1, false, false));
                        }
                    }
                }

                // Postupné vymazání expozice těch, co vylezli z pasti
                Iterator<Map.Entry<UUID, Integer>> it = exposure.entrySet().iterator();
                // Decay pass: entries of players not seen inside on this run lose 6 each run.
                while (it.hasNext()) {
                    Map.Entry<UUID, Integer> entry = it.next();
                    if (!insideNow.contains(entry.getKey())) {
                        // Example: an entangled player at 60 leaves; 54, 48 and so on reach 0
                        // after 10 runs, 20 ticks, when the effects and tag go and the entry is
                        // deleted. Coming back earlier resumes from the reduced value.
                        int reduced = entry.getValue() - 6;
                        Player p = Bukkit.getPlayer(entry.getKey());

                        if (reduced <= 0) {
                            if (p != null) {
                                p.removePotionEffect(PotionEffectType.SLOWNESS);
                                p.removePotionEffect(PotionEffectType.MINING_FATIGUE);
                                p.removePotionEffect(PotionEffectType.NAUSEA);
                                p.removeMetadata("GravNetEntangled", plugin);
                            }
                            it.remove();
                        } else {
                            // Writing through the entry and removing through the iterator keep the
                            // iteration valid while the map changes.
                            entry.setValue(reduced);
                        }
                    }
                }

                // ticks is in game ticks, so the limit of 160 means 8 seconds.
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Při poškození zařízení gravitační pasti Deadlocka se zařízení zničí.
     */
    @EventHandler
    public void onGravNetDamage(EntityDamageByEntityEvent event) {
        // Destroys the gravity net device when anything damages it. The metadata tag separates it
        // from every other armor stand; cancelling stops the damage itself, and removing the stand
        // ends the zone loop on its next run, which clears all effects.
        if (event.getEntity() instanceof ArmorStand device) {
            if (!device.hasMetadata("GravNetDevice")) return;
            event.setCancelled(true);
            device.getWorld().spawnParticle(Particle.CRIT, device.getLocation().add(0, 0.3, 0), 15, 0.3, 0.3, 0.3, 0.05);
            device.getWorld().playSound(device.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 0.8f);
            // Only a player attacker hears the confirm sound; any other damager still destroys the
            // device.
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
        // Same flight polling as the gravity net; when the snowball stops, the trap is armed at
        // its last seen position.
        player.sendMessage(plugin.getLanguageManager().getMessage("veto.chokehold-thrown"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.veto_ability", 1f, 1f);
        player.playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1f, 0.7f);

        final Snowball trap = player.launchProjectile(Snowball.class);
        trap.setItem(new ItemStack(Material.COBWEB));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = trap.getLocation();

            @Override
            public void run() {
                // The trap arms even when the snowball times out in mid-air after 60 ticks.
                if (trap.isDead() || !trap.isValid() || trap.isOnGround() || ticks > 60) {
                    armChokeholdTrap(lastLoc, player, arena);
                    if (trap.isValid()) {
                        trap.remove();
                    }
                    this.cancel();
                    return;
                }
                lastLoc = trap.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.DUST, lastLoc, 3, 0.1, 0.1, 0.1, 0.01, new Particle.DustOptions(Color.fromRGB(150, 0, 0), 1f));
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Umístí past Chokehold po dopadu.
     * Past je neviditelná, aktivuje se po 20 ticích a zanikne po 20 sekundách.
     */
    private void armChokeholdTrap(Location center, Player caster, Arena arena) {
        // Places an invisible stand tagged for onChokeholdDamage and starts a per-tick loop. The
        // first 20 ticks only count; after that, any live enemy in the trigger box who is not
        // Veto-immune sets off the blast. The counter runs across both phases, so the 400-tick
        // lifetime includes the arming second.
        center.getWorld().playSound(center, Sound.BLOCK_TRIPWIRE_CLICK_ON, 1f, 0.8f);

        // No marker, so the stand keeps a hitbox and a hit reaches onChokeholdDamage.
        ArmorStand device = center.getWorld().spawn(center, ArmorStand.class, as -> {
            as.setInvisible(true);
            as.setMarker(false);
            as.setGravity(false);
            as.setSmall(true);
            as.setMetadata("ChokeholdTrap", new FixedMetadataValue(plugin, true));
        });

        // The trigger box reaches 2.5 blocks sideways; the blast uses the wider 4.5 passed to
        // triggerChokehold.
        final double triggerRadius = 2.5;
        final double blastRadius = 4.5;
        final int armDelay = 20;   // 1.0 sekunda na vlastní "rozmístění"
        final int maxLifetime = 400; // zanikne po 20 sekundách

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                // A stand destroyed by onChokeholdDamage ends the loop with no blast.
                if (device.isDead() || !device.isValid()) {
                    this.cancel();
                    return;
                }
                if (ticks >= maxLifetime) {
                    device.remove();
                    this.cancel();
                    return;
                }
                // Returning before the scan is what keeps the trap harmless while arming.
                if (ticks < armDelay) {
                    ticks++;
                    return;
                }

                // Tiché červené částice aktivní pasti
                center.getWorld().spawnParticle(Particle.DUST, center.clone().add(0, 0.2, 0), 2, 0.15, 0.05, 0.15, 0, new Particle.DustOptions(Color.fromRGB(150, 0, 0), 0.8f));

                boolean triggered = false;
                for (Entity entity : center.getWorld().getNearbyEntities(center, triggerRadius, 2.0, triggerRadius)) {
                    if (entity instanceof Player target) {
                        if (!isAlive(target) || !isInMatch(arena, target) || !isEnemy(arena, caster, target)) continue;
                        // An immune enemy can stand on the trap without setting it off; it stays
                        // armed for others.
                        if (UltimateListener.isVetoImmune(target.getUniqueId())) continue;
                        triggered = true;
                        break;
                    }
                }

                // The flag lets the scan finish before the loop detonates and ends once.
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
        // Hits every non-immune enemy within 4.5 blocks sideways and 2.5 vertically: removes 35 %
        // of current health without going below 1, adds Slowness IV and Nausea for 70 ticks, and
        // gives back what was taken 70 ticks later. The caster always gets the triggered message,
        // even if nobody was in range by then.
        center.getWorld().playSound(center, Sound.ENTITY_WARDEN_ROAR, 1f, 1.4f);
        center.getWorld().spawnParticle(Particle.EXPLOSION, center, 3, 0.3, 0.3, 0.3, 0.0);
        center.getWorld().spawnParticle(Particle.SQUID_INK, center, 40, 2.0, 1.0, 2.0, 0.05);

        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 2.5, radius)) {
            if (entity instanceof Player target) {
                if (!isAlive(target) || !isInMatch(arena, target) || !isEnemy(arena, caster, target)) continue;
                if (UltimateListener.isVetoImmune(target.getUniqueId())) continue;

                // Ubere 35 % aktuálního zdraví, nejméně však ponechá 1
                double decayAmount = target.getHealth() * 0.35;
                // Example: 20 health loses 7 and goes to 13. At 1.4 health the 0.49 cut is limited
                // so health goes to 1.
                double newHealth = Math.max(1.0, target.getHealth() - decayAmount);
                // Recomputed as the real drop so the later refund matches it. Example: 1.4 down to
                // 1 refunds 0.4; a target at 0.8 is set to 1 and refunds 0.
                decayAmount = Math.max(0, target.getHealth() - newHealth);

                // setHealth changes health directly, so no damage is dealt or credited to the
                // caster.
                target.setHealth(newHealth);
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 70, 3, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 70, 0, false, false));

                target.sendMessage(plugin.getLanguageManager().getMessage("veto.chokehold-hit"));
                target.playSound(target.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 0.8f, 1.8f);

                // Vrátí odebrané zdraví po 3.5 s
                final double regen = decayAmount;
                // One delayed task per target, capturing that target and its refund.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (target.isOnline() && isAlive(target)) {
                            // The refund is added to whatever health the target has 70 ticks later
                            // and capped at the max-health attribute; a target who left or became
                            // a spectator gets nothing.
                            double maxHealth = target.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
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
        // Same destroy-on-hit rule as onGravNetDamage, for the chokehold tag; the trap loop sees
        // the invalid stand and stops with no blast.
        if (event.getEntity() instanceof ArmorStand device) {
            if (!device.hasMetadata("ChokeholdTrap")) return;
            event.setCancelled(true);
            device.getWorld().spawnParticle(Particle.CRIT, device.getLocation().add(0, 0.3, 0), 15, 0.3, 0.3, 0.3, 0.05);
            device.getWorld().playSound(device.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 0.8f);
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
        // The ender-eye snowball follows the same polling as the gravity net, and
        // deployGravityWell starts the pull at its last seen position.
        player.sendMessage(plugin.getLanguageManager().getMessage("astra.gravitywell-cast"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.astra_ability", 1f, 1f);
        player.playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1f, 0.6f);

        final Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.ENDER_EYE));

        new BukkitRunnable() {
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
                lastLoc.getWorld().spawnParticle(Particle.DUST, lastLoc, 2, 0.05, 0.05, 0.05, 0, new Particle.DustOptions(Color.fromRGB(120, 40, 200), 1f));
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Gravitační studna po dobu 2.5 s přitahuje nepřátele v poloměru 6 bloků
     * a poté vybuchne.
     */
    private void deployGravityWell(Location center, Player caster, Arena arena) {
        // Pulls enemies toward the centre every 2 ticks, then detonates. The detonation also fires
        // early if the arena leaves LIVE, so a round ending mid-pull still deals the blast.
        center.getWorld().playSound(center, Sound.ENTITY_ENDER_DRAGON_FLAP, 1f, 0.5f);
        center.getWorld().spawnParticle(Particle.EXPLOSION, center, 1);

        final double pullRadius = 6.0;
        final double detonateRadius = 3.0;
        // Pull time in game ticks; ticks grows by 2 per run, so 25 pull runs happen and the 26th
        // detonates.
        final int pullDuration = 50;

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (ticks >= pullDuration || arena.getGameState() != GameState.LIVE) {
                    detonateGravityWell(center, caster, arena, detonateRadius);
                    this.cancel();
                    return;
                }

                // Rotující okraj studny
                for (double a = 0; a < 360; a += 30) {
                    // Adding ticks*6 degrees turns the 12-point ring by 12 degrees per run.
                    double rad = Math.toRadians(a + ticks * 6);
                    double px = center.getX() + pullRadius * Math.cos(rad);
                    double pz = center.getZ() + pullRadius * Math.sin(rad);
                    Location edge = new Location(center.getWorld(), px, center.getY() + 0.2, pz);
                    edge.getWorld().spawnParticle(Particle.DUST, edge, 1, 0, 0, 0, 0, new Particle.DustOptions(Color.fromRGB(120, 40, 200), 1f));
                }
                center.getWorld().spawnParticle(Particle.PORTAL, center, 8, 1.0, 1.0, 1.0, 0.05);

                // The scan box reaches 6 blocks sideways and 4 vertically, so its corners lie
                // beyond the drawn ring.
                for (Entity entity : center.getWorld().getNearbyEntities(center, pullRadius, 4.0, pullRadius)) {
                    if (entity instanceof Player target) {
                        if (!isAlive(target) || !isInMatch(arena, target) || !isEnemy(arena, caster, target)) continue;
                        if (UltimateListener.isVetoImmune(target.getUniqueId())) continue;

                        // The pull vector includes height, but setY below replaces the vertical
                        // part with a fixed small lift.
                        Vector pull = center.toVector().subtract(target.getLocation().toVector());
                        double dist = pull.length();
                        // Players within 0.6 blocks are left still; without this, a player at the
                        // very centre would hand a zero-length vector to normalize.
                        if (dist > 0.6) {
                            target.setVelocity(pull.normalize().multiply(0.35).setY(0.08));
                        }
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * 8 damage credited to the caster plus Slowness III, Nausea and Mining Fatigue II for 60
     * ticks, for non-immune enemies within 3 blocks on each axis.
     */
    private void detonateGravityWell(Location center, Player caster, Arena arena, double radius) {
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 0.8f);
        center.getWorld().spawnParticle(Particle.EXPLOSION, center, 4, 0.4, 0.4, 0.4, 0.0);
        center.getWorld().spawnParticle(Particle.DUST, center, 60, 2.0, 1.0, 2.0, 0, new Particle.DustOptions(Color.fromRGB(120, 40, 200), 1.4f));

        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
            if (entity instanceof Player victim) {
                if (!isAlive(victim) || !isInMatch(arena, victim) || !isEnemy(arena, caster, victim)) continue;
                if (UltimateListener.isVetoImmune(victim.getUniqueId())) continue;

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
        // The thrown snowball is checked every tick and explodes in four pulses where it dies or
        // lands. Unlike most throwables here, there is no flight time limit.
        player.sendMessage(plugin.getLanguageManager().getMessage("kayo.frag-thrown"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.kayo_ability", 1f, 1f);

        final Snowball grenade = player.launchProjectile(Snowball.class);
        grenade.setItem(new ItemStack(Material.IRON_NUGGET));

        // Při zasažení zdi/země explode
        new BukkitRunnable() {
            @Override
            public void run() {
                // isDead covers impact on a block or entity, since a snowball is removed when it
                // hits.
                if (grenade.isDead() || grenade.isOnGround()) {
                    triggerKayoExplosions(grenade.getLocation(), arena);
                    grenade.remove();
                    this.cancel();
                }
                grenade.getWorld().spawnParticle(Particle.GLOW, grenade.getLocation(), 2, 0, 0, 0, 0.05);
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Four pulses one second apart, at 0, 20, 40 and 60 ticks; the fifth run cancels. Each pulse
     * deals 4 damage with no attacker to every arena player within 4 blocks sideways and 2
     * vertically; only arena membership is tested, so teammates and the thrower are hit too.
     */
    private void triggerKayoExplosions(Location loc, Arena arena) {
        new BukkitRunnable() {
            int pulses = 0;
            @Override
            public void run() {
                if (pulses >= 4) {
                    this.cancel();
                    return;
                }
                loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.5f);
                loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 5, 2.0, 0.1, 2.0, 0);

                // Krátký rádius 4 bloků
                loc.getWorld().getNearbyEntities(loc, 4.0, 2.0, 4.0).forEach(e -> {
                    if (e instanceof Player t && arena.getPlayers().contains(t.getUniqueId())) {
                        t.damage(4.0); // 2 srdce poškození
                        t.sendMessage(plugin.getLanguageManager().getMessage("kayo.hit"));
                    }
                });
                pulses++;
            }
        }.runTaskTimer(plugin, 0L, 20L); // Pulzuje každou sekundu, celkem 4x
    }

    /**
     * Heals the caster by 6 and the single nearest ally within 7 blocks by 10, both capped at
     * their max-health attribute. The cooldown timestamp is written here too; onAbilityItemUse
     * then stamps it again or spends a charge, depending on the price tag.
     */
    private void sageHeal(Player sage, Arena arena) {
        double radius = 7.0;
        double selfHeal = 6.0;
        double allyHeal = 10.0;

        sage.getWorld().playSound(sage.getLocation(), Sound.ENTITY_ILLUSIONER_PREPARE_MIRROR, 1.5f, 1.2f);
        sage.playSound(sage.getLocation(), "minecraft:hrdavalorant.sage_ability", 1.0f, 1.0f);

        // The self-heal happens even when no ally is found.
        double selfMaxHealth = sage.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        sage.setHealth(Math.min(selfMaxHealth, sage.getHealth() + selfHeal));

        sage.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, sage.getLocation().add(0, 1, 0), 50, 0.5, 0.5, 0.5, 0.05);
        sage.sendMessage(plugin.getLanguageManager().getMessage("sage.activated"));

        Player bestTarget = null;
        // Starting the best distance at the radius makes 7 blocks the exclusive limit; the box
        // search alone would also return corners farther away.
        double bestDistance = radius;

        for (Entity entity : sage.getNearbyEntities(radius, radius, radius)) {
            if (entity instanceof Player target) {
                if (target.equals(sage)) continue;
                // Allies are arena players who are not enemies; since isEnemy is false when either
                // team name is null, a player without a team also counts.
                if (!isAlive(target) || !isInMatch(arena, target) || isEnemy(arena, sage, target)) continue;
                if (!target.getWorld().equals(sage.getWorld())) continue;

                double dist = target.getLocation().distance(sage.getLocation());
                if (dist < bestDistance) {
                    bestDistance = dist;
                    bestTarget = target;
                }
            }
        }

        // Ties go to the first player found, because only strictly closer players replace the
        // best.
        if (bestTarget != null) {
            double targetMaxHealth = bestTarget.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
            bestTarget.setHealth(Math.min(targetMaxHealth, bestTarget.getHealth() + allyHeal));
            bestTarget.getWorld().spawnParticle(Particle.HEART, bestTarget.getLocation().add(0, 1.5, 0), 5, 0.3, 0.3, 0.3, 0.1);
            bestTarget.sendMessage(plugin.getLanguageManager().getMessage("sage.healed"));
            sage.sendMessage(plugin.getLanguageManager().getMessage("sage.healed-ally").replace("{player}", bestTarget.getName()));
        } else {
            sage.sendMessage(plugin.getLanguageManager().getMessage("sage.no-target"));
        }

        abilityCooldowns.put(sage.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * An egg is thrown and, once it is dead or on the ground, a damage zone starts at its
     * position; there is no flight time limit.
     */
    private void activateKilljoyNanoswarm(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("killjoy.nanoswarm-deployed"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.killjoy_ability", 1f, 1f);
        Egg grenade = player.launchProjectile(Egg.class);
        new BukkitRunnable() {
            public void run() {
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
     * The zone runs every 5 ticks for ticks 0 through 80, 17 runs over about 4 seconds. Each run
     * deals 3 damage credited to the shooter to enemies within 2.5 blocks sideways and 2
     * vertically.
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
                    // The shooter, players outside the arena and members of the shooter's team are
                    // skipped.
                    if (e instanceof Player t && !t.equals(shooter) && arena.getPlayers().contains(t.getUniqueId()) && !arena.getTeam(t).equals(arena.getTeam(shooter))) {
                        t.damage(3, shooter);
                        t.playSound(t.getLocation(), Sound.ENTITY_BEE_HURT, 0.5f, 1.5f);
                    }
                });
                // ticks grows by the 5-tick period, so it counts game ticks.
                ticks += 5;
            }
        }.runTaskTimer(plugin, 0, 5);
    }

    /**
     * The arrow is polled each tick; where it dies or sticks, three scan pulses run.
     */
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
     * Three pulses 30 ticks apart, at 0, 30 and 60. Each draws a ring of radius 10 and gives
     * Glowing for 60 ticks to enemies within 10 blocks on each axis, so a revealed enemy stays lit
     * until shortly after the last pulse.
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
                for (double i = 0; i < Math.PI * 2; i += Math.PI / 8) {
                    double x = Math.cos(i) * 10, z = Math.sin(i) * 10;
                    loc.getWorld().spawnParticle(Particle.WITCH, loc.clone().add(x, 0.5, z), 1, 0, 0, 0, 0);
                }
                loc.getWorld().getNearbyEntities(loc, 10, 10, 10).forEach(e -> {
                    // Team names are compared ignoring case.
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
     * A point starts at the eyes and moves 1 block per tick for 16 steps. Every step, each enemy
     * within 2 blocks of it gets Blindness II for 100 ticks and Darkness II for 120; an enemy who
     * stays near the moving point is hit again on every step.
     */
    private void activateOmenParanoia(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("omen.paranoia-cast"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.omen_ability", 1f, 1f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_VEX_CHARGE, 1f, 0.5f);
        // Fixed at cast time, so turning afterwards does not steer the shadow.
        Vector direction = player.getLocation().getDirection().normalize();
        new BukkitRunnable() {
            int distance = 0;
            Location currentLoc = player.getEyeLocation();

            public void run() {
                // distance is checked before moving, so the point moves on values 0 to 15 and the
                // task cancels on 16.
                if (distance > 15) {
                    cancel();
                    return;
                }
                currentLoc.add(direction);
                currentLoc.getWorld().spawnParticle(Particle.SQUID_INK, currentLoc, 15, 0.3, 0.3, 0.3, 0.02);
                currentLoc.getWorld().spawnParticle(Particle.WITCH, currentLoc, 5, 0.2, 0.2, 0.2, 0.01);
                // Walks the arena roster instead of a world box, so players are tested by exact
                // distance to the point.
                for (UUID uuid : arena.getPlayers()) {
                    Player target = Bukkit.getPlayer(uuid);
                    // getPlayer gives null for members who are offline; they are skipped, as are
                    // the caster and teammates.
                    if (target == null || target.equals(player) || arena.getTeam(target).equalsIgnoreCase(arena.getTeam(player))) continue;
                    if (target.getLocation().distance(currentLoc) < 2.0) {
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

    /**
     * An orange-dye snowball with no flight time limit; explodeRazeMain runs where it dies or
     * lands.
     */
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
     * Main blast of 7 damage to enemies within 5 blocks on each axis, then four cluster items
     * thrown up and outward, each exploding once for 4 damage within 3 blocks.
     */
    private void explodeRazeMain(Location loc, Player owner, Arena arena) {
        loc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1);
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 0.8f);

        damageNearby(loc, owner, 7.0, 5.0, arena);

        for (int i = 0; i < 4; i++) {
            Item cluster = loc.getWorld().dropItem(loc, new ItemStack(Material.ORANGE_DYE));
            // A pickup delay of 32767 ticks keeps players from collecting the cluster item before
            // it explodes.
            cluster.setPickupDelay(32767);

            // Horizontal speed is random between -0.25 and 0.25 on each axis, with a fixed upward
            // 0.4.
            Vector velocity = new Vector((Math.random() - 0.5) * 0.5, 0.4, (Math.random() - 0.5) * 0.5);
            cluster.setVelocity(velocity);

            // The delay is 15 plus a whole number from 0 to 9, so each cluster goes off 15 to 24
            // ticks after the main blast, wherever its item has rolled to.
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
     * Damage helper for the paint shells: a cube of the given half-size around loc; the owner,
     * non-arena players and teammates (names compared ignoring case) are skipped, and each hit
     * player gets the paint-shells message.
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
     * Only launches a light-blue-dye snowball and draws its trail; the blinding happens in
     * onProjectileHit, which recognises this snowball by that item.
     */
    private void activateGekkoDizzy(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("gekko.dizzy-go"));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_CHICKEN_EGG, 1f, 1.5f);

        Snowball dizzy = player.launchProjectile(Snowball.class);
        dizzy.setItem(new ItemStack(Material.LIGHT_BLUE_DYE));

        new BukkitRunnable() {
            public void run() {
                // The trail stops once the snowball is removed on impact.
                if (dizzy.isDead() || !dizzy.isValid()) {
                    cancel();
                    return;
                }
                dizzy.getWorld().spawnParticle(Particle.FALLING_WATER, dizzy.getLocation(), 5, 0.1, 0.1, 0.1, 0.02);
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Receives every snowball impact from a player who is in an arena. A light-blue-dye item marks
     * the Dizzy snowball: enemies within 6 blocks on each axis get Blindness II for 100 ticks.
     * Other snowballs pass through untouched; onStormSurgeHit and onHauntHit receive the same
     * event on their own.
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
        if (item.getType() == Material.LIGHT_BLUE_DYE) {
            Location loc = snowball.getLocation();

            loc.getWorld().spawnParticle(Particle.FALLING_WATER, loc, 50, 0.5, 0.5, 0.5, 0.1);
            loc.getWorld().playSound(loc, Sound.ENTITY_SLIME_SQUISH, 1.0f, 1.2f);

            loc.getWorld().getNearbyEntities(loc, 6, 6, 6).forEach(entity -> {
                if (entity instanceof Player target) {
                    if (target.equals(shooter)) return;
                    if (arena.getPlayers().contains(target.getUniqueId())) {
                        if (!arena.getTeam(target).equalsIgnoreCase(arena.getTeam(shooter))) {
                            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 1));
                            target.sendMessage(plugin.getLanguageManager().getMessage("gekko.splashed"));
                        }
                    }
                }
            });
        }
    }

    /**
     * A lime-dye snowball with no flight time limit; spawnViperGas starts where it dies or lands.
     */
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
     * Gas zone for 200 ticks, drawn every tick. Every 20 ticks, ten times in all, enemies within 3
     * blocks sideways and 2 vertically get Poison for 40 ticks and 1 damage credited to the owner.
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

                loc.getWorld().spawnParticle(Particle.SNEEZE, loc, 100, 2.5, 1.5, 2.5, 0.02);
                loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc, 10, 2.5, 1.5, 2.5, 0.02);

                // Particles are drawn every tick, but the effect is applied only once per second.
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
     * A charcoal snowball with no flight time limit; where it dies or lands, a smoke cloud is
     * drawn.
     */
    private void activateBrimstoneSmoke(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("brimstone.deep-cover"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 0.7f);

        Snowball smokePod = player.launchProjectile(Snowball.class);
        smokePod.setItem(new ItemStack(Material.CHARCOAL));

        new BukkitRunnable() {
            public void run() {
                if (smokePod.isDead() || smokePod.isOnGround()) {
                    spawnBrimstoneSmoke(smokePod.getLocation());
                    smokePod.remove();
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    /**
     * 300 one-tick runs, 15 seconds, with the large smoke layer added every fifth tick. Only
     * visual; no player is affected.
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
     * A purple ring moves 1 block per tick from the eyes along the look direction for 25 steps.
     * Each enemy it passes within 2.5 blocks is silenced once for 8 seconds through
     * UltimateListener.silencedUntil, the same map deployZeroPointPulse writes.
     */
    private void activateIsoUnderCut(Player iso, Arena arena) {
        iso.sendMessage(plugin.getLanguageManager().getMessage("iso.wall-moving"));
        iso.playSound(iso.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CONVERTED, 1f, 1.5f);

        Vector direction = iso.getLocation().getDirection().normalize();
        // Keeps each enemy to one hit per cast, so staying near the path does not renew the
        // silence.
        Set<UUID> hitPlayers = new HashSet<>();

        new BukkitRunnable() {
            int distance = 0;
            Location currentLoc = iso.getEyeLocation();

            public void run() {
                // The ring ends with the caster: logging out, leaving the arena or becoming a
                // spectator stops it.
                if (!iso.isOnline() || !isInMatch(arena, iso) || !isAlive(iso)) {
                    cancel();
                    return;
                }

                // distance is checked before moving, so the ring moves 25 times and the 26th run
                // cancels.
                if (distance >= 25) {
                    cancel();
                    return;
                }

                currentLoc.add(direction);

                // Ring of particles around the wall's path, perpendicular to its direction
                Particle.DustOptions dustData = new Particle.DustOptions(Color.fromRGB(160, 32, 240), 1.5f);

                // sideVec is the horizontal perpendicular of the path and upVec the cross product
                // of path and side; together they span the plane the ring is drawn in.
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
                    // Already-silenced targets are skipped before the distance test.
                    if (hitPlayers.contains(target.getUniqueId())) continue;

                    // Distance runs from the target's feet to the ring's centre, which started at
                    // eye height.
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
                if (distance % 5 == 0) {
                    currentLoc.getWorld().playSound(currentLoc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.2f);
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    // --- CHAMBER (Headhunter) ---
    private void activateChamberPistol(Player player, Arena arena) {
        // Rate-limited to one shot per 300 ms. A block ray up to 50 blocks sets the bullet range
        // and a particle line is drawn along it; an entity ray 0.3 wide then finds the first
        // enemy. The hit height above the feet decides 30 damage for a headshot or 8 otherwise,
        // and a 2-degree pitch kick follows.
        if (abilityCooldowns.containsKey(player.getUniqueId())) {
            long lastShot = abilityCooldowns.get(player.getUniqueId());
            // Example: after a shot at t, clicks before t+300 ms return here and skip every
            // effect.
            if (System.currentTimeMillis() - lastShot < 300) return;
        }

        // Zvuk exploze a hromu (Tlumení)
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 2.0f);
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.4f, 1.2f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 0.8f, 1.0f);

        Vector direction = player.getEyeLocation().getDirection();
        Location eyeLoc = player.getEyeLocation();

        // Zjistíme, kde narazí kulka do zdi
        RayTraceResult blockHit = player.getWorld().rayTraceBlocks(eyeLoc, direction, 50.0, FluidCollisionMode.NEVER);
        // Fluids are ignored by the block ray, so the range runs through water. The entity ray
        // below uses the same distance, so players behind the first wall cannot be hit.
        double maxDist = blockHit != null ? blockHit.getHitPosition().distance(eyeLoc.toVector()) : 50.0;

        // Vykreslíme žlutou čáru (DustOptions)
        for (double i = 0; i < maxDist; i += 0.5) {
            // A particle every 0.5 blocks, so a 20-block shot draws 40 points.
            Location pLoc = eyeLoc.clone().add(direction.clone().multiply(i));
            player.getWorld().spawnParticle(Particle.DUST, pLoc, 1, 0, 0, 0, 0, new Particle.DustOptions(Color.YELLOW, 0.8f));
        }

        // Ray tracing pro hráče
        RayTraceResult entityHit = player.getWorld().rayTraceEntities(eyeLoc, direction, maxDist, 0.3,
                entity -> {
                    // The filter drops the shooter, non-arena players and teammates, so the first
                    // enemy on the line is hit even when an ally stands in front.
                    if (!(entity instanceof Player target)) return false;
                    if (target.equals(player)) return false;
                    if (!arena.getPlayers().contains(target.getUniqueId())) return false;

                    return !arena.getTeam(target).equalsIgnoreCase(arena.getTeam(player));
                });

        if (entityHit != null && entityHit.getHitEntity() instanceof Player target) {
            double yHit = entityHit.getHitPosition().getY();
            double targetY = target.getLocation().getY();
            double relativeHitY = yHit - targetY;

            // Example: feet at Y 64.0 and a hit at 65.6 gives 1.6, a headshot; a hit at 65.2 gives
            // 1.2, a body shot.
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
        loc.setPitch(currentPitch - 2.0f);
        // Teleporting to the same place with pitch lowered by 2 degrees turns the view slightly
        // upward; yaw is kept.
        player.teleport(loc);

        // Stored in abilityCooldowns, the map isOffCooldown reads, so each shot also restarts this
        // player's 30-second signature window.
        abilityCooldowns.put(player.getUniqueId(), System.currentTimeMillis());
    }

    // --- BREACH (Fault Line) ---
    private void activateBreachFaultLine(Player player, Arena arena) {
        // Shockwaves step 1 block per tick along the flattened look direction for 25 steps. Each
        // step gives Slowness III and Blindness for 60 ticks to enemies within 1.5 blocks sideways
        // and 2 vertically, so a player near the line can be hit on several steps.
        player.sendMessage(plugin.getLanguageManager().getMessage("breach.fault-line-cast"));
        player.playSound(player.getLocation(), Sound.BLOCK_GRINDSTONE_USE, 1.0f, 0.5f);

        // Flattened so the line runs along the ground whatever the pitch.
        Vector direction = player.getLocation().getDirection().setY(0).normalize();
        Location startLoc = player.getLocation().clone().add(0, 0.2, 0);

        new BukkitRunnable() {
            int distance = 0;
            final int maxDistance = 25;

            @Override
            public void run() {
                if (distance >= maxDistance || !player.isOnline()) {
                    cancel();
                    return;
                }

                Location currentLoc = startLoc.clone().add(direction.clone().multiply(distance));
                currentLoc.getWorld().spawnParticle(Particle.EXPLOSION, currentLoc, 2, 0.5, 0.2, 0.5, 0.05);
                currentLoc.getWorld().playSound(currentLoc, Sound.ENTITY_IRON_GOLEM_STEP, 1.0f, 0.5f);

                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 1.5, 2, 1.5)) {
                    if (entity instanceof Player target && !target.equals(player) && arena.getPlayers().contains(target.getUniqueId()) && !arena.getTeam(target).equalsIgnoreCase(arena.getTeam(player))) {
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
        // A lime-dye snowball flies for up to 40 ticks; when it dies or time is up it is removed
        // and explodeSkyeBird flashes at its position.
        player.sendMessage(plugin.getLanguageManager().getMessage("skye.guiding-light"));
        player.playSound(player.getLocation(), Sound.ENTITY_BAT_TAKEOFF, 1.0f, 1.0f);

        Snowball bird = player.launchProjectile(Snowball.class);
        bird.setItem(new ItemStack(Material.LIME_DYE));

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (bird.isDead() || ticks > 40) { // 2 sekundy letu
                    // Removed first so a bird still in flight stops; the flash then uses the
                    // location the entity last had.
                    if (!bird.isDead()) bird.remove();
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

    /**
     * Enemies within 15 blocks on each axis whose eyes have no block between them and the burst
     * get Blindness II for 60 ticks. The owner hears one confirm sound per blinded enemy.
     */
    private void explodeSkyeBird(Location loc, Player owner, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.0f, 1.2f);
        loc.getWorld().spawnParticle(Particle.FLASH, loc, 1, Color.WHITE);

        for (Entity entity : loc.getWorld().getNearbyEntities(loc, 15, 15, 15)) {
            if (entity instanceof Player target && !target.equals(owner) && arena.getPlayers().contains(target.getUniqueId()) && isEnemy(arena, owner, target)) {

                // Kontrola zorného pole (Line of Sight)
                Vector dir = loc.toVector().subtract(target.getEyeLocation().toVector());
                // The ray length is the eye-to-burst distance, so blocks beyond the burst do not
                // hide it.
                RayTraceResult ray = target.getWorld().rayTraceBlocks(target.getEyeLocation(), dir.clone().normalize(), dir.length());

                if (ray == null || ray.getHitBlock() == null) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1));
                    target.sendMessage(plugin.getLanguageManager().getMessage("skye.blinded"));
                    owner.playSound(owner.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
                }
            }
        }
    }

    /**
     * Per-player gatecrash tether: the moving marker stand, present from placement until recall,
     * expiry or removal.
     */
    private final Map<UUID, ArmorStand> activeTethers = new HashMap<>();

    // --- YORU (Gatecrash) ---
    public void handleGatecrash(Player player, Arena arena) {
        // The first use, if off cooldown, spawns an invisible marker stand that glides forward; a
        // second use teleports the player to it. The cooldown starts on teleport or when the
        // tether expires, not on placement.
        UUID uuid = player.getUniqueId();

        // Pokud už existuje spoj, aktivuj teleportaci domů
        if (activeTethers.containsKey(uuid)) {
            // Removing the entry first also ends the tether's loop, which checks the map on each
            // run.
            ArmorStand tether = activeTethers.remove(uuid);
            // An invalid tether is dropped without teleport or cooldown.
            if (tether != null && tether.isValid()) {
                Location tpLoc = tether.getLocation();
                tether.remove();

                player.teleport(tpLoc);
                player.playSound(tpLoc, Sound.ITEM_CHORUS_FRUIT_TELEPORT, 1.0f, 1.2f);
                player.sendMessage(plugin.getLanguageManager().getMessage("yoru.teleported"));

                // Nastavíme cooldown po úspěšné teleportaci
                abilityCooldowns.put(uuid, System.currentTimeMillis());
            }
            // Returning here keeps a recall from also placing a new tether in the same click.
            return;
        }

        // --- BRZDA: Kontrola cooldownu před spuštěním nového spoje ---
        if (!isOffCooldown(player)) return;

        Location startLoc = player.getLocation();

        // Spawnutí neviditelné "duše" (ArmorStand)
        ArmorStand tether = (ArmorStand) startLoc.getWorld().spawnEntity(startLoc, EntityType.ARMOR_STAND);
        tether.setVisible(false);
        tether.setGravity(false);
        // A marker stand has no hitbox, so the tether cannot be hit and only moves by teleport.
        tether.setMarker(true);

        activeTethers.put(uuid, tether);
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 0.8f, 1.5f);

        // 0.4 blocks per 2-tick run along the flattened look direction; over 100 runs that is up
        // to 40 blocks.
        Vector direction = player.getLocation().getDirection().setY(0).normalize().multiply(0.4);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Ends after 200 game ticks, when the stand is gone, or when a recall has cleared
                // the entry.
                if (ticks >= 200 || !tether.isValid() || !activeTethers.containsKey(uuid)) {
                    // Když se teleport nevyužije, zahaj odpočet cooldownu
                    if (activeTethers.get(uuid) == tether) {
                        // The identity check lets a loop clear the map and start the cooldown only
                        // while its own tether is still the mapped one; after a recall the entry
                        // is already gone, so the cooldown is not stamped a second time.
                        activeTethers.remove(uuid);
                        abilityCooldowns.put(uuid, System.currentTimeMillis());
                    }
                    tether.remove();
                    cancel();
                    return;
                }

                Location nextLoc = tether.getLocation().add(direction);
                // The tether stops in front of walls: it stays put while the next position is
                // solid, and its loop keeps running.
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
        // A gray-dye snowball with no flight time limit; spawnCyberCage starts where it dies or
        // lands.
        player.sendMessage(plugin.getLanguageManager().getMessage("cypher.cage-deployed"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.2f);
        Snowball cage = player.launchProjectile(Snowball.class);
        cage.setItem(new ItemStack(Material.GRAY_DYE));

        new BukkitRunnable() {
            @Override
            public void run() {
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

    /**
     * Cage for 140 ticks, redrawn every 5 ticks: a smoke cylinder of radius 2.5 and height 3, and
     * Blindness for 40 ticks to enemies within 2.5 blocks sideways and 3 vertically.
     */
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
                    for (double angle = 0; angle < Math.PI * 2; angle += Math.PI / 6) {
                        double x = Math.cos(angle) * 2.5;
                        double z = Math.sin(angle) * 2.5;
                        Location pLoc = loc.clone().add(x, y, z);
                        pLoc.getWorld().spawnParticle(Particle.SMOKE, pLoc, 1, 0, 0, 0, 0);
                    }
                }

                // Omezení nepřátel v kleci
                loc.getWorld().getNearbyEntities(loc, 2.5, 3, 2.5).forEach(e -> {
                    // isEnemy includes the arena checks, so only match players on the other team
                    // are affected.
                    if (e instanceof Player target && isEnemy(arena, owner, target)) {
                        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0));
                    }
                });
                // duration grows by the 5-tick period, so 140 is 28 runs.
                duration += 5;
            }
        }.runTaskTimer(this.plugin, 0L, 5L);
    }

    // --- REYNA (Leer) ---
    private void activateReynaLeer(Player player, Arena arena) {
        // An invisible marker stand is placed 6 blocks ahead of the eyes. For 60 ticks, every 10
        // ticks, enemies who can see the stand get Blindness II and Darkness II for 40 ticks.
        player.sendMessage(plugin.getLanguageManager().getMessage("reyna.leer-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.5f);

        // The offset uses the look direction including pitch, so looking down puts the eye low,
        // possibly inside the ground.
        Location eyeLoc = player.getEyeLocation().add(player.getLocation().getDirection().multiply(6));
        ArmorStand eye = (ArmorStand) eyeLoc.getWorld().spawnEntity(eyeLoc, EntityType.ARMOR_STAND);
        eye.setVisible(false);
        eye.setGravity(false);
        eye.setMarker(true);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= 60 || !eye.isValid()) {
                    eye.remove();
                    eyeLoc.getWorld().playSound(eyeLoc, Sound.ENTITY_ENDERMAN_DEATH, 0.8f, 1.5f);
                    cancel();
                    return;
                }

                eyeLoc.getWorld().spawnParticle(Particle.PORTAL, eyeLoc, 15, 0.3, 0.3, 0.3, 0.05);
                eyeLoc.getWorld().spawnParticle(Particle.WITCH, eyeLoc, 5, 0.2, 0.2, 0.2, 0.01);

                // ticks grows by 2, so ticks % 5 == 0 only holds on multiples of 10: 0, 10, 20,
                // 30, 40 and 50.
                if (ticks % 5 == 0) {
                    for (UUID targetId : arena.getPlayers()) {
                        Player target = Bukkit.getPlayer(targetId);
                        if (target != null && isAlive(target) && isEnemy(arena, player, target)) {
                            // hasLineOfSight to the stand decides whether the enemy sees the eye.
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
        // A cyan-dye snowball with no flight time limit; spawnMiksSmoke draws smoke where it dies
        // or lands.
        player.sendMessage(plugin.getLanguageManager().getMessage("miks.waveform-deployed"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.2f);
        Snowball smokePod = player.launchProjectile(Snowball.class);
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

    /**
     * Smoke for 300 ticks drawn every tick, with glow and note particles every 10 ticks. Only
     * visual.
     */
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
        // The snowball is tagged so onStormSurgeHit can recognise it; this loop only draws the
        // water trail until the snowball is gone.
        player.sendMessage(plugin.getLanguageManager().getMessage("harbor.stormsurge-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_FISHING_BOBBER_THROW, 1.0f, 0.8f);

        Snowball surge = player.launchProjectile(Snowball.class);
        // The tag is the only thing that ties the impact to this skill.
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

    /**
     * On impact of a tagged snowball from a player in an arena, a swirling water spiral is drawn
     * and then triggerStormSurgeExplosion applies the effects. The spiral ends early and explodes
     * at once if the round leaves LIVE.
     */
    @EventHandler
    public void onStormSurgeHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Snowball surge)) return;
        if (!surge.hasMetadata("HarborStormSurge")) return;
        if (!(surge.getShooter() instanceof Player caster)) return;

        Arena arena = arenaManager.getArenaByPlayer(caster);
        if (arena == null) return;

        // A block hit puts the centre on top of that block; an entity hit uses the snowball's own
        // position.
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
                // ticks counts game ticks, so six spiral runs happen and the seventh, 12 ticks
                // after impact, explodes.
                if (ticks >= 12 || arena.getGameState() != GameState.LIVE) {
                    triggerStormSurgeExplosion(caster, center, radius, arena);
                    cancel();
                    return;
                }

                for (double r = 0.5; r <= radius; r += 0.8) {
                    // Each radius has its own angle offset and the angle advances 0.4 rad per run,
                    // so the points at radii 0.5, 1.3, 2.1, 2.9 and 3.7 form a turning spiral.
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

    /**
     * No damage: enemies within 4 blocks sideways and 3 vertically get Slowness II and Blindness
     * for 120 ticks and Darkness for 160 ticks.
     */
    private void triggerStormSurgeExplosion(Player caster, Location center, double radius, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.2f);
        center.getWorld().playSound(center, Sound.ENTITY_PLAYER_SPLASH_HIGH_SPEED, 1.5f, 0.6f);
        center.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, center, 1);
        center.getWorld().spawnParticle(Particle.FALLING_WATER, center, 150, radius/2, 0.5, radius/2, 0.2);

        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3, radius)) {
            if (entity instanceof Player victim) {
                // Spectators are excluded here directly instead of through isAlive.
                if (!victim.equals(caster) && victim.getGameMode() != GameMode.SPECTATOR) {
                    if (arena.getPlayers().contains(victim.getUniqueId()) && isEnemy(arena, caster, victim)) {

                        // Nastavení doby trvání na 120 tiků (6 sekund)
                        int duration = 120;

                        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, duration, 1, false, false));
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 120, 0, false, false));
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 160, 0, false, false));

                        victim.playSound(victim.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.8f, 1.5f);
                        victim.sendMessage(plugin.getLanguageManager().getMessage("harbor.stormsurge-hit"));
                    }
                }
            }
        }
    }

    // Fade: Haunt
    public void activateFadeHaunt(Player player, Arena arena) {
        // Tags the snowball for onHauntHit and draws its trail until it is gone.
        player.sendMessage(this.plugin.getLanguageManager().getMessage("fade.haunt-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_WITCH_THROW, 1.0f, 0.5f);

        final Snowball hauntBall = player.launchProjectile(Snowball.class);
        
        // Mark this snowball as FadeHaunt for the ProjectileHitEvent
        hauntBall.setMetadata("FadeHaunt", new FixedMetadataValue(this.plugin, true));
        
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!hauntBall.isValid() || hauntBall.isDead()) {
                    this.cancel();
                    return;
                }
                
                Location loc = hauntBall.getLocation();
                loc.getWorld().spawnParticle(Particle.SQUID_INK, loc, 5, 0.05, 0.05, 0.05, 0.01);
                loc.getWorld().spawnParticle(Particle.SCULK_SOUL, loc, 2, 0.05, 0.05, 0.05, 0.01);
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    /**
     * On impact of a tagged snowball from a player in an arena, spawns a hittable invisible
     * watcher and scans every 3 ticks for 30 ticks, 10 scans. Enemies within 20 blocks on each
     * axis who have line of sight to the watcher get Glowing for 40 ticks and a terror trail. The
     * watcher goes when time is up, when it is hit, or when the round leaves LIVE.
     */
    @EventHandler
    public void onHauntHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Snowball hauntBall)) {
            return;
        }

        if (!hauntBall.hasMetadata("FadeHaunt")) {
            return;
        }

        if (!(hauntBall.getShooter() instanceof Player caster)) {
            return;
        }

        Arena arena = this.arenaManager.getArenaByPlayer(caster);
        if (arena == null) {
            return;
        }

        // Deploy watcher pawn (hidden ArmorStand) at impact location
        Location spawnLoc = event.getHitBlock() != null 
            ? event.getHitBlock().getLocation().add(0.5, 1.0, 0.5) 
            : hauntBall.getLocation();
        
        spawnLoc.getWorld().playSound(spawnLoc, Sound.ENTITY_ELDER_GUARDIAN_CURSE, 1.0f, 1.8f);
        
        final ArmorStand watcher = (ArmorStand) spawnLoc.getWorld().spawnEntity(spawnLoc, EntityType.ARMOR_STAND);
        watcher.setVisible(false);
        watcher.setGravity(false);
        // Not a marker, so the stand keeps a hitbox and hits on it reach onWatcherDamage.
        watcher.setMarker(false);
        watcher.setMetadata("HauntWatcher", new FixedMetadataValue(this.plugin, caster.getUniqueId().toString()));

        final double scanRadius = 20.0; // 20 blocks sight range

        // Start scanner loop
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= 30 || !watcher.isValid() || arena.getGameState() != GameState.LIVE) {
                    if (watcher.isValid()) {
                        watcher.getWorld().spawnParticle(Particle.SQUID_INK, watcher.getLocation().add(0, 1, 0), 20, 0.3, 0.3, 0.3, 0.05);
                        watcher.getWorld().playSound(watcher.getLocation(), Sound.ENTITY_ENDER_EYE_DEATH, 1.0f, 0.5f);
                        watcher.remove();
                    }
                    this.cancel();
                    return;
                }

                Location eyeLoc = watcher.getLocation().add(0, 1.5, 0);
                eyeLoc.getWorld().spawnParticle(Particle.SCULK_SOUL, eyeLoc, 4, 0.2, 0.2, 0.2, 0.02);
                eyeLoc.getWorld().spawnParticle(Particle.SQUID_INK, eyeLoc, 8, 0.2, 0.2, 0.2, 0.01);

                for (Entity entity : eyeLoc.getWorld().getNearbyEntities(eyeLoc, scanRadius, scanRadius, scanRadius)) {
                    if (!(entity instanceof Player victim)) continue;
                    if (victim.equals(caster) || victim.getGameMode() == GameMode.SPECTATOR) continue;
                    if (!arena.getPlayers().contains(victim.getUniqueId())) continue;
                    if (!isEnemy(arena, caster, victim)) continue;

                    // Check line-of-sight
                    if (victim.hasLineOfSight(watcher)) {
                        // Apply 2-second Glow Effect
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 40, 0, false, false));
                        
                        // Spawn "Terror" trail particles at victim's feet
                        applyTerrorTrail(victim, arena);
                    }
                }
                ticks += 3;
            }
        }.runTaskTimer(this.plugin, 0L, 3L);
    }

    /**
     * Starts a footprint trail on the victim, drawn every 4 ticks for 240 ticks. The
     * TerrorTrailActive tag blocks a second trail while one runs, so repeated Haunt scans only
     * renew the glow. The trail and tag end early if the victim leaves, becomes a spectator or the
     * round leaves LIVE.
     */
    private void applyTerrorTrail(Player victim, Arena arena) {
        // Prevent stacking trails on the same player
        if (victim.hasMetadata("TerrorTrailActive")) return;
        victim.setMetadata("TerrorTrailActive", new FixedMetadataValue(this.plugin, true));

        victim.sendMessage(this.plugin.getLanguageManager().getMessage("fade.haunt-revealed"));
        victim.playSound(victim.getLocation(), Sound.ENTITY_WARDEN_HEARTBEAT, 1.0f, 1.5f);

        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 240; // 12 seconds long (240 ticks)

            @Override
            public void run() {
                if (ticks >= maxTicks || !victim.isOnline() || !isAlive(victim) || arena.getGameState() != GameState.LIVE) {
                    // Clearing the tag lets a later Haunt start a new trail on this player.
                    victim.removeMetadata("TerrorTrailActive", AbilityListener.this.plugin);
                    this.cancel();
                    return;
                }

                Location trailLoc = victim.getLocation().add(0, 0.1, 0);
                trailLoc.getWorld().spawnParticle(Particle.SQUID_INK, trailLoc, 3, 0.1, 0.0, 0.1, 0.01);
                trailLoc.getWorld().spawnParticle(Particle.ASH, trailLoc, 2, 0.2, 0.2, 0.2, 0.01);

                ticks += 4;
            }
        }.runTaskTimer(this.plugin, 0L, 4L);
    }

    // Watcher death on hit
    @EventHandler
    public void onWatcherDamage(EntityDamageByEntityEvent event) {
        // Destroys a Haunt watcher when anything damages it; the scan loop sees the invalid stand
        // on its next run and stops.
        if (!(event.getEntity() instanceof ArmorStand watcher)) return;
        if (!watcher.hasMetadata("HauntWatcher")) return;

        // Cancelling keeps the stand from taking the damage before it is removed.
        event.setCancelled(true);
        
        // Death effects
        watcher.getWorld().spawnParticle(Particle.SQUID_INK, watcher.getLocation().add(0, 1, 0), 25, 0.3, 0.3, 0.3, 0.05);
        watcher.getWorld().playSound(watcher.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);

        if (event.getDamager() instanceof Player attacker) {
            attacker.playSound(attacker.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.8f);
        }
        watcher.remove();
    }

    // Neon: High Gear
    private void activateNeonHighGear(Player player) {
        // Speed II for 200 ticks, and a trail behind the player drawn every 2 ticks over the same
        // 200 ticks, ended early by logout or becoming a spectator.
        player.sendMessage(this.plugin.getLanguageManager().getMessage("neon.high-gear"));
        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.6f, 1.8f);
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.neon_ability", 1.0f, 1.0f);

        // Speed II for 10 seconds (200 ticks)
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 1, false, false, true));

        // Lightning particle trailing effects
        Particle.DustOptions blueDust = new Particle.DustOptions(Color.fromRGB(0, 191, 255), 1.2f);
        Particle.DustOptions yellowDust = new Particle.DustOptions(Color.fromRGB(255, 215, 0), 1.2f);

        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 200;

            @Override
            public void run() {
                if (ticks >= maxTicks || !player.isOnline() || !isAlive(player)) {
                    this.cancel();
                    return;
                }

                Location loc = player.getLocation().add(0, 0.2, 0);
                // 0.4 blocks behind the feet along the flattened facing, recomputed each run so
                // the trail follows turns.
                Vector backVector = loc.getDirection().setY(0).normalize().multiply(-0.4);
                Location trailLoc = loc.clone().add(backVector);

                // Draw alternating dust trails and electric sparks
                trailLoc.getWorld().spawnParticle(Particle.DUST, trailLoc, 4, 0.15, 0.2, 0.15, 0.02, blueDust);
                trailLoc.getWorld().spawnParticle(Particle.DUST, trailLoc, 3, 0.15, 0.2, 0.15, 0.02, yellowDust);
                trailLoc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, trailLoc, 2, 0.1, 0.1, 0.1, 0.05);

                ticks += 2;
            }
        }.runTaskTimer(this.plugin, 0L, 2L);
    }

    // Tejo: Guided Salvo
    private void activateTejoGuidedSalvo(Player player, Arena arena) {
        // The target point is fixed at cast time, and each tick the rocket's velocity is bent
        // toward it and reset to speed 1.3. It explodes when it dies on impact or after 51 ticks
        // in flight.
        player.sendMessage(this.plugin.getLanguageManager().getMessage("tejo.salvo-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 1.2f);
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.tejo_ability", 1.0f, 1.0f);

        // Launch guided mini-missile (projectile steered every tick)
        final Snowball rocket = player.launchProjectile(Snowball.class);
        rocket.setItem(new ItemStack(Material.FIRE_CHARGE)); // Fire charge item represents the missile

        // Find target location via raytracing (up to 35 blocks away)
        RayTraceResult ray = player.getWorld().rayTraceBlocks(player.getEyeLocation(), player.getEyeLocation().getDirection(), 35.0);
        Location targetLoc;
        // A block hit within 35 blocks puts the target on top of that block; otherwise the target
        // is 25 blocks ahead of the eyes, possibly in mid-air.
        if (ray != null && ray.getHitBlock() != null) {
            targetLoc = ray.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
        } else {
            targetLoc = player.getEyeLocation().add(player.getEyeLocation().getDirection().multiply(25));
        }

        // Apply custom guided steering logic
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // explodeTejoSalvo uses the rocket's own position here, not a sampled last
                // location.
                if (rocket.isDead() || !rocket.isValid() || ticks > 50) {
                    // Missile expires or hits target
                    explodeTejoSalvo(rocket.getLocation(), player, arena);
                    if (rocket.isValid()) rocket.remove();
                    this.cancel();
                    return;
                }

                // Perform smooth guided trajectory modification towards targetLoc
                Vector currentVel = rocket.getVelocity();
                // The pull toward the target is 1.2 long before the blend below scales it by 0.25.
                Vector targetDir = targetLoc.toVector().subtract(rocket.getLocation().toVector()).normalize().multiply(1.2);
                
                // Blend current and target velocity smoothly (steer with momentum)
                Vector newVel = currentVel.add(targetDir.multiply(0.25)).normalize().multiply(1.3);
                // Example: flying at (1.3, 0, 0) with the target straight along +z, the added part
                // is (0, 0, 0.3); the sum (1.3, 0, 0.3) normalized and scaled to 1.3 is about
                // (1.27, 0, 0.29), a turn of about 13 degrees in one tick.
                rocket.setVelocity(newVel);

                // Particle wake trail
                Location loc = rocket.getLocation();
                loc.getWorld().spawnParticle(Particle.FLAME, loc, 3, 0.05, 0.05, 0.05, 0.02);
                loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc, 1, 0.02, 0.02, 0.02, 0.01);
                loc.getWorld().spawnParticle(Particle.CRIT, loc, 2, 0.05, 0.05, 0.05, 0.05);

                ticks++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    /**
     * 6 damage with Slowness II for 60 ticks and Glowing for 100 ticks to enemies within 4.5
     * blocks on each axis.
     */
    private void explodeTejoSalvo(Location loc, Player caster, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.0f);
        loc.getWorld().playSound(loc, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 1.0f, 1.2f);
        loc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1);
        loc.getWorld().spawnParticle(Particle.SONIC_BOOM, loc, 1);
        loc.getWorld().spawnParticle(Particle.ENTITY_EFFECT, loc, 20, 0.5, 0.5, 0.5, Color.fromRGB(255, 100, 0));

        // Deal AoE Damage to enemies
        double radius = 4.5;
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
            if (!(entity instanceof Player target)) continue;
            if (target.equals(caster) || !arena.getPlayers().contains(target.getUniqueId())) continue;
            if (!isEnemy(arena, caster, target)) continue;

            target.damage(6.0, caster);
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1, false, false));
            target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0, false, false));
            
            target.sendMessage(this.plugin.getLanguageManager().getMessage("tejo.hit"));
            target.playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 0.8f, 1.5f);
        }
    }

    // Sova: Recon Drone
    private void activateSovaDrone(Player player, Arena arena) {
        // A point moves 0.6 blocks per tick along the flattened look direction, starting just
        // below the eyes, and ends after 41 steps, inside a solid block, or when the round leaves
        // LIVE. Enemies within 5 blocks on each axis glow for 80 ticks, renewed on each tick they
        // stay in range.
        player.sendMessage(this.plugin.getLanguageManager().getMessage("sova.drone-deployed"));
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_ITEM_TAKEN, 1.0f, 0.6f);

        Vector direction = player.getEyeLocation().getDirection().setY(0).normalize().multiply(0.6);
        Location start = player.getEyeLocation().add(0, -0.2, 0);
        // Each enemy is told once per flight; the glow is renewed while he stays in range.
        Set<UUID> revealed = new HashSet<>();

        new BukkitRunnable() {
            int ticks = 0;
            Location current = start.clone();

            @Override
            public void run() {
                // The solid check reads the point reached on the previous tick, so the drone ends
                // one step after entering a wall.
                if (ticks > 40 || current.getBlock().getType().isSolid() || arena.getGameState() != GameState.LIVE) {
                    current.getWorld().playSound(current, Sound.ENTITY_ALLAY_DEATH, 0.8f, 1.2f);
                    this.cancel();
                    return;
                }

                current.add(direction);
                current.getWorld().spawnParticle(Particle.END_ROD, current, 3, 0.1, 0.1, 0.1, 0.01);
                current.getWorld().spawnParticle(Particle.DUST, current, 2, 0.1, 0.1, 0.1, 0.0, new Particle.DustOptions(Color.fromRGB(0, 200, 255), 1.0f));

                // Reconnaissance scan radius: 5 blocks
                for (Entity entity : current.getWorld().getNearbyEntities(current, 5.0, 5.0, 5.0)) {
                    if (!(entity instanceof Player target)) continue;
                    if (!isEnemy(arena, player, target) || !isAlive(target)) continue;

                    // Apply 4-second Glow Effect
                    target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 80, 0, false, false));
                    // Set.add returns false for a player already recorded, which skips the message
                    // and sound after the first detection.
                    if (!revealed.add(target.getUniqueId())) continue;
                    target.sendMessage(AbilityListener.this.plugin.getLanguageManager().getMessage("sova.revealed"));
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.5f);
                }
                ticks++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    /**
     * The arrow is polled every tick and explodes at its last seen position when it dies, sticks
     * or passes 60 ticks.
     */
    private void activateSovaShock(Player player, Arena arena) {
        player.sendMessage(this.plugin.getLanguageManager().getMessage("sova.shock-fired"));
        player.playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1.0f, 1.2f);

        final Arrow arrow = player.launchProjectile(Arrow.class);
        arrow.setMetadata("SovaShock", new FixedMetadataValue(this.plugin, true));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = arrow.getLocation();

            @Override
            public void run() {
                if (arrow.isDead() || !arrow.isValid() || arrow.isOnGround() || ticks > 60) {
                    explodeSovaShock(lastLoc, player, arena);
                    if (arrow.isValid()) arrow.remove();
                    this.cancel();
                    return;
                }

                lastLoc = arrow.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, lastLoc, 4, 0.05, 0.05, 0.05, 0.02);
                ticks++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    /**
     * 7 damage to enemies within 3.5 blocks on each axis of the impact.
     */
    private void explodeSovaShock(Location loc, Player shooter, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.8f, 1.8f);
        loc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, loc, 50, 1.5, 1.5, 1.5, 0.1);
        loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 2, 0.2, 0.2, 0.2, 0.0);

        double radius = 3.5;
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
            if (!(entity instanceof Player target)) continue;
            if (!isEnemy(arena, shooter, target)  || !isAlive(target)) continue;

            target.damage(7.0, shooter);
            target.sendMessage(this.plugin.getLanguageManager().getMessage("sova.shock-hit"));
        }
    }

    // Sage: Ice Barrier Wall
    private void activateSageBarrier(Player player, Arena arena) {
        // Places Packed Ice in a wall 4 blocks wide and 3 high, centred 2 blocks ahead on the
        // flattened facing, filling only air or light blocks, and restores those blocks after 200
        // ticks.
        player.sendMessage(this.plugin.getLanguageManager().getMessage("sage.barrier-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_GLASS_PLACE, 1.0f, 0.8f);

        // Wall is constructed 2 blocks directly in front of player, oriented perpendicular to look direction
        Vector look = player.getEyeLocation().getDirection().setY(0).normalize();
        // The side vector is taken before look is scaled on the next line.
        Vector side = new Vector(-look.getZ(), 0, look.getX()).normalize();
        
        // multiply changes look itself, which is why side had to be computed first.
        Location center = player.getLocation().add(look.multiply(2));
        List<Block> placedBlocks = new ArrayList<>();
        Map<Block, Material> originalState = new HashMap<>();

        // Build a 4-block wide, 3-block high wall of Packed Ice
        for (int w = -1; w <= 2; w++) {
            // Offsets -1 to 2 along the side make the wall one block longer on one side of the
            // centre; at most 12 blocks are placed.
            for (int h = 0; h < 3; h++) {
                Location point = center.clone().add(side.clone().multiply(w)).add(0, h, 0);
                Block block = point.getBlock();

                // Only air and light blocks are replaced and remembered, so existing terrain is
                // left as it was.
                if (block.getType() == Material.AIR || block.getType() == Material.LIGHT) {
                    originalState.put(block, block.getType());
                    block.setType(Material.PACKED_ICE);
                    placedBlocks.add(block);
                }
            }
        }

        // Remove the wall after 10 seconds (200 ticks)
        new BukkitRunnable() {
            @Override
            public void run() {
                // A block that is no longer Packed Ice, for example one broken meanwhile, is left
                // as it is.
                for (Block b : placedBlocks) {
                    if (b.getType() == Material.PACKED_ICE) {
                        b.setType(originalState.getOrDefault(b, Material.AIR));
                        b.getWorld().spawnParticle(Particle.BLOCK, b.getLocation().add(0.5, 0.5, 0.5), 10, 0.3, 0.3, 0.3, Material.PACKED_ICE.createBlockData());
                    }
                }
                if (!placedBlocks.isEmpty()) {
                    // One break sound for the whole wall, at its first placed block.
                    placedBlocks.get(0).getWorld().playSound(placedBlocks.get(0).getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 1.2f);
                }
            }
        }.runTaskLater(this.plugin, 200L);
    }

    // Sage: Ice Slow Ability
    private void activateSageSlow(Player player, Arena arena) {
        // An ice snowball polled each tick; where it dies, lands or passes 60 ticks, the slow zone
        // is laid at its last seen position.
        player.sendMessage(this.plugin.getLanguageManager().getMessage("sage.slow-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.0f);

        final Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.ICE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 60) {
                    deploySageSlowZone(lastLoc, player, arena);
                    if (orb.isValid()) orb.remove();
                    this.cancel();
                    return;
                }

                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.SNOWFLAKE, lastLoc, 3, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    /**
     * Zone for 140 ticks, every 2 ticks: enemies within 3.5 blocks sideways and 2 vertically get
     * Slowness III and Mining Fatigue II for 40 ticks; the step sound plays on runs where ticks is
     * a multiple of 10.
     */
    private void deploySageSlowZone(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.BLOCK_GLASS_BREAK, 1.2f, 0.7f);

        // Deploy a slowdown zone (slashing speed and mining speed) lasting 7 seconds
        double radius = 3.5;
        final int duration = 140;

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    this.cancel();
                    return;
                }

                // Draw frost circle boundary on ground
                for (double a = 0; a < 360; a += 30) {
                    double rad = Math.toRadians(a);
                    double px = center.getX() + radius * Math.cos(rad);
                    double pz = center.getZ() + radius * Math.sin(rad);
                    Location edge = new Location(center.getWorld(), px, center.getY() + 0.1, pz);
                    edge.getWorld().spawnParticle(Particle.SNOWFLAKE, edge, 1, 0.0, 0.0, 0.0, 0.0);
                }

                // Apply slowness + mining fatigue effects inside zone
                for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 2.0, radius)) {
                    if (!(entity instanceof Player target)) continue;
                    if (!isEnemy(arena, caster, target) || !isAlive(target)) continue;

                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 2, false, false));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 40, 1, false, false));
                    
                    if (ticks % 10 == 0) {
                        target.playSound(target.getLocation(), Sound.BLOCK_GLASS_STEP, 0.5f, 1.5f);
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(this.plugin, 0L, 2L);
    }

    // Astra: Nova
    private void activateAstraNova(Player player, Arena arena) {
        // A nether-star snowball polled each tick; its last seen position becomes the blast point.
        player.sendMessage(this.plugin.getLanguageManager().getMessage("astra.nova-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_PEARL_THROW, 1.0f, 0.8f);

        final Snowball star = player.launchProjectile(Snowball.class);
        star.setItem(new ItemStack(Material.NETHER_STAR));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = star.getLocation();

            @Override
            public void run() {
                if (star.isDead() || !star.isValid() || star.isOnGround() || ticks > 60) {
                    detonateAstraNova(lastLoc, player, arena);
                    if (star.isValid()) star.remove();
                    this.cancel();
                    return;
                }

                lastLoc = star.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.WITCH, lastLoc, 3, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(this.plugin, 0L, 1L);
    }

    /**
     * Chimes at once and explodes 24 ticks later: 4 damage, Slowness IV for 80 ticks and Nausea
     * for 100 ticks to enemies within 4.5 blocks sideways and 3 vertically.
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
                for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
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

    /**
     * An ender-pearl snowball polled each tick; spawnAstraNebulaCloud starts at its last seen
     * position.
     */
    private void activateAstraNebula(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("astra.nebula-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_PEARL_THROW, 1.0f, 1.2f);

        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.ENDER_PEARL));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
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

    /**
     * Smoke cloud with a blinding core: every 10 ticks, any non-spectator within 2.5 blocks on
     * each axis gets Blindness for 40 ticks.
     */
    private void spawnAstraNebulaCloud(Location loc, Arena arena) {
        loc.getWorld().playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 0.5f);

        Particle.DustOptions purpleDust = new Particle.DustOptions(Color.fromRGB(100, 20, 160), 1.5f);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // ticks counts game ticks, growing by 2 on each 2-tick run. The cloud therefore
                // lasts 240 ticks (12 s), or until the arena leaves LIVE.
                if (ticks >= 240 || arena.getGameState() != GameState.LIVE) {
                    this.cancel();
                    return;
                }

                // Эффект фиолетового облака
                loc.getWorld().spawnParticle(Particle.SQUID_INK, loc.clone().add(0, 1, 0), 25, 2.0, 1.5, 2.0, 0.01);
                loc.getWorld().spawnParticle(Particle.DUST, loc.clone().add(0, 1, 0), 15, 2.0, 1.5, 2.0, 0.01, purpleDust);

                if (ticks % 10 == 0) {
                    loc.getWorld().getNearbyEntities(loc, 2.5, 2.5, 2.5).forEach(e -> {
                        // No team or arena test is made here, so teammates and the caster inside
                        // the cloud are blinded as well.
                        if (e instanceof Player target && isAlive(target)) {
                            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0, false, false));
                        }
                    });
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * After a 24-tick delay, three blasts 10 ticks apart, at 24, 34 and 44, each deal 6.5 damage
     * to enemies within 5.5 blocks on each axis of a point ahead, usually past the wall in front.
     */
    private void activateBreachAftershock(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("breach.aftershock-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 0.5f);

        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        RayTraceResult ray = player.getWorld().rayTraceBlocks(player.getEyeLocation(), dir, 12.0);
        // A block hit within 12 blocks moves the point 1.5 blocks beyond the hit block's centre
        // along the flattened facing; with no hit the point is 6 blocks ahead of the eyes.
        Location targetLoc = (ray != null && ray.getHitBlock() != null)
                ? ray.getHitBlock().getLocation().add(0.5, 0.5, 0.5).add(dir.multiply(1.5))
                : player.getEyeLocation().add(dir.multiply(6));

        new BukkitRunnable() {
            int pulse = 0;
            @Override
            public void run() {
                // Leaving LIVE stops the pulses still to come.
                if (pulse >= 3 || arena.getGameState() != GameState.LIVE) {
                    this.cancel();
                    return;
                }

                // Эффект мощной ударной волны
                targetLoc.getWorld().playSound(targetLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.7f);
                targetLoc.getWorld().spawnParticle(Particle.EXPLOSION, targetLoc, 5, 0.8, 0.8, 0.8, 0.1);
                targetLoc.getWorld().spawnParticle(Particle.CRIT, targetLoc, 30, 1.2, 1.2, 1.2, 0.2);

                double radius = 5.5;
                for (Entity entity : targetLoc.getWorld().getNearbyEntities(targetLoc, radius, radius, radius)) {
                    if (entity instanceof Player target && isEnemy(arena, player, target) && isAlive(target)) {
                        target.damage(6.5, player);
                        target.sendMessage(plugin.getLanguageManager().getMessage("breach.aftershock-hit"));
                    }
                }
                pulse++;
            }
        }.runTaskTimer(plugin, 24L, 10L);
    }

    /**
     * A flash moves 1.2 blocks per tick from the eyes along the full look direction. It bursts
     * half a block further on when it enters a solid block, after 16 steps (about 19 blocks), or
     * when the round leaves LIVE.
     */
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
                // step is checked before moving, so the flash moves on steps 0 to 15 and bursts on
                // the following run.
                if (step > 15 || arena.getGameState() != GameState.LIVE) {
                    detonateFlashpoint(current, player, arena);
                    this.cancel();
                    return;
                }

                current.add(dir.clone().multiply(1.2));
                current.getWorld().spawnParticle(Particle.FLASH, current, 1, 0, 0, 0, 0, Color.WHITE);

                if (current.getBlock().getType().isSolid()) {
                    // add changes current in place and multiply changes dir, so the burst point is
                    // the block position pushed 0.5 further along the path.
                    detonateFlashpoint(current.add(dir.multiply(0.5)), player, arena);
                    this.cancel();
                    return;
                }
                step++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Blinds every live enemy within 12 blocks on each axis with Blindness II for 50 ticks and
     * Darkness for 60, with no line-of-sight test.
     */
    private void detonateFlashpoint(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 1.8f);
        center.getWorld().spawnParticle(Particle.FLASH, center, 3, 0.5, 0.5, 0.5, 0, Color.WHITE);

        for (Entity entity : center.getWorld().getNearbyEntities(center, 12.0, 12.0, 12.0)) {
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
        // A fixed ring of radius 4.5 at the cast position, refreshed every 5 ticks for 160 ticks.
        player.sendMessage(plugin.getLanguageManager().getMessage("brimstone.stim-beacon-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1.0f, 1.4f);

        // The beacon stays where it was cast even if the caster moves.
        Location beaconLoc = player.getLocation();
        double radius = 4.5;

        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 160;

            @Override
            public void run() {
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
                for (Entity entity : beaconLoc.getWorld().getNearbyEntities(beaconLoc, radius, 3.0, radius)) {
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
        // A fire-charge snowball polled each tick; spawnFireZone lights at its last seen position.
        player.sendMessage(plugin.getLanguageManager().getMessage("brimstone.incendiary-fired"));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.6f);

        Snowball molotov = player.launchProjectile(Snowball.class);
        molotov.setItem(new ItemStack(Material.FIRE_CHARGE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = molotov.getLocation();

            @Override
            public void run() {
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

    /**
     * Fire zone for 140 ticks, drawn every 2 ticks; every 10 ticks enemies within 3.5 blocks
     * sideways and 2 vertically take 3 damage and burn for 30 ticks.
     */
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

                if (ticks % 10 == 0) {
                    for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 2.0, radius)) {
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
        // The first use, if off cooldown, drops an invisible marker anchor at the feet; the second
        // use teleports to it when it is within 18 blocks, removes it and starts the cooldown. An
        // out-of-range attempt keeps the anchor and costs nothing.
        UUID uuid = player.getUniqueId();
        if (chamberAnchors.containsKey(uuid)) {
            ArmorStand anchor = chamberAnchors.get(uuid);
            if (anchor != null && anchor.isValid()) {
                Location anchorLoc = anchor.getLocation();
                // Example: 17.5 blocks away teleports; 18.5 blocks only sends the out-of-range
                // message.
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
                abilityCooldowns.put(uuid, System.currentTimeMillis()); // Устанавливаем кулдаун
                return;
            } else {
                // An anchor that is gone is forgotten with a message, and the next use places a
                // new one.
                chamberAnchors.remove(uuid);
                player.sendMessage(plugin.getLanguageManager().getMessage("chamber.anchor-destroyed"));
                return;
            }
        }

        // Установка точки Рандеву
        if (!isOffCooldown(player)) return;

        Location startLoc = player.getLocation();
        ArmorStand anchor = startLoc.getWorld().spawn(startLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("ChamberAnchor", new FixedMetadataValue(plugin, true));
        });

        // The map entry is what the next use finds for the teleport.
        chamberAnchors.put(uuid, anchor);
        player.sendMessage(plugin.getLanguageManager().getMessage("chamber.anchor-placed"));
        player.playSound(startLoc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.8f);

        new BukkitRunnable() {
            @Override
            public void run() {
                // The glow ends when the anchor is used or its map entry removed, or when the round
                // leaves LIVE; then the stand and its entry go too.
                if (!anchor.isValid() || !chamberAnchors.containsKey(uuid) || arena.getGameState() != GameState.LIVE) {
                    if (anchor.isValid()) anchor.remove();
                    // The two-argument remove only deletes the entry while it still points to this
                    // anchor.
                    chamberAnchors.remove(uuid, anchor);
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
        // An invisible marker trap at the feet, checked every 2 ticks. ticks grows by 1 per run,
        // so the 600-run limit is about 1200 game ticks and particles appear every 10 runs, 20
        // game ticks. The first live enemy within 3.5 blocks sideways and 2 vertically starts the
        // slowing zone and ends the trap.
        player.sendMessage(plugin.getLanguageManager().getMessage("chamber.trademark-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_COPPER_PLACE, 1.0f, 1.2f);

        Location center = player.getLocation();
        ArmorStand trap = center.getWorld().spawn(center, ArmorStand.class, stand -> {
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
                if (!trap.isValid() || arena.getGameState() != GameState.LIVE || ticks > 600) {
                    if (trap.isValid()) trap.remove();
                    this.cancel();
                    return;
                }

                if (ticks % 10 == 0) {
                    center.getWorld().spawnParticle(Particle.DUST, center.clone().add(0, 0.1, 0), 2, 0.1, 0, 0.1, 0, new Particle.DustOptions(Color.fromRGB(255, 215, 0), 0.7f));
                }

                for (Entity entity : center.getWorld().getNearbyEntities(center, triggerRadius, 2.0, triggerRadius)) {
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

    /**
     * Slowing zone for 120 ticks, every 4 ticks: enemies within 4 blocks sideways and 2 vertically
     * get Slowness IV and Mining Fatigue III for 40 ticks.
     */
    private void triggerTrademarkZone(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        center.getWorld().playSound(center, Sound.BLOCK_GLASS_BREAK, 1.0f, 1.5f);

        double radius = 4.0;
        int duration = 120; // 6 секунд

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    this.cancel();
                    return;
                }

                center.getWorld().spawnParticle(Particle.DUST, center.clone().add(0, 0.1, 0), 12, radius/2, 0.1, radius/2, 0, new Particle.DustOptions(Color.fromRGB(200, 170, 0), 1.2f));

                for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 2.0, radius)) {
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
        // A purple-dye snowball polled each tick; explodeCloveMeddle acts at its last seen
        // position.
        player.sendMessage(plugin.getLanguageManager().getMessage("clove.meddle-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_HURT, 1.0f, 0.6f);

        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.PURPLE_DYE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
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

    private void explodeCloveMeddle(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_WITCH_CELEBRATE, 1f, 0.5f);
        center.getWorld().playSound(center, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 0.8f, 1.5f);

        Particle.DustOptions decayDust = new Particle.DustOptions(Color.fromRGB(120, 20, 160), 1.6f);
        center.getWorld().spawnParticle(Particle.DUST, center, 60, 2.0, 1.0, 2.0, 0.05, decayDust);
        center.getWorld().spawnParticle(Particle.SQUID_INK, center, 25, 1.5, 0.8, 1.5, 0.02);

        double radius = 4.0;
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
            if (entity instanceof Player target) {
                if (isEnemy(arena, caster, target) && isAlive(target)) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 100, 0, false, false));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 0, false, false));
                    target.sendMessage(plugin.getLanguageManager().getMessage("clove.meddle-hit"));
                    target.playSound(target.getLocation(), Sound.ENTITY_WITHER_HURT, 0.8f, 1.2f);
                }
            }
        }
    }
    /**
     * A 6-block ray must hit a block; the trap goes into the block in front of the hit face. The
     * invisible stand is then checked every 2 ticks for 801 runs, about 1600 game ticks, and the
     * first live enemy within 2 blocks sideways and 1.5 vertically triggers it.
     */
    private void activateCypherTrapwire(Player player, Arena arena) {
        RayTraceResult ray = player.getWorld().rayTraceBlocks(player.getEyeLocation(),
                player.getEyeLocation().getDirection(), 6.0);
        // With no block in reach nothing is placed; only the invalid message is sent.
        if (ray == null || ray.getHitBlock() == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("cypher.trapwire-invalid"));
            return;
        }

        // getRelative on the hit face puts the trap in the open block in front of the surface,
        // centred and 0.2 above its floor.
        Location trapLoc = ray.getHitBlock().getRelative(ray.getHitBlockFace()).getLocation().add(0.5, 0.2, 0.5);
        player.sendMessage(plugin.getLanguageManager().getMessage("cypher.trapwire-placed"));
        player.playSound(trapLoc, Sound.BLOCK_TRIPWIRE_ATTACH, 1.0f, 1.2f);

        // Spawn invisible armor stand proximity core
        ArmorStand trap = trapLoc.getWorld().spawn(trapLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("CypherTrapwire", new FixedMetadataValue(plugin, true));
        });

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // ticks counts runs here, not game ticks.
                if (!trap.isValid() || arena.getGameState() != GameState.LIVE || ticks > 800) {
                    if (trap.isValid()) trap.remove();
                    cancel();
                    return;
                }

                if (ticks % 10 == 0) {
                    trapLoc.getWorld().spawnParticle(Particle.CRIT, trapLoc, 2, 0.1, 0.1, 0.1, 0.01);
                }

                for (Entity entity : trapLoc.getWorld().getNearbyEntities(trapLoc, 2.0, 1.5, 2.0)) {
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, player, target) && isAlive(target)) {
                            triggerTrapwire(target, player, trapLoc);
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

    /**
     * Slowness V for 60 ticks and Glowing for 80 at once, then 4 damage credited to the caster
     * after 60 ticks if the victim is still online and not a spectator.
     */
    private void triggerTrapwire(Player victim, Player caster, Location loc) {
        loc.getWorld().playSound(loc, Sound.BLOCK_TRIPWIRE_CLICK_ON, 1.2f, 0.6f);
        victim.sendMessage(plugin.getLanguageManager().getMessage("cypher.trapwire-trapped"));
        caster.sendMessage(plugin.getLanguageManager().getMessage("cypher.trapwire-triggered"));

        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 4, false, false));
        victim.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 80, 0, false, false));

        // 3-second delay before the damage
        new BukkitRunnable() {
            @Override
            public void run() {
                if (victim.isOnline() && isAlive(victim)) {
                    victim.damage(4.0, caster); // 2 Hearts damage
                    victim.playSound(victim.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.6f, 2.0f);
                }
            }
        }.runTaskLater(plugin, 60L);
    }
    // --- CYPHER SPYCAM ---
    private final Map<UUID, ArmorStand> cypherCams = new HashMap<>();

    /**
     * The first use, if off cooldown, places an invisible camera on the surface looked at within
     * 10 blocks, or at the feet. The second use fires a flash: enemies within 15 blocks on each
     * axis who have line of sight to the camera glow for 100 ticks. The camera is then removed and
     * the cooldown stamped, whether or not anyone was found.
     */
    public void handleCypherSpycam(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();

        if (cypherCams.containsKey(uuid)) {
            ArmorStand cam = cypherCams.get(uuid);
            if (cam != null && cam.isValid()) {
                Location camLoc = cam.getLocation();
                camLoc.getWorld().playSound(camLoc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.2f, 1.6f);
                camLoc.getWorld().spawnParticle(Particle.FLASH, camLoc.clone().add(0, 1.5, 0), 1, 0, 0, 0, 0, Color.WHITE);

                boolean foundEnemy = false;
                for (Entity entity : camLoc.getWorld().getNearbyEntities(camLoc, 15, 15, 15)) {
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, player, target) && isAlive(target)) {
                            if (target.hasLineOfSight(cam)) {
                                target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0, false, false));
                                target.sendMessage(plugin.getLanguageManager().getMessage("cypher.cam-spotted"));
                                foundEnemy = true;
                            }
                        }
                    }
                }

                if (foundEnemy) {
                    player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.5f);
                    player.sendMessage(plugin.getLanguageManager().getMessage("cypher.cam-enemies-revealed"));
                } else {
                    player.sendMessage(plugin.getLanguageManager().getMessage("cypher.cam-no-targets"));
                }

                cam.remove();
                cypherCams.remove(uuid);
                abilityCooldowns.put(uuid, System.currentTimeMillis());
                return;
            } else {
                // A camera that is gone is forgotten; this use does not place a new one.
                cypherCams.remove(uuid);
                player.sendMessage(plugin.getLanguageManager().getMessage("cypher.cam-destroyed"));
                return;
            }
        }

        if (!isOffCooldown(player)) return;

        RayTraceResult ray = player.getWorld().rayTraceBlocks(player.getEyeLocation(),
                player.getEyeLocation().getDirection(), 10.0);
        // Placement goes to the block in front of the hit face; with nothing hit within 10 blocks
        // the camera drops at the player's feet.
        Location spawnLoc = (ray != null && ray.getHitBlock() != null) ?
                ray.getHitBlock().getRelative(ray.getHitBlockFace()).getLocation().add(0.5, 0.2, 0.5) :
                player.getLocation();

        ArmorStand cam = spawnLoc.getWorld().spawn(spawnLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("CypherSpycam", new FixedMetadataValue(plugin, true));
        });

        cypherCams.put(uuid, cam);
        player.sendMessage(plugin.getLanguageManager().getMessage("cypher.cam-placed"));
        player.playSound(spawnLoc, Sound.BLOCK_COPPER_STEP, 1f, 1.5f);

        new BukkitRunnable() {
            @Override
            public void run() {
                // This particle loop has no time limit. It stops when the camera is invalid, its
                // map entry has been cleared or the round is over (a camera may be placed in the buy
                // phase); then the camera and its entry go too.
                if (!cam.isValid() || !cypherCams.containsKey(uuid) || (arena.getGameState() != GameState.LIVE && arena.getGameState() != GameState.BUY_PHASE)) {
                    if (cam.isValid()) cam.remove();
                    cypherCams.remove(uuid, cam);
                    cancel();
                    return;
                }
                Location eye = cam.getLocation().add(0, 0.5, 0);
                Particle.DustOptions cyanDust = new Particle.DustOptions(Color.fromRGB(0, 220, 255), 0.8f);
                eye.getWorld().spawnParticle(Particle.DUST, eye, 2, 0.05, 0.05, 0.05, 0, cyanDust);
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }
    /**
     * A light-blue-glass snowball polled each tick; the mesh is built at its last seen position.
     */
    private void activateDeadlockBarrier(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("deadlock.barrier-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 0.8f);

        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.LIGHT_BLUE_STAINED_GLASS));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 60) {
                    deployDeadlockBarrierMesh(lastLoc, arena);
                    if (orb.isValid()) orb.remove();
                    cancel();
                    return;
                }
                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.INSTANT_EFFECT, lastLoc, 3, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Builds an X of two diagonal glass walls, 7 blocks long and 3 high, through the centre,
     * filling only air or light blocks, and restores them after 200 ticks.
     */
    private void deployDeadlockBarrierMesh(Location center, Arena arena) {
        center.getWorld().playSound(center, Sound.BLOCK_GLASS_PLACE, 1.2f, 0.5f);
        center.getWorld().playSound(center, Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.8f);

        List<Block> barrierBlocks = new ArrayList<>();
        Map<Block, Material> originalBlocks = new HashMap<>();

        int armLength = 3;
        int height = 3;

        // Build two 1-block thick diagonal walls crossing at the center
        for (int h = 0; h < height; h++) {
            for (int i = -armLength; i <= armLength; i++) {
                // b1 runs along +x+z and b2 along +x−z; at i = 0 both are the centre block.
                Block b1 = center.clone().add(i, h, i).getBlock();
                Block b2 = center.clone().add(i, h, -i).getBlock();

                // Only replace air or light blocks
                for (Block b : List.of(b1, b2)) {
                    // When b1 and b2 are the same block, the second pass already sees glass and
                    // skips it, so the centre is recorded once: at most 13 blocks per layer, 39 in
                    // all.
                    if (b.getType() == Material.AIR || b.getType() == Material.LIGHT) {
                        originalBlocks.put(b, b.getType());
                        b.setType(Material.LIGHT_BLUE_STAINED_GLASS);
                        barrierBlocks.add(b);
                    }
                }
            }
        }

        // Self-destruct countdown 10 seconds (200 ticks)
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Block b : barrierBlocks) {
                    if (b.getType() == Material.LIGHT_BLUE_STAINED_GLASS) {
                        b.setType(originalBlocks.getOrDefault(b, Material.AIR));
                        b.getWorld().spawnParticle(Particle.BLOCK, b.getLocation().add(0.5, 0.5, 0.5), 8, 0.2, 0.2, 0.2,
                                Material.LIGHT_BLUE_STAINED_GLASS.createBlockData());
                    }
                }
                if (!barrierBlocks.isEmpty()) {
                    barrierBlocks.get(0).getWorld().playSound(barrierBlocks.get(0).getLocation(),
                            Sound.BLOCK_GLASS_BREAK, 1f, 1f);
                }
            }
        }.runTaskLater(plugin, 200L);
    }
    /**
     * An invisible marker at the feet, checked every 2 ticks for 801 runs, about 1600 game ticks.
     * It fires on the first live enemy within 4.5 blocks sideways and 2.5 vertically who is
     * sprinting or off the ground; enemies walking on the ground do not trigger it.
     */
    private void activateDeadlockSensor(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("deadlock.sensor-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_PLACE, 1f, 1.2f);

        Location center = player.getLocation();
        ArmorStand sensor = center.getWorld().spawn(center, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("DeadlockSensor", new FixedMetadataValue(plugin, true));
        });

        double scanRadius = 4.5;
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (!sensor.isValid() || arena.getGameState() != GameState.LIVE || ticks > 800) {
                    if (sensor.isValid()) sensor.remove();
                    cancel();
                    return;
                }

                if (ticks % 10 == 0) {
                    center.getWorld().spawnParticle(Particle.SCULK_SOUL, center.clone().add(0, 0.2, 0), 2, 0.1, 0, 0.1, 0.01);
                }

                // Detect enemies sprinting or jumping
                for (Entity entity : center.getWorld().getNearbyEntities(center, scanRadius, 2.5, scanRadius)) {
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, player, target) && isAlive(target)) {
                            if (target.isSprinting() || !target.isOnGround()) {
                                triggerSonicSensor(center, player, arena);
                                sensor.remove();
                                cancel();
                                return;
                            }
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Enemies within 5 blocks sideways and 3 vertically get Slowness IV for 70 ticks, Nausea for
     * 90 and Blindness for 50.
     */
    private void triggerSonicSensor(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_WARDEN_SONIC_BOOM, 1f, 1.2f);
        center.getWorld().spawnParticle(Particle.SONIC_BOOM, center.clone().add(0, 1, 0), 1);

        double radius = 5.0;
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3, radius)) {
            if (entity instanceof Player target) {
                if (isEnemy(arena, caster, target) && isAlive(target)) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 70, 3, false, false)); // Slowness IV
                    target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 90, 0, false, false)); // Confusion
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 50, 0, false, false)); // Concussed
                    target.sendMessage(plugin.getLanguageManager().getMessage("deadlock.sensor-concussed"));
                    target.playSound(target.getLocation(), Sound.ENTITY_WARDEN_AMBIENT, 1f, 1f);
                }
            }
        }
    }
    /**
     * An ender-pearl snowball polled each tick; the hold zone starts at its last seen position.
     */
    private void activateFadeSeize(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("fade.seize-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_WITCH_THROW, 1f, 0.6f);

        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.ENDER_PEARL));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 60) {
                    deployFadeSeizeZone(lastLoc, player, arena);
                    if (orb.isValid()) orb.remove();
                    cancel();
                    return;
                }
                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.SQUID_INK, lastLoc, 4, 0.05, 0.05, 0.05, 0.01);
                lastLoc.getWorld().spawnParticle(Particle.SCULK_SOUL, lastLoc, 2, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Hold zone for 80 ticks, every 2 ticks: enemies within 4.5 blocks sideways and 3 vertically
     * are dragged toward the centre, get Slowness V for 30 ticks and Darkness for 40, and take 1.5
     * damage every 10 ticks.
     */
    private void deployFadeSeizeZone(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_WARDEN_HEARTBEAT, 1.2f, 0.8f);
        center.getWorld().playSound(center, Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.8f, 1.5f);

        double radius = 4.5;
        int duration = 80; // 4 seconds

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                // Ink ring border & inner mist
                for (double a = 0; a < 360; a += 30) {
                    double rad = Math.toRadians(a);
                    double px = center.getX() + radius * Math.cos(rad);
                    double pz = center.getZ() + radius * Math.sin(rad);
                    Location edge = new Location(center.getWorld(), px, center.getY() + 0.1, pz);
                    edge.getWorld().spawnParticle(Particle.SQUID_INK, edge, 2, 0, 0, 0, 0.01);
                }
                center.getWorld().spawnParticle(Particle.SCULK_SOUL, center.clone().add(0, 0.5, 0), 10, radius / 2, 0.5, radius / 2, 0.02);

                for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3, radius)) {
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, caster, target) && isAlive(target)) {
                            // Pull players toward the Seize center
                            Vector pull = center.toVector().subtract(target.getLocation().toVector());
                            // Players within 0.8 blocks are not dragged, so nobody is pushed back
                            // and forth across the centre or handed a zero-length vector.
                            if (pull.length() > 0.8) {
                                target.setVelocity(pull.normalize().multiply(0.25).setY(0.05));
                            }

                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 4, false, false));
                            target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 40, 0, false, false)); // Disorientation
                            if (ticks % 10 == 0) {
                                target.damage(1.5, caster);
                                target.sendMessage(plugin.getLanguageManager().getMessage("fade.seize-hit"));
                            }
                        }
                    }
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
    /**
     * A point starts at the eyes, moves 0.7 blocks per tick and bends toward the nearest enemy
     * within 8 blocks. It bites the first enemy within 1.8 blocks on each axis and ends, or fades
     * after 61 ticks, inside a solid block, or when the round leaves LIVE.
     */
    private void activateFadeProwler(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("fade.prowler-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_WARDEN_AGITATED, 1f, 1.4f);

        // dir is changed in place by the steering below, so turns build up across ticks.
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        Location current = player.getEyeLocation();

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks > 60 || current.getBlock().getType().isSolid() || arena.getGameState() != GameState.LIVE) {
                    // Prowler fades out after timeout, hitting a wall or the round ending
                    current.getWorld().playSound(current, Sound.ENTITY_WARDEN_DEATH, 0.8f, 1.5f);
                    cancel();
                    return;
                }

                // Seek: find closest enemy to home in on
                Player targetPlayer = null;
                // Starting at 8 makes 8 blocks the exclusive limit inside the search box.
                double closestDist = 8.0;
                for (Entity entity : current.getWorld().getNearbyEntities(current, 8.0, 4.0, 8.0)) {
                    if (entity instanceof Player enemy) {
                        if (isEnemy(arena, player, enemy) && isAlive(enemy)) {
                            double dist = enemy.getLocation().distance(current);
                            if (dist < closestDist) {
                                closestDist = dist;
                                targetPlayer = enemy;
                            }
                        }
                    }
                }

                if (targetPlayer != null) {
                    Vector toTarget = targetPlayer.getEyeLocation().toVector().subtract(current.toVector()).normalize();
                    // Example: heading (1, 0, 0) with an enemy straight along +z gives (1, 0, 0.3)
                    // before normalizing, a turn of about 17 degrees per tick. The target's eye
                    // height also tilts the path up or down.
                    dir.add(toTarget.multiply(0.3)).normalize();
                }

                current.add(dir.clone().multiply(0.7));
                current.getWorld().spawnParticle(Particle.SQUID_INK, current, 12, 0.2, 0.3, 0.2, 0.02);
                current.getWorld().spawnParticle(Particle.SCULK_SOUL, current, 3, 0.1, 0.2, 0.1, 0.01);

                // Impact with an enemy
                for (Entity entity : current.getWorld().getNearbyEntities(current, 1.8, 1.8, 1.8)) {
                    // The bite gives Blindness II for 70 ticks and Darkness for 80; only the first
                    // enemy found is bitten.
                    if (entity instanceof Player victim) {
                        if (isEnemy(arena, player, victim) && isAlive(victim)) {
                            victim.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 70, 1, false, false));
                            victim.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 80, 0, false, false));
                            victim.playSound(victim.getLocation(), Sound.ENTITY_WARDEN_ATTACK_IMPACT, 1f, 0.8f);
                            victim.sendMessage(plugin.getLanguageManager().getMessage("fade.prowler-bitten"));

                            // Notify the caster of the hit
                            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.5f);
                            cancel();
                            return;
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
    /**
     * A slime-ball snowball polled each tick; the pit is laid at its last seen position.
     */
    private void activateGekkoMoshPit(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("gekko.moshpit-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_SLIME_ATTACK, 1f, 1.2f);

        Snowball pit = player.launchProjectile(Snowball.class);
        pit.setItem(new ItemStack(Material.SLIME_BALL));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = pit.getLocation();

            @Override
            public void run() {
                if (pit.isDead() || !pit.isValid() || pit.isOnGround() || ticks > 60) {
                    deployGekkoMoshPitZone(lastLoc, player, arena);
                    if (pit.isValid()) pit.remove();
                    cancel();
                    return;
                }
                lastLoc = pit.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.ITEM_SLIME, lastLoc, 4, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ==========================================
    // --- GEKKO: MOSH PIT ---
    // ==========================================

    private void deployGekkoMoshPitZone(Location center, Player caster, Arena arena) {
        // The pit only warns and then detonates; leaving LIVE detonates it early.
        center.getWorld().playSound(center, Sound.ENTITY_SLIME_SQUISH, 1.2f, 0.6f);

        double radius = 4.0;

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // ticks counts game ticks, so 20 warning runs pass and the 21st, 40 ticks after
                // landing, detonates.
                if (ticks >= 40 || arena.getGameState() != GameState.LIVE) {
                    detonateMoshPit(center, caster, arena, radius);
                    cancel();
                    return;
                }

                // Sliznatá zóna
                center.getWorld().spawnParticle(Particle.ITEM_SLIME, center.clone().add(0, 0.1, 0), 20, radius / 2.0, 0.1, radius / 2.0, 0.02);
                center.getWorld().spawnParticle(Particle.SNEEZE, center.clone().add(0, 0.1, 0), 5, radius / 2.0, 0.1, radius / 2.0, 0.01);

                if (ticks % 10 == 0) {
                    center.getWorld().playSound(center, Sound.ENTITY_SLIME_JUMP, 0.6f, 1.4f);
                }

                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * One blast of 12 damage credited to the caster to enemies within 4 blocks sideways and 3
     * vertically.
     */
    private void detonateMoshPit(Location center, Player caster, Arena arena, double radius) {
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.4f);
        center.getWorld().playSound(center, Sound.ENTITY_SLIME_DEATH, 1.5f, 0.5f);
        center.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, center, 1);
        center.getWorld().spawnParticle(Particle.ITEM_SLIME, center, 100, radius / 2.0, 0.5, radius / 2.0, 0.2);

        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
            if (entity instanceof Player target) {
                if (isEnemy(arena, caster, target) && isAlive(target)) {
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
        // A point moves 0.6 blocks per tick along the flattened look direction from the eyes for
        // up to 51 steps. The first live enemy within 2 blocks on each axis gets Slowness IV for
        // 60 ticks and Nausea for 80, and the run ends.
        player.sendMessage(plugin.getLanguageManager().getMessage("gekko.wingman-released"));
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_ITEM_GIVEN, 1.0f, 1.5f);

        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize().multiply(0.6);
        Location current = player.getEyeLocation();

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks > 50 || current.getBlock().getType().isSolid() || arena.getGameState() != GameState.LIVE) {
                    current.getWorld().playSound(current, Sound.ENTITY_ALLAY_HURT, 0.8f, 1.2f);
                    cancel();
                    return;
                }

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
                            target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 80, 0, false, false));
                            target.sendMessage(plugin.getLanguageManager().getMessage("gekko.wingman-concussed"));

                            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.6f);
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
        // 12 points one block apart on the flattened facing, starting 1.5 blocks ahead, form a
        // fixed water wall for 120 ticks.
        player.sendMessage(plugin.getLanguageManager().getMessage("harbor.hightide-cast"));
        player.playSound(player.getLocation(), Sound.ITEM_BUCKET_EMPTY, 1.0f, 0.6f);

        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        Location start = player.getLocation().add(dir.clone().multiply(1.5));

        List<Location> wallPoints = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            wallPoints.add(start.clone().add(dir.clone().multiply(i)));
        }

        Particle.DustOptions cyanWaterDust = new Particle.DustOptions(Color.fromRGB(0, 180, 220), 1.6f);

        new BukkitRunnable() {
            int ticks = 0;
            final int maxDuration = 120;

            @Override
            public void run() {
                if (ticks >= maxDuration || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                for (Location loc : wallPoints) {
                    for (double y = 0.2; y <= 2.8; y += 0.8) {
                        Location pLoc = loc.clone().add(0, y, 0);
                        pLoc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, pLoc, 1, 0.2, 0.3, 0.2, 0.005);
                        pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.2, 0.3, 0.2, 0.01, cyanWaterDust);
                        pLoc.getWorld().spawnParticle(Particle.FALLING_WATER, pLoc, 2, 0.2, 0.3, 0.2, 0.01);
                    }

                    // Slow nepřátel v bloku blokování výhledu
                    if (ticks % 10 == 0) {
                        // Every 10 ticks each point gives enemies within 1.2 blocks sideways and 3
                        // vertically Slowness II for 40 ticks; an enemy between two points can be
                        // caught by both boxes.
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
        // A heart-of-the-sea snowball polled each tick; the dome is drawn at its last seen
        // position.
        player.sendMessage(plugin.getLanguageManager().getMessage("harbor.cove-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 0.8f);

        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.HEART_OF_THE_SEA));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 60) {
                    deployHarborCoveDome(lastLoc, arena);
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

    /**
     * Dome of radius 3.2 drawn every 2 ticks for 160 ticks. Only particles and sounds; no player
     * or entity is touched.
     */
    private void deployHarborCoveDome(Location center, Arena arena) {
        center.getWorld().playSound(center, Sound.ITEM_BUCKET_EMPTY_FISH, 1.2f, 0.8f);
        center.getWorld().playSound(center, Sound.BLOCK_WATER_AMBIENT, 1.0f, 1.0f);

        double radius = 3.2;
        int duration = 160;
        Particle.DustOptions cyanWaterDust = new Particle.DustOptions(Color.fromRGB(0, 180, 220), 1.8f);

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
                smokeLoc.getWorld().spawnParticle(Particle.DUST, smokeLoc, 20, 1.8, 1.2, 1.8, 0.01, cyanWaterDust);
                smokeLoc.getWorld().spawnParticle(Particle.FALLING_WATER, smokeLoc, 20, 1.5, 1.0, 1.5, 0.02);

                for (double u = 0; u <= Math.PI / 2.0; u += Math.PI / 6.0) {
                    // The ring at elevation u has horizontal radius 3.2·cos u and height 3.2·sin
                    // u, so rings narrow toward the top like a half sphere; each ring has 8
                    // points.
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
                if (ticks >= 150 || !player.isOnline() || !isAlive(player)) {
                    cancel();
                    return;
                }

                Location loc = player.getLocation().add(0, 1.0, 0);
                loc.getWorld().spawnParticle(Particle.DUST, loc, 6, 0.4, 0.6, 0.4, 0.02, purpleDust);
                loc.getWorld().spawnParticle(Particle.PORTAL, loc, 3, 0.3, 0.5, 0.3, 0.05);
                ticks += 5;
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    // ==========================================
    // --- ISO: CONTINGENCY ---
    // ==========================================

    private void activateIsoContingency(Player player, Arena arena) {
        // A particle wall about 4 blocks wide and 2.4 high starts 1.5 blocks ahead and moves 0.8
        // blocks per tick along the flattened facing for 22 steps. Each tick it removes
        // projectiles in its box that the caster did not shoot, and pushes, damages and slows
        // enemies in the same box.
        player.sendMessage(plugin.getLanguageManager().getMessage("iso.contingency-cast"));
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.2f, 0.8f);
        player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_DIAMOND, 1.0f, 1.5f);

        final Vector direction = player.getLocation().getDirection().setY(0).normalize();
        final Vector sideVec = new Vector(-direction.getZ(), 0, direction.getX()).normalize();
        final Location startLoc = player.getLocation().add(direction.clone().multiply(1.5));

        Particle.DustOptions purpleWallDust = new Particle.DustOptions(Color.fromRGB(180, 40, 255), 1.6f);

        new BukkitRunnable() {
            int distance = 0;
            final int maxDistance = 22;
            Location currentCenter = startLoc.clone();

            @Override
            public void run() {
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

                // w from -2 to 2 in steps of 0.5 and h from 0 to 2.4 in steps of 0.6 give a grid
                // of 9 by 5 points.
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
                        // Only the caster's own projectiles pass; projectiles from teammates or
                        // with no shooter are removed too.
                        if (proj.getShooter() == null || !proj.getShooter().equals(player)) {
                            proj.getWorld().spawnParticle(Particle.CRIT, proj.getLocation(), 10, 0.1, 0.1, 0.1, 0.1);
                            proj.getWorld().playSound(proj.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_HIT, 0.8f, 1.8f);
                            proj.remove();
                        }
                    }
                }

                // Lehká rána a odhození nepřátel
                for (Entity entity : currentCenter.getWorld().getNearbyEntities(currentCenter, 2.5, 2.0, 2.5)) {
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, player, target) && isAlive(target)) {
                            // Enemies are pushed along the wall's direction and take 2 damage and
                            // Slowness II for 30 ticks on every tick they stay inside the box.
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
        // A white-concrete snowball polled each tick with a 50-tick limit; spawnJettCloud draws
        // the cloud at its last seen position.
        player.sendMessage(plugin.getLanguageManager().getMessage("jett.cloudburst-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.2f);

        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.WHITE_CONCRETE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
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

    /**
     * Smoke cloud for 140 ticks, drawn every 2 ticks. Only visual.
     */
    private void spawnJettCloud(Location loc) {
        loc.getWorld().playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 1.2f);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= 140) {
                    cancel();
                    return;
                }
                loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc.clone().add(0, 1.0, 0), 35, 1.8, 1.2, 1.8, 0.005);
                loc.getWorld().spawnParticle(Particle.CLOUD, loc.clone().add(0, 1.0, 0), 15, 1.5, 1.0, 1.5, 0.02);
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ==========================================
    // --- JETT: UPDRAFT ---
    // ==========================================

    private void activateJettUpdraft(Player player) {
        // Replaces only the vertical velocity with 1.25 and keeps the current horizontal motion.
        player.sendMessage(plugin.getLanguageManager().getMessage("jett.updraft-used"));
        player.playSound(player.getLocation(), Sound.ENTITY_BAT_TAKEOFF, 1.2f, 0.8f);
        player.playSound(player.getLocation(), Sound.ITEM_ELYTRA_FLYING, 1.0f, 1.5f);

        Vector currentVel = player.getVelocity();
        player.setVelocity(new Vector(currentVel.getX(), 1.25, currentVel.getZ()));

        Location loc = player.getLocation();
        loc.getWorld().spawnParticle(Particle.CLOUD, loc, 30, 0.4, 0.1, 0.4, 0.1);
        loc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, loc.clone().add(0, 0.2, 0), 3, 0.2, 0.1, 0.2, 0.0);
    }

    // ==========================================
    // --- KAYO: FLASH/DRIVE ---
    // ==========================================

    private void activateKayoFlash(Player player, Arena arena) {
        // A glowstone-dust snowball that bursts when it dies, lands or passes 25 ticks of flight.
        player.sendMessage(plugin.getLanguageManager().getMessage("kayo.flash-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 0.8f);

        Snowball flash = player.launchProjectile(Snowball.class);
        flash.setItem(new ItemStack(Material.GLOWSTONE_DUST));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = flash.getLocation();

            @Override
            public void run() {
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

    /**
     * Enemies within 14 blocks on each axis are blinded when they can see the caster or stand
     * within 4 blocks of the burst: Blindness II for 60 ticks and Darkness for 70.
     */
    private void detonateKayoFlash(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 1.5f);
        center.getWorld().spawnParticle(Particle.FLASH, center, 4, 0.3, 0.3, 0.3, 0.0, Color.WHITE);

        double radius = 14.0;

        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof Player target) {
                if (isEnemy(arena, caster, target) && isAlive(target)) {
                    // The line-of-sight test is against the caster, not the burst point.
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
        // The arrow is polled each tick; 20 ticks after it stops, the pulse silences enemies
        // around its last seen position.
        player.sendMessage(plugin.getLanguageManager().getMessage("kayo.zeropoint-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1.0f, 0.6f);

        Arrow knife = player.launchProjectile(Arrow.class);
        knife.setCustomName("KAYO_ZEROPOINT");

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = knife.getLocation();

            @Override
            public void run() {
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

    /**
     * After 20 ticks, enemies within 8 blocks sideways and 5 vertically are silenced for 8 seconds
     * through UltimateListener.silencedUntil; the caster is told only if at least one was hit.
     */
    private void deployZeroPointPulse(final Location center, final Player caster, final Arena arena) {
        center.getWorld().playSound(center, Sound.BLOCK_ANVIL_LAND, 0.8f, 1.8f);
        new BukkitRunnable() {
            @Override
            public void run() {
                center.getWorld().playSound(center, Sound.BLOCK_BEACON_DEACTIVATE, 1.5f, 0.7f);
                center.getWorld().spawnParticle(Particle.EXPLOSION, center, 2, 0.3, 0.3, 0.3, 0.0);
                center.getWorld().spawnParticle(Particle.ENCHANTED_HIT, center, 80, 3.0, 2.0, 3.0, 0.1);

                double suppressRadius = 8.0;
                boolean suppressedAny = false;
                for (Entity e : center.getWorld().getNearbyEntities(center, suppressRadius, 5.0, suppressRadius)) {
                    if (e instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                        // The entry holds an absolute end time in milliseconds, so a new silence
                        // replaces an older one instead of extending it.
                        UltimateListener.silencedUntil.put(target.getUniqueId(),
                                System.currentTimeMillis() + 8000L); // 8 seconds silence
                        target.sendMessage(plugin.getLanguageManager().getMessage("kayo.skills-disabled"));
                        target.playSound(target.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1.0f, 0.5f);
                        target.getWorld().spawnParticle(Particle.ENCHANTED_HIT, target.getLocation().add(0, 1, 0), 25, 0.3, 0.5, 0.3, 0.02);
                        suppressedAny = true;
                    }
                }
                if (suppressedAny) {
                    caster.sendMessage(plugin.getLanguageManager().getMessage("kayo.zeropoint-suppressed"));
                    caster.playSound(caster.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
                }
            }
        }.runTaskLater(plugin, 20L);
    }

    /* -------------------------- KILLJOY -------------------------- */

    private void activateKilljoyAlarmbot(Player player, Arena arena) {
        // An invisible marker at the feet, checked every 2 ticks. ticks grows by 1 per run, so 600
        // runs is about 60 seconds and the ping every 10 runs is once a second. The first live
        // enemy within 5 blocks sideways and 2 vertically sets it off.
        player.sendMessage(plugin.getLanguageManager().getMessage("killjoy.alarmbot-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_COPPER_PLACE, 1.0f, 1.4f);
        
        Location center = player.getLocation();
        ArmorStand bot = center.getWorld().spawn(center, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("KilljoyAlarmbot", new FixedMetadataValue(plugin, true));
        });

        double scanRadius = 5.0;
        
        new BukkitRunnable() {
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

    /**
     * 4 damage, Slowness III and Mining Fatigue II for 100 ticks to enemies within 4 blocks
     * sideways and 2.5 vertically; the caster gets the spotted message after the blast.
     */
    private void detonateAlarmbot(Location loc, Player caster, Player victim, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.8f);
        loc.getWorld().playSound(loc, Sound.BLOCK_NOTE_BLOCK_PLING, 1.2f, 2.0f);
        loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 3, 0.2, 0.2, 0.2, 0.0);
        loc.getWorld().spawnParticle(Particle.DUST, loc, 30, 1.2, 0.5, 1.2, 0.0, new Particle.DustOptions(Color.fromRGB(255, 140, 0), 1.2f));
        
        double radius = 4.0;
        for (Entity e : loc.getWorld().getNearbyEntities(loc, radius, 2.5, radius)) {
            if (e instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                target.damage(4.0, caster);
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 100, 1, false, false));
                target.sendMessage(plugin.getLanguageManager().getMessage("killjoy.alarmbot-triggered"));
            }
        }
        caster.sendMessage(plugin.getLanguageManager().getMessage("killjoy.alarmbot-spotted"));
    }

    /**
     * An invisible marker at the feet for 400 ticks, run every 2 ticks with ticks counted in game
     * ticks. Every 30 ticks it picks the nearest enemy within 12 blocks who has line of sight to
     * the turret and fires a burst.
     */
    private void activateKilljoyTurret(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("killjoy.turret-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 0.8f, 1.6f);
        
        Location turretLoc = player.getLocation();
        ArmorStand turret = turretLoc.getWorld().spawn(turretLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("KilljoyTurret", new FixedMetadataValue(plugin, true));
        });

        double scanRadius = 12.0;
        
        new BukkitRunnable() {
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
                    double closestDist = scanRadius;
                    for (Entity e : turretLoc.getWorld().getNearbyEntities(turretLoc, scanRadius, 5.0, scanRadius)) {
                        if (e instanceof Player enemy && isEnemy(arena, player, enemy) && isAlive(enemy)) {
                            // Line of sight is tested from the enemy to the turret stand.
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

    /**
     * Three hits of 1.5 damage at 0, 2 and 4 ticks. The aim is fixed when the burst starts and
     * only places the muzzle particles; the damage goes to the target wherever it has moved.
     */
    private void fireTurretBurst(Location start, Player target, Player owner) {
        Vector dir = target.getEyeLocation().toVector().subtract(start.toVector()).normalize();
        start.getWorld().playSound(start, Sound.BLOCK_DISPENSER_LAUNCH, 1.0f, 1.8f);

        // Fire 3 quick rounds with staggered delays
        for (int i = 0; i < 3; i++) {
            final int delay = i * 2;
            new BukkitRunnable() {
                @Override
                public void run() {
                    // A target who left or became a spectator between shots takes no further hits.
                    if (!target.isOnline() || !isAlive(target)) return;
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
        // A wave moves 1 block per tick along the flattened facing from the eyes for 13 steps.
        // Each step damages (5), pushes and slows enemies within 2.2 blocks sideways and 2
        // vertically, so an enemy pushed ahead of the wave can be hit on several steps.
        player.sendMessage(plugin.getLanguageManager().getMessage("miks.mpulse-cast"));
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_RESONATE, 1.5f, 1.2f);
        player.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.6f);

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
                    // The push follows the wave's direction at 0.8 with a fixed 0.2 lift.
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
        // The arena is looked up here because this method is not given one; if it is null,
        // isInMatch fails and nobody is buffed.
        Arena arena = arenaManager.getArenaByPlayer(player);

        // Ring particle effect
        Particle.DustOptions cyanDust = new Particle.DustOptions(Color.fromRGB(0, 210, 255), 1.2f);
        // 24 ring points, one every 15 degrees.
        for (double a = 0; a < 360; a += 15) {
            double rad = Math.toRadians(a);
            double px = loc.getX() + radius * Math.cos(rad);
            double pz = loc.getZ() + radius * Math.sin(rad);
            Location edge = new Location(loc.getWorld(), px, loc.getY() + 0.2, pz);
            edge.getWorld().spawnParticle(Particle.NOTE, edge, 1, 0.0, 0.0, 0.0, a / 360.0);
            edge.getWorld().spawnParticle(Particle.DUST, edge, 2, 0.1, 0.1, 0.1, 0.0, cyanDust);
        }

        for (Entity e : loc.getWorld().getNearbyEntities(loc, radius, 3.0, radius)) {
            if (e instanceof Player mate && isInMatch(arena, mate) && isAlive(mate) && !isEnemy(arena, player, mate)) {
                mate.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 120, 0, false, false, true));
                mate.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 120, 0, false, false, true));
                mate.sendMessage(plugin.getLanguageManager().getMessage("miks.harmonize-buff"));
                mate.playSound(mate.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8f, 1.8f);
            }
        }
    }

    /* -------------------------- NEON -------------------------- */

    private void activateNeonFastLine(Player player, Arena arena) {
        // Two walls of 12 points each, 1.8 blocks to either side of the caster along the flattened
        // facing, stand for 120 ticks. Every 10 ticks enemies within 1.2 blocks sideways and 3
        // vertically of any point take 2 damage and Slowness II for 40 ticks.
        player.sendMessage(plugin.getLanguageManager().getMessage("neon.fastline-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.8f, 1.8f);

        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        // Create a perpendicular (side-step) vector
        Vector sideVec = new Vector(-dir.getZ(), 0, dir.getX()).normalize().multiply(1.8);
        Location startLeft = player.getLocation().add(sideVec);
        // subtract moves the right wall the same 1.8 blocks to the other side.
        Location startRight = player.getLocation().subtract(sideVec);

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
                if (ticks >= maxDuration || arena.getGameState() != GameState.LIVE) {
                    cancel(); return;
                }

                // Draw the walls
                for (int i = 0; i < leftWall.size(); i++) {
                    Location lLoc = leftWall.get(i);
                    Location rLoc = rightWall.get(i);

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
                        // An enemy between two neighbouring points can be inside both boxes and is
                        // hit once per box.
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

    /**
     * A yellow-dye snowball that stops after 50 ticks; explodeRelayBolt acts at its last seen
     * position.
     */
    private void activateNeonRelayBolt(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("neon.relaybolt-thrown"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.4f);

        Snowball bolt = player.launchProjectile(Snowball.class);
        bolt.setItem(new ItemStack(Material.YELLOW_DYE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = bolt.getLocation();

            @Override
            public void run() {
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

    /**
     * 4 damage, Slowness IV for 70 ticks and Nausea for 90 to enemies within 4.5 blocks sideways
     * and 3 vertically.
     */
    private void explodeRelayBolt(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 1.8f);
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.6f);
        center.getWorld().spawnParticle(Particle.EXPLOSION, center, 3, 0.3, 0.3, 0.3, 0.0);
        center.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, center, 60, 2.0, 1.5, 2.0, 0.1);

        double radius = 4.5;
        for (Entity e : center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
            if (e instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                target.damage(4.0, caster);
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 70, 3, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 90, 0, false, false));
                target.sendMessage(plugin.getLanguageManager().getMessage("neon.relaybolt-hit"));
                target.playSound(target.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.8f, 1.5f);
            }
        }
    }

    /* -------------------------- OMEN -------------------------- */

    private void activateOmenShroudedStep(Player player) {
        // Picks the destination at cast time, leaves ink at the start and teleports 16 ticks later
        // if the player is still online and not a spectator.
        RayTraceResult ray = player.getWorld().rayTraceBlocks(player.getEyeLocation(),
                player.getEyeLocation().getDirection(), 12.0);
        Location tpLoc;
        if (ray != null && ray.getHitBlock() != null) {
            // The destination is the open block in front of the hit face within 12 blocks.
            tpLoc = ray.getHitBlock().getRelative(ray.getHitBlockFace()).getLocation().add(0.5, 0.1, 0.5);
        } else {
            // With no hit it is 10 blocks ahead of the eyes, which may be in mid-air.
            tpLoc = player.getEyeLocation().add(player.getEyeLocation().getDirection().multiply(10));
        }
        // Yaw and pitch are copied so the teleport does not change where the player looks.
        tpLoc.setYaw(player.getLocation().getYaw());
        tpLoc.setPitch(player.getLocation().getPitch());

        player.sendMessage(plugin.getLanguageManager().getMessage("omen.shroudedstep-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_VEX_CHARGE, 1.0f, 0.5f);
        player.getWorld().spawnParticle(Particle.SQUID_INK, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.05);

        // Teleport with a delay so the ink dissolves out of the origin first
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.isOnline() && isAlive(player)) {
                    player.teleport(tpLoc);
                    player.playSound(tpLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.6f);
                    player.getWorld().spawnParticle(Particle.SQUID_INK, tpLoc.clone().add(0, 1, 0), 25, 0.3, 0.5, 0.3, 0.05);
                }
            }
        }.runTaskLater(plugin, 16L); // 0.8 seconds
    }

    /**
     * A black-concrete snowball with a 60-tick limit; smoke is drawn at its last seen position.
     */
    private void activateOmenDarkCover(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("omen.darkcover-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 0.6f);

        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.BLACK_CONCRETE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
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

    /**
     * Smoke for 240 ticks, drawn every 2 ticks. Only visual.
     */
    private void spawnOmenDarkCoverSmoke(Location loc) {
        loc.getWorld().playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 0.5f);
        Particle.DustOptions darkDust = new Particle.DustOptions(Color.fromRGB(40, 20, 60), 1.6f); // extremely dark purple

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (ticks >= 240) {
                    cancel(); return;
                }
                loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc.clone().add(0, 1.2, 0), 40, 2.0, 1.5, 2.0, 0.005); // thick wispy smoke
                loc.getWorld().spawnParticle(Particle.SQUID_INK, loc.clone().add(0, 1.2, 0), 20, 1.8, 1.2, 1.8, 0.01);
                loc.getWorld().spawnParticle(Particle.DUST, loc.clone().add(0, 1.2, 0), 15, 1.8, 1.2, 1.8, 0.01, darkDust);
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // ═══════════════════════════════════════════════════════════════
    // PHOENIX
    // ═══════════════════════════════════════════════════════════════

    /**
     * Hot Hands (Q): Throws a fire projectile that bursts on impact,
     * leaving a molotov field that heals Phoenix and burns enemies.
     */
    private void activatePhoenixHotHands(Player player, Arena arena) {
        // A fire-charge snowball polled each tick with a 50-tick limit; spawnPhoenixMolly starts
        // at its last seen position.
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
                if (fire.isDead() || !fire.isValid() || fire.isOnGround() || ticks > 50) {
                    // Impact — spawn the molly field
                    spawnPhoenixMolly(lastLoc, player, arena);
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

    /**
     * Fire zone for 120 ticks. Every 10 ticks the caster inside is healed by 1 up to the
     * max-health attribute, and enemies inside take 2.5 damage and burn for 30 ticks; teammates
     * are neither healed nor hurt.
     */
    private void spawnPhoenixMolly(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ITEM_FLINTANDSTEEL_USE, 1.2f, 1f);
        center.getWorld().playSound(center, Sound.BLOCK_FIRE_AMBIENT, 1f, 1.2f);
        double radius = 3.5;
        int duration = 120; // 6 seconds in ticks

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                // Particle cloud
                center.getWorld().spawnParticle(Particle.FLAME, center.clone().add(0, 0.2, 0),
                        25, radius / 2, 0.2, radius / 2, 0.02);
                center.getWorld().spawnParticle(Particle.LAVA, center.clone().add(0, 0.2, 0),
                        3, radius / 2, 0.2, radius / 2, 0.0);

                if (ticks % 10 == 0) {
                    // Heal Phoenix and damage enemies inside zone
                    for (Entity e : center.getWorld().getNearbyEntities(center, radius, 2, radius)) {
                        if (!(e instanceof Player target)) continue;
                        // Players outside this arena and spectators are skipped before the caster
                        // and enemy branches.
                        if (!isInMatch(arena, target) || !isAlive(target)) continue;

                        if (target.equals(caster)) {
                            // Heal Phoenix
                            double maxHP = caster.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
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
        // A blaze-powder snowball that bursts when it dies, lands or passes 15 ticks.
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

    /**
     * Enemies within 12 blocks on each axis get Blindness II for 50 ticks and Darkness for 60 if
     * they can see the caster or stand within 3.5 blocks of the burst.
     */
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
        // An invisible marker stand moves 0.4 blocks per tick along the flattened facing. Once a
        // live enemy is within 7 blocks it moves 0.6 per tick toward the nearest one and explodes
        // when that enemy was within 1.8 blocks, or when the bot stands in a solid block. After
        // 161 ticks, or when the round leaves LIVE, it vanishes without exploding.
        player.sendMessage(plugin.getLanguageManager().getMessage("raze.boombot-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1f, 1.5f);

        // The Boom Bot is an invisible marker armour stand that moves programmatically
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        // multiply changes dir too, which is not used again.
        Vector vel = dir.multiply(0.4); // Slow robot speed

        Location botLoc = player.getLocation();

        ArmorStand bot = player.getWorld().spawn(botLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("RazeBoomBot", new FixedMetadataValue(plugin, true));
        });

        new BukkitRunnable() {
            int ticks = 0;
            // Only records whether the lock message was sent; the bot picks the nearest enemy
            // again on every tick.
            boolean locked = false;

            @Override
            public void run() {
                if (!bot.isValid() || ticks > 160 || arena.getGameState() != GameState.LIVE) {
                    if (bot.isValid()) bot.remove();
                    cancel();
                    return;
                }

                Location current = bot.getLocation();

                // Check for wall collision
                if (current.getBlock().getType().isSolid()) {
                    explodeBoomBot(current, player, arena);
                    bot.remove();
                    cancel();
                    return;
                }

                // Check for nearby enemy (within 7 blocks, 3 block vertical)
                Player target = null;
                // Starting at 7 makes 7 blocks the exclusive limit inside the search box.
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
                    if (!locked) {
                        locked = true;
                        current.getWorld().playSound(current, Sound.BLOCK_NOTE_BLOCK_BIT, 1.2f, 2f);
                        player.sendMessage(plugin.getLanguageManager().getMessage("raze.boombot-locked"));
                    }

                    // Steer toward target
                    Vector toTarget = target.getLocation().toVector()
                            .subtract(current.toVector()).setY(0).normalize().multiply(0.6);
                    // add changes current, so the sound further down plays at the bot's new
                    // position.
                    bot.teleport(current.add(toTarget));

                    // Explode when close
                    if (closest <= 1.8) {
                        // closest was measured before this tick's step, so the bot explodes at its
                        // new position, one step nearer. Example: an enemy 1.7 blocks away; the
                        // bot moves 0.6 toward it and explodes there.
                        explodeBoomBot(bot.getLocation(), player, arena);
                        bot.remove();
                        cancel();
                        return;
                    }
                } else {
                    // Without a target the bot keeps its first direction; the solid check at the
                    // top then ends it at the first wall.
                    bot.teleport(current.add(vel));
                }

                // Robot particles
                current.getWorld().spawnParticle(Particle.DUST,
                        bot.getLocation().add(0, 0.3, 0), 3, 0.1, 0.1, 0.1, 0,
                        new Particle.DustOptions(Color.fromRGB(255, 100, 0), 1f));

                if (ticks % 6 == 0) {
                    current.getWorld().playSound(current, Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, 1.8f);
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * 9 damage to enemies within 3.5 blocks on each axis.
     */
    private void explodeBoomBot(Location loc, Player caster, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1f);
        loc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1);

        double radius = 3.5;
        for (Entity e : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
            if (!(e instanceof Player target)) continue;
            if (!isEnemy(arena, caster, target)) continue;
            if (!isAlive(target)) continue;
            target.damage(9.0, caster);
            target.sendMessage(plugin.getLanguageManager().getMessage("raze.boombot-hit"));
        }
    }

    /**
     * Blast Pack (E): Throws a satchel that detonates on impact or after a short flight,
     * propelling all nearby players and dealing damage to enemies.
     */
    private void activateRazeBlastPack(Player player, Arena arena) {
        // A TNT snowball that detonates when it dies, lands or passes 40 ticks, at its last seen
        // position.
        player.sendMessage(plugin.getLanguageManager().getMessage("raze.blastpack-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 0.8f);

        Snowball satchel = player.launchProjectile(Snowball.class);
        satchel.setItem(new ItemStack(Material.TNT));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = satchel.getLocation();

            @Override
            public void run() {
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

    /**
     * Every live arena player within 4 blocks on each axis is pushed away from the blast, the
     * caster and teammates included, but only enemies take the 4 damage.
     */
    private void explodeBlastPack(Location loc, Player caster, Arena arena) {
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1f, 1.5f);
        loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 3, 0.3, 0.3, 0.3, 0);
        loc.getWorld().spawnParticle(Particle.LAVA, loc, 5, 0.3, 0.3, 0.3, 0);

        double radius = 4.0;
        for (Entity e : loc.getWorld().getNearbyEntities(loc, radius, radius, radius)) {
            if (!(e instanceof Player target)) continue;
            if (!isInMatch(arena, target)) continue;
            if (!isAlive(target)) continue;

            // Propel with vertical + horizontal push
            Vector push = target.getLocation().toVector()
                    .subtract(loc.toVector()).normalize().multiply(1.4).setY(0.7);
            // The push is the unit vector from the blast to the player times 1.4, with the
            // vertical part replaced by 0.7. Example: a player 2 blocks due east gets (1.4, 0.7,
            // 0).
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
        // Invisibility and Speed III for 50 ticks, with a trail drawn every 2 ticks for 25 runs,
        // which also spans 50 ticks.
        player.sendMessage(plugin.getLanguageManager().getMessage("reyna.dismiss-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1.5f);

        // Invisible for 2.5 seconds + speed boost
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 50, 0, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 50, 2, false, false, true));

        // Purple particle trail
        Particle.DustOptions purpleDust = new Particle.DustOptions(Color.fromRGB(180, 0, 220), 1.5f);
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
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
        // Heals the caster by 10 at once, capped at the max-health attribute.
        player.sendMessage(plugin.getLanguageManager().getMessage("reyna.devour-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_EVOKER_PREPARE_ATTACK, 1f, 1.2f);

        // Heal 10 HP
        double maxHP = player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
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
        // For 100 ticks, every 5 ticks, a ring of radius 6 follows the caster and teammates within
        // 6 blocks sideways and 3 vertically get Regeneration II for 30 ticks. The caster is not
        // healed, and the effect ends early if the caster leaves or becomes a spectator.
        player.sendMessage(plugin.getLanguageManager().getMessage("skye.regrowth-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_AMBIENT_WITHOUT_ITEM, 1.2f, 1f);

        Location center = player.getLocation();
        double radius = 6.0;

        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 100; // 5 seconds

            @Override
            public void run() {
                if (ticks >= maxTicks || !player.isOnline() || !isAlive(player) || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                // Draw ring particles
                for (double a = 0; a < 360; a += 30) {
                    double rad = Math.toRadians(a);
                    // The ring is centred on the caster's current position each run, so it moves
                    // with them.
                    double px = player.getLocation().getX() + radius * Math.cos(rad);
                    double pz = player.getLocation().getZ() + radius * Math.sin(rad);
                    Location pl = new Location(player.getWorld(), px, player.getLocation().getY() + 0.2, pz);
                    pl.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, pl, 1, 0, 0, 0, 0);
                }

                for (Entity e : player.getWorld().getNearbyEntities(player.getLocation(), radius, 3, radius)) {
                    if (!(e instanceof Player target)) continue;
                    if (target.equals(player) || !isInMatch(arena, target) || !isAlive(target)) continue;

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
        // A point moves 0.7 blocks per tick along the flattened facing for up to 51 steps. The
        // first live enemy within 2 blocks on each axis takes 5 damage, Slowness III for 80 ticks
        // and Nausea for 100, and the run ends.
        player.sendMessage(plugin.getLanguageManager().getMessage("skye.trailblazer-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_WOLF_GROWL, 1f, 1.2f);

        // Trailblazer travels in the player's horizontal forward direction
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize().multiply(0.7);
        Location current = player.getEyeLocation();

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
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
                    // The task ends after the first hit, so one cast affects at most one enemy.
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
        // A point moves 0.65 blocks per tick from just below the eyes along the flattened facing
        // for up to 46 steps. Enemies within 6 blocks sideways and 5 vertically glow for 100
        // ticks, renewed on each tick they stay in range.
        player.sendMessage(plugin.getLanguageManager().getMessage("tejo.drone-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_ITEM_TAKEN, 1f, 1.2f);

        // Fly in the direction the player is looking when cast
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize().multiply(0.65);
        Location current = player.getEyeLocation().add(0, -0.2, 0);
        final int maxTicks = 45;
        // Each enemy is told once per flight; the glow is renewed while he stays in range.
        Set<UUID> spotted = new HashSet<>();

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
                    // Set.add returns false for a player already recorded, so the message and
                    // sound only come on first detection.
                    if (!spotted.add(target.getUniqueId())) continue;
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
        // A chest snowball that stops after 50 ticks; the blast happens at its last seen position.
        player.sendMessage(plugin.getLanguageManager().getMessage("tejo.delivery-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1f, 0.8f);

        Snowball crate = player.launchProjectile(Snowball.class);
        crate.setItem(new ItemStack(Material.CHEST));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = crate.getLocation();

            @Override
            public void run() {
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

    /**
     * One immediate blast: 8 damage, Slowness III for 60 ticks and Nausea for 80 to enemies within
     * 4.5 blocks sideways and 3 vertically; the 18-point ring only marks the radius.
     */
    private void deployTejoDeliveryZone(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.0f);
        center.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 0.7f);
        center.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, center, 1);
        center.getWorld().spawnParticle(Particle.EXPLOSION, center, 4, 0.5, 0.5, 0.5, 0);

        // Draw a radius of explosive damage
        double radius = 4.5;
        Particle.DustOptions orangeDust = new Particle.DustOptions(Color.fromRGB(255, 140, 0), 1.6f);
        for (double a = 0; a < 360; a += 20) {
            double rad = Math.toRadians(a);
            double px = center.getX() + radius * Math.cos(rad);
            double pz = center.getZ() + radius * Math.sin(rad);
            Location edge =
                    new Location(center.getWorld(), px, center.getY() + 0.1, pz);
            edge.getWorld()
                    .spawnParticle(
                            Particle.DUST,
                            edge,
                            2,
                            0.1,
                            0.1,
                            0.1,
                            0.0,
                            orangeDust);
        }

        for (Entity entity :
                center.getWorld().getNearbyEntities(center, radius, 3.0, radius)) {
            if (entity instanceof Player target) {
                if (isInMatch(arena, target)
                        && isAlive(target)
                        && isEnemy(arena, caster, target)) {
                    target.damage(8.0, caster);
                    target.addPotionEffect(
                            new PotionEffect(PotionEffectType.SLOWNESS, 60, 2, false, false));
                    target.addPotionEffect(
                            new PotionEffect(PotionEffectType.NAUSEA, 80, 0, false, false));
                    target.sendMessage(plugin.getLanguageManager().getMessage("tejo.delivery-hit"));
                    target.playSound(
                            target.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 0.8f, 1.5f);
                }
            }
        }
    }

    // --- VETO ABILITIES ---
    private final Map<UUID, ArmorStand> vetoCrosscuts =
            new HashMap<>();

    /**
     * The first use, if off cooldown, spawns an invisible marker that glides 0.45 blocks every 2
     * ticks along the flattened facing for 200 ticks, up to 45 blocks. The second use teleports to
     * it. The cooldown starts on teleport or on expiry.
     */
    public void handleVetoCrosscut(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();
        if (vetoCrosscuts.containsKey(uuid)) {
            // Teleport to anchor
            ArmorStand anchor = vetoCrosscuts.remove(uuid);
            // An anchor that is gone is simply dropped; the use ends without teleport or cooldown.
            if (anchor != null && anchor.isValid()) {
                Location tpLoc = anchor.getLocation();
                anchor.remove();
                player.teleport(tpLoc);
                player.playSound(tpLoc, Sound.ITEM_TRIDENT_RIPTIDE_1, 1.0f, 1.2f);
                player.playSound(tpLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
                tpLoc.getWorld()
                        .spawnParticle(
                                Particle.DUST,
                                tpLoc.clone().add(0, 1, 0),
                                25,
                                0.3,
                                0.5,
                                0.3,
                                0.1,
                                new Particle.DustOptions(Color.fromRGB(220, 20, 40), 1.5f));
                tpLoc.getWorld()
                        .spawnParticle(
                                Particle.SWEEP_ATTACK,
                                tpLoc.clone().add(0, 1, 0),
                                3,
                                0.2,
                                0.2,
                                0.2,
                                0);
                player.sendMessage(
                        plugin.getLanguageManager().getMessage("veto.crosscut-teleported"));
                abilityCooldowns.put(uuid, System.currentTimeMillis());
            }
        } else if (isOffCooldown(player)) {
            // Deploy anchor
            Location startLoc = player.getLocation();
            ArmorStand anchor =
                    startLoc.getWorld()
                            .spawn(
                                    startLoc,
                                    ArmorStand.class,
                                    stand -> {
                                        stand.setInvisible(true);
                                        stand.setMarker(true);
                                        stand.setGravity(false);
                                        stand
                                                .setMetadata(
                                                        "VetoCrosscutAnchor",
                                                        new FixedMetadataValue(
                                                                plugin, true));
                                    });
            vetoCrosscuts.put(uuid, anchor);
            player.sendMessage(plugin.getLanguageManager().getMessage("veto.crosscut-deployed"));
            player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_THROW, 1.0f, 0.8f);

            // Move anchor forward 10 seconds
            Vector direction =
                    player.getLocation().getDirection().setY(0).normalize().multiply(0.45);
            Particle.DustOptions redDust =
                    new Particle.DustOptions(Color.fromRGB(220, 20, 40), 1.3f);

            new BukkitRunnable() {
                int ticks = 0;

                @Override
                public void run() {
                    // Ends after 200 game ticks, when the stand is gone, or when a recall removed
                    // the entry.
                    if (ticks >= 200
                            || !anchor.isValid()
                            || !vetoCrosscuts.containsKey(uuid)) {
                        // Only the loop whose anchor is still mapped clears it and starts the
                        // cooldown, so an expiry after a recall does not stamp twice.
                        if (vetoCrosscuts.get(uuid) == anchor) {
                            vetoCrosscuts.remove(uuid);
                            abilityCooldowns.put(uuid, System.currentTimeMillis());
                        }
                        if (anchor.isValid()) anchor.remove();
                        cancel();
                        return;
                    }

                    Location nextLoc = anchor.getLocation().add(direction);
                    // The anchor stays still in front of solid blocks instead of passing through
                    // them.
                    if (!nextLoc.getBlock().getType().isSolid()) {
                        anchor.teleport(nextLoc);
                    }

                    Location particleLoc = anchor.getLocation().clone().add(0, 0.5, 0);
                    particleLoc.getWorld()
                            .spawnParticle(
                                    Particle.DUST,
                                    particleLoc,
                                    4,
                                    0.1,
                                    0.2,
                                    0.1,
                                    0.0,
                                    redDust);
                    // ticks grows by 2, so ticks % 4 == 0 holds on every other run, every 4 game
                    // ticks.
                    if (ticks % 4 == 0) {
                        particleLoc.getWorld()
                                .spawnParticle(
                                        Particle.SWEEP_ATTACK,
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

    /**
     * For 120 ticks a ring of 8 points at radius 2.2 circles the caster's chest, and projectiles
     * within 2.5 blocks on each axis are removed unless the caster shot them. Ends early if the
     * caster leaves, becomes a spectator or the round leaves LIVE.
     */
    private void activateVetoInterceptor(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("veto.interceptor-cast"));
        player.playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1.2f, 1.5f);
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.6f, 1.8f);

        Particle.DustOptions shieldDust = new Particle.DustOptions(Color.fromRGB(200, 30, 30), 1.2f);

        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 120; // 6 seconds

            @Override
            public void run() {
                if (ticks >= maxTicks || !player.isOnline() || !isAlive(player) || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                Location center = player.getLocation().add(0, 1, 0);
                
                // Draw a slowly rotating shield around Veto
                for (double a = 0; a < 360; a += 45) {
                    // Adding ticks*8 degrees turns the ring 16 degrees per 2-tick run.
                    double rad = Math.toRadians(a + (ticks * 8));
                    double px = center.getX() + 2.2 * Math.cos(rad);
                    double pz = center.getZ() + 2.2 * Math.sin(rad);
                    Location pLoc = new Location(center.getWorld(), px, center.getY(), pz);
                    pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 1, 0, 0, 0, 0, shieldDust);
                    pLoc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, pLoc, 1, 0, 0, 0, 0.01);
                }

                // Detect projectiles colliding with shield bubble
                for (Entity entity : center.getWorld().getNearbyEntities(center, 2.5, 2.5, 2.5)) {
                    if (entity instanceof Projectile proj) {
                        // A projectile with no shooter is removed too, and teammates' projectiles
                        // are not spared.
                        if (proj.getShooter() == null || !proj.getShooter().equals(player)) {
                            proj.getWorld().spawnParticle(Particle.CRIT, proj.getLocation(), 10, 0.1, 0.1, 0.1, 0.1);
                            proj.getWorld().playSound(proj.getLocation(), Sound.BLOCK_SHULKER_BOX_CLOSE, 0.8f, 1.8f);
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
        // A lime-dye snowball polled each tick with a 50-tick limit; the acid pool forms at its
        // last seen position.
        player.sendMessage(plugin.getLanguageManager().getMessage("viper.snakebite-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 0.8f);

        Snowball acid = player.launchProjectile(Snowball.class);
        acid.setItem(new ItemStack(Material.LIME_DYE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = acid.getLocation();

            @Override
            public void run() {
                if (acid.isDead() || !acid.isValid() || acid.isOnGround() || ticks > 50) {
                    deployViperAcidPool(lastLoc, player, arena);
                    if (acid.isValid()) acid.remove();
                    cancel();
                    return;
                }

                lastLoc = acid.getLocation();
                lastLoc.getWorld()
                        .spawnParticle(
                                Particle.HAPPY_VILLAGER,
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
        center.getWorld().playSound(center, Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 0.8f);
        center.getWorld().playSound(center, Sound.ENTITY_SLIME_SQUISH, 1.0f, 1.2f);

        // Draw neon pool radius (radius: 3.5 blocks)
        double radius = 3.5;
        int duration = 120; // 6 seconds
        Particle.DustOptions limeDust = new Particle.DustOptions(Color.fromRGB(120, 255, 0), 1.5f);

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (ticks >= duration || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                // Draw neon green pool base
                center.getWorld()
                        .spawnParticle(
                                Particle.DUST,
                                center.clone().add(0, 0.1, 0),
                                20,
                                radius / 2,
                                0.1,
                                radius / 2,
                                0.01,
                                limeDust);
                center.getWorld()
                        .spawnParticle(
                                Particle.ITEM_SLIME,
                                center.clone().add(0, 0.1, 0),
                                5,
                                radius / 2,
                                0.1,
                                radius / 2,
                                0.01);

                // Apply slowness & light bio damage every 0.5 seconds (10 ticks)
                if (ticks % 10 == 0) {
                    for (Entity entity :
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
        player.playSound(player.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 0.5f);

        // Wall starts 1.5 blocks ahead and runs 15 blocks along the looking direction
        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize();
        Location start = player.getLocation().add(dir.clone().multiply(1.5));

        List<Location> wallPoints = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            wallPoints.add(start.clone().add(dir.clone().multiply(i)));
        }

        Particle.DustOptions greenDust = new Particle.DustOptions(Color.fromRGB(50, 205, 50), 1.6f);

        new BukkitRunnable() {
            int ticks = 0;
            final int maxDuration = 320; // 16 seconds

            @Override
            public void run() {
                if (ticks >= maxDuration || arena.getGameState() != GameState.LIVE) {
                    cancel();
                    return;
                }

                // Draw vertical clouds of smoke and poison particles
                for (Location loc : wallPoints) {
                    for (double y = 0.2; y <= 2.8; y += 0.8) {
                        Location pLoc = loc.clone().add(0, y, 0);
                        pLoc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, pLoc, 1, 0.2, 0.3, 0.2, 0.005);
                        pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.2, 0.3, 0.2, 0.01, greenDust);
                        pLoc.getWorld().spawnParticle(Particle.SNEEZE, pLoc, 1, 0.2, 0.3, 0.2, 0.01);
                    }

                    // Apply poison and slowness to enemies caught inside
                    if (ticks % 10 == 0) {
                        loc.getWorld().getNearbyEntities(loc, 1.2, 3.0, 1.2).forEach(entity -> {
                            if (entity instanceof Player target) {
                                if (isEnemy(arena, player, target) && isAlive(target)) {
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
        // A moss snowball polled each tick with a 50-tick limit; the vine zone is laid at its last
        // seen position.
        player.sendMessage(plugin.getLanguageManager().getMessage("vyse.razovine-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 0.8f);

        Snowball vine = player.launchProjectile(Snowball.class);
        vine.setItem(new ItemStack(Material.MOSS_BLOCK));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = vine.getLocation();

            @Override
            public void run() {
                if (vine.isDead() || !vine.isValid() || vine.isOnGround() || ticks > 50) {
                    deployVyseRazovineZone(lastLoc, player, arena);
                    if (vine.isValid()) vine.remove();
                    cancel();
                    return;
                }

                lastLoc = vine.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.CRIT, lastLoc, 3, 0.05, 0.05, 0.05, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Zone for 120 ticks; every 10 ticks enemies within 4 blocks sideways and 2 vertically take
     * 2.5 damage and Slowness III for 30 ticks.
     */
    private void deployVyseRazovineZone(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.BLOCK_GRASS_BREAK, 1.2f, 0.6f);
        center.getWorld().playSound(center, Sound.ENTITY_PLAYER_HURT_SWEET_BERRY_BUSH, 1.0f, 1.0f);

        // Draw growing spiky vines radius (radius: 4 blocks)
        double radius = 4.0;
        int duration = 120; // 6 seconds
        Particle.DustOptions vineDust = new Particle.DustOptions(Color.fromRGB(80, 120, 40), 1.4f);

        new BukkitRunnable() {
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
                                Particle.DUST,
                                center.clone().add(0, 0.1, 0),
                                15,
                                radius / 2,
                                0.1,
                                radius / 2,
                                0.01,
                                vineDust);
                center.getWorld()
                        .spawnParticle(
                                Particle.CRIT,
                                center.clone().add(0, 0.1, 0),
                                4,
                                radius / 2,
                                0.1,
                                radius / 2,
                                0.01);

                // Apply light bleeding damage and slowness
                if (ticks % 10 == 0) {
                    for (Entity entity :
                            center.getWorld().getNearbyEntities(center, radius, 2.0, radius)) {
                        if (entity instanceof Player target) {
                            if (isEnemy(arena, caster, target) && isAlive(target)) {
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

    /**
     * An invisible marker trap at the feet, checked every 2 ticks for 601 runs, about 60 seconds.
     * The first live enemy within 3 blocks sideways and 2 vertically raises a glass wall behind
     * that enemy and ends the trap.
     */
    private void activateVyseShear(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("vyse.shear-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_PLACE, 0.8f, 1.4f);

        Location center = player.getLocation();
        ArmorStand trap =
                center.getWorld()
                        .spawn(
                                center,
                                ArmorStand.class,
                                stand -> {
                                    stand.setInvisible(true);
                                    stand.setMarker(true);
                                    stand.setGravity(false);
                                    stand.setMetadata(
                                            "VyseShear",
                                            new FixedMetadataValue(
                                                    plugin, true));
                                });

        // Check proximity trigger for enemies
        double triggerRadius = 3.0;
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (!trap.isValid() || arena.getGameState() != GameState.LIVE || ticks > 600) {
                    if (trap.isValid()) trap.remove();
                    cancel();
                    return;
                }

                // Scan for enemies
                for (Entity entity :
                        center.getWorld().getNearbyEntities(center, triggerRadius, 2.0, triggerRadius)) {
                    if (entity instanceof Player target) {
                        if (isEnemy(arena, player, target) && isAlive(target)) {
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

    /**
     * The wall stands 1.5 blocks behind the target along the target's own flattened facing, across
     * that facing, 3 wide and 3 high, and only fills air or light blocks. Blocks still gray glass
     * after 80 ticks are restored.
     */
    private void triggerVyseShearWall(Location center, Player target, Player owner) {
        center.getWorld().playSound(center, Sound.BLOCK_ANVIL_LAND, 1.2f, 0.8f);
        center.getWorld().playSound(center, Sound.BLOCK_IRON_DOOR_CLOSE, 1.0f, 0.6f);

        // Create a 3x3 wall of gray stained glass behind the target
        Vector look = target.getLocation().getDirection().setY(0).normalize();
        Vector side = new Vector(-look.getZ(), 0, look.getX()).normalize();

        // multiply changes look in place, but side was already computed from it.
        Location wallCenter = target.getLocation().subtract(look.multiply(1.5));
        List<Block> wallBlocks = new ArrayList<>();
        Map<Block, Material> originalBlocks = new HashMap<>();

        // Place blocks perpendicular, only where there is air or light
        for (int w = -1; w <= 1; w++) {
            for (int h = 0; h < 3; h++) {
                Block b =
                        wallCenter
                                .clone()
                                .add(side.clone().multiply(w))
                                .add(0, h, 0)
                                .getBlock();
                // Remembering each replaced type lets the cleanup put back exactly air or light.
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
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Block b : wallBlocks) {
                    if (b.getType() == Material.GRAY_STAINED_GLASS) {
                        b.setType(originalBlocks.getOrDefault(b, Material.AIR));
                        b.getWorld()
                                .spawnParticle(
                                        Particle.BLOCK,
                                        b.getLocation().add(0.5, 0.5, 0.5),
                                        8,
                                        0.2,
                                        0.2,
                                        0.2,
                                        Material.GRAY_STAINED_GLASS.createBlockData());
                    }
                }
                if (!wallBlocks.isEmpty()) {
                    wallBlocks
                            .get(0)
                            .getWorld()
                            .playSound(
                                    wallBlocks.get(0).getLocation(),
                                    Sound.BLOCK_GLASS_BREAK,
                                    1.0f,
                                    1.0f);
                }
            }
        }.runTaskLater(plugin, 80L);
    }

    // --- YORU ABILITIES ---
    private void activateYoruFakeout(Player player, Arena arena) {
        // A marker decoy walks 0.35 blocks per tick along the flattened facing for up to 81 ticks.
        // It vanishes silently in a solid block, and an enemy within 1.5 blocks sideways and 2
        // vertically sets off the flash and ends it.
        player.sendMessage(plugin.getLanguageManager().getMessage("yoru.fakeout-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 1.6f);

        Vector dir = player.getEyeLocation().getDirection().setY(0).normalize().multiply(0.35); // slow decoy walk speed

        Location current = player.getLocation();
        ArmorStand decoy =
                current.getWorld()
                        .spawn(
                                current,
                                ArmorStand.class,
                                stand -> {
                                    stand.setInvisible(true);
                                    stand.setMarker(true);
                                    stand.setGravity(false);
                                    stand.setMetadata(
                                            "YoruFakeout",
                                            new FixedMetadataValue(
                                                    plugin, true));
                                });

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (!decoy.isValid() || ticks > 80 || arena.getGameState() != GameState.LIVE) {
                    if (decoy.isValid()) decoy.remove();
                    cancel();
                    return;
                }

                Location loc = decoy.getLocation();
                if (loc.getBlock().getType().isSolid()) {
                    decoy.remove();
                    cancel();
                    return;
                }

                // Move decoy forward
                decoy.teleport(loc.add(dir));
                // The teleport's loc.add(dir) changed loc itself, so the sound, particles and
                // enemy scan on this run use the decoy's new position.
                if (ticks % 8 == 0) {
                    loc.getWorld().playSound(loc, Sound.BLOCK_STONE_STEP, 0.8f, 1.0f);
                }

                // Trail particles
                loc
                        .getWorld()
                        .spawnParticle(
                                Particle.PORTAL,
                                loc.clone().add(0, 1, 0),
                                3,
                                0.1,
                                0.2,
                                0.1,
                                0.02);

                // Enemies near the decoy detonate the Fakeout Flash
                for (Entity entity :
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

    // ========================================================
    // YORU
    // ========================================================
    private void detonateFakeoutFlash(Location loc, Player caster, Arena arena) {
        // Enemies within 10 blocks on each axis get Blindness II for 50 ticks and Darkness for 60,
        // with no line-of-sight test.
        loc.getWorld().playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 1.5f);
        loc.getWorld().spawnParticle(Particle.FLASH, loc, 3, 0.3, 0.3, 0.3, 0.0,
                Color.WHITE);

        for (Entity entity : loc.getWorld().getNearbyEntities(loc, 10, 10, 10)) {
            if (entity instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                // Blindness 2.5s + Darkness
                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 50, 1, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 60, 0, false, false));
                target.sendMessage(plugin.getLanguageManager().getMessage("yoru.fakeout-blinded"));
            }
        }
    }



    /**
     * A magma-cream snowball that bursts when it dies, lands or passes 16 ticks.
     */
    private void activateYoruBlindside(Player player, Arena arena) {
        player.sendMessage(plugin.getLanguageManager().getMessage("yoru.blindside-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_PEARL_THROW, 1.0f, 1.2f);

        Snowball flash = player.launchProjectile(Snowball.class);
        flash.setItem(new ItemStack(Material.MAGMA_CREAM));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = flash.getLocation();

            @Override
            public void run() {
                if (flash.isDead() || !flash.isValid() || flash.isOnGround() || ticks > 16) {
                    detonateYoruBlindside(lastLoc, player, arena);
                    if (flash.isValid()) flash.remove();
                    cancel();
                    return;
                }

                lastLoc = flash.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.PORTAL, lastLoc, 4, 0.05, 0.05, 0.05, 0.02);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Enemies within 12 blocks on each axis get Blindness II for 60 ticks and Darkness for 70 if
     * they can see the caster or stand within 3.5 blocks of the burst.
     */
    private void detonateYoruBlindside(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_ENDERMAN_TELEPORT, 1.2f, 1.8f);
        center.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 1.2f);
        center.getWorld().spawnParticle(Particle.FLASH, center, 4, 0.3, 0.3, 0.3, 0.0, Color.WHITE);

        double radius = 12.0;
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                if (target.hasLineOfSight(caster) || target.getLocation().distance(center) < 3.5) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1, false, false));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 70, 0, false, false));
                    target.sendMessage(plugin.getLanguageManager().getMessage("yoru.blindside-blinded"));
                    target.playSound(target.getLocation(), Sound.ENTITY_BAT_DEATH, 0.8f, 1.8f);
                }
            }
        }
    }

    // ========================================================
    // WAYLAY
    // ========================================================

    private void activateWaylaySaturate(Player player, Arena arena) {
        // A lime-dye snowball polled each tick; it bursts on death, landing or after 50 ticks, at
        // its last seen position.
        player.sendMessage(plugin.getLanguageManager().getMessage("waylay.saturate-cast"));
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.2f);

        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.LIME_DYE));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 50) {
                    detonateWaylaySaturate(lastLoc, player, arena);
                    if (orb.isValid()) orb.remove();
                    cancel();
                    return;
                }

                lastLoc = orb.getLocation();
                Particle.DustOptions trailDust = new Particle.DustOptions(Color.fromRGB(180, 255, 50), 1.0f);
                lastLoc.getWorld().spawnParticle(Particle.DUST, lastLoc, 4, 0.05, 0.05, 0.05, 0.01, trailDust);
                lastLoc.getWorld().spawnParticle(Particle.END_ROD, lastLoc, 1, 0.02, 0.02, 0.02, 0.01);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L); // 50 ticks limit
    }

    /**
     * Enemies within 12 blocks on each axis get Blindness II for 60 ticks and Slowness III for 70
     * if they can see the caster or stand within 4 blocks of the burst.
     */
    private void detonateWaylaySaturate(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 1.5f);
        center.getWorld().playSound(center, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.8f);
        center.getWorld().spawnParticle(Particle.FLASH, center, 4, 0.3, 0.3, 0.3, 0.0, Color.WHITE);

        Particle.DustOptions limeFlash = new Particle.DustOptions(Color.fromRGB(160, 255, 80), 1.6f);
        center.getWorld().spawnParticle(Particle.DUST, center, 60, 2.0, 1.5, 2.0, 0.05, limeFlash);

        double radius = 12.0;
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                if (target.hasLineOfSight(caster) || target.getLocation().distance(center) < 4.0) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 1, false, false));
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 70, 2, false, false));
                    target.sendMessage(plugin.getLanguageManager().getMessage("waylay.saturate-hit"));
                    target.playSound(target.getLocation(), Sound.ENTITY_BAT_DEATH, 0.8f, 1.8f);
                }
            }
        }
    }

    /**
     * A single launch, plus Speed III for 100 ticks and a trail drawn for 15 ticks.
     */
    private void activateWaylayLightspeed(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("waylay.lightspeed-activated"));
        player.playSound(player.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_1, 1.0f, 1.6f);
        player.playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 0.8f, 1.4f);

        // Catapult pod hráčem ve směru, kam se dívá
        Vector direction = player.getLocation().getDirection().setY(0.15).normalize().multiply(1.5);
        // Setting Y to 0.15 on the unit look vector and normalizing again gives a shallow rising
        // launch. Example: looking level, (1, 0.15, 0) normalized is about (0.989, 0.148, 0), and
        // times 1.5 about (1.48, 0.22, 0).
        player.setVelocity(direction);

        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 2, false, false, true)); // Krátký boost rychlosti

        Particle.DustOptions speedDust = new Particle.DustOptions(Color.fromRGB(100, 255, 200), 1.3f);

        // Částicová stopa letu
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks >= 15 || !player.isOnline() || !isAlive(player)) {
                    cancel();
                    return;
                }
                Location loc = player.getLocation().add(0, 0.5, 0);
                loc.getWorld().spawnParticle(Particle.DUST, loc, 6, 0.2, 0.3, 0.2, 0.02, speedDust);
                loc.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, loc, 3, 0.1, 0.2, 0.1, 0.05);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * The first use, if off cooldown, leaves a fixed invisible beacon at the feet for 400 ticks;
     * the second use teleports there with no range limit and starts the cooldown. If the beacon
     * expires first, the cooldown starts then.
     */
    public void handleWaylayRefract(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();

        // Logika pro návrat (Recall)
        if (waylayBeacons.containsKey(uuid)) {
            ArmorStand beacon = waylayBeacons.remove(uuid);
            // A beacon that is gone is dropped without teleport or cooldown.
            if (beacon != null && beacon.isValid()) {
                Location tpLoc = beacon.getLocation();
                beacon.remove(); // Odstranit beacon okamžitě

                player.teleport(tpLoc);
                player.playSound(tpLoc, Sound.ITEM_CHORUS_FRUIT_TELEPORT, 1.0f, 1.4f);
                player.playSound(tpLoc, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.2f, 1.2f);

                // Vizuální efekt teleportace
                Particle.DustOptions refractDust = new Particle.DustOptions(Color.fromRGB(150, 255, 120), 1.5f);
                tpLoc.getWorld().spawnParticle(Particle.DUST, tpLoc.clone().add(0, 1, 0), 30, 0.4, 0.6, 0.4, 0.1, refractDust);
                tpLoc.getWorld().spawnParticle(Particle.END_ROD, tpLoc.clone().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.05);

                player.sendMessage(plugin.getLanguageManager().getMessage("waylay.refract-teleported"));
                abilityCooldowns.put(uuid, System.currentTimeMillis());
            }
            return;
        }

        // Logika pro umístění (Placement)
        if (!isOffCooldown(player)) return;

        // Stojánek schováme a znehybníme v lambdě při spawnu
        Location startLoc = player.getLocation();
        ArmorStand beacon = startLoc.getWorld().spawn(startLoc, ArmorStand.class, stand -> {
            stand.setInvisible(true);
            stand.setMarker(true);
            stand.setGravity(false);
            stand.setMetadata("WaylayRefractBeacon", new FixedMetadataValue(plugin, true));
        });
        waylayBeacons.put(uuid, beacon);

        player.sendMessage(plugin.getLanguageManager().getMessage("waylay.refract-placed"));
        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_PLACE, 1.0f, 1.5f);

        Particle.DustOptions beaconDust = new Particle.DustOptions(Color.fromRGB(150, 255, 120), 1.0f);

        // Odpočet a animace beaconu na zemi
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Automatické zrušení po 20 sekundách (400 ticků)
                if (ticks >= 400 || !beacon.isValid() || !waylayBeacons.containsKey(uuid)) {
                    // Only this loop's own beacon, if still mapped, is cleared and stamps the
                    // cooldown; after a recall the entry is already gone, so no second stamp
                    // happens.
                    if (waylayBeacons.get(uuid) == beacon) {
                        waylayBeacons.remove(uuid);
                        // Při vypršení beaconu se spustí cooldown
                        abilityCooldowns.put(uuid, System.currentTimeMillis());
                    }
                    if (beacon.isValid()) beacon.remove();
                    cancel();
                    return;
                }

                Location bLoc = beacon.getLocation().clone().add(0, 0.3, 0);
                bLoc.getWorld().spawnParticle(Particle.DUST, bLoc, 3, 0.1, 0.1, 0.1, 0.0, beaconDust);
                if (ticks % 10 == 0) {
                    bLoc.getWorld().spawnParticle(Particle.END_ROD, bLoc, 1, 0.05, 0.1, 0.05, 0.01);
                }

                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * True only for an online player listed in this arena; any null input gives false.
     */
    private boolean isInMatch(Arena arena, Player p) {
        return p != null && p.isOnline() && arena != null && arena.getPlayers().contains(p.getUniqueId());
    }

    /**
     * Spectator mode is what marks a player as out here; health is not read.
     */
    private boolean isAlive(Player p) {
        return p != null && p.getGameMode() != GameMode.SPECTATOR;
    }

    /**
     * Enemy means both players are online arena members with non-null team names that differ
     * ignoring case. A player compared with themself, or a player without a team, is never an
     * enemy.
     */
    private boolean isEnemy(Arena arena, Player a, Player b) {
        if (a == null || b == null || arena == null) return false;
        if (!isInMatch(arena, a) || !isInMatch(arena, b)) return false;

        String teamA = arena.getTeam(a);
        String teamB = arena.getTeam(b);
        return teamA != null && teamB != null && !teamA.equalsIgnoreCase(teamB);
    }

    // ========================================================
    // JETT (PASSIVE - PARACHUTE)
    // ========================================================
    @EventHandler
    public void onJettGlide(PlayerToggleSneakEvent event) {
        // Starting to sneak while airborne, in an arena, as the JETT agent starts a per-tick loop
        // that keeps a 4-tick Slow Falling refreshed. The loop removes Slow Falling and ends once
        // the player stops sneaking, lands, leaves, becomes a spectator or the round leaves LIVE.
        Player p = event.getPlayer();
        // Only the start of sneaking counts; the release is caught by the loop's own sneaking
        // check.
        if (!event.isSneaking()) return;

        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null) return;

        if (!isAlive(p)) return;
        String agent = arena.getAgent(p);
        if (agent == null || !agent.equalsIgnoreCase("JETT")) return;

        // Sneaking on the ground does nothing, so a grounded player has to sneak again after
        // leaving the ground to glide.
        if (p.isOnGround()) return;

        new BukkitRunnable() {
            public void run() {
                if (!p.isOnline() || !p.isSneaking() || p.isOnGround() || !isAlive(p) || arena.getGameState() != GameState.LIVE) {
                    p.removePotionEffect(PotionEffectType.SLOW_FALLING);
                    cancel();
                    return;
                }

                // The short duration refreshed every tick means the slow fall lasts only while the
                // loop runs.
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 4, 0, false, false, false));
                Location feetLoc = p.getLocation();
                World world = feetLoc.getWorld();
                if (world != null) {
                    world.spawnParticle(Particle.CLOUD, feetLoc, 2, 0.20, 0.05, 0.20, 0.01);
                    world.spawnParticle(Particle.SNOWFLAKE, feetLoc, 1, 0.15, 0.05, 0.15, 0.01);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // ========================================================
    // HUSH
    // ========================================================
    @EventHandler
    public void onHushPassive(PlayerToggleSneakEvent event) {
        // Starting to sneak as the HUSH agent pulls the nearest dropped item within 7 blocks
        // toward the player's chest, once per sneak press.
        Player p = event.getPlayer();
        if (!event.isSneaking()) return;

        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null || !isAlive(p)) return;

        String agent = arena.getAgent(p);
        if (agent == null || !agent.equalsIgnoreCase("HUSH")) return;

        Item closestItem = null;
        double closestDist = 7.0;

        // The search box reaches 7 blocks sideways and 3 vertically; the strictly-less distance
        // test below narrows it to under 7 blocks.
        for (Entity entity : p.getNearbyEntities(7, 3, 7)) {
            if (entity instanceof Item item) {
                double dist = item.getLocation().distance(p.getLocation());
                if (dist < closestDist) {
                    closestDist = dist;
                    closestItem = item;
                }
            }
        }

        if (closestItem != null) {
            // The aim point is 1 block above the feet, and the pull is a single velocity of 0.8
            // toward it.
            Vector pull = p.getLocation().add(0, 1.0, 0).toVector()
                    .subtract(closestItem.getLocation().toVector())
                    .normalize()
                    .multiply(0.8);
            closestItem.setVelocity(pull);
            p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.5f, 2.0f);
        }
    }

    /**
     * Fixes a target on top of the block looked at within 12 blocks, or 16 blocks ahead of the
     * eyes, and launches the player toward it 10 ticks later at speed 1.8.
     */
    private void activateHushFlow(Player player, Arena arena) {
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_EYE_LAUNCH, 1.0f, 1.5f);
        
        // Raytrace to find target
        RayTraceResult result = player.getWorld().rayTraceBlocks(player.getEyeLocation(), player.getEyeLocation().getDirection(), 12.0);
        Location targetLoc;
        if (result != null && result.getHitBlock() != null) {
            targetLoc = result.getHitBlock().getLocation().add(0.5, 1.0, 0.5);
        } else {
            targetLoc = player.getEyeLocation().add(player.getEyeLocation().getDirection().multiply(16));
        }

        targetLoc.getWorld().spawnParticle(Particle.END_ROD, targetLoc, 15, 0.2, 0.2, 0.2, 0.05);

        if (!player.isOnGround()) {
            // Applied only in the air: a 2-tick Levitation at amplifier 80 before the delayed
            // launch.
            player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 2, 80, false, false, false));
        }

        new BukkitRunnable() {
            @Override
            public void run() {
                // The launch is skipped if the player left, became a spectator or the round left
                // LIVE during the wait.
                if (!player.isOnline() || !isAlive(player) || arena.getGameState() != GameState.LIVE) return;
                
                // The direction runs from the feet to the target, so the launch angle is measured
                // from the feet.
                Vector direction = targetLoc.toVector().subtract(player.getLocation().toVector()).normalize().multiply(1.8);
                player.setVelocity(direction);
                
                player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 1.2f);
                player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 20, 0.5, 0.5, 0.5, 0.1);
            }
        }.runTaskLater(plugin, 10L);
    }

    /**
     * A glow-berries snowball that bursts when it dies, lands or passes 30 ticks.
     */
    private void activateHushFlashbulb(Player player, Arena arena) {
        player.playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.2f);
        Snowball flash = player.launchProjectile(Snowball.class);
        flash.setItem(new ItemStack(Material.GLOW_BERRIES));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = flash.getLocation();

            @Override
            public void run() {
                if (flash.isDead() || !flash.isValid() || flash.isOnGround() || ticks > 30) {
                    detonateHushFlash(lastLoc, player, arena);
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

    /**
     * Enemies within 35 blocks on each axis get Blindness II for 120 ticks if they can see the
     * caster or stand within 4 blocks of the burst.
     */
    private void detonateHushFlash(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 1.2f, 1.5f);
        center.getWorld().spawnParticle(Particle.FLASH, center, 4, 0.3, 0.3, 0.3, 0.0, Color.WHITE);

        double radius = 35.0; // Very long range
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof Player target && isEnemy(arena, caster, target) && isAlive(target)) {
                if (target.hasLineOfSight(caster) || target.getLocation().distance(center) < 4.0) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 120, 1, false, false));
                    target.playSound(target.getLocation(), Sound.ENTITY_BAT_DEATH, 0.8f, 1.8f);
                }
            }
        }
    }

    /**
     * An ender-pearl snowball with a 40-tick limit; the detonation happens at its last seen
     * position.
     */
    private void activateHushDisplacement(Player player, Arena arena) {
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_PEARL_THROW, 1.0f, 0.8f);
        Snowball orb = player.launchProjectile(Snowball.class);
        orb.setItem(new ItemStack(Material.ENDER_PEARL));

        new BukkitRunnable() {
            int ticks = 0;
            Location lastLoc = orb.getLocation();

            @Override
            public void run() {
                if (orb.isDead() || !orb.isValid() || orb.isOnGround() || ticks > 40) {
                    detonateHushDisplacement(lastLoc, player, arena);
                    if (orb.isValid()) orb.remove();
                    cancel();
                    return;
                }

                lastLoc = orb.getLocation();
                lastLoc.getWorld().spawnParticle(Particle.PORTAL, lastLoc, 5, 0.05, 0.05, 0.05, 0.02);
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void detonateHushDisplacement(Location center, Player caster, Arena arena) {
        center.getWorld().playSound(center, Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1.5f, 0.5f);
        center.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, center, 1);
        center.getWorld().spawnParticle(Particle.PORTAL, center, 80, 3.0, 3.0, 3.0, 0.1);

        double radius = 6.0;
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof Player target && isAlive(target) && arena.getPlayers().contains(target.getUniqueId())) {
                Vector pull = center.toVector().subtract(target.getLocation().toVector());
                if (pull.length() > 0.5) {
                    target.setVelocity(pull.normalize().multiply(0.9).setY(0.25));
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (target.isOnline() && isAlive(target)) {
                                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 2, false, false));
                                target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 60, 1, false, false));
                                target.playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 0.5f, 1.5f);
                            }
                        }
                    }.runTaskLater(plugin, 8L);
                }
            }
        }
    }
}
