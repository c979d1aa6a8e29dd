// Stand-in for the Minecraft server (host): a world.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();
    Location getSpawnLocation();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    List<Entity> getEntities();
    List<Player> getPlayers();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<? super Entity> filter);
    <T extends Entity> T spawn(Location location, Class<T> cls);
    <T extends Entity> T spawn(Location location, Class<T> cls, Consumer<? super T> function);
    Entity spawnEntity(Location location, EntityType type);
    Item dropItem(Location location, ItemStack item);
    RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluid, boolean ignorePassable, double raySize, Predicate<? super Entity> filter);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluid);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluid, boolean ignorePassable);
    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<? super Entity> filter);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void playSound(Location location, String sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count);
    <T> void spawnParticle(Particle particle, Location location, int count, T data);
    void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz);
    <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, T data);
    void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double ox, double oy, double oz, double extra, T data);
}
