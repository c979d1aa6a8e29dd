// Stand-in for the Minecraft server (host): the scheduler; tasks run only when the server ticks.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Queues tasks with a due tick and runs each due task on the thread that calls heartbeat. A task
 * scheduled during a tick waits for the next tick. A cancelled task stays in the list until the
 * next heartbeat removes it.
 */
public class StandinScheduler implements BukkitScheduler {
    private final StandinServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;

    StandinScheduler(StandinServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final long period, created;
        long nextRun;
        boolean cancelled, done;

        Task(Plugin owner, Runnable runnable, long delay, long period) {
            this.id = nextId++; this.owner = owner; this.runnable = runnable; this.period = period;
            this.created = server.currentTick();
            this.nextRun = created + Math.max(0, delay);
        }
        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return true; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; }
    }

    private Task add(Plugin plugin, Runnable r, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (r == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, r, delay, period);
        tasks.add(t);
        return t;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }
    @Override public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1).id; }
    @Override public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)).id; }
    @Override public void cancelTask(int taskId) { for (Task t : tasks) if (t.id == taskId) t.cancelled = true; }
    @Override public void cancelTasks(Plugin plugin) { for (Task t : tasks) if (t.owner == plugin) t.cancelled = true; }
    @Override public boolean isQueued(int taskId) { for (Task t : tasks) if (t.id == taskId) return !t.cancelled && !t.done; return false; }

    /** Runs every task due at this tick that existed before the tick began, in order of due time then id. */
    void heartbeat(long tick) {
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (!t.cancelled && !t.done && t.created < tick && t.nextRun <= tick) due.add(t);
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.runnable.run();
            } catch (Throwable e) {
                t.owner.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getDescription().getFullName() + " generated an exception", e);
            }
            if (t.period > 0) t.nextRun = tick + t.period; else t.done = true;
        }
        tasks.removeIf(t -> t.cancelled || t.done);
    }

    int pending() { return tasks.size(); }
}
