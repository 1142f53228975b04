package xaero.map.task;

import xaero.map.MapProcessor;

/** Stand-in for Xaero's map runner task. */
public interface MapRunnerTask {
    void run(MapProcessor processor);
}
