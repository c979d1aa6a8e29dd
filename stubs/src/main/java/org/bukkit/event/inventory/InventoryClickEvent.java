// Stand-in for the Minecraft server (host): a click in an inventory view.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final int rawSlot, whichSlot, hotbarKey;
    private final ClickType click;
    private final Inventory clickedInventory;
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot; this.click = click; this.hotbarKey = hotbarKey;
        this.clickedInventory = rawSlot < 0 ? null : view.getInventory(rawSlot);
        this.whichSlot = rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot);
    }
    public ClickType getClick() { return click; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public Inventory getClickedInventory() { return clickedInventory; }
    public int getSlot() { return whichSlot; }
    public int getRawSlot() { return rawSlot; }
    public int getHotbarButton() { return hotbarKey; }
    public ItemStack getCurrentItem() { return clickedInventory == null ? null : clickedInventory.getItem(whichSlot); }
    /**
     * When there is no clicked inventory (raw slot below zero), the item is discarded here. Bukkit
     * keeps it as the current item of an outside click.
     */
    public void setCurrentItem(ItemStack item) { if (clickedInventory != null) clickedInventory.setItem(whichSlot, item); }
    public ItemStack getCursor() { return getView().getCursor(); }
}
