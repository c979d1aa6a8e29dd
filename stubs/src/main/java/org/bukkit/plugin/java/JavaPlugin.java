// Stand-in for the Minecraft server (host): the base class of plugins; the stand-in loader hands it its description and folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.PluginInit;

public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File dataFolder, configFile;
    private final Server server;
    private final ClassLoader loader;
    private final Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {
        PluginInit init = PluginInit.NEXT.get();
        if (init == null) throw new IllegalStateException("JavaPlugin requires the stand-in plugin loader");
        PluginInit.NEXT.remove();
        description = init.description();
        dataFolder = init.dataFolder();
        server = init.server();
        // When no loader is given, the class's own loader is used, whereas Bukkit always uses the
        // plugin's PluginClassLoader.
        loader = init.loader() != null ? init.loader() : getClass().getClassLoader();
        logger = init.logger();
        configFile = new File(dataFolder, "config.yml");
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public final Server getServer() { return server; }
    @Override public final boolean isEnabled() { return enabled; }
    protected final ClassLoader getClassLoader() { return loader; }

    /** Called by the stand-in plugin manager. */
    public final void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        if (value) onEnable(); else onDisable();
    }

    @Override public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    @Override public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }

    @Override public void saveConfig() {
        try { getConfig().save(configFile); }
        catch (IOException e) { logger.log(Level.SEVERE, "Could not save config to " + configFile, e); }
    }

    @Override public void saveDefaultConfig() { if (!configFile.exists()) saveResource("config.yml", false); }

    @Override public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + description.getName());
        File out = new File(dataFolder, resourcePath);
        try (in) {
            out.getParentFile().mkdirs();
            if (!out.exists() || replace) Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else logger.log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    @Override public InputStream getResource(String filename) {
        try {
            URL url = loader.getResource(filename);
            if (url == null) return null;
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public PluginCommand getCommand(String name) { return standin.StandinServer.of(server).getPluginCommand(this, name); }

    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }
    @Override public String toString() { return description.getFullName(); }
}
