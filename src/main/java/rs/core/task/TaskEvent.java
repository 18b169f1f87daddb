package rs.core.task;

import rs.core.event.Event;

/**
 * Written in Java so that callers may use both event.task and event.getTask().
 */
public class TaskEvent extends Event {

    private final Task task;

    public TaskEvent(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
