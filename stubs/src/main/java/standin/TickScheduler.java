/*
 * Stand-in for Paper's scheduler: a main thread that runs 20 ticks a second, where runTask and
 * runTaskTimer run (delay and period in ticks), and a pool for runTaskAsynchronously.
 */
package standin;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * A main thread runs the queued tasks once per 50 ms tick. Unlike Bukkit, the plugin argument is
 * never checked, so the null that the server passes is accepted.
 */
final class TickScheduler implements BukkitScheduler {
    private static final Logger LOGGER = Logger.getLogger("Server");

    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Server async worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;

    private final class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Runnable runnable, long delay, long period) {
            this.runnable = runnable;
            this.period = period;
            this.next = tick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    void start() {
        mainThread.start();
    }

    /** Stops the main thread once the tasks queued before this call have run. */
    void stop() throws InterruptedException {
        running = false;
        if (Thread.currentThread() != mainThread) mainThread.join();
        async.shutdownNow();
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    private void loop() {
        while (running) {
            long started = System.nanoTime();
            tick++;
            for (Task task : tasks) {
                if (task.cancelled) {
                    tasks.remove(task);
                } else if (task.next <= tick) {
                    if (task.period > 0) task.next += task.period; else tasks.remove(task);
                    try {
                        task.runnable.run();
                    } catch (RuntimeException e) {
                        LOGGER.log(Level.WARNING, "A task threw on the main thread", e);
                    }
                }
            }
            long left = 50_000_000L - (System.nanoTime() - started);
            if (left > 0) {
                try {
                    Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // A period of 0 means run once here, whereas Bukkit's runTaskTimer treats a period of 0 as
        // every tick.
        return runTaskTimer(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(task, delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Future<?> future = async.submit(task);
        return () -> future.cancel(true);
    }
}
