// Stand-in for the DecentHolograms plugin (host side): the static hologram API.
package eu.decentsoftware.holograms.api;

import eu.decentsoftware.holograms.api.holograms.Hologram;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import standin.HologramsPlugin;

public final class DHAPI {
    private DHAPI() {}

    private static HologramsPlugin plugin() {
        if (Bukkit.getPluginManager().getPlugin("DecentHolograms") instanceof HologramsPlugin p && p.isEnabled()) return p;
        throw new IllegalStateException("DecentHolograms is not installed or not enabled");
    }

    /**
     * The hologram is only stored in the plugin's name map and never placed in a world or shown to
     * players, unlike DecentHolograms, which displays its holograms.
     */
    public static Hologram createHologram(String name, Location location, List<String> lines) {
        if (name == null || !name.matches("[a-zA-Z0-9_-]+")) throw new IllegalArgumentException("Hologram name can only contain alphanumeric characters, underscores and dashes.");
        if (location == null || location.getWorld() == null) throw new IllegalArgumentException("Location cannot be null and must have a world");
        HologramsPlugin p = plugin();
        if (p.holograms().containsKey(name)) throw new IllegalArgumentException("Hologram with that name already exists!");
        Hologram h = new Hologram(name, location, lines);
        p.holograms().put(name, h);
        return h;
    }

    public static Hologram getHologram(String name) { return plugin().holograms().get(name); }

    public static void setHologramLines(Hologram hologram, List<String> lines) { hologram.setLines(lines); }

    public static void removeHologram(String name) { plugin().holograms().remove(name); }
}
