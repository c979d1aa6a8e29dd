// Stand-in for the Minecraft server (host): an open inventory window (top and the player's own inventory below).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    ItemStack getCursor();
    void setCursor(ItemStack item);
    int countSlots();
    /** The inventory that a raw slot number of this view lies in. */
    Inventory getInventory(int rawSlot);
    /** The slot number inside that inventory for a raw slot number of this view. */
    int convertSlot(int rawSlot);
    void close();
}
