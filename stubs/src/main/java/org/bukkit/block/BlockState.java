// Stand-in for the Minecraft server (host): a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    Location getLocation();
    World getWorld();
    boolean update();
    boolean update(boolean force);
}
