package allen.town.core.service

import com.wyjson.router.interfaces.a

/**
 * Implementations decide the pro flag. This interface only declares it.
 */
interface AppService : a {
    fun isProVersion(): Boolean
}
