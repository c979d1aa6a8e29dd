// Stand-in for the Minecraft server (host): an inventory of item slots.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    boolean contains(Material material);
    boolean contains(Material material, int amount);
    void remove(Material material);
    void remove(ItemStack item);
    int first(Material material);
    int firstEmpty();
    boolean isEmpty();
    void clear();
    void clear(int index);
    InventoryHolder getHolder();
}
