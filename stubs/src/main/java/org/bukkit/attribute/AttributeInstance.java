// Stand-in for the Minecraft server (host): an attribute value with modifiers.
package org.bukkit.attribute;

import java.util.Collection;
import org.bukkit.NamespacedKey;

public interface AttributeInstance {
    Attribute getAttribute();
    double getBaseValue();
    void setBaseValue(double value);
    Collection<AttributeModifier> getModifiers();
    AttributeModifier getModifier(NamespacedKey key);
    void addModifier(AttributeModifier modifier);
    void removeModifier(AttributeModifier modifier);
    void removeModifier(NamespacedKey key);
    double getValue();
    double getDefaultValue();
}
