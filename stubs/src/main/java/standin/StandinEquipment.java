// Stand-in for the Minecraft server (host): equipment of a non-player living entity.
package standin;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

public class StandinEquipment implements EntityEquipment {
    /**
     * Only chestplate and helmet are kept, while the server also keeps boots, leggings and hands.
     */
    private final ItemStack[] slots = new ItemStack[2];

    private ItemStack get(int i) { return slots[i]; }
    private void set(int i, ItemStack s) { slots[i] = s == null ? null : s.clone(); }
    @Override public ItemStack getChestplate() { return get(0); }
    @Override public void setChestplate(ItemStack i) { set(0, i); }
    @Override public ItemStack getHelmet() { return get(1); }
    @Override public void setHelmet(ItemStack i) { set(1, i); }
}
