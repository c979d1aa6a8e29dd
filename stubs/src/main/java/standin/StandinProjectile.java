// Stand-in for the Minecraft server (host): projectiles; each tick they move by their velocity (with gravity) and on
// entering a solid block or a living entity's box fire ProjectileHitEvent, damage the entity hit, and are removed.
package standin;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public abstract class StandinProjectile extends StandinEntity implements Projectile {
    private ProjectileSource shooter;
    private boolean leftOwner, landed;

    StandinProjectile(StandinWorld world, Location l) { super(world, l, null); }

    static StandinProjectile create(StandinWorld w, Location l, Class<?> cls) {
        if (Snowball.class.isAssignableFrom(cls)) return new SnowballImpl(w, l);
        if (Egg.class.isAssignableFrom(cls)) return new EggImpl(w, l);
        if (Arrow.class.isAssignableFrom(cls)) return new ArrowImpl(w, l);
        if (Fireball.class.isAssignableFrom(cls)) return new FireballImpl(w, l);
        throw new IllegalArgumentException("Cannot launch " + cls.getName());
    }

    abstract double launchSpeed();
    double gravity() { return 0.03; }
    double drag() { return 0.99; }
    double impactDamage(double speed) { return 0; }

    @Override public double getWidth() { return 0.25; }
    @Override public double getHeight() { return 0.25; }
    @Override public ProjectileSource getShooter() { return shooter; }
    @Override public void setShooter(ProjectileSource s) { shooter = s; }
    @Override public boolean isOnGround() { return landed; }

    @Override void tick() {
        super.tick();
        if (!leftOwner) {
            leftOwner = !(shooter instanceof StandinEntity o) || o.isDead()
                    || StandinWorld.intersect(o.box(), loc.getX(), loc.getY(), loc.getZ(), new Vector(0, 1, 0), 0, 1) < 0;
        }
        Vector v = velocity.clone();
        double len = v.length();
        if (len > 1e-9) {
            RayTraceResult block = world.rayTraceBlocks(loc, v, len, FluidCollisionMode.NEVER, true);
            double max = block == null ? len : block.getHitPosition().distance(loc.toVector());
            RayTraceResult hit = world.rayTraceEntities(loc, v, max, getWidth() / 2, e -> e != this && e instanceof StandinLiving le && le.isValid()
                    && !le.isSpectator() && !(e instanceof StandinArmorStand a && a.isMarker()) && (leftOwner || e != shooter));
            if (hit == null) hit = block;
            if (hit != null) {
                Vector at = hit.getHitPosition();
                loc = new Location(world, at.getX(), at.getY(), at.getZ(), loc.getYaw(), loc.getPitch());
                ProjectileHitEvent ev = new ProjectileHitEvent(this, hit.getHitEntity(), hit.getHitBlock(), hit.getHitBlockFace());
                server.callEvent(ev);
                if (!ev.isCancelled()) {
                    // Impact only deals impactDamage: a fireball here never explodes, an egg fires
                    // no PlayerEggThrowEvent and hatches no chickens, and a snowball does 0 damage
                    // even to a blaze, unlike the game.
                    if (hit.getHitEntity() instanceof StandinLiving le) le.damage(impactDamage(len), DamageCause.PROJECTILE, this);
                    // An arrow that hits a block is removed here, unlike the game, where it stays
                    // stuck in the block.
                    landed = hit.getHitBlock() != null;
                    remove();
                    return;
                }
            }
        }
        loc.add(v);
        v.multiply(drag());
        if (hasGravity()) v.setY(v.getY() - gravity());
        velocity = v;
        if (loc.getY() < StandinWorld.MIN_Y - 64 || ticksLived > 1200) remove();
    }

    static final class SnowballImpl extends StandinProjectile implements Snowball {
        private ItemStack item = new ItemStack(Material.SNOWBALL);
        SnowballImpl(StandinWorld w, Location l) { super(w, l); }
        @Override public EntityType getType() { return EntityType.SNOWBALL; }
        @Override double launchSpeed() { return 1.5; }
        @Override public ItemStack getItem() { return item.clone(); }
        @Override public void setItem(ItemStack i) { item = i == null ? new ItemStack(Material.SNOWBALL) : i.clone(); }
    }

    static final class EggImpl extends StandinProjectile implements Egg {
        EggImpl(StandinWorld w, Location l) { super(w, l); }
        @Override public EntityType getType() { return EntityType.EGG; }
        @Override double launchSpeed() { return 1.5; }
    }

    static final class ArrowImpl extends StandinProjectile implements Arrow {
        ArrowImpl(StandinWorld w, Location l) { super(w, l); }
        @Override public EntityType getType() { return EntityType.ARROW; }
        @Override public double getWidth() { return 0.5; }
        @Override public double getHeight() { return 0.5; }
        @Override double launchSpeed() { return 3.0; }
        @Override double gravity() { return 0.05; }
        /**
         * Damage is the ceiling of twice the speed in that tick, e.g. launch speed 3.0 gives 6;
         * the game's random critical bonus is left out.
         */
        @Override double impactDamage(double speed) { return Math.ceil(Math.min(speed * 2.0, Integer.MAX_VALUE)); }
    }

    static final class FireballImpl extends StandinProjectile implements Fireball {
        private boolean incendiary = true;
        private float yield = 1;
        FireballImpl(StandinWorld w, Location l) { super(w, l); }
        @Override public EntityType getType() { return EntityType.FIREBALL; }
        @Override public double getWidth() { return 1.0; }
        @Override public double getHeight() { return 1.0; }
        @Override double launchSpeed() { return 1.0; }
        @Override double gravity() { return 0; }
        @Override double drag() { return 1.0; }
        @Override double impactDamage(double speed) { return 6; }
        @Override public void setIsIncendiary(boolean v) { incendiary = v; }
        @Override public boolean isIncendiary() { return incendiary; }
        @Override public void setYield(float y) { yield = y; }
        @Override public float getYield() { return yield; }
    }
}
