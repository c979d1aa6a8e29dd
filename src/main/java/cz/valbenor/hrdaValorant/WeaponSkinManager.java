package cz.valbenor.hrdaValorant;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Per-player weapon skin shop.
 *
 * Custom skins are defined under a {@code skins:} section in guns.yml:
 *
 *   weapons:
 *     vandal:
 *       skins:
 *         gold:
 *           name: "&6Gold Vandal"
 *           custom_model_data: 1001
 *           price_vp: 1900
 *           finisher: "lightning"
 *
 * Each weapon always offers the implicit "Default" skin (first in the list).
 * Per-player state lives in the plugin config under:
 *   player-data.<uuid>.weapon-skins.<weaponId>.selected  -> skin id
 *   player-data.<uuid>.weapon-skins.<weaponId>.unlocked  -> [skin ids]
 */
public class WeaponSkinManager {

    /**
     * Reserved id of the implicit skin. load skips a configured skin with this key in any case, so
     * isDefault is true only for the synthetic entry.
     */
    public static final String DEFAULT_ID = "default";

    public record Skin(String id, String name, int customModelData, int priceVP, String finisher) {
        public boolean isDefault() {
            return DEFAULT_ID.equals(id);
        }
    }

    private final HrdaValorant plugin;
    private final Map<String, List<Skin>> customSkins = new HashMap<>();

    public WeaponSkinManager(HrdaValorant plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        // Cleared first so a reload replaces the skin set instead of merging. A missing file or
        // "weapons" section leaves no custom skins.
        customSkins.clear();
        File file = new File(plugin.getDataFolder(), "guns.yml");
        if (!file.exists()) return;
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection weapons = cfg.getConfigurationSection("weapons");
        if (weapons == null) return;

        for (String weaponKey : weapons.getKeys(false)) {
            ConfigurationSection skins = weapons.getConfigurationSection(weaponKey + ".skins");
            if (skins == null) continue;
            List<Skin> list = new ArrayList<>();
            for (String skinKey : skins.getKeys(false)) {
                if (skinKey.equalsIgnoreCase(DEFAULT_ID)) continue; // reserved
                ConfigurationSection s = skins.getConfigurationSection(skinKey);
                if (s == null) continue;
                String name = ChatColor.translateAlternateColorCodes('&', s.getString("name", skinKey));
                int cmd = s.getInt("custom_model_data", 0);
                // Negative prices are clamped, so "price_vp: -50" becomes 0.
                int price = Math.max(0, s.getInt("price_vp", 0));
                String finisher = s.getString("finisher", "default").toLowerCase();
                // Skin ids and weapon keys are stored lowercase; saved unlocked and selected ids
                // are compared against these.
                list.add(new Skin(skinKey.toLowerCase(), name, cmd, price, finisher));
            }
            if (!list.isEmpty()) {
                customSkins.put(weaponKey.toLowerCase(), list);
            }
        }
    }

    /** Looks up a weapon by id from WeaponManager (null if unknown). */
    private WeaponManager.ValorantWeapon findWeapon(String weaponId) {
        for (WeaponManager.ValorantWeapon w : plugin.getWeaponManager().getAllWeapons()) {
            if (w.id().equalsIgnoreCase(weaponId)) return w;
        }
        return null;
    }

    /** Weapons that have custom skins, cheapest first, weapon id as tiebreak. */
    public List<WeaponManager.ValorantWeapon> getWeaponsWithSkins() {
        List<WeaponManager.ValorantWeapon> result = new ArrayList<>();
        for (WeaponManager.ValorantWeapon w : plugin.getWeaponManager().getAllWeapons()) {
            if (customSkins.containsKey(w.id().toLowerCase())) result.add(w);
        }
        result.sort(Comparator.comparingInt(WeaponManager.ValorantWeapon::price)
                .thenComparing(WeaponManager.ValorantWeapon::id));
        return result;
    }

    /** All skins for a weapon: the implicit Default first, then custom ones. */
    public List<Skin> getSkins(String weaponId) {
        List<Skin> all = new ArrayList<>();
        WeaponManager.ValorantWeapon weapon = findWeapon(weaponId);
        if (weapon != null) {
            // Default is added only for a known weapon, so an unknown id returns just its custom
            // skins, possibly an empty list.
            all.add(new Skin(DEFAULT_ID,
                    ChatColor.stripColor(weapon.name()) + " (Default)",
                    weapon.customModelData(), 0, "none"));
        }
        List<Skin> custom = customSkins.get(weaponId.toLowerCase());
        if (custom != null) all.addAll(custom);
        return all;
    }

