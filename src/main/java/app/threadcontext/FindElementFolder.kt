package app.threadcontext

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

internal object FindElementFolder :
    Function2<ThreadContextElement<*>?, CoroutineContext.Element, ThreadContextElement<*>?> {
    /**
     * Keeps the first ThreadContextElement in fold order and ignores later ones. The result stays
     * null if the context has none.
     */
    override operator fun invoke(
        result: ThreadContextElement<*>?,
        element: CoroutineContext.Element
    ): ThreadContextElement<*>? {
        // `result` is null if we didn't find a threadContext yet, otherwise it is the threadContext we found.
        return result ?: (element as? ThreadContextElement<*>)
    }
}
