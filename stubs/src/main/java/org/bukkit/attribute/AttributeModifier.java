// Stand-in for the Minecraft server (host): an attribute modifier identified by its key.
package org.bukkit.attribute;

import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier {
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slot;

    public AttributeModifier(NamespacedKey key, double amount, Operation operation) { this(key, amount, operation, EquipmentSlotGroup.ANY); }
    /**
     * No argument is checked here, whereas Bukkit's constructor rejects a null key, operation or
     * slot with an IllegalArgumentException.
     */
    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slot) {
        this.key = key; this.amount = amount; this.operation = operation; this.slot = slot;
    }
    public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }
    public EquipmentSlotGroup getSlotGroup() { return slot; }
    @Override public boolean equals(Object o) {
        return o instanceof AttributeModifier m && m.key.equals(key) && m.amount == amount && m.operation == operation && m.slot == slot;
    }
    @Override public int hashCode() { return Objects.hash(key, amount, operation, slot); }
    @Override public String toString() { return key + " " + operation + " " + amount + " (" + slot + ")"; }
}
