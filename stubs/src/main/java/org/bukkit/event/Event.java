// Stand-in for the Minecraft server (host): the base of all events.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
    /**
     * This is always false. Bukkit returns the flag given to its constructor.
     */
    public boolean isAsynchronous() { return false; }
    public abstract HandlerList getHandlers();

    public enum Result { DENY, DEFAULT, ALLOW }
}
