// Stand-in for the Minecraft server (host): particle kinds (accepted and ignored).
package org.bukkit;

public enum Particle {
    ASH, BLOCK, BUBBLE_POP, CAMPFIRE_COSY_SMOKE, CHERRY_LEAVES, CLOUD, CRIMSON_SPORE, CRIT, DAMAGE_INDICATOR, DRIPPING_WATER,
    DUST, ELECTRIC_SPARK, ENCHANT, ENCHANTED_HIT, END_ROD, ENTITY_EFFECT, EXPLOSION, EXPLOSION_EMITTER, FALLING_WATER, FIREWORK,
    FLAME, FLASH, GLOW, HAPPY_VILLAGER, HEART, INSTANT_EFFECT, ITEM_SLIME, LARGE_SMOKE, LAVA, NOTE, PORTAL, REVERSE_PORTAL,
    SCULK_SOUL, SMALL_FLAME, SMOKE, SNEEZE, SNOWFLAKE, SONIC_BOOM, SOUL, SOUL_FIRE_FLAME, SPLASH, SPORE_BLOSSOM_AIR, SQUID_INK,
    SWEEP_ATTACK, TOTEM_OF_UNDYING, TRIAL_OMEN, TRIAL_SPAWNER_DETECTION, WAX_OFF, WITCH;

    public static class DustOptions {
        private final Color color;
        private final float size;
        /**
         * Unlike Bukkit's, this constructor accepts a null colour.
         */
        public DustOptions(Color color, float size) { this.color = color; this.size = size; }
        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
