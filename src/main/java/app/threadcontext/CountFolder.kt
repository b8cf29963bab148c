package app.threadcontext

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

internal object CountFolder : Function2<Any?, CoroutineContext.Element, Any?> {
    /*
     * With a single thread context element the result is that element itself,
     * otherwise it is the number of thread context elements.
     */
    override operator fun invoke(countOrElement: Any?, element: CoroutineContext.Element): Any? =
        if (element is ThreadContextElement<*>) {
            // Starts from 0. The first element replaces 0 with itself, the second turns that into
            // 2, and the third makes 3.
            val result = countOrElement as? Int ?: 1
            if (result == 0) element else result + 1
        } else {
            countOrElement
        }
}
