package rs.core.task

/**
 * A composite task whose children are added in the default "parallel" mode.
 */
open class TaskGroup : CompositeTask()
