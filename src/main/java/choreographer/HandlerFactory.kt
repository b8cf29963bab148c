/*
 * Builds Android Handlers for a looper, synchronous or asynchronous, and when the object is first
 * loaded tries to wrap an asynchronous main-looper Handler as a coroutine dispatcher. An
 * asynchronous Handler comes from Handler.createAsync on API 28 and up, and otherwise from the
 * (Looper, Callback, Boolean) constructor found by reflection, falling back to a plain Handler.
 */
package choreographer

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import java.lang.reflect.Constructor

internal object HandlerFactory {

    @Volatile
    private var choreographer: Choreographer? = null

    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (!async) {
            return Handler(looper)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // createAsync is static, so it is looked up by reflection and invoked with a null
            // receiver.
            return Handler::class.java.getDeclaredMethod(
                "createAsync", Looper::class.java
            ).invoke(null, looper) as Handler
        }

        var constructor: Constructor<Handler>
        try {
            constructor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
            return constructor.newInstance(
                looper, null,
                java.lang.Boolean.TRUE
            )
        } catch (ignored: NoSuchMethodException) {
        }
        return Handler(looper)
    }

    /**
     * Any failure building the main-looper dispatcher is swallowed, and mainDispatcher is then null.
     */
    init {
        val mainDispatcher = runCatching {
            createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher()
        }.getOrNull() as HandlerDispatcher?
    }

}
