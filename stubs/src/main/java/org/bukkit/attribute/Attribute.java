// Stand-in for the Minecraft server (host): attributes with their default base values.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH(20), GENERIC_MOVEMENT_SPEED(0.1), GENERIC_ATTACK_DAMAGE(1), GENERIC_ARMOR(0), GENERIC_ARMOR_TOUGHNESS(0),
    PLAYER_ENTITY_INTERACTION_RANGE(3);

    private final double defaultBase;
    Attribute(double defaultBase) { this.defaultBase = defaultBase; }
    public double getDefaultBase() { return defaultBase; }
}
