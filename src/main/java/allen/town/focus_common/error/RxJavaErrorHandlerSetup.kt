package allen.town.focus_common.error

import allen.town.focus_common.util.Logger
import io.reactivex.plugins.RxJavaPlugins
import rx.plugins.RxJavaHooks

/**
 * Errors that no subscriber can take any more (RxJava 2's undeliverable errors, RxJava 1's hook) are
 * logged instead of ending the process.
 */
object RxJavaErrorHandlerSetup {
    @JvmStatic
    fun setup() {
        RxJavaPlugins.setErrorHandler { error -> Logger.error(error, "undeliverable rx error") }
        RxJavaHooks.setOnError { error -> Logger.error(error, "rx error") }
    }
}
