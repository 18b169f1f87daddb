package rs.core.task

import rs.core.thread.RsThread

/**
 * Builds and runs the builder's task on the given thread, and finishes like it on the thread that
 * started this task.
 */
class ThreadTask(thread: RsThread, builder: TaskBuilder) : LazyTask(thread, builder::build)
