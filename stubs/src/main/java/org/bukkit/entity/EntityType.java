// Stand-in for the Minecraft server (host): entity types.
package org.bukkit.entity;

public enum EntityType { ARMOR_STAND, ARROW, EGG, FIREBALL, ITEM, ITEM_DISPLAY, PLAYER, SNOWBALL }
