// Stand-in for the Minecraft server (host): a thrown egg.
package org.bukkit.entity;

public interface Egg extends Projectile {
}
