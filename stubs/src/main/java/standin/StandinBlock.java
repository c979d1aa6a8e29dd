// Stand-in for the Minecraft server (host): a block position; reads and writes the world.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x, y, z;

    StandinBlock(StandinWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public void setType(Material type) { setType(type, true); }
    /**
     * applyPhysics is ignored and neighbours are never updated, whereas the server runs block
     * physics when it is true.
     */
    @Override public void setType(Material type, boolean applyPhysics) {
        if (!type.isBlock()) throw new IllegalArgumentException("Material " + type + " is not a block");
        world.setType(x, y, z, type);
    }
    @Override public BlockData getBlockData() { return new StandinBlockData(getType()); }
    @Override public void setBlockData(BlockData data) { setType(data.getMaterial()); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { setType(data.getMaterial()); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    @Override public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    @Override public BlockState getState() { return isSign(getType()) ? new StandinBlockState.SignState(this) : new StandinBlockState(this); }
    /**
     * This is based on Material.isSolid, while the server instead checks whether the block's
     * collision shape is empty.
     */
    @Override public boolean isPassable() { return !getType().isSolid(); }
    @Override public boolean isEmpty() { return getType().isAir(); }

    static boolean isSign(Material m) { return m.name().endsWith("_SIGN"); }
    StandinWorld world() { return world; }

    @Override public boolean equals(Object o) { return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}"; }
}
