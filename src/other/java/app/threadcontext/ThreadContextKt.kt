package app.threadcontext

import kotlinx.coroutines.ThreadContextElement
import r2.w_2
import kotlin.coroutines.CoroutineContext

@JvmField
val NO_THREAD_ELEMENTS = w_2("NO_THREAD_ELEMENTS")

/**
 * Restores the state of the thread in the given [context] from [oldState],
 * as returned by [updateThreadContext].
 */
fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    if (oldState === NO_THREAD_ELEMENTS) return // very fast path when the context has no thread context elements!
    if (oldState is ThreadContextState) {
        // Restore in reverse order of the update, so elements that touch the same thread state
        // unwind like a stack.
        for (index in oldState.elements.indices.reversed()) {
            val element = oldState.elements[index]!!
            element.restoreThreadContext(context, oldState.values[index])
        }
    } else {
        @Suppress("UNCHECKED_CAST")
        val element = context.fold(null, FindElementFolder) as ThreadContextElement<Any?>
        element.restoreThreadContext(context, oldState)
    }
}

/**
 * Updates the thread context elements of the given [context] on the current thread
 * and returns the state needed to restore them.
 *
 * [countOrElement] is either null or the number of thread elements in
 * the given [context] (or the single element itself).
 */
fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
    // A null count is worked out by folding. The result is 0, an Int count of two or more, or the
    // single element itself.
    val count = countOrElement ?: context.fold(0, CountFolder)!!
    // Returning the sentinel lets restoreThreadContext exit at once.
    if (count == 0) return NO_THREAD_ELEMENTS
    if (count is Int) {
        return context.fold(ThreadContextState(context, count), StateUpdateFolder)
    }
    @Suppress("UNCHECKED_CAST")
    val element = count as ThreadContextElement<Any?>
    return element.updateThreadContext(context)
}
