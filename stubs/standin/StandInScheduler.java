// Stand-in for a Paper server's scheduler, not the real one: a main thread that ticks 20 times a second.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Every task runs on the main thread. As an Executor it runs the server's own work there at the
 * next tick.
 */
final class StandInScheduler implements BukkitScheduler, Executor {

    private static final long TICK_MILLIS = 50L;

    private final Logger logger;

    private final Thread mainThread = new Thread(this::tickLoop, "Server thread");

    /**
     * Guarded by this; the main thread takes due tasks out while other threads add new ones.
     */
    private final List<ScheduledTask> tasks = new ArrayList<>();

    private long currentTick;

    private volatile boolean running = true;

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    void start() {
        mainThread.start();
    }

    /**
     * Waits for the tick in progress to end; tasks still waiting never run.
     */
    void stop() throws InterruptedException {
        running = false;
        mainThread.join();
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // A disabled plug-in can still schedule here; Bukkit throws for that.
        return schedule(plugin, task, 0L, 0L);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here; Bukkit runs such a task once.
        return schedule(plugin, task, delay, Math.max(1L, period));
    }

    @Override
    public void execute(Runnable work) {
        schedule(null, work, 0L, 0L);
    }

    /**
     * A disabled plug-in's work must not run any more.
     */
    synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.owner == plugin).forEach(task -> task.cancelled = true);
        tasks.removeIf(task -> task.cancelled);
    }

    private synchronized ScheduledTask schedule(Plugin owner, Runnable work, long delay, long period) {
        ScheduledTask task = new ScheduledTask(owner, work, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    private synchronized List<ScheduledTask> takeDue() {
        currentTick++;
        List<ScheduledTask> due = new ArrayList<>();

        for (Iterator<ScheduledTask> iterator = tasks.iterator(); iterator.hasNext(); ) {
            ScheduledTask task = iterator.next();

            if (task.nextTick <= currentTick) {
                due.add(task);

                if (task.period > 0) {
                    task.nextTick += task.period;
                } else {
                    iterator.remove();
                }
            }
        }

        return due;
    }

    private void tickLoop() {
        while (running) {
            long tickStart = System.nanoTime();

            for (ScheduledTask task : takeDue()) {
                // A task cancelled earlier in this tick is skipped.
                if (task.cancelled) {
                    continue;
                }

                try {
                    task.work.run();
                } catch (RuntimeException exception) {
                    logger.log(Level.SEVERE, "A scheduled task threw an exception", exception);
                }
            }

            long elapsedMillis = (System.nanoTime() - tickStart) / 1_000_000L;

            try {
                Thread.sleep(Math.max(0L, TICK_MILLIS - elapsedMillis));
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    private final class ScheduledTask implements BukkitTask {

        private final Plugin owner;

        private final Runnable work;

        private final long period;

        private long nextTick;

        private volatile boolean cancelled;

        private ScheduledTask(Plugin owner, Runnable work, long nextTick, long period) {
            this.owner = owner;
            this.work = work;
            this.nextTick = nextTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;

            synchronized (StandInScheduler.this) {
                tasks.remove(this);
            }
        }
    }
}
