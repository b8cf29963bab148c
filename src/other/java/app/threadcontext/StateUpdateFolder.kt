package app.threadcontext

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Folding function for context.fold: it applies each ThreadContextElement to the current thread,
 * saves the value it returned, and skips all other elements.
 */
internal object StateUpdateFolder : Function2<ThreadContextState, CoroutineContext.Element, ThreadContextState> {
    /*
     * Updates each thread context element and stores it together with the value it returned.
     */
    override operator fun invoke(state: ThreadContextState, element: CoroutineContext.Element): ThreadContextState {
        if (element is ThreadContextElement<*>) {
            val oldValue = element.updateThreadContext(state.context)
            // The value and its element share one index, which is only advanced after both writes.
            state.values[state.index] = oldValue
            @Suppress("UNCHECKED_CAST")
            state.elements[state.index++] = element as ThreadContextElement<Any?>
        }
        return state
    }
}
