// Stand-in for the Minecraft server (host): block data (the material only).
package standin;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class StandinBlockData implements BlockData {
    /**
     * Only the material is held here, while server block data also holds block states.
     */
    private final Material material;

    public StandinBlockData(Material material) { this.material = material; }
    @Override public Material getMaterial() { return material; }
    @Override public StandinBlockData clone() { return new StandinBlockData(material); }
    @Override public boolean equals(Object o) { return o instanceof StandinBlockData d && d.material == material; }
    @Override public int hashCode() { return material.hashCode(); }
    @Override public String toString() { return "minecraft:" + material.name().toLowerCase(); }
}
