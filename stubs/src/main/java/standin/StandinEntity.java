// Stand-in for the Minecraft server (host): the base of all entities (location, velocity, metadata, PDC, box).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public abstract class StandinEntity implements Entity {
    protected final StandinServer server;
    protected StandinWorld world;
    protected Location loc;
    protected Vector velocity = new Vector(0, 0, 0);
    protected boolean removed;
    protected int ticksLived;
    private final int id;
    private final UUID uuid;
    private final Map<String, List<MetadataValue>> metadata = new LinkedHashMap<>();
    private final StandinPdc pdc = new StandinPdc();
    private String customName;
    private boolean nameVisible, gravity = true, invulnerable, glowing, persistent = true;
    private float fallDistance;
    private int fireTicks;

    protected StandinEntity(StandinWorld world, Location l, UUID uuid) {
        this.server = world.server;
        this.world = world;
        this.loc = new Location(world, l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
        this.id = server.nextEntityId();
        this.uuid = uuid != null ? uuid : UUID.randomUUID();
    }

    /** Bounding box {minX, minY, minZ, maxX, maxY, maxZ} around the feet position. */
    double[] box() {
        double w = getWidth() / 2, h = getHeight();
        return new double[] {loc.getX() - w, loc.getY(), loc.getZ() - w, loc.getX() + w, loc.getY() + h, loc.getZ() + w};
    }

    /**
     * This only counts ticks and fire time, so fire deals no damage and velocity is never applied,
     * whereas the server burns and moves the entity.
     */
    void tick() {
        ticksLived++;
        if (fireTicks > 0) fireTicks--;
    }

    @Override public int getEntityId() { return id; }
    @Override public UUID getUniqueId() { return uuid; }
    /**
     * The name is built from the type's enum name, so ARMOR_STAND gives "Armor stand", while the
     * server uses the type's translated name, such as "Armor Stand".
     */
    @Override public String getName() { return customName != null ? customName : getType().name().charAt(0) + getType().name().substring(1).toLowerCase().replace('_', ' '); }
    @Override public Location getLocation() { return loc.clone(); }
    @Override public World getWorld() { return world; }
    @Override public boolean teleport(Location to) {
        if (removed || to == null) return false;
        StandinWorld target = to.getWorld() instanceof StandinWorld w ? w : world;
        if (target != world) { world.remove(this); world = target; world.add(this); }
        loc = new Location(world, to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch());
        return true;
    }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    /**
     * This is worked out from position, unlike the server's flag, which movement sets: feet must
     * be within 0.001 above a whole block with a solid block just below, so y 64.0005 over stone
     * counts and y 64.3 does not.
     */
    @Override public boolean isOnGround() {
        double y = loc.getY();
        return y - Math.floor(y) < 0.001 && world.typeAt(loc.getBlockX(), (int) Math.floor(y - 0.01), loc.getBlockZ()).isSolid();
    }
    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> r = new ArrayList<>(world.getNearbyEntities(loc, x, y, z));
        r.remove(this);
        return r;
    }
    @Override public void remove() { removed = true; world.remove(this); }
    @Override public boolean isDead() { return removed; }
    @Override public boolean isValid() { return !removed; }
    @Override public int getTicksLived() { return ticksLived; }
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public boolean isCustomNameVisible() { return nameVisible; }
    @Override public void setCustomNameVisible(boolean v) { nameVisible = v; }
    @Override public void setGravity(boolean g) { gravity = g; }
    @Override public boolean hasGravity() { return gravity; }
    @Override public void setInvulnerable(boolean f) { invulnerable = f; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setGlowing(boolean f) { glowing = f; }
    @Override public boolean isGlowing() { return glowing; }
    @Override public void setPersistent(boolean p) { persistent = p; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public void setFallDistance(float d) { fallDistance = d; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFireTicks(int t) { fireTicks = t; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> l = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        l.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        l.add(value);
    }
    @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    @Override public boolean hasMetadata(String key) { return !metadata.getOrDefault(key, List.of()).isEmpty(); }
    @Override public void removeMetadata(String key, Plugin owner) {
        List<MetadataValue> l = metadata.get(key);
        if (l != null) { l.removeIf(v -> v.getOwningPlugin() == owner); if (l.isEmpty()) metadata.remove(key); }
    }

    @Override public String toString() { return getClass().getSimpleName() + "{id=" + id + ",name=" + getName() + "}"; }
}
