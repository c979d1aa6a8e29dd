// Stand-in for the Minecraft server (host): fluid handling of ray traces.
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
