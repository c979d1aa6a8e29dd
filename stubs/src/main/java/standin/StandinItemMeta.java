// Stand-in for the Minecraft server (host): item meta (name, lore, model data, PDC, flags, attribute modifiers); clone is deep.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StandinItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Boolean glint;
    private Map<Attribute, List<AttributeModifier>> attributes = new LinkedHashMap<>();
    private StandinPdc pdc = new StandinPdc();

    /**
     * Only LEATHER_ materials get their own meta type, while the server also gives special meta to
     * potions, skulls, books, banners and more.
     */
    public static StandinItemMeta forMaterial(Material m) { return m.name().startsWith("LEATHER_") ? new Leather() : new StandinItemMeta(); }

    public boolean isEmpty() {
        return displayName == null && lore == null && customModelData == null && flags.isEmpty() && !unbreakable && glint == null && attributes.isEmpty() && pdc.isEmpty();
    }

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> l) { lore = l == null || l.isEmpty() ? null : new ArrayList<>(l); }
    @Override public boolean hasCustomModelData() { return customModelData != null; }
    @Override public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }
    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    @Override public void addItemFlags(ItemFlag... f) { for (ItemFlag x : f) flags.add(x); }
    @Override public void removeItemFlags(ItemFlag... f) { for (ItemFlag x : f) flags.remove(x); }
    @Override public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : flags); }
    @Override public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean u) { unbreakable = u; }
    @Override public void setEnchantmentGlintOverride(Boolean override) { glint = override; }
    public Boolean getEnchantmentGlintOverride() { return glint; }
    @Override public boolean hasAttributeModifiers() { return !attributes.isEmpty(); }
    @Override public Collection<AttributeModifier> getAttributeModifiers(Attribute a) {
        List<AttributeModifier> l = attributes.get(a);
        // This gives null whenever this attribute has no modifiers, while the server gives null
        // only when the meta has none at all, and otherwise an empty list for this attribute.
        return l == null ? null : new ArrayList<>(l);
    }
    @Override public boolean addAttributeModifier(Attribute a, AttributeModifier m) {
        List<AttributeModifier> l = attributes.computeIfAbsent(a, k -> new ArrayList<>());
        for (AttributeModifier x : l) if (x.getKey().equals(m.getKey())) throw new IllegalArgumentException("Cannot register AttributeModifier. Modifier is already applied! " + m);
        return l.add(m);
    }
    @Override public boolean removeAttributeModifier(Attribute a) { return attributes.remove(a) != null; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public StandinItemMeta clone() {
        try {
            StandinItemMeta c = (StandinItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            c.attributes = new LinkedHashMap<>();
            for (Map.Entry<Attribute, List<AttributeModifier>> e : attributes.entrySet()) c.attributes.put(e.getKey(), new ArrayList<>(e.getValue()));
            c.pdc = pdc.copy();
            return c;
        } catch (CloneNotSupportedException e) { throw new Error(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandinItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
                && Objects.equals(m.customModelData, customModelData) && m.flags.equals(flags) && m.unbreakable == unbreakable
                && Objects.equals(m.glint, glint) && m.attributes.equals(attributes) && m.pdc.equals(pdc);
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, customModelData, flags, unbreakable, glint, attributes, pdc); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("meta{");
        if (displayName != null) sb.append("name=").append(displayName).append(' ');
        if (lore != null) sb.append("lore=").append(lore).append(' ');
        if (customModelData != null) sb.append("model=").append(customModelData).append(' ');
        if (!pdc.isEmpty()) sb.append("pdc=").append(pdc).append(' ');
        return sb.toString().trim() + "}";
    }

    /** Meta of leather armour: adds the dye colour. */
    public static class Leather extends StandinItemMeta implements LeatherArmorMeta {
        private static final Color DEFAULT = Color.fromRGB(0xA0, 0x65, 0x40);
        private Color color;

        @Override public Color getColor() { return color == null ? DEFAULT : color; }
        @Override public void setColor(Color c) { color = c; }
        @Override public boolean isEmpty() { return super.isEmpty() && color == null; }
        @Override public Leather clone() { return (Leather) super.clone(); }
        @Override public boolean equals(Object o) { return super.equals(o) && Objects.equals(((Leather) o).color, color); }
        @Override public int hashCode() { return super.hashCode() * 31 + Objects.hashCode(color); }
    }
}
