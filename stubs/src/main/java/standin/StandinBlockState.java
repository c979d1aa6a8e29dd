// Stand-in for the Minecraft server (host): a block snapshot; update() writes it back.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;

public class StandinBlockState implements BlockState {
    protected final StandinBlock block;
    private Material type;

    StandinBlockState(StandinBlock block) { this.block = block; this.type = block.getType(); }

    @Override public Block getBlock() { return block; }
    @Override public Material getType() { return type; }
    @Override public void setType(Material type) { this.type = type; }
    @Override public BlockData getBlockData() { return new StandinBlockData(type); }
    @Override public Location getLocation() { return block.getLocation(); }
    @Override public World getWorld() { return block.getWorld(); }
    @Override public boolean update() { return update(false); }
    /**
     * Only the material is written back and no physics is applied, whereas the server's update
     * also writes the full block data and runs physics.
     */
    @Override public boolean update(boolean force) {
        if (block.getType() != type) {
            if (!force) return false;
            block.setType(type);
        }
        return true;
    }

    /** A sign's four lines; setLine changes the snapshot until update(). */
    public static class SignState extends StandinBlockState implements Sign {
        private final String[] lines;

        SignState(StandinBlock block) { super(block); lines = block.world().signLines(block.getX(), block.getY(), block.getZ()).clone(); }
        @Override public String getLine(int index) { return lines[index]; }
        @Override public void setLine(int index, String line) { lines[index] = line == null ? "" : line; }
        @Override public String[] getLines() { return lines.clone(); }
        @Override public boolean update(boolean force) {
            if (!super.update(force)) return false;
            block.world().setSignLines(block.getX(), block.getY(), block.getZ(), lines.clone());
            return true;
        }
    }
}
