// Stand-in for the Minecraft server (host): equipment slot groups of attribute modifiers.
package org.bukkit.inventory;

public enum EquipmentSlotGroup { ANY, MAINHAND, CHEST }
