// Stand-in for the Minecraft server (host): the handlers registered for one event class (and its subclasses that share it).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();
    private final List<RegisteredListener> handlers = new ArrayList<>();

    public HandlerList() { synchronized (ALL) { ALL.add(this); } }

    public synchronized void register(RegisteredListener listener) {
        // Duplicates are added without complaint. Bukkit throws IllegalStateException for a
        // listener already registered at that priority.
        handlers.add(listener);
        handlers.sort(Comparator.comparing(RegisteredListener::getPriority));
    }
    public synchronized void unregister(Plugin plugin) { handlers.removeIf(l -> l.getPlugin() == plugin); }
    public synchronized void unregister(Listener listener) { handlers.removeIf(l -> l.getListener() == listener); }
    public synchronized RegisteredListener[] getRegisteredListeners() { return handlers.toArray(new RegisteredListener[0]); }

    public static void unregisterAll() { synchronized (ALL) { for (HandlerList h : ALL) synchronized (h) { h.handlers.clear(); } } }
    public static void unregisterAll(Plugin plugin) { synchronized (ALL) { for (HandlerList h : ALL) h.unregister(plugin); } }
}
