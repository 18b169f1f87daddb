/*
 * Checks TaskGroup and CompositeTask with WaitTask children that the test finishes by hand. A
 * group finishes only after every child, including one added from a child's finish callback. Only
 * a child added without a true second argument fails the group and cancels the rest. A
 * "successive" child starts only after the earlier ones finish.
 */
package rs.core.task

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.core.RsError

class TaskGroupTest {

    @Test
    fun finishesAfterEveryChildAndAfterTheChildsOwnCallbacks() {
        val order = ArrayList<String>()
        val group = TaskGroup()
        val first = WaitTask()
        val second = WaitTask()
        val late = WaitTask()
        group.add(first)
        group.add(second)
        group.onFinishSignal.add { _: TaskEvent -> order.add("group") }
        // As the preload does, a child's callback adds more work to the still running group.
        first.onFinishCallback = object : Task.OnFinishListener {
            override fun onFinish(event: TaskEvent) {
                order.add("first")
                group.add(late)
            }
        }
        // second finishes before first, so the expected order also shows that the children's
        // callbacks run in completion order, not in the order they were added.
        second.setOnFinishCallbackFun { order.add("second") }
        group.start()

        second.done()
        first.done()
        // late was added while the group ran, so it starts at once and holds the group open.
        assertTrue(late.isRunning)
        assertFalse(group.isFinished)
        late.done()

        // The group's own signal comes last, after late.done and after both children's callbacks.
        assertEquals(listOf("second", "first", "group"), order)
        assertTrue(group.isSuccess)
    }

    @Test
    fun onlyAChildThatMayNotFailFailsTheGroup() {
        val group = TaskGroup()
        val tolerated = WaitTask()
        val required = WaitTask()
        val other = WaitTask()
        group.add(tolerated, true)
        group.add(required)
        group.add(other)
        group.start()

        // tolerated was added with true as the second argument, so its error leaves the group
        // running.
        tolerated.errorFinish(RsError("lookup failed"))
        assertTrue(group.isRunning)

        val error = RsError("load failed")
        required.errorFinish(error)
        // The first error of a required child cancels the unfinished siblings and ends the group
        // with that same error object.
        assertTrue(other.isCancelled)
        assertTrue(group.isFinished)
        assertSame(error, group.error)
        assertFalse(group.isSuccess)
    }

    @Test
    fun successiveChildStartsWhenTheEarlierOnesHaveFinished() {
        val group = CompositeTask()
        val first = WaitTask()
        val second = WaitTask()
        group.add(first, false, "successive")
        group.add(second, false, "successive")
        group.start()
        // A "successive" child is not even started while an earlier one runs.
        assertFalse(second.isStarted)

        first.done()
        assertTrue(second.isRunning)
        second.done()
        assertTrue(group.isSuccess)
    }
}
