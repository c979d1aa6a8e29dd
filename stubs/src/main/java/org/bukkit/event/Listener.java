// Stand-in for the Minecraft server (host): a class with event handlers.
package org.bukkit.event;

public interface Listener {
}
