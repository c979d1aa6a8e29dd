// Stand-in for the Minecraft server (host): what can shoot a projectile.
package org.bukkit.projectiles;

import org.bukkit.entity.Projectile;

/**
 * Lacks Bukkit's launchProjectile overload that takes a velocity Vector.
 */
public interface ProjectileSource {
    <T extends Projectile> T launchProjectile(Class<? extends T> projectile);
}
