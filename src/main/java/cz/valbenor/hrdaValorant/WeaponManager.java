/*
 * Loads weapon definitions from guns.yml in the plugin data folder into a map keyed by lower-cased
 * id, filling each missing setting with a default. It also works out which definition an ItemStack
 * represents: first by a string id stored in the item's persistent data under the weapon_id key,
 * then by material. loadWeapons runs in the constructor and can be called again to replace all
 * definitions, and getAllWeapons exposes that same map's values.
 */
package cz.valbenor.hrdaValorant;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class WeaponManager {

    private final HrdaValorant plugin;
    /**
     * Keyed by the lower-cased YAML key, which is also stored as the record id; if two keys differ
     * only in case, only the one read last is kept.
     */
    private final Map<String, ValorantWeapon> weapons = new HashMap<>();
    /**
     * Namespaced to this plugin; getWeaponKey exposes it so other code reads and writes the same
     * tag.
     */
    private final NamespacedKey weaponKey;

    public record ValorantWeapon(
            String id,
            String name,
            Material material,
            int customModelData,
            int price,
            int maxAmmo,
            double damage,
            long cooldown,
            float recoilUp,
            float recoilSide,
            Color trailColor,
            String soundName,
            int shopSlot,
            String type,
            String description,
            boolean hasScope,
            int scopeLevel,
            double shortMultiplier,
            double longMultiplier,
            double shortRange,
            double longRange,
            int pelletCount,
            double spread) {
        /**
         * A fixed multiplier applies outside the band between the two ranges. With the defaults 20
         * and 30, a hit at 10 uses shortMultiplier, a hit at 25 gets 1.0, a hit at 35 uses
         * longMultiplier, and exactly 20 or 30 also give 1.0.
         */
        public double distanceMultiplier(double distance) {
            if (distance < shortRange)
                return shortMultiplier;
            if (distance > longRange)
                return longMultiplier;
            return 1.0;
        }
    }

    public WeaponManager(HrdaValorant plugin) {
        this.plugin = plugin;
        this.weaponKey = new NamespacedKey(plugin, "weapon_id");
        loadWeapons();
    }

    public void loadWeapons() {
        // Clearing first means a reload drops weapons removed from the file instead of keeping old
        // entries.
        weapons.clear();
        File file = new File(plugin.getDataFolder(), "guns.yml");
        if (!file.exists()) {
            // Copies the bundled default guns.yml only when no file exists, so an edited file is
            // not overwritten.
            plugin.saveResource("guns.yml", false);
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);

        if (config.contains("weapons")) {
            for (String key : config.getConfigurationSection("weapons").getKeys(false)) {
                String path = "weapons." + key + ".";
                String name = ChatColor.translateAlternateColorCodes('&', config.getString(path + "name", key));
                // An unknown or misspelt material name makes matchMaterial return null, so the
                // weapon falls back to IRON_HOE.
                Material mat = Material.matchMaterial(config.getString(path + "material", "IRON_HOE"));
                if (mat == null)
                    mat = Material.IRON_HOE;
                int cmd = config.getInt(path + "custom_model_data", 0);
                int price = config.getInt(path + "price", 0);
                int maxAmmo = config.getInt(path + "max_ammo", 10);
                double damage = config.getDouble(path + "damage", 5.0);
                long cooldown = config.getLong(path + "cooldown", 200);
                float recoilUp = (float) config.getDouble(path + "recoil_up", 1.0);
                float recoilSide = (float) config.getDouble(path + "recoil_side", 0.2);

                Color color = getColorFromString(config.getString(path + "trail_color", "WHITE"));

                String sound = config.getString(path + "sound", "minecraft:hrdavalorant.gun1");
                int shopSlot = config.getInt(path + "shop_slot", -1);

                String type = config.getString(path + "type", "PRIMARY");
                String desc = ChatColor
                        .translateAlternateColorCodes('&', config.getString(path + "description", "Valorant Weapon"));

                boolean hasScope = config.getBoolean(path + "has_scope", false);
                int scopeLevel = config.getInt(path + "scope_level", 1);

                double shortMult = config.getDouble(path + "short_multiplier", 1.0);
                double longMult = config.getDouble(path + "long_multiplier", 1.0);
                double shortRange = config.getDouble(path + "short_range", 20.0);
                double longRange = config.getDouble(path + "long_range", 30.0);

                int pelletCount = config.getInt(path + "pellet_count", 1);
                double spread = config.getDouble(path + "spread", 0.0);

                weapons.put(key.toLowerCase(), new ValorantWeapon(key.toLowerCase(), name, mat, cmd, price, maxAmmo,
                        damage, cooldown, recoilUp, recoilSide, color, sound, shopSlot, type, desc, hasScope,
                        scopeLevel, shortMult, longMult, shortRange, longRange, pelletCount, spread));
            }
        }
    }

    // Accepts "#RRGGBB" or a Bukkit Color constant name; anything else falls back to white.
    private Color getColorFromString(String colorStr) {
        try {
            if (colorStr.startsWith("#")) {
                // Reads two hex digits per channel, so "#FF8000" gives red 255, green 128 and blue
                // 0; shorter strings or bad digits throw and end in the white fallback.
                return Color.fromRGB(
                        Integer.valueOf(colorStr.substring(1, 3), 16),
                        Integer.valueOf(colorStr.substring(3, 5), 16),
                        Integer.valueOf(colorStr.substring(5, 7), 16));
            }
            // Other names are looked up by reflection as public static fields of Color, so "red"
            // resolves to Color.RED and an unknown name throws.
            return (Color) Color.class.getField(colorStr.toUpperCase()).get(null);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }

    public ValorantWeapon getWeapon(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return null;
        ItemMeta meta = item.getItemMeta();
        if (meta.getPersistentDataContainer().has(weaponKey, PersistentDataType.STRING)) {
            String id = meta.getPersistentDataContainer().get(weaponKey, PersistentDataType.STRING);
            // A tagged item whose id is not loaded returns null without trying the material match.
            return weapons.get(id);
        }
        // Untagged items are matched by their material
        for (ValorantWeapon w : weapons.values()) {
            if (w.material() == item.getType())
                return w;
        }
        return null;
    }

    public boolean isWeapon(ItemStack item) {
        return getWeapon(item) != null;
    }

    public Collection<ValorantWeapon> getAllWeapons() {
        // This is a live view of the map's values, not a copy, so it reflects later reloads.
        return weapons.values();
    }

    public NamespacedKey getWeaponKey() {
        return weaponKey;
    }
}
