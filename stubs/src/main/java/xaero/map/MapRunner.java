package xaero.map;

import java.util.ArrayDeque;
import java.util.Queue;

import xaero.map.task.MapRunnerTask;

/** Stand-in for Xaero's map runner: queued tasks run once per client tick with the current processor. */
public class MapRunner {
    private final Queue<MapRunnerTask> tasks = new ArrayDeque<>();

    public void addTask(MapRunnerTask task) {
        tasks.add(task);
    }

    public void run(MapProcessor processor) {
        for (MapRunnerTask task; (task = tasks.poll()) != null; ) task.run(processor);
    }
}
