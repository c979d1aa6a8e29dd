// Stand-in for the Minecraft server (host): boss bar styles.
package org.bukkit.boss;

public enum BarStyle { SOLID }
