// Stand-in for the Minecraft server (host): materials. Kind: 'A' air, 'B' solid block, 'P' passable block, 'I' item only.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

/**
 * Only a subset of Bukkit's materials exists here, so valueOf and matchMaterial give no constant
 * for the others, which Bukkit knows.
 */
public enum Material {
    AIR('A', 64), ANVIL('B', 64), ARROW('I', 64), BARRIER('B', 64), BLACK_CANDLE('P', 64), BLACK_CONCRETE('B', 64),
    BLACK_DYE('I', 64), BLACK_STAINED_GLASS_PANE('B', 64), BLAZE_POWDER('I', 64), BLUE_CANDLE('P', 64), BLUE_DYE('I', 64),
    BLUE_STAINED_GLASS('B', 64), BLUE_WOOL('B', 64), BOOK('I', 64), BREEZE_ROD('I', 64), BRICK('I', 64),
    CARVED_PUMPKIN('B', 64), CAVE_AIR('A', 64), CHARCOAL('I', 64), CHEST('B', 64), CLOCK('I', 64), COBWEB('P', 64),
    COMPASS('I', 64), CYAN_CANDLE('P', 64), CYAN_DYE('I', 64), DAYLIGHT_DETECTOR('B', 64), DIAMOND_CHESTPLATE('I', 1),
    DIAMOND_SHOVEL('I', 1), DIRT('B', 64), DRAGON_BREATH('I', 64), ECHO_SHARD('I', 64), EMERALD('I', 64),
    ENDER_EYE('I', 64), ENDER_PEARL('I', 16), END_CRYSTAL('I', 64), FEATHER('I', 64), FIRE_CHARGE('I', 64),
    GLOWSTONE_DUST('I', 64), GLOW_BERRIES('I', 64), GOLDEN_HOE('I', 1), GOLDEN_SHOVEL('I', 1), GRAY_DYE('I', 64),
    GRAY_STAINED_GLASS('B', 64), GRAY_STAINED_GLASS_PANE('B', 64), HEART_OF_THE_SEA('I', 64), HONEYCOMB('I', 64),
    ICE('B', 64), IRON_BLOCK('B', 64), IRON_CHESTPLATE('I', 1), IRON_HOE('I', 1), IRON_NUGGET('I', 64),
    IRON_SWORD('I', 1), LEATHER_HELMET('I', 1), LIGHT('P', 64), LIGHT_BLUE_DYE('I', 64),
    LIGHT_BLUE_STAINED_GLASS('B', 64), LIME_CANDLE('P', 64), LIME_DYE('I', 64), MAGENTA_DYE('I', 64),
    MAGMA_CREAM('I', 64), MOSS_BLOCK('B', 64), NETHERITE_HOE('I', 1), NETHER_STAR('I', 64), OAK_SIGN('P', 64),
    OAK_WALL_SIGN('P', 64), OMINOUS_TRIAL_KEY('I', 64), ORANGE_CANDLE('P', 64), ORANGE_DYE('I', 64), PACKED_ICE('B', 64),
    PAPER('I', 64), PINK_CANDLE('P', 64), PRISMARINE_SHARD('I', 64), PURPLE_DYE('I', 64), REDSTONE_BLOCK('B', 64),
    RED_STAINED_GLASS('B', 64), RED_STAINED_GLASS_PANE('B', 64), RED_WOOL('B', 64), SLIME_BALL('I', 64),
    SNOWBALL('I', 16), STONE('B', 64), STONE_HOE('I', 1), STRING('I', 64), TINTED_GLASS('B', 64), TNT('B', 64),
    TOTEM_OF_UNDYING('I', 1), WARPED_FUNGUS_ON_A_STICK('I', 1), WHITE_CONCRETE('B', 64), WHITE_DYE('I', 64),
    WOODEN_HOE('I', 1), YELLOW_CANDLE('P', 64), YELLOW_DYE('I', 64), ZOMBIE_HEAD('B', 64);

    private final char kind;
    private final int maxStack;

    Material(char kind, int maxStack) { this.kind = kind; this.maxStack = maxStack; }

    public boolean isAir() { return kind == 'A'; }
    public boolean isSolid() { return kind == 'B'; }
    public boolean isBlock() { return kind != 'I'; }
    /**
     * Any non-air constant counts as an item here, so OAK_WALL_SIGN gives true, whereas Bukkit
     * gives false for blocks with no item form.
     */
    public boolean isItem() { return kind != 'A'; }
    public int getMaxStackSize() { return maxStack; }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(name() + " is not a block");
        return new standin.StandinBlockData(this);
    }

    /**
     * A null name gives null here, unlike Bukkit, which throws; a hyphen becomes an underscore
     * here, where Bukkit drops it.
     */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        n = n.replaceAll("\\s+", "_").replace('-', '_');
        try { return valueOf(n); } catch (IllegalArgumentException e) { return null; }
    }
}
