// Stand-in for the Minecraft server (host): services that plugins offer each other.
package org.bukkit.plugin;

import java.util.Collection;
import java.util.List;

/**
 * Lacks Bukkit's unregister and isProvidedFor methods.
 */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    <T> T load(Class<T> service);
    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);
    List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin);
    Collection<Class<?>> getKnownServices();
    void unregisterAll(Plugin plugin);
}
