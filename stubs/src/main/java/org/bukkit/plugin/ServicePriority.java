// Stand-in for the Minecraft server (host): priority of a service provider.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
