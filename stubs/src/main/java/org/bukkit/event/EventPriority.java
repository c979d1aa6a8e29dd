// Stand-in for the Minecraft server (host): handler order, LOWEST first, MONITOR last.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
