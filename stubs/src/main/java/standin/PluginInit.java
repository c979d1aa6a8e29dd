// Stand-in for the Minecraft server (host): what the loader hands a JavaPlugin while constructing it.
package standin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public record PluginInit(PluginDescriptionFile description, File dataFolder, Server server, ClassLoader loader, Logger logger) {
    /**
     * Real Bukkit hands these to a JavaPlugin through its PluginClassLoader, not through a
     * thread-local.
     */
    public static final ThreadLocal<PluginInit> NEXT = new ThreadLocal<>();
}
