// Stand-in for the Minecraft server (host): the tick-driven scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * No asynchronous methods, unlike Bukkit.
 */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);
    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
    void cancelTask(int taskId);
    void cancelTasks(Plugin plugin);
    boolean isQueued(int taskId);
}
