/*
 * Makes a Task on demand; ThreadTask calls build on its thread at start.
 */
package rs.core.task

interface TaskBuilder {
    fun build(): Task
}
