// Stand-in for the Minecraft server (host): an entity in a world.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, PersistentDataHolder {
    int getEntityId();
    UUID getUniqueId();
    EntityType getType();
    String getName();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean isOnGround();
    List<Entity> getNearbyEntities(double x, double y, double z);
    void remove();
    boolean isDead();
    boolean isValid();
    int getTicksLived();
    String getCustomName();
    void setCustomName(String name);
    boolean isCustomNameVisible();
    void setCustomNameVisible(boolean visible);
    void setGravity(boolean gravity);
    boolean hasGravity();
    void setInvulnerable(boolean flag);
    boolean isInvulnerable();
    void setGlowing(boolean flag);
    boolean isGlowing();
    void setPersistent(boolean persistent);
    boolean isPersistent();
    void setFallDistance(float distance);
    float getFallDistance();
    void setFireTicks(int ticks);
    int getFireTicks();
    double getHeight();
    double getWidth();
}
