// Stand-in for the Minecraft server (host): an arrow.
package org.bukkit.entity;

public interface Arrow extends Projectile {
}
