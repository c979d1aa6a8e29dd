// Stand-in for the Minecraft server (host): potion effect types.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.NamespacedKey;

/**
 * Only these nineteen types exist in this stub, unlike Bukkit, which also has STRENGTH,
 * FIRE_RESISTANCE, HUNGER and more; values and getByName see only these.
 */
public final class PotionEffectType {
    private static final List<PotionEffectType> VALUES = new ArrayList<>();
    public static final PotionEffectType SPEED = new PotionEffectType("speed");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness");
    public static final PotionEffectType HASTE = new PotionEffectType("haste");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("mining_fatigue");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost");
    public static final PotionEffectType NAUSEA = new PotionEffectType("nausea");
    public static final PotionEffectType REGENERATION = new PotionEffectType("regeneration");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("resistance");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("invisibility");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");
    public static final PotionEffectType WEAKNESS = new PotionEffectType("weakness");
    public static final PotionEffectType POISON = new PotionEffectType("poison");
    public static final PotionEffectType WITHER = new PotionEffectType("wither");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("absorption");
    public static final PotionEffectType GLOWING = new PotionEffectType("glowing");
    public static final PotionEffectType LEVITATION = new PotionEffectType("levitation");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling");
    public static final PotionEffectType DARKNESS = new PotionEffectType("darkness");

    private final NamespacedKey key;

    private PotionEffectType(String key) { this.key = NamespacedKey.minecraft(key); VALUES.add(this); }
    public NamespacedKey getKey() { return key; }
    public String getName() { return key.getKey().toUpperCase(Locale.ROOT); }
    public static PotionEffectType[] values() { return VALUES.toArray(new PotionEffectType[0]); }
    public static PotionEffectType getByName(String name) {
        for (PotionEffectType t : VALUES) if (t.getName().equalsIgnoreCase(name)) return t;
        return null;
    }
    @Override public String toString() { return getName(); }
}
