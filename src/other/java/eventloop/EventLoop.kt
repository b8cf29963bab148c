/*
 * Keeps a use count and a lazily created ring-buffer task queue for an event loop subclass. The
 * head and tail wrap by masking with the array length minus one, which needs a power-of-two
 * length.
 */
package eventloop

import h3.f0_2
import eventloop.m_2
import eventloop.r_2

abstract class EventLoop : m_2() {
    var useCount: Long = 0L
    var shutdownRequested: Boolean = false
    var queue: f0_2<r_2<*>>? = null

    @Suppress("UNCHECKED_CAST")
    fun enqueue(task: r_2<*>) {
        if (queue == null)
            queue = f0_2<r_2<*>>()
        val q = queue!!
        // ring buffer: store at the tail, advance it and grow once it meets the head
        val elements = q.d as Array<Any?>
        val tail = q.c
        elements[tail] = task
        q.c = tail + 1 and elements.size - 1
        if (q.c == q.b) q.b()
    }

    @Suppress("UNCHECKED_CAST")
    fun processNextTask(): Boolean {
        val q = queue ?: return false
        val head = q.b
        var task: r_2<*>? = null
        if (head != q.c) {
            val elements = q.d as Array<Any?>
            val element = elements[head]
            // The slot is cleared so the queue keeps no reference to a task it has removed.
            elements[head] = null
            q.b = head + 1 and elements.size - 1
            task = element as r_2<*>
        }
        if (task == null) return false
        task.run()
        return true
    }

    fun decrementUseCount(unconfined: Boolean) {
        useCount -= delta(unconfined)
        // shutdown runs only when the count drops to zero or below and a shutdown was requested.
        if (useCount > 0L) return
        if (shutdownRequested) shutdown()
    }

    open fun shutdown() {
    }

    /**
     * An unconfined use counts 2^32 and an ordinary use counts 1, so hasActiveUseCount tests
     * whether the count has reached 2^32.
     */
    fun delta(unconfined: Boolean) =
        if (unconfined) 0x1_0000_0000L else 1L

    fun incrementUseCount(unconfined: Boolean) {
        useCount += delta(unconfined)
        if (!unconfined) shutdownRequested = true
    }

    fun hasActiveUseCount(): Boolean {
        return useCount >= delta(true)
    }


}
