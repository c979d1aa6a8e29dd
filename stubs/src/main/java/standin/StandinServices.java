// Stand-in for the Minecraft server (host): the services manager.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Keeps the providers for each service class sorted highest priority first, so getRegistration and
 * load return the head of that list.
 */
public class StandinServices implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new LinkedHashMap<>();

    /**
     * No ServiceRegisterEvent is fired here, unlike Bukkit's SimpleServicesManager, and
     * unregisterAll likewise fires no ServiceUnregisterEvent.
     */
    @Override public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> l = providers.computeIfAbsent(service, k -> new ArrayList<>());
        l.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
        Collections.sort(l, (a, b) -> b.getPriority().compareTo(a.getPriority()));
    }

    @SuppressWarnings("unchecked")
    @Override public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> l = providers.get(service);
        return l == null || l.isEmpty() ? null : (RegisteredServiceProvider<T>) l.get(0);
    }

    @Override public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> r = getRegistration(service);
        return r == null ? null : r.getProvider();
    }

    @SuppressWarnings("unchecked")
    @Override public <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> r = new ArrayList<>();
        for (RegisteredServiceProvider<?> p : providers.getOrDefault(service, List.of())) r.add((RegisteredServiceProvider<T>) p);
        return r;
    }

    @Override public List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        List<RegisteredServiceProvider<?>> r = new ArrayList<>();
        for (List<RegisteredServiceProvider<?>> l : providers.values()) for (RegisteredServiceProvider<?> p : l) if (p.getPlugin() == plugin) r.add(p);
        return r;
    }

    @Override public Collection<Class<?>> getKnownServices() { return new ArrayList<>(providers.keySet()); }

    @Override public void unregisterAll(Plugin plugin) {
        for (List<RegisteredServiceProvider<?>> l : providers.values()) l.removeIf(p -> p.getPlugin() == plugin);
        providers.values().removeIf(List::isEmpty);
    }
}
