// Stand-in for the Minecraft server (host): equipment of a non-player living entity.
package standin;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class StandinEquipment implements EntityEquipment {
    private final ItemStack[] slots = new ItemStack[6];

    private ItemStack get(int i) { return slots[i]; }
    private void set(int i, ItemStack s) { slots[i] = s == null ? null : s.clone(); }
    @Override public ItemStack getItemInMainHand() { return get(0); }
    @Override public void setItemInMainHand(ItemStack i) { set(0, i); }
    @Override public ItemStack getItemInOffHand() { return get(1); }
    @Override public void setItemInOffHand(ItemStack i) { set(1, i); }
    @Override public ItemStack getBoots() { return get(2); }
    @Override public void setBoots(ItemStack i) { set(2, i); }
    @Override public ItemStack getLeggings() { return get(3); }
    @Override public void setLeggings(ItemStack i) { set(3, i); }
    @Override public ItemStack getChestplate() { return get(4); }
    @Override public void setChestplate(ItemStack i) { set(4, i); }
    @Override public ItemStack getHelmet() { return get(5); }
    @Override public void setHelmet(ItemStack i) { set(5, i); }
}
