/*
 * Builds and opens a six-row chest inventory that acts as a buy/sell shop for a player who is in
 * an arena. Every slot is first filled with a blank gray pane; weapons from the weapon manager
 * then go to their own shop slots, two shield items go to fixed slots, and, when the player has an
 * agent, three agent abilities go to slots 38–40. Later placements overwrite earlier ones at the
 * same slot, so the order of these steps decides what is shown. Each sellable item carries a
 * persistent data tag naming what it is, and ability items also carry their slot, price and charge
 * count. The lore on each item advertises left click to buy and right click to sell.
 */
package cz.valbenor.hrdaValorant;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds no per-player state. Each openShop call builds a new inventory from the arena and weapon
 * data as they stand at that moment.
 */
public class ShopGUI {

    /**
     * Source of the arena manager and weapon manager, and the namespace owner for every
     * NamespacedKey created below.
     */
    private final HrdaValorant plugin;

    public ShopGUI(HrdaValorant plugin) {
        this.plugin = plugin;
    }

    /**
     * Looks up the player's arena and delegates to the two-argument overload. A player who is not
     * in any arena gets no inventory and no message.
     */
    public void openShop(Player player) {
        Arena arena = plugin.getArenaManager().getArenaByPlayer(player);
        if (arena != null) {
            openShop(player, arena);
        }
    }

    /**
     * The arena argument may be null; it then falls back to the same lookup as the one-argument
     * overload. If that lookup also fails, the method returns without opening anything.
     */
    public void openShop(Player player, Arena arena) {
        if (arena == null) arena = plugin.getArenaManager().getArenaByPlayer(player);
        if (arena == null) return;

        // 54 slots is six rows of nine, numbered 0–53. The title embeds the balance read at
        // creation, e.g. a balance of 800 shows "$800". The title is fixed once the inventory
        // exists, so only reopening the shop shows a new balance.
        Inventory shop = Bukkit.createInventory(null, 54, "§8Valorant Shop §l| §a$" + arena.getBalance(player));

        // Dekorace
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        // getItemMeta can return null in Bukkit. The guard lets the pane keep its default name
        // instead of failing.
        ItemMeta gMeta = glass.getItemMeta();
        if (gMeta != null) {
            // A single space gives the filler pane an effectively empty tooltip name.
            gMeta.setDisplayName(" ");
            glass.setItemMeta(gMeta);
        }
        // Filling all 54 slots first means any slot that no later step claims still shows a pane
        // rather than an empty gap. The same pane stack is passed for every slot.
        for (int i = 0; i < 54; i++) shop.setItem(i, glass);

        // Zbraně
        for (WeaponManager.ValorantWeapon weapon : plugin.getWeaponManager().getAllWeapons()) {
            // Only weapons with a slot in 0–53 are placed, so a negative shopSlot such as -1 keeps
            // a weapon out of the shop. A weapon placed at 16 or 25 is later covered by a shield
            // item. A weapon at 38–40 is covered by an ability item if the player's agent matches
            // one of the cases.
            if (weapon.shopSlot() >= 0 && weapon.shopSlot() < 54) {
                shop.setItem(weapon.shopSlot(), createWeaponItem(weapon));
            }
        }

        // Armor
        shop.setItem(16, createArmorItem(Material.IRON_CHESTPLATE, "§b§lLight Shield", "§7Basic protection (25HP)", 400, 1, "light_shield"));
        // Slot 16 is the eighth column of the second row, and 25 is directly below it (16 + 9).
        // Both shields are placed after the weapon loop, so they take these slots whatever the
        // weapons specify. The custom model data passed is 1 for the light shield and 2 for the
        // heavy one.
        shop.setItem(25, createArmorItem(Material.DIAMOND_CHESTPLATE, "§3§lHeavy Shield", "§7Maximum protection (50HP)", 1000, 2, "heavy_shield"));

        shop.setItem(16, createArmorItem(Material.IRON_CHESTPLATE, "§b§lLight Shield", "§7Basic protection (25HP)", 400, 1, "light_shield"));
        shop.setItem(25, createArmorItem(Material.DIAMOND_CHESTPLATE, "§3§lHeavy Shield", "§7Maximum protection (50HP)", 1000, 2, "heavy_shield"));

        // A null agent skips the ability block entirely. Slots 38–40 then keep whatever the pane
        // fill or the weapon loop left there.
        String agentName = arena.getAgent(player);
        if (agentName != null) {
            setupAgentAbilities(shop, agentName);
        }

        // The inventory has no holder, so anything that reacts to clicks must recognise it by
        // other means, such as the title or the item tags.
        player.openInventory(shop);
    }

