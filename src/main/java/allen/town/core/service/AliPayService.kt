package allen.town.core.service

import com.wyjson.router.interfaces.a

/**
 * Declares only the app id. No other payment setting is exposed here.
 */
interface AliPayService : a {
    fun getAppId(): String
}
