package cz.valbenor.hrdaValorant.listeners;

import cz.valbenor.hrdaValorant.Arena;
import cz.valbenor.hrdaValorant.ArenaManager;
import cz.valbenor.hrdaValorant.GameState;
import cz.valbenor.hrdaValorant.HrdaValorant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class AbilityListener implements Listener {

    private final HrdaValorant plugin;
    private final ArenaManager arenaManager;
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

    public NamespacedKey getAbilityKey() { return abilityKey; }

    /**
     * The key name "ability_id" must match the key the skill items are tagged with, or no click is
     * recognised.
     */
    public AbilityListener(HrdaValorant plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.abilityKey = new NamespacedKey(plugin, "ability_id");
        // Uses the plugin's UltimateListener when it exists. Otherwise it builds a separate one,
        // which the silence check below then reads.
        this.ultimateListener = plugin.getUltimateListener() != null
                ? plugin.getUltimateListener()
                : new UltimateListener(plugin, arenaManager);
    }

    @EventHandler
    public void onAbilityItemUse(PlayerInteractEvent event) {
        // Ignorujeme vedlejší ruku, abychom zabránili dvojitému spuštění
        if (event.getHand() != EquipmentSlot.HAND) return;

        // Only right clicks trigger skills; left clicks pass through untouched.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player p = event.getPlayer();
        ItemStack item = p.getInventory().getItemInMainHand();
        // Items without meta cannot carry the ability key.
        if (!item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        if (!meta.getPersistentDataContainer().has(abilityKey, PersistentDataType.STRING)) return;

        String abilityId = meta.getPersistentDataContainer().get(abilityKey, PersistentDataType.STRING);
        if (abilityId == null) return;

        // Signature = cena <= 0 (cooldown, ne charge). Čteme ze skill itemu.
        Integer priceTag = meta.getPersistentDataContainer().get(
                new NamespacedKey(plugin, "ability_price"), PersistentDataType.INTEGER);
        // A missing price tag counts as a charge skill, not a signature. Such items lose a charge
        // on use.
        boolean isSignature = priceTag != null && priceTag.intValue() <= 0;

        // Zrušit default event (blok interakce atd.)
        event.setCancelled(true);

        // Se sneakem se skill nespouští; skilly fungují jen uvnitř arény
        if (p.isSneaking()) return;
        // The event is already cancelled at this point. An ability item never performs its normal
        // interaction, even when sneaking or outside an arena.
        Arena arena = arenaManager.getArenaByPlayer(p);
        if (arena == null) return;

        // Umlčený hráč nemůže používat skilly
        if (ultimateListener.isSilenced(p)) {
            p.sendMessage(plugin.getLanguageManager().getMessage("kayo.skills-disabled"));
            return;
        }

        // Restrictive check for Live-only skills based on item ID
        if (arena.getGameState() != GameState.LIVE) {
            // Outside LIVE only these ids are blocked; every other skill may be used in any game
            // state. Ids other than the two listed cases fall back to the yoru message key.
            Set<String> liveOnlyAbilities = Set.of("hush_flow", "jett_tailwind", "jett_updraft", "raze_blastpack", "waylay_lightspeed", "omen_shroudedstep", "chamber_rendezvous", "veto_crosscut", "yoru_gatecrash");
            if (liveOnlyAbilities.contains(abilityId)) {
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
            // This branch returns before the generic cooldown and charge handling. The rose never
            // consumes a charge, and only its trigger is cooldown-gated.
            if (!vyseRose.containsKey(p.getUniqueId())) {
                // Umístění
                activateVyseRose(p, arena);
            } else {
                // Aktivace
                if (isOffCooldown(p)) {
                    activateVyseRose(p, arena);
                    abilityCooldowns.put(p.getUniqueId(), System.currentTimeMillis());
                }
            }
            return;
        }

        // Yoru Gatecrash
        if (abilityId.equals("yoru_gatecrash")) {
            // These handlers return before the shared signature cooldown check and the charge
            // consumption below. Neither is applied here for them.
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

        // Only the default branch clears this flag. An unknown id therefore gets the
        // not-implemented message and costs neither cooldown nor charge.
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

        if (handled) {
            if (isSignature) {
                // One timestamp per player serves every signature skill, including the Vyse Rose
                // trigger. Using any of them starts the shared cooldown.
                abilityCooldowns.put(p.getUniqueId(), System.currentTimeMillis());
            } else {
                consumeAbilityCharge(p, item, abilityId, arena);
            }
        } else {
            p.sendMessage(plugin.getLanguageManager().getMessage("ability.not-implemented"));
        }
    }
    /**
     * Records the use in the arena's purchase list as "used:" + id, then removes one from the held
     * stack.
     */
    private void consumeAbilityCharge(Player player, ItemStack item, String abilityId, Arena arena) {
        arena.recordPurchase(player, USED_PREFIX + abilityId);

        int newAmount = item.getAmount() - 1;
        // The last charge is swapped for a red glass pane named as an empty slot. A fresh
        // ItemStack carries no ability key, so clicking it later returns early in the handler.
        if (newAmount <= 0) {
            ItemStack empty = new ItemStack(Material.RED_STAINED_GLASS_PANE);
            ItemMeta emptyMeta = empty.getItemMeta();
            if (emptyMeta != null) {
                emptyMeta.setDisplayName(plugin.getLanguageManager().getMessage("ability.empty-slot"));
                empty.setItemMeta(emptyMeta);
            }
            player.getInventory().setItemInMainHand(empty);
        } else {
            item.setAmount(newAmount);
            player.getInventory().setItemInMainHand(item);
        }
    }

    // --- SKILL IMPLEMENTATIONS ---

    private void activateJettDash(Player player) {
        Location startLoc = player.getLocation();
        World world = player.getWorld();
        
        // Vztah na směr pohledu
        player.setVelocity(startLoc.getDirection().multiply(2.0).setY(0.2));
        
        player.playSound(startLoc, Sound.ENTITY_BAT_TAKEOFF, 1.0f, 1.2f);
        player.playSound(startLoc, "minecraft:hrdavalorant.jett_ability", 1.0f, 1.0f);
        
        // Částicový efekt startu (chmura v nohách)
        world.spawnParticle(Particle.CLOUD, startLoc.clone().add(0, 0.5, 0), 25, 0.4, 0.2, 0.4, 0.15);
        world.spawnParticle(Particle.SWEEP_ATTACK, startLoc.clone().add(0, 1, 0), 2, 0.2, 0.2, 0.2, 0.0);

        // Runs once per tick starting now, for 7 runs (ticks 0 to 6). It stops earlier if the
        // player leaves or dies.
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

    private void activatePhoenixWall(Player player, Arena arena) {
        // Začátek stěny 1 blok před hráčem, o 0.5 výš
        Location startLoc = player.getLocation().add(player.getLocation().getDirection().multiply(1)).add(0, 0.5, 0); 
        // Y is zeroed, so the wall always runs horizontally. The start point above uses the
        // unflattened look direction, so looking up or down shifts where the wall begins.
        Vector direction = player.getLocation().getDirection().setY(0).normalize();
        
        player.sendMessage(plugin.getLanguageManager().getMessage("phoenix.going-up"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.phoenix_ability", 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ITEM_FIRECHARGE_USE, 1.0f, 1.0f);

        final List<Location> wallPoints = new ArrayList<>();
        // Twelve points 1 block apart, one added per tick. The wall is fully built after 12 ticks.
        final int maxLength = 12;
        
        new BukkitRunnable() {
            int length = 0;

            @Override
            public void run() {
                // The point list is handed to maintainWall only once all 12 points exist.
                if (length >= maxLength) {
                    cancel();
                    maintainWall(player, wallPoints, arena);
                    return;
                }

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
     * Keeps the finished wall alive for 160 ticks. Life starts at 160 and drops by 2 every 2
     * ticks, so the timer runs 80 times. Life is always even, so life % 5 == 0 and life % 10 == 0
     * hit the same values (160, 150 … 10). That gives 16 pulses, one every 10 ticks, each with
     * small flames and one damage or heal check.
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
                        // Each wall point checks on its own, and the points are 1 block apart with
                        // a 1.0 half-width box. A player standing over several points is damaged
                        // or healed once per point in the same pulse.
                        loc.getWorld().getNearbyEntities(loc, 1.0, 3.0, 1.0).forEach(entity -> {
                            if (entity instanceof Player target) {
                                if (target.equals(player)) {
                                    // Heal self
                                    double currentHealth = player.getHealth();
                                    // Self-heal is 0.5 per pulse per point, capped at a fixed 20.0
                                    // rather than the player's max health attribute.
                                    player.setHealth(Math.min(20.0, currentHealth + 0.5));
                                } else if (arena.getPlayers().contains(target.getUniqueId()) 
                                        && !arena.getTeam(player).equals(arena.getTeam(target))) {
                                    // Damage enemies
                                    target.damage(1.5, player);
                                    target.setFireTicks(20); 
                                }
                            }
                        });
                    }
                }
                life -= 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * The same call places or triggers, depending only on whether a rose is stored for this
     * player. The caller applies the cooldown only on the trigger path, so placing is free.
     */
    private void activateVyseRose(Player player, Arena arena) {
        UUID uuid = player.getUniqueId();
        if (!vyseRose.containsKey(uuid)) {
            // Umístění
            RayTraceResult ray = player.getWorld().rayTraceBlocks(player.getEyeLocation(), player.getEyeLocation().getDirection(), 15.0);
            if (ray != null && ray.getHitBlock() != null && ray.getHitBlockFace() != null) {
                // The rose sits in the air block next to the hit face, centred on X/Z and raised
                // 0.2. If nothing solid is within 15 blocks, nothing is stored and the player can
                // try again.
                Location roseLoc = ray.getHitBlock().getRelative(ray.getHitBlockFace()).getLocation().add(0.5, 0.2, 0.5);
                vyseRose.put(uuid, roseLoc);
                player.sendMessage(plugin.getLanguageManager().getMessage("vyse.rose-placed"));
                player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.0f);
                
                // Růžové částice růže
                Particle.DustOptions options = new Particle.DustOptions(Color.fromRGB(255, 105, 180), 1.0f);
                roseLoc.getWorld().spawnParticle(Particle.DUST, roseLoc, 20, 0.2, 0.2, 0.2, 0.1, options);

                // Pulses every 10 ticks. The loop stops when the rose is triggered (removed from
                // the map) or the owner goes offline (then it removes the rose itself). After 61
                // runs (ticks > 600) only the particles stop: the rose stays stored and can still
                // be triggered.
                new BukkitRunnable() {
                    int ticks = 0;
                    @Override
                    public void run() {
                        if (!vyseRose.containsKey(uuid)) { cancel(); return; }
                        Location current = vyseRose.get(uuid);
                        // If the owner is offline, the stored rose is dropped, so it cannot be
                        // triggered later.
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
            if (loc == null) return;
            
            loc.getWorld().playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.0f, 2.0f);
            loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 5, 0.1, 0.1, 0.1, 0.05);

            // Iterace hráčů a apply Blindness
            for (UUID targetId : arena.getPlayers()) {
                Player target = Bukkit.getPlayer(targetId);
                if (target != null && target.isOnline() && isAlive(target) && isEnemy(arena, player, target)) {
                    // The world check has to come before distance(), because Bukkit's
                    // Location.distance throws across different worlds.
                    if (target.getWorld().equals(loc.getWorld()) && target.getLocation().distance(loc) <= 12) {
                        Vector dir = loc.toVector().subtract(target.getEyeLocation().toVector());
                        RayTraceResult view = target.getWorld().rayTraceBlocks(target.getEyeLocation(), dir.normalize(), dir.length());
                        // No block hit on the ray from the target's eyes toward the rose counts as
                        // clear sight. Only then is blindness applied.
                        if (view == null || view.getHitBlock() == null) {
                            // Blindness lasts 160 ticks at amplifier 1.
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

    private void activateCloveRuse(Player player) {
        player.sendMessage(plugin.getLanguageManager().getMessage("clove.ruse-deployed"));
        player.playSound(player.getLocation(), "minecraft:hrdavalorant.clove_ability", 1.0f, 1.0f);
        player.playSound(player.getLocation(), Sound.ENTITY_ALLAY_DEATH, 1.0f, 0.5f);
        
        // The projectile moves 1.2 blocks per tick along the look direction, starting from the
        // eyes.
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
                    createCloveCloud(current);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

}
