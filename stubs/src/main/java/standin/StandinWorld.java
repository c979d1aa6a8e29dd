// Stand-in for the Minecraft server (host): a flat world (solid below y=64, air above unless set), its entities and ray traces.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandinWorld implements World {
    public static final int GROUND = 64, MIN_Y = -64;
    final StandinServer server;
    private final String name;
    private final Map<Long, Material> blocks = new HashMap<>();
    private final Map<Long, String[]> signs = new HashMap<>();
    private final List<StandinEntity> entities = new ArrayList<>();

    StandinWorld(StandinServer server, String name) { this.server = server; this.name = name; }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }

    Material typeAt(int x, int y, int z) {
        Material m = blocks.get(key(x, y, z));
        if (m != null) return m;
        // The stub's terrain is fixed: any unset block is stone from y -64 up to 63 and air
        // elsewhere, unlike a generated Bukkit world.
        return y < GROUND && y >= MIN_Y ? Material.STONE : Material.AIR;
    }
    void setType(int x, int y, int z, Material m) {
        blocks.put(key(x, y, z), m);
        if (!StandinBlock.isSign(m)) signs.remove(key(x, y, z));
    }
    String[] signLines(int x, int y, int z) { return signs.getOrDefault(key(x, y, z), new String[] {"", "", "", ""}); }
    void setSignLines(int x, int y, int z, String[] lines) { signs.put(key(x, y, z), lines); }

    @Override public String getName() { return name; }
    /**
     * The spawn point is always the centre of block 0, 64, 0 in this stub, whereas Bukkit returns
     * the world's configured spawn location.
     */
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, GROUND, 0.5); }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandinBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    // ---- entities ----
    void add(StandinEntity e) { if (!entities.contains(e)) entities.add(e); }
    void remove(StandinEntity e) { entities.remove(e); }

    void tick() {
        for (StandinEntity e : new ArrayList<>(entities)) if (e.isValid()) e.tick();
    }

    @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }
    @Override public List<Player> getPlayers() {
        List<Player> r = new ArrayList<>();
        for (StandinEntity e : entities) if (e instanceof Player p) r.add(p);
        return r;
    }
    @Override public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> r = new ArrayList<>();
        for (StandinEntity e : entities) if (cls.isInstance(e)) r.add(cls.cast(e));
        return r;
    }
    @Override public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) { return getNearbyEntities(l, x, y, z, null); }
    @Override public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z, Predicate<? super Entity> filter) {
        List<Entity> r = new ArrayList<>();
        for (StandinEntity e : entities) {
            double[] b = e.box();
            if (b[3] >= l.getX() - x && b[0] <= l.getX() + x && b[4] >= l.getY() - y && b[1] <= l.getY() + y && b[5] >= l.getZ() - z && b[2] <= l.getZ() + z
                    && (filter == null || filter.test(e))) r.add(e);
        }
        return r;
    }

    @Override public <T extends Entity> T spawn(Location l, Class<T> cls) { return spawn(l, cls, null); }
    /**
     * Only armor stands, item displays and snowball, egg, arrow or fireball types can be spawned
     * here; any other class throws IllegalArgumentException, while Bukkit spawns any spawnable
     * entity class.
     */
    @Override public <T extends Entity> T spawn(Location l, Class<T> cls, Consumer<? super T> function) {
        StandinEntity e;
        if (cls == ArmorStand.class) e = new StandinArmorStand(this, l);
        else if (cls == ItemDisplay.class) e = new StandinItemDisplay(this, l);
        else if (Snowball.class.isAssignableFrom(cls) || Egg.class.isAssignableFrom(cls) || Arrow.class.isAssignableFrom(cls) || Fireball.class.isAssignableFrom(cls)) e = StandinProjectile.create(this, l, cls);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + cls.getName());
        T t = cls.cast(e);
        if (function != null) function.accept(t);
        add(e);
        return t;
    }
    @Override public Entity spawnEntity(Location l, EntityType type) {
        return switch (type) {
            case ARMOR_STAND -> spawn(l, ArmorStand.class);
            case ITEM_DISPLAY -> spawn(l, ItemDisplay.class);
            case SNOWBALL -> spawn(l, Snowball.class);
            case EGG -> spawn(l, Egg.class);
            case ARROW -> spawn(l, Arrow.class);
            case FIREBALL -> spawn(l, Fireball.class);
            default -> throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        };
    }
    @Override public Item dropItem(Location l, ItemStack item) {
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("Cannot drop air");
        StandinItem i = new StandinItem(this, l, item.clone());
        add(i);
        return i;
    }

    // ---- ray traces (every block is a full cube; entity boxes come from StandinEntity.box) ----
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector dir, double max) { return rayTraceBlocks(start, dir, max, FluidCollisionMode.NEVER, false); }
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector dir, double max, FluidCollisionMode fluid) { return rayTraceBlocks(start, dir, max, fluid, false); }

    /**
     * The fluid mode is ignored in this stub, so fluids stop the ray only through the material
     * test below, unlike Bukkit, where FluidCollisionMode decides whether water and lava are hit.
     */
    @Override public RayTraceResult rayTraceBlocks(Location start, Vector dir, double max, FluidCollisionMode fluid, boolean ignorePassable) {
        if (dir.lengthSquared() <= 0) throw new IllegalArgumentException("Direction's magnitude (0.0) need to be greater than 0");
        if (max < 0) return null;
        Vector d = dir.clone().normalize();
        double sx = start.getX(), sy = start.getY(), sz = start.getZ();
        int x = (int) Math.floor(sx), y = (int) Math.floor(sy), z = (int) Math.floor(sz);
        int stepX = (int) Math.signum(d.getX()), stepY = (int) Math.signum(d.getY()), stepZ = (int) Math.signum(d.getZ());
        double tdx = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d.getX());
        double tdy = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d.getY());
        double tdz = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d.getZ());
        double tmx = stepX == 0 ? Double.POSITIVE_INFINITY : (stepX > 0 ? x + 1 - sx : sx - x) * tdx;
        double tmy = stepY == 0 ? Double.POSITIVE_INFINITY : (stepY > 0 ? y + 1 - sy : sy - y) * tdy;
        double tmz = stepZ == 0 ? Double.POSITIVE_INFINITY : (stepZ > 0 ? z + 1 - sz : sz - z) * tdz;
        BlockFace face = null;
        double t = 0;
        while (t <= max) {
            Material m = typeAt(x, y, z);
            if (ignorePassable ? m.isSolid() : !m.isAir() && m != Material.LIGHT) {
                if (face == null) face = Math.abs(d.getY()) >= Math.max(Math.abs(d.getX()), Math.abs(d.getZ())) ? (stepY > 0 ? BlockFace.DOWN : BlockFace.UP)
                        : Math.abs(d.getX()) >= Math.abs(d.getZ()) ? (stepX > 0 ? BlockFace.WEST : BlockFace.EAST) : (stepZ > 0 ? BlockFace.NORTH : BlockFace.SOUTH);
                return new RayTraceResult(new Vector(sx + d.getX() * t, sy + d.getY() * t, sz + d.getZ() * t), getBlockAt(x, y, z), face, null);
            }
            if (tmx < tmy && tmx < tmz) { t = tmx; x += stepX; tmx += tdx; face = stepX > 0 ? BlockFace.WEST : BlockFace.EAST; }
            else if (tmy < tmz) { t = tmy; y += stepY; tmy += tdy; face = stepY > 0 ? BlockFace.DOWN : BlockFace.UP; }
            else { t = tmz; z += stepZ; tmz += tdz; face = stepZ > 0 ? BlockFace.NORTH : BlockFace.SOUTH; }
        }
        return null;
    }

    /** Distance along the normalised direction at which the ray enters the box, or -1. */
    static double intersect(double[] b, double sx, double sy, double sz, Vector d, double max, double grow) {
        double[] s = {sx, sy, sz}, dv = {d.getX(), d.getY(), d.getZ()};
        double tmin = 0, tmax = max;
        for (int i = 0; i < 3; i++) {
            double lo = b[i] - grow, hi = b[i + 3] + grow;
            if (Math.abs(dv[i]) < 1e-12) {
                if (s[i] < lo || s[i] > hi) return -1;
            } else {
                double t1 = (lo - s[i]) / dv[i], t2 = (hi - s[i]) / dv[i];
                tmin = Math.max(tmin, Math.min(t1, t2));
                tmax = Math.min(tmax, Math.max(t1, t2));
                if (tmin > tmax) return -1;
            }
        }
        return tmin;
    }

    @Override public RayTraceResult rayTraceEntities(Location start, Vector dir, double max, double raySize, Predicate<? super Entity> filter) {
        if (dir.lengthSquared() <= 0) throw new IllegalArgumentException("Direction's magnitude (0.0) need to be greater than 0");
        if (max < 0) return null;
        Vector d = dir.clone().normalize();
        StandinEntity best = null;
        double bestT = Double.MAX_VALUE;
        for (StandinEntity e : entities) {
            if (!e.isValid() || e instanceof StandinPlayer p && p.getGameMode() == org.bukkit.GameMode.SPECTATOR) continue;
            if (filter != null && !filter.test(e)) continue;
            double t = intersect(e.box(), start.getX(), start.getY(), start.getZ(), d, max, raySize);
            if (t >= 0 && t < bestT) { bestT = t; best = e; }
        }
        if (best == null) return null;
        return new RayTraceResult(new Vector(start.getX() + d.getX() * bestT, start.getY() + d.getY() * bestT, start.getZ() + d.getZ() * bestT), null, null, best);
    }

    @Override public RayTraceResult rayTrace(Location start, Vector dir, double max, FluidCollisionMode fluid, boolean ignorePassable, double raySize, Predicate<? super Entity> filter) {
        RayTraceResult blockHit = rayTraceBlocks(start, dir, max, fluid, ignorePassable);
        double blockDist = blockHit == null ? max : blockHit.getHitPosition().distance(start.toVector());
        RayTraceResult entityHit = rayTraceEntities(start, dir, blockDist, raySize, filter);
        return entityHit != null ? entityHit : blockHit;
    }

    // ---- cosmetic: accepted and ignored ----
    @Override public void playSound(Location l, Sound s, float v, float p) { }
    @Override public void playSound(Location l, String s, float v, float p) { }
    @Override public void spawnParticle(Particle p, Location l, int c) { }
    @Override public <T> void spawnParticle(Particle p, Location l, int c, T data) { }
    @Override public void spawnParticle(Particle p, Location l, int c, double ox, double oy, double oz) { }
    @Override public <T> void spawnParticle(Particle p, Location l, int c, double ox, double oy, double oz, T data) { }
    @Override public void spawnParticle(Particle p, Location l, int c, double ox, double oy, double oz, double e) { }
    @Override public <T> void spawnParticle(Particle p, Location l, int c, double ox, double oy, double oz, double e, T data) { }

    @Override public String toString() { return "StandinWorld{name=" + name + "}"; }
}
