// Stand-in for the Minecraft server (host): an entity with health, effects and attributes.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, Attributable, ProjectileSource {
    double getEyeHeight();
    Location getEyeLocation();
    double getHealth();
    void setHealth(double health);
    double getMaxHealth();
    double getAbsorptionAmount();
    void setAbsorptionAmount(double amount);
    void damage(double amount);
    void damage(double amount, Entity source);
    int getNoDamageTicks();
    void setNoDamageTicks(int ticks);
    boolean addPotionEffect(PotionEffect effect);
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    EntityEquipment getEquipment();
    boolean hasLineOfSight(Entity other);
    Block getTargetBlockExact(int maxDistance);
    void setInvisible(boolean invisible);
    boolean isInvisible();
}
