// Stand-in for the DecentHolograms plugin: keeps holograms (name, location, lines) for `holo` to print.
package standin;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.plugin.java.JavaPlugin;

public class HologramsPlugin extends JavaPlugin {
    static final String YML = "name: DecentHolograms\nversion: standin\nmain: " + HologramsPlugin.class.getName() + "\n";
    private final Map<String, Hologram> holograms = new LinkedHashMap<>();

    public Map<String, Hologram> holograms() { return holograms; }
}
