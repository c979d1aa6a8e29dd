// Stand-in for the Minecraft server (host): scoreboard display slots.
package org.bukkit.scoreboard;

public enum DisplaySlot { BELOW_NAME, PLAYER_LIST, SIDEBAR }
