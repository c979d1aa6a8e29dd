// Stand-in for the Minecraft server (host): a runnable that schedules and cancels itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Only synchronous scheduling is offered, unlike Bukkit, which also has asynchronous runTask
 * variants.
 */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized boolean isCancelled() { checkScheduled(); return task.isCancelled(); }
    public synchronized void cancel() { Bukkit.getScheduler().cancelTask(getTaskId()); }
    public synchronized BukkitTask runTask(Plugin plugin) { checkNotYetScheduled(); return setup(Bukkit.getScheduler().runTask(plugin, this)); }
    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) { checkNotYetScheduled(); return setup(Bukkit.getScheduler().runTaskLater(plugin, this, delay)); }
    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) { checkNotYetScheduled(); return setup(Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period)); }
    public synchronized int getTaskId() { checkScheduled(); return task.getTaskId(); }

    private void checkScheduled() { if (task == null) throw new IllegalStateException("Not scheduled yet"); }
    private void checkNotYetScheduled() { if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId()); }
    private BukkitTask setup(BukkitTask t) { task = t; return t; }
}
