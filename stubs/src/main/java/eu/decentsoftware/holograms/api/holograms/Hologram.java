// Stand-in for the DecentHolograms plugin (host side): a named hologram with a location and text lines.
package eu.decentsoftware.holograms.api.holograms;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;

public class Hologram {
    private final String name;
    private Location location;
    private final List<String> lines = new ArrayList<>();

    public Hologram(String name, Location location, List<String> lines) {
        this.name = name; this.location = location.clone();
        if (lines != null) this.lines.addAll(lines);
    }
    public String getName() { return name; }
    public Location getLocation() { return location.clone(); }
    public void setLocation(Location location) { this.location = location.clone(); }
    public List<String> getLines() { return new ArrayList<>(lines); }
    public void setLines(List<String> newLines) { lines.clear(); if (newLines != null) lines.addAll(newLines); }
}
