// Stand-in for the Minecraft server (host): a living entity (health capped by max health, damage events, potion effects, attributes).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public abstract class StandinLiving extends StandinEntity implements LivingEntity {
    protected double health = 20, absorption;
    private int noDamageTicks;
    private boolean invisible;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<Attribute, StandinAttribute> attributes = new EnumMap<>(Attribute.class);

    protected StandinLiving(StandinWorld world, Location l, UUID uuid) { super(world, l, uuid); }

    @Override public AttributeInstance getAttribute(Attribute a) {
        if (a == Attribute.PLAYER_ENTITY_INTERACTION_RANGE && !(this instanceof StandinPlayer)) return null;
        // Any attribute is created on first request, so every entity has every attribute except
        // the player interaction range, while the server returns null for attributes the entity
        // type lacks.
        return attributes.computeIfAbsent(a, k -> new StandinAttribute(k, () -> { if (health > getMaxHealth()) health = getMaxHealth(); }));
    }

    @Override public Location getEyeLocation() { Location l = getLocation(); l.add(0, getEyeHeight(), 0); return l; }
    @Override public double getHealth() { return Math.min(health, getMaxHealth()); }
    @Override public double getMaxHealth() { return getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(); }
    @Override public void setHealth(double h) {
        if (h < 0 || h > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + h + ")");
        health = h;
        if (h == 0) die();
    }
    @Override public double getAbsorptionAmount() { return absorption; }
    @Override public void setAbsorptionAmount(double a) {
        if (a < 0 || !Double.isFinite(a)) throw new IllegalArgumentException("amount < 0 or non-finite");
        absorption = a;
    }
    @Override public int getNoDamageTicks() { return noDamageTicks; }
    @Override public void setNoDamageTicks(int t) { noDamageTicks = t; }
    @Override public void setInvisible(boolean v) { invisible = v; }
    @Override public boolean isInvisible() { return invisible; }

    @Override public void damage(double amount) { damage(amount, DamageCause.CUSTOM, null); }
    @Override public void damage(double amount, Entity source) {
        damage(amount, source instanceof Projectile ? DamageCause.PROJECTILE : source == null ? DamageCause.CUSTOM : DamageCause.ENTITY_ATTACK, source);
    }

    /** Fires EntityDamage(ByEntity)Event; unless cancelled the final damage goes to absorption, then health. Resistance takes 20% a level. */
    public boolean damage(double amount, DamageCause cause, Entity source) {
        // Only the invulnerable flag blocks damage here, and no-damage ticks are neither checked
        // nor set, while the server skips repeat hits during that window.
        if (isDead() || immune()) return false;
        EntityDamageEvent ev = source != null ? new EntityDamageByEntityEvent(source, this, cause, amount) : new EntityDamageEvent(this, cause, amount);
        server.callEvent(ev);
        if (ev.isCancelled() || isDead()) return false;
        double d = ev.getFinalDamage();
        // Resistance is applied after the event, so listeners see final damage without it, whereas
        // the server counts it as a damage modifier inside the event.
        PotionEffect res = effects.get(PotionEffectType.RESISTANCE);
        if (res != null) d *= Math.max(0, 1 - 0.2 * (res.getAmplifier() + 1));
        double a = Math.min(absorption, d);
        absorption -= a;
        d -= a;
        health = Math.max(0, getHealth() - d);
        if (health <= 0) die();
        return true;
    }

    protected boolean immune() { return isInvulnerable(); }

    /**
     * The entity is removed at once with no death event, while the server fires EntityDeathEvent
     * and keeps the body for the death animation.
     */
    protected void die() { health = 0; remove(); }

    /** Fires EntityRegainHealthEvent; unless cancelled heals up to max health. */
    public boolean heal(double amount, EntityRegainHealthEvent.RegainReason reason) {
        if (isDead() || getHealth() >= getMaxHealth()) return false;
        EntityRegainHealthEvent ev = new EntityRegainHealthEvent(this, amount, reason);
        server.callEvent(ev);
        if (ev.isCancelled()) return false;
        health = Math.min(getMaxHealth(), getHealth() + ev.getAmount());
        return true;
    }

    @Override public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        EntityPotionEffectEvent ev = new EntityPotionEffectEvent(this, old, effect, EntityPotionEffectEvent.Cause.PLUGIN,
                old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED, true);
        server.callEvent(ev);
        if (ev.isCancelled()) return false;
        // Any old effect is replaced outright, while the server merges the two, keeping the higher
        // amplifier or the longer duration.
        effects.put(effect.getType(), effect);
        return true;
    }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    @Override public void removePotionEffect(PotionEffectType type) { endEffect(type, EntityPotionEffectEvent.Cause.PLUGIN); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    private void endEffect(PotionEffectType type, EntityPotionEffectEvent.Cause cause) {
        PotionEffect old = effects.get(type);
        if (old == null) return;
        EntityPotionEffectEvent ev = new EntityPotionEffectEvent(this, old, null, cause, EntityPotionEffectEvent.Action.REMOVED, false);
        server.callEvent(ev);
        if (ev.isCancelled() && cause != EntityPotionEffectEvent.Cause.EXPIRATION) return;
        effects.remove(type);
    }

    protected void clearEffects() { effects.clear(); }

    @Override void tick() {
        super.tick();
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.isInfinite() || effects.get(e.getType()) != e) continue;
            // Effects only count down here, so poison, regeneration and the like never change
            // health.
            if (e.getDuration() <= 1) endEffect(e.getType(), EntityPotionEffectEvent.Cause.EXPIRATION);
            else effects.put(e.getType(), new PotionEffect(e.getType(), e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles(), e.hasIcon()));
        }
    }

    @Override public boolean hasLineOfSight(Entity other) {
        if (other.getWorld() != world) return false;
        Location from = getEyeLocation();
        Location to = other instanceof LivingEntity le ? le.getEyeLocation() : other.getLocation();
        Vector dir = to.toVector().subtract(from.toVector());
        double dist = dir.length();
        if (dist > 128) return false;
        if (dist < 1e-9) return true;
        return world.rayTraceBlocks(from, dir, dist, FluidCollisionMode.NEVER, true) == null;
    }

    @Override public Block getTargetBlockExact(int max) {
        Location eye = getEyeLocation();
        RayTraceResult r = world.rayTraceBlocks(eye, eye.getDirection(), max, FluidCollisionMode.NEVER, false);
        return r == null ? null : r.getHitBlock();
    }

    @SuppressWarnings("unchecked")
    @Override public <T extends Projectile> T launchProjectile(Class<? extends T> cls) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        StandinProjectile p = StandinProjectile.create(world, eye.subtract(0, 0.1, 0), cls);
        p.setShooter(this);
        p.setVelocity(dir.multiply(p.launchSpeed()));
        world.add(p);
        return (T) p;
    }

    boolean isSpectator() { return this instanceof StandinPlayer sp && sp.getGameMode() == GameMode.SPECTATOR; }
}
