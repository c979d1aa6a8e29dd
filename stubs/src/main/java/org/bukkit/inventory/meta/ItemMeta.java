// Stand-in for the Minecraft server (host): an item's meta.
package org.bukkit.inventory.meta;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasCustomModelData();
    int getCustomModelData();
    void setCustomModelData(Integer data);
    void addItemFlags(ItemFlag... flags);
    void removeItemFlags(ItemFlag... flags);
    Set<ItemFlag> getItemFlags();
    boolean hasItemFlag(ItemFlag flag);
    boolean isUnbreakable();
    void setUnbreakable(boolean unbreakable);
    void setEnchantmentGlintOverride(Boolean override);
    boolean hasAttributeModifiers();
    Collection<AttributeModifier> getAttributeModifiers(Attribute attribute);
    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);
    boolean removeAttributeModifier(Attribute attribute);
    ItemMeta clone();
}