    /**
     * Copies the weapon record's name, model data, description, damage and price into a display
     * item. The weapon id is stored under the weapon manager's key, so the item can be mapped back
     * to its weapon without reading its display name or lore.
     */
    private ItemStack createWeaponItem(WeaponManager.ValorantWeapon weapon) {
        ItemStack item = new ItemStack(weapon.material());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(weapon.name());
            // A model data value of 0 or below leaves custom model data unset, so the plain
            // material texture shows.
            if (weapon.customModelData() > 0) meta.setCustomModelData(weapon.customModelData());
            List<String> lore = new ArrayList<>();
            // The empty strings act as spacer lines between the lore groups: description and
            // damage, then price, then click hints.
            lore.add("");
            lore.add("§7" + weapon.description());
            lore.add("§7Damage: §c" + weapon.damage());
            lore.add("");
            lore.add("§7Price: §6$" + weapon.price());
            lore.add("");
            lore.add("§e⌂ Left Click for Buy");
            lore.add("§b⌂ Right Click for Sell");
            meta.setLore(lore);
            // The stored value is the weapon's id, not its display name. Display names may carry
            // colour codes, so the id gives a stable value to match on.
            meta.getPersistentDataContainer().set(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING, weapon.id());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Builds a shield item whose only machine-readable data is its id under the key "armor_id".
     * The price appears only as lore text here, unlike ability items, which also store the price
     * as an integer tag.
     */
    private ItemStack createArmorItem(Material mat, String name, String desc, int price, int cmd, String armorId) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (cmd > 0) meta.setCustomModelData(cmd);
            // The lore follows the weapon layout minus the damage line. List.of gives an
            // unmodifiable list for setLore.
            meta.setLore(List.of("", "§7" + desc, "", "§7Price: §6$" + price, "", "§e⌂ Left Click for Buy", "§b⌂ Right Click for Sell"));
            // A NamespacedKey is compared by namespace and key, so creating a new key on every
            // call still matches any other "armor_id" key made for the same plugin.
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "armor_id"), PersistentDataType.STRING, armorId);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * agentName must not be null, because toUpperCase is called on it directly; openShop checks
     * this before calling. Matching is case-insensitive, so "sova" and "Sova" both hit the SOVA
     * case. A name with no case places nothing, because the switch has no default.
     */
    public void setupAgentAbilities(Inventory shop, String agentName) {
        switch (agentName.toUpperCase()) {
            // Each case fills slots 38, 39 and 40, which are the third to fifth columns of the
            // fifth row. The values it passes, in order, are price, model data, ability id, target
            // slot and max charges. For SOVA, slot 38 gets id "sova_drone" at $400 with model data
            // 1001, target slot 5 and 1 charge. Slot 39 gets "sova_shock" at $150 with 2 charges.
            case "SOVA" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eOwl Drone", "§7Deploy a flying drone", 400, 1001, "sova_drone", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bShock Bolt", "§7Explosive bolt", 150, 1002, "sova_shock", 6, 2));
                // The third item in each case is priced 0 and, in most cases, labelled Signature
                // in its description.
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aRecon Bolt", "§7Reveals enemies (Signature)", 0, 1003, "sova_recon", 7, 1));
            }
            case "SAGE" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§bBarrier Orb", "§7Place a solid wall", 300, 2001, "sage_barrier", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§fSlow Orb", "§7Create a slowing field", 200, 2002, "sage_slow", 6, 2));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aHealing Orb", "§7Heal yourself or ally (Signature)", 0, 2003, "sage_heal", 7, 1));
            }
            case "ASTRA" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eGravity Well", "§7Pull enemies to a point", 200, 3001, "astra_gravitywell", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bNova Pulse", "§7Delayed stun and damage", 100, 3002, "astra_nova", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aNebula", "§7Deploy a concealing cloud (Signature)", 0, 3003, "astra_nebula", 7, 2));
            }
            case "BREACH" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eAftershock", "§7Fire through a wall", 200, 4001, "breach_aftershock", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bFlashpoint", "§7Blinding flash charge", 250, 4002, "breach_flashpoint", 6, 2));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aFault Line", "§7Ground quake stun (Signature)", 0, 4003, "breach_faultline", 7, 1));
            }
            case "BRIMSTONE" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eStim Beacon", "§7Boost fire rate in an area", 200, 5001, "brim_stim", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bIncendiary", "§7Fire grenade that burns ground", 250, 5002, "brim_incendiary", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aSky Smoke", "§7Call down smokes anywhere (Signature)", 0, 5003, "brim_skysmoke", 7, 3));
            }
            case "CHAMBER" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eTrademark", "§7Place a trap", 200, 6001, "chamber_trademark", 5, 1));
                // Max charges is shown in the lore and stored as a tag. Here it is 8, so the lore
                // reads "Max Charges: 8", the highest value in the table.
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§eHeadhunter", "§7Pull out a pistol", 100, 6002, "chamber_headhunter", 6, 8));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aRendezvous", "§7Place teleport anchors (Signature)", 0, 6003, "chamber_rendezvous", 7, 1));
            }
            case "CLOVE" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§ePick-me-up", "§7Give yourself a heal", 200, 7001, "clove_pickmeup", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bMeddle", "§7Damage Meddle", 250, 7002, "clove_meddle", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aRuse", "§7Deploy a decoy smoke (Signature)", 0, 7003, "clove_ruse", 7, 2));
            }
            case "CYPHER" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eTrapwire", "§7Tripwire that reveals and restrains", 200, 8001, "cypher_trapwire", 5, 2));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bCyber Cage", "§7Vision-blocking cage", 100, 8002, "cypher_cage", 6, 2));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aSpycam", "§7Place a remote camera (Signature)", 0, 8003, "cypher_spycam", 7, 1));
            }
            case "DEADLOCK" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eBarrier Mesh", "§7Wall of orbs", 400, 9001, "deadlock_barrier", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bSonic Sensor", "§7Trip alarm", 200, 9002, "deadlock_sensor", 6, 2));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aGravNet", "§7Entangling net (Signature)", 0, 9003, "deadlock_gravnet", 7, 1));
            }
            case "FADE" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eSeize", "§7Orb that binds and reveals", 200, 10001, "fade_seize", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bProwler", "§7Tracking beast that nearsights", 250, 10002, "fade_prowler", 6, 2));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aHaunt", "§7Reveal enemies through walls (Signature)", 0, 10003, "fade_haunt", 7, 1));
            }
            case "GEKKO" -> {
                // The model data numbers use the agent's block of thousands, here 11001–11003.
                // Each number is tied to its own ability id rather than to the slot it fills.
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eMosh Pit", "§7Familiar grenade", 250, 11002, "gekko_moshpit", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bWingman", "§7Familiar that plants/defuses", 300, 11001, "gekko_wingman", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aDizzy", "§7Flashing familiar (Signature)", 0, 11003, "gekko_dizzy", 7, 1));
            }
            case "HARBOR" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eStorm Surge", "§7Water projectile that hinders enemies", 200, 12001, "harbor_stormsurge", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bHigh Tide", "§7Wall of water", 300, 12002, "harbor_hightide", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aCove", "§7Bubble shield (Signature)", 0, 12003, "harbor_cove", 7, 1));
            }
            case "ISO" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eContingency", "§7Temporary shield wall", 200, 13001, "iso_contingency", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bUndercut", "§7Orb that weakens and reveals", 300, 13002, "iso_undercut", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aDouble Tap", "§7Damage shield after a kill (Signature)", 0, 13003, "iso_doubletap", 7, 1));
            }
            case "JETT" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eCloudburst", "§7Throwable smoke", 200, 14001, "jett_cloudburst", 5, 2));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bUpdraft", "§7Jump boost", 150, 14002, "jett_updraft", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aTailwind", "§7Dash in your look direction (Signature)", 0, 14003, "jett_tailwind", 7, 1));
            }
            case "KAYO" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eFRAG/ment", "§7Fragmentation grenade", 200, 15001, "kayo_frag", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bFLASH/drive", "§7Bouncing flash grenade", 250, 15002, "kayo_flash", 6, 2));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aZERO/point", "§7Knife that suppresses (Signature)", 0, 15003, "kayo_zeropoint", 7, 1));
            }
            case "KILLJOY" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eNanoswarm", "§7Grenade that arms a damage swarm", 200, 16001, "killjoy_nanoswarm", 5, 2));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bAlarmbot", "§7Decoy bot that reveals enemies", 200, 16002, "killjoy_alarmbot", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aTurret", "§7Sentry turret (Signature)", 0, 16003, "killjoy_turret", 7, 1));
            }
            case "MIKS" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eM-pulse", "§7Sound pulse that heals or deafens", 250, 17001, "miks_mpulse", 5, 2));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bHarmonize", "§7Give yourself and an ally Combat Stim", 200, 17002, "miks_harmonize", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aWaveform", "§7Deploy a smoke pod (Signature)", 0, 17003, "miks_waveform", 7, 2));
            }
            case "NEON" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eFast Lane", "§7Twin walls of light", 250, 18001, "neon_fastline", 5, 2));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bRelay Bolt", "§7Bouncing stun bolt", 200, 18002, "neon_relaybolt", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aHigh Gear", "§7Sprint and slide (Signature)", 0, 18003, "neon_highgear", 7, 1));
            }
            case "OMEN" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eShrouded Step", "§7Short-range teleport", 100, 19001, "omen_shroudedstep", 5, 2));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bParanoia", "§7Nearsighting shadow projectile", 250, 19002, "omen_paranoia", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aDark Cover", "§7Throwable/placeable smoke (Signature)", 0, 19003, "omen_darkcover", 7, 2));
            }
            case "PHOENIX" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eBlaze", "§7Wall of fire", 150, 20001, "phoenix_blaze", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bHot Hands", "§7Fire grenade that heals and burns", 200, 20002, "phoenix_hothands", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aCurveball", "§7Curving flash (Signature)", 0, 20003, "phoenix_curveball", 7, 2));
            }
            case "RAZE" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eBoom Bot", "§7Homing explosive robot", 300, 21001, "raze_boombot", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bBlast Pack", "§7Satchel that damages and boosts", 200, 21002, "raze_blastpack", 6, 2));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aPaint Shells", "§7Cluster grenade (Signature)", 0, 21003, "raze_paintshells", 7, 1));
            }
            case "REYNA" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eLeer", "§7Nearsighting eye", 250, 22001, "reyna_leer", 5, 2));
                // Both the second and third items here are priced 0, so only the first costs
                // money.
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bDismiss", "§7Teleport through a soul orb", 0, 22002, "reyna_dismiss", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aDevour", "§7Heal from a soul orb (Signature)", 0, 22003, "reyna_devour", 7, 1));
            }
            case "SKYE" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eRegrowth", "§7Heal yourself and allies", 150, 23001, "skye_regrowth", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bTrailblazer", "§7Flashing tiger familiar", 300, 23002, "skye_trailblazer", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aGuiding Light", "§7Flashing hawk familiar (Signature)", 0, 23003, "skye_guidinglight", 7, 1));
            }
            case "TEJO" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eStealth Drone", "§7Recon drone", 400, 24001, "tejo_drone", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bSpecial Delivery", "§7Long-range explosive charge", 200, 24002, "tejo_delivery", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aGuided Salvo", "§7Homing missile volley (Signature)", 0, 24003, "tejo_salvo", 7, 1));
            }
            case "VETO" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eCrosscut", "§7Teleport vortex", 200, 25001, "veto_crosscut", 5, 2));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bChokehold", "§7Trap that deafens and decays", 200, 25002, "veto_chokehold", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aInterceptor", "§7Destroys nearby enemy utility (Signature)", 0, 25003, "veto_interceptor", 7, 1));
            }
            case "VIPER" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§ePoison Cloud", "§7Deployable gas cloud", 200, 26001, "viper_poisoncloud", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bSnake Bite", "§7Chemical grenade", 300, 26002, "viper_snakebite", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aToxic Screen", "§7Wall of poison gas (Signature)", 0, 26003, "viper_toxicscreen", 7, 1));
            }
            case "VYSE" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eRazorvine", "§7Vine wall that snares", 150, 27001, "vyse_razorvine", 5, 2));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bShear", "§7Blinding wall", 200, 27002, "vyse_shear", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aArc Rose", "§7Proximity mine that binds (Signature)", 0, 27003, "vyse_rose", 7, 1));
            }
            case "YORU" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eFakeout", "§7Decoy with footsteps", 200, 28001, "yoru_fakeout", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bBlindside", "§7Bouncing flash", 250, 28002, "yoru_blindside", 6, 2));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aGatecrash", "§7Teleport to a rift (Signature)", 0, 28003, "yoru_gatecrash", 7, 1));
            }
            // The third items in this case and the next carry no "(Signature)" label but are still
            // priced 0. This is the same price the labelled signature items use.
            case "WAYLAY" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eSaturate", "§7Slowing flash", 200, 29001, "waylay_saturate", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bLightspeed", "§7Burst of speed", 250, 29002, "waylay_lightspeed", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aRefract", "§7Create Teleporting beacon", 0, 29003, "waylay_refract", 7, 1));
            }
            // Like every other case, this one writes exactly three slots and nothing else, so any
            // slot outside 38–40 is left as it was.
            case "HUSH" -> {
                shop.setItem(38, createAbilityItem(Material.LIME_DYE, "§eFlow", "§7Levitation", 200, 30001, "hush_flow", 5, 1));
                shop.setItem(39, createAbilityItem(Material.LIME_DYE, "§bFlashbulb", "§7Flash", 250, 30002, "hush_flashbulb", 6, 1));
                shop.setItem(40, createAbilityItem(Material.LIME_DYE, "§aDisplacement", "§7Pulling players", 0, 30003, "hush_displacement", 7, 1));
            }
        }
    }

    /**
     * Writes four tags under plugin-namespaced keys: the ability id as a string, plus the target
     * slot, price and max charges as integers. The price is kept both as lore text and as an
     * integer tag, so it can be read back without parsing the coloured lore line.
     */
    private ItemStack createAbilityItem(Material mat, String name, String desc, int price, int cmd, String abilityId, int targetSlot, int maxCharges) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // Every caller in setupAgentAbilities passes a positive value (1001 to 30003), so in
            // practice the model data is always set.
            if (cmd > 0) meta.setCustomModelData(cmd);
            // Unlike the weapon and shield lore, this lore adds a max charges line directly under
            // the description.
            meta.setLore(List.of("", "§7" + desc, "§7Max Charges: §e" + maxCharges, "", "§7Price: §6$" + price, "", "§e⌂ Left Click for Buy", "§b⌂ Right Click for Sell"));
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "ability_id"), PersistentDataType.STRING, abilityId);
            // Callers pass 5, 6 and 7 for the abilities in shop slots 38, 39 and 40 respectively.
            // The value is stored as-is, with no range check here.
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "ability_slot"), PersistentDataType.INTEGER, targetSlot);
            // This is the same price shown in the lore line. A price of 0 is stored as the integer
            // 0, not left out.
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "ability_price"), PersistentDataType.INTEGER, price);
            meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "ability_max_charges"), PersistentDataType.INTEGER, maxCharges);
            item.setItemMeta(meta);
        }
        return item;
    }
}
