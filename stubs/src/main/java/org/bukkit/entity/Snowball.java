// Stand-in for the Minecraft server (host): a thrown snowball.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Snowball extends Projectile {
    ItemStack getItem();
    void setItem(ItemStack item);
}
