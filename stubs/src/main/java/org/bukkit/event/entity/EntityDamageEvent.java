// Stand-in for the Minecraft server (host): an entity takes damage (final damage = damage; no armour modifiers).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public enum DamageCause { CONTACT, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, LAVA, VOID, MAGIC, POISON, WITHER, STARVATION, KILL, CUSTOM, ENTITY_EXPLOSION, BLOCK_EXPLOSION }

    private final DamageCause cause;
    private double damage;
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) { super(damagee); this.cause = cause; this.damage = damage; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    /**
     * Returns the raw damage here, while Bukkit's getFinalDamage also applies armour, resistance
     * and other damage modifiers.
     */
    public double getFinalDamage() { return damage; }
}
