// Stand-in for the Minecraft server (host): boss bar colours.
package org.bukkit.boss;

public enum BarColor { RED, WHITE }
