package dev.lily.lilsdeferred.queue;

import dev.lily.lilsdeferred.model.DeferredTask;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Pending scheduled tasks held in memory, earliest due first with the id breaking ties, so the
 * runner finds due work without querying the database on every check. Every method is
 * synchronized because the database thread adds tasks while the main thread takes them.
 */
public final class ScheduledTaskQueue {

    /**
     * A TreeSet treats compare == 0 as a duplicate. Without the id, two tasks due at the same
     * instant would collapse into one.
     */
    private static final Comparator<DeferredTask> DUE_ORDER = Comparator
            .comparing(DeferredTask::executeAfter)
            .thenComparingLong(DeferredTask::id);

    private final TreeSet<DeferredTask> tasks = new TreeSet<>(DUE_ORDER);

    /**
     * Keyed by id, so a task added again replaces its older snapshot instead of queueing twice.
     */
    private final Map<Long, DeferredTask> tasksById = new HashMap<>();

    public synchronized void load(List<DeferredTask> loaded) {
        // Load replaces the whole content, so reloading from the database never leaves stale
        // entries behind.
        clear();
        loaded.forEach(this::add);
    }

    public synchronized void add(DeferredTask task) {
        // The old snapshot must be removed by its own key. Its due time may differ, and the
        // TreeSet would otherwise keep both entries.
        remove(task.id());
        tasks.add(task);
        tasksById.put(task.id(), task);
    }

    public synchronized void remove(long id) {
        DeferredTask previous = tasksById.remove(id);

        if (previous != null) {
            tasks.remove(previous);
        }
    }

    public synchronized void clear() {
        tasks.clear();
        tasksById.clear();
    }

    /**
     * Removes and returns at most max tasks whose due time is not after now; the rest wait for a
     * later call.
     */
    public synchronized List<DeferredTask> pollDue(Instant now, int max) {
        List<DeferredTask> due = new ArrayList<>();

        // A task due exactly at now counts as due. A max of zero or less returns an empty list.
        while (due.size() < max && !tasks.isEmpty() && !tasks.first().executeAfter().isAfter(now)) {
            DeferredTask task = tasks.pollFirst();
            // Keeps the map in step with the set, so a later add or remove of this id finds
            // nothing.
            tasksById.remove(task.id());
            due.add(task);
        }

        return due;
    }
}
