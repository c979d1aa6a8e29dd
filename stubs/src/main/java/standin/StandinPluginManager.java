// Stand-in for the Minecraft server (host): loads plugins (jars or the classpath), enables them and dispatches events.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

public class StandinPluginManager implements PluginManager {
    private final StandinServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    StandinPluginManager(StandinServer server) { this.server = server; }

    /** Builds a plugin object the way the server's loader does: description, data folder plugins/NAME, logger. */
    Plugin construct(PluginDescriptionFile desc, ClassLoader loader, Supplier<Object> create) {
        if (plugins.containsKey(desc.getName())) throw new IllegalStateException("Ambiguous plugin name `" + desc.getName() + "'");
        PluginInit.NEXT.set(new PluginInit(desc, new File(server.pluginsFolder(), desc.getName()), server, loader, server.newLogger(desc.getName())));
        try {
            Object o = create.get();
            if (!(o instanceof JavaPlugin p)) throw new IllegalStateException("main class `" + desc.getMain() + "' does not extend JavaPlugin");
            plugins.put(desc.getName(), p);
            server.registerCommands(p);
            return p;
        } finally {
            PluginInit.NEXT.remove();
        }
    }

    Plugin loadJar(File jar) throws Exception {
        PluginDescriptionFile desc;
        try (JarFile jf = new JarFile(jar)) {
            if (jf.getEntry("plugin.yml") == null) throw new InvalidDescriptionException(null, "Jar does not contain plugin.yml");
            try (InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) { desc = new PluginDescriptionFile(in); }
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandinServer.class.getClassLoader());
        Class<?> main = Class.forName(desc.getMain(), true, loader);
        return construct(desc, loader, () -> newInstance(main));
    }

    Plugin loadFromClasspath(ClassLoader cl) throws Exception {
        PluginDescriptionFile desc;
        try (InputStream in = cl.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new InvalidDescriptionException(null, "no plugin.yml on the classpath");
            desc = new PluginDescriptionFile(in);
        }
        Class<?> main = Class.forName(desc.getMain(), true, cl);
        return construct(desc, cl, () -> newInstance(main));
    }

    private static Object newInstance(Class<?> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Abnormal plugin type", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Abnormal plugin type", e);
        }
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    @Override public boolean isPluginEnabled(String name) { Plugin p = plugins.get(name); return p != null && p.isEnabled(); }
    @Override public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled(); }

    /**
     * Neither enabling nor disabling fires PluginEnableEvent or PluginDisableEvent here, unlike
     * Bukkit's plugin loader.
     */
    @Override public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.log().info("[" + plugin.getName() + "] Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.log().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    @Override public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.log().info("[" + plugin.getName() + "] Disabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.log().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    void disableAll() {
        List<Plugin> l = new ArrayList<>(plugins.values());
        for (int i = l.size() - 1; i >= 0; i--) disablePlugin(l.get(i));
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here; this stub throws IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        List<Method> sorted = new ArrayList<>(methods);
        // Handlers are sorted by method name, so listeners of equal priority in one class run in
        // name order; Bukkit gives no such order.
        sorted.sort(Comparator.comparing(Method::getName));
        for (Method m : sorted) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = params[0].asSubclass(Event.class);
            m.setAccessible(true);
            HandlerList handlers = handlerList(eventClass);
            handlers.register(new RegisteredListener(listener, (l, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass())) return;
                try {
                    m.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (Throwable t) {
                    throw new EventException(t);
                }
            }, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    private static HandlerList handlerList(Class<?> c) {
        for (Class<?> k = c; k != null && Event.class.isAssignableFrom(k); k = k.getSuperclass()) {
            try {
                Method m = k.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) { m.setAccessible(true); return (HandlerList) m.invoke(null); }
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Bukkit reports a missing handler list with IllegalPluginAccessException, not
        // IllegalStateException.
        throw new IllegalStateException("Unable to find handler list for event " + c.getName() + ". Static getHandlerList method required!");
    }

    /**
     * No thread checks are made, unlike Bukkit, which rejects an event fired on the wrong thread
     * for its asynchronous flag; here every listener runs on the calling thread.
     */
    @Override public void callEvent(Event event) {
        for (RegisteredListener rl : event.getHandlers().getRegisteredListeners()) {
            if (!rl.getPlugin().isEnabled()) continue;
            try {
                rl.callEvent(event);
            } catch (EventException ex) {
                server.log().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + rl.getPlugin().getDescription().getFullName(), ex.getCause());
            } catch (Throwable t) {
                server.log().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + rl.getPlugin().getDescription().getFullName(), t);
            }
        }
    }
}
