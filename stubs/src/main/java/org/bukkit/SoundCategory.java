// Stand-in for the Minecraft server (host): sound categories.
package org.bukkit;

public enum SoundCategory { MASTER }