    private String path(UUID uuid, String weaponId) {
        // The trailing dot lets callers append "selected" or "unlocked". The weapon id is
        // lowercased, so "Vandal" and "vandal" share one entry.
        return "player-data." + uuid + ".weapon-skins." + weaponId.toLowerCase() + ".";
    }

    public Skin getSelectedSkin(Player player, String weaponId) {
        // A player with nothing stored gets Default.
        String selectedId = plugin.getConfig().getString(path(player.getUniqueId(), weaponId) + "selected", DEFAULT_ID);
        List<Skin> skins = getSkins(weaponId);
        for (Skin s : skins) {
            if (s.id().equalsIgnoreCase(selectedId)) return s;
        }
        // A stored id that no longer exists in guns.yml falls back to the first entry, which is
        // Default for a known weapon. With no skins at all, a placeholder with model data 0 is
        // returned.
        return skins.isEmpty() ? new Skin(DEFAULT_ID, "Default", 0, 0, "none") : skins.get(0);
    }

    public boolean isUnlocked(Player player, String weaponId, Skin skin) {
        if (skin.isDefault()) return true;
        return plugin.getConfig().getStringList(path(player.getUniqueId(), weaponId) + "unlocked").contains(skin.id());
    }

    public void unlock(Player player, String weaponId, Skin skin) {
        if (skin.isDefault()) return;
        String key = path(player.getUniqueId(), weaponId) + "unlocked";
        // Copied into a new list, then written back through set, so the change reaches the config
        // before saving.
        List<String> list = new ArrayList<>(plugin.getConfig().getStringList(key));
        // Duplicates are ignored, and the config is saved only when an id was actually added.
        if (!list.contains(skin.id())) {
            list.add(skin.id());
            plugin.getConfig().set(key, list);
            plugin.saveConfig();
        }
    }

    public void select(Player player, String weaponId, Skin skin) {
        // Stores the id as given. This method does not check isUnlocked.
        plugin.getConfig().set(path(player.getUniqueId(), weaponId) + "selected", skin.id());
        plugin.saveConfig();
    }

    /**
     * Applies the player's currently selected skin's custom model data to the
     * given weapon item. Returns true if the item is a Valorant weapon and was touched.
     */
    public boolean applySkin(Player player, ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String weaponId = pdc.get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
        // Only items tagged with the weapon key count as weapons. Others are left alone and report
        // false.
        if (weaponId == null) return false;

        Skin skin = getSelectedSkin(player, weaponId);
        if (skin.customModelData() > 0) {
            meta.setCustomModelData(skin.customModelData());
            // The meta is written back because changes to it do not reach the item on their own.
            item.setItemMeta(meta);
        }
        // Skins without a model leave the item's model data unchanged.
        return true;
    }

    /**
     * Reverse-resolves a weapon item's custom model data to one of that
     * weapon's custom skins. Returns null when the item carries no matching skin.
     */
    public Skin getSkinOfItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        String weaponId = meta.getPersistentDataContainer()
                .get(plugin.getWeaponManager().getWeaponKey(), PersistentDataType.STRING);
        // Only custom skins are matched. An item with no model data, or with the Default model,
        // yields null. If two skins share model data, the first listed wins.
        if (weaponId == null || !meta.hasCustomModelData()) return null;
        List<Skin> custom = customSkins.get(weaponId.toLowerCase());
        if (custom == null) return null;
        int cmd = meta.getCustomModelData();
        for (Skin s : custom) {
            if (s.customModelData() == cmd) return s;
        }
        return null;
    }

    /** Re-applies selected skins to all weapon items in a player's inventory. */
    public void refreshInventory(Player player) {
        ItemStack[] contents = player.getInventory().getContents();
        boolean changed = false;
        // Indexes match inventory slots, so setItem writes each item back to its own slot. Null
        // slots fail applySkin.
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (applySkin(player, item)) {
                player.getInventory().setItem(i, item);
                changed = true;
            }
        }
        // The client is resynced once, and only if some weapon was touched.
        if (changed) player.updateInventory();
    }
}
