// Stand-in for the Minecraft server (host): an attribute instance: (base + add) * (1 + sum scalar) * product(1 + multiply).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

public class StandinAttribute implements AttributeInstance {
    private final Attribute attribute;
    private final Runnable onChange;
    private double base;
    private final Map<NamespacedKey, AttributeModifier> modifiers = new LinkedHashMap<>();

    StandinAttribute(Attribute attribute, Runnable onChange) { this.attribute = attribute; this.base = attribute.getDefaultBase(); this.onChange = onChange; }

    @Override public Attribute getAttribute() { return attribute; }
    @Override public double getBaseValue() { return base; }
    @Override public void setBaseValue(double value) { base = value; onChange.run(); }
    @Override public Collection<AttributeModifier> getModifiers() { return new ArrayList<>(modifiers.values()); }
    @Override public AttributeModifier getModifier(NamespacedKey key) { return modifiers.get(key); }
    @Override public void addModifier(AttributeModifier m) {
        if (modifiers.containsKey(m.getKey())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(m.getKey(), m);
        onChange.run();
    }
    @Override public void removeModifier(AttributeModifier m) { removeModifier(m.getKey()); }
    @Override public void removeModifier(NamespacedKey key) { if (modifiers.remove(key) != null) onChange.run(); }
    @Override public double getDefaultValue() { return attribute.getDefaultBase(); }

    @Override public double getValue() {
        double v = base;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) v += m.getAmount();
        double scalar = 1;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR) scalar += m.getAmount();
        v *= scalar;
        for (AttributeModifier m : modifiers.values()) if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1) v *= 1 + m.getAmount();
        return switch (attribute) {
            case GENERIC_MAX_HEALTH -> Math.max(1, Math.min(1024, v));
            // Movement speed is capped at 2048 here, whereas Minecraft caps it at 1024; attack
            // damage's cap of 2048 matches.
            case GENERIC_MOVEMENT_SPEED, GENERIC_ATTACK_DAMAGE -> Math.max(0, Math.min(2048, v));
            case GENERIC_ARMOR -> Math.max(0, Math.min(30, v));
            case GENERIC_ARMOR_TOUGHNESS -> Math.max(0, Math.min(20, v));
            case PLAYER_ENTITY_INTERACTION_RANGE -> Math.max(0, Math.min(64, v));
        };
    }
}
