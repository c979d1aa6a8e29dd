// Stand-in for the Minecraft server (host): a potion effect of an entity changes.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    public enum Action { ADDED, CHANGED, CLEARED, REMOVED }
    /**
     * Bukkit's Cause has many more values, such as FOOD, ATTACK and BEACON, but this stub keeps
     * four.
     */
    public enum Cause { PLUGIN, EXPIRATION, COMMAND, UNKNOWN }

    private final PotionEffect oldEffect, newEffect;
    private final Cause cause;
    private final Action action;
    private boolean override;
    public EntityPotionEffectEvent(LivingEntity entity, PotionEffect oldEffect, PotionEffect newEffect, Cause cause, Action action, boolean override) {
        super(entity);
        this.oldEffect = oldEffect; this.newEffect = newEffect; this.cause = cause; this.action = action; this.override = override;
    }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public PotionEffect getOldEffect() { return oldEffect; }
    public PotionEffect getNewEffect() { return newEffect; }
    public Cause getCause() { return cause; }
    public Action getAction() { return action; }
    public PotionEffectType getModifiedType() { return newEffect != null ? newEffect.getType() : oldEffect.getType(); }
    public boolean isOverride() { return override; }
    public void setOverride(boolean override) { this.override = override; }
}
