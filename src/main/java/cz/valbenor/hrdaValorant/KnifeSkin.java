/*
 * A fixed catalogue of knife skins, each with a display name, a custom model data number, a price
 * in VP and an icon material. getByCustomModelData maps a model data number back to its skin.
 */
package cz.valbenor.hrdaValorant;

import org.bukkit.Material;

public enum KnifeSkin {

    /**
     * Constants are listed by price, not by model data. The model data values 1 to 15 are each
     * used exactly once, so the lookup below can match at most one skin.
     */
    DEFAULT("Default Tactical Knife", 1, 0, Material.IRON_SWORD),
    BLOODY_KNIFE("Bloody Knife", 2, 1000, Material.IRON_SWORD),
    TENGENS_BLADE("Tengen's Blade", 5, 1500, Material.IRON_SWORD),
    CYBERNETIC_KNIFE("Cybernetic Knife", 3, 2000, Material.IRON_SWORD),
    DEATH_KNIGHT_DAGGER("Death Knight Dagger", 9, 2000, Material.IRON_SWORD),
    FLORAL_SABRE("Floral Sabre", 15, 2500, Material.IRON_SWORD),
    DIVINE_JUSTICE("Divine Justice", 11, 3000, Material.IRON_SWORD),
    ABOMINABLE_SCYTHE("Abominable Scythe", 7, 3000, Material.IRON_SWORD),
    THUNDER_BRINGER("Thunder Bringer", 4, 4000, Material.IRON_SWORD),
    STORMS_EDGE("Storm's Edge", 6, 4000, Material.IRON_SWORD),
    EMBER_BLADE("Ember Blade", 13, 4500, Material.IRON_SWORD),
    DEMONIC_BLADE("Demonic Blade", 10, 5000, Material.IRON_SWORD),
    CREATION_SPLITTER("Creation Splitter", 8, 5000, Material.IRON_SWORD),
    EXCALIBUR("Excalibur", 14, 5000, Material.IRON_SWORD),
    EDGE_OF_THE_ASTRAL_PLANE("Edge of the Astral Plane", 12, 5000, Material.IRON_SWORD);

    private final String displayName;
    private final int customModelData;
    private final int priceVP;
    private final Material iconMaterial;

    KnifeSkin(String displayName, int customModelData, int priceVP, Material iconMaterial) {
        this.displayName = displayName;
        this.customModelData = customModelData;
        this.priceVP = priceVP;
        this.iconMaterial = iconMaterial;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public int getCustomModelData() {
        return this.customModelData;
    }

    public int getPriceVP() {
        return this.priceVP;
    }

    public Material getIconMaterial() {
        return this.iconMaterial;
    }

    /**
     * Scans all fifteen skins in order. A number with no match, such as 0 or 16, returns DEFAULT
     * instead of null, while 9 returns DEATH_KNIGHT_DAGGER.
     */
    public static KnifeSkin getByCustomModelData(int cmd) {
        for (KnifeSkin skin : values()) {
            if (skin.getCustomModelData() == cmd) {
                return skin;
            }
        }

        return DEFAULT;
    }

}
