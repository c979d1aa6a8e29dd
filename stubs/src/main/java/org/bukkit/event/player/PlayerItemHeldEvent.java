// Stand-in for the Minecraft server (host): a player changes the held hotbar slot.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final int previous, current;
    public PlayerItemHeldEvent(Player player, int previous, int current) { super(player); this.previous = previous; this.current = current; }
    public int getPreviousSlot() { return previous; }
    public int getNewSlot() { return current; }
}
