/*
 * Holds one breakable wall of iron blocks as an ordered box with its own hp and a broken flag.
 * spawn() resets both and builds the box. damage() lowers hp and, once it reaches zero, clears the
 * box to air and plays a break sound at its centre. contains() lets callers test whether a hit
 * block belongs to this door. Only spawn() resets the hp and the flag, so a door stays open after
 * breaking until spawn() is called again.
 */
package cz.valbenor.hrdaValorant;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * A breakable door: the inclusive block box between two corners. spawn() fills it with iron
 * blocks at full hp; bullets lower the hp through damage() and at 0 the box turns to air until the
 * next spawn(). The constructor places nothing.
 */
public class Door {

    private static final Material MATERIAL = Material.IRON_BLOCK;
    private final World world;
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private final double maxHp;
    private double hp;
    private boolean broken;

    /**
     * The corners may come in any order; min and max sort each axis so the loops in fill() and the
     * range checks in contains() run over an ordered box. The world is taken from pos1 only, and a
     * null world makes fill() do nothing and contains() return false.
     */
    public Door(Location pos1, Location pos2, double hp) {
        this.world = pos1.getWorld();
        this.minX = Math.min(pos1.getBlockX(), pos2.getBlockX());
        this.minY = Math.min(pos1.getBlockY(), pos2.getBlockY());
        this.minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ());
        this.maxX = Math.max(pos1.getBlockX(), pos2.getBlockX());
        this.maxY = Math.max(pos1.getBlockY(), pos2.getBlockY());
        this.maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ());
        this.maxHp = hp;
        this.hp = hp;
    }

    public boolean contains(Block block) {
        // A block with the same coordinates in another world is not part of the door.
        if (block == null || world == null || !world.equals(block.getWorld())) return false;
        Location l = block.getLocation();
        return l.getBlockX() >= minX && l.getBlockX() <= maxX
                && l.getBlockY() >= minY && l.getBlockY() <= maxY
                && l.getBlockZ() >= minZ && l.getBlockZ() <= maxZ;
    }

    /** Restores the full hp and rebuilds the door; safe to call again at any time. */
    public void spawn() {
        hp = maxHp;
        broken = false;
        fill(MATERIAL);
    }

    public boolean isBroken() {
        return broken;
    }

    public void damage(double amount) {
        // Hits on a broken door are ignored, so several bullets landing together break it once.
        // Example: maxHp 100 and hits of 60 and 60 leave hp at 40, then at -20, which is clamped
        // to 0 and triggers the break.
        if (broken) return;
        hp -= amount;
        if (hp > 0) return;
        hp = 0;
        broken = true;
        fill(Material.AIR);
        if (world != null) {
            // The sound plays at the box centre: for x from 2 to 4 the value is (2 + 4) / 2.0 +
            // 0.5 = 3.5, the middle of block 3.
            world.playSound(new Location(world, (minX + maxX) / 2.0 + 0.5, (minY + maxY) / 2.0 + 0.5, (minZ + maxZ) / 2.0 + 0.5),
                    Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, 1.0f, 0.8f);
        }
    }

    private void fill(Material material) {
        if (world == null) return;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    world.getBlockAt(x, y, z).setType(material);
                }
            }
        }
    }
}
