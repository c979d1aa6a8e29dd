// Stand-in for the Minecraft server (host): a player swaps main and off hand items (F).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private ItemStack mainHandItem, offHandItem;
    public PlayerSwapHandItemsEvent(Player player, ItemStack mainHandItem, ItemStack offHandItem) { super(player); this.mainHandItem = mainHandItem; this.offHandItem = offHandItem; }
    public ItemStack getMainHandItem() { return mainHandItem; }
    public void setMainHandItem(ItemStack item) { mainHandItem = item; }
    public ItemStack getOffHandItem() { return offHandItem; }
    public void setOffHandItem(ItemStack item) { offHandItem = item; }
}
