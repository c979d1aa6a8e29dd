// Stand-in for the Minecraft server (host): a fireball.
package org.bukkit.entity;

public interface Fireball extends Projectile {
    void setIsIncendiary(boolean incendiary);
    boolean isIncendiary();
    void setYield(float yield);
    float getYield();
}
