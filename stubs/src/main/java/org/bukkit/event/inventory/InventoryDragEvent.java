// Stand-in for the Minecraft server (host): items are dragged over slots of a view.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final ItemStack oldCursor;
    private ItemStack newCursor;
    private final Map<Integer, ItemStack> addedItems;
    /**
     * The right flag is ignored here, while Bukkit turns it into the drag type that getType
     * returns.
     */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what); this.newCursor = newCursor; this.oldCursor = oldCursor; this.addedItems = slots;
    }
    public ItemStack getOldCursor() { return oldCursor.clone(); }
    public ItemStack getCursor() { return newCursor; }
    public void setCursor(ItemStack cursor) { newCursor = cursor; }
    public Map<Integer, ItemStack> getNewItems() { return addedItems; }
    public Set<Integer> getRawSlots() { return addedItems.keySet(); }
}
