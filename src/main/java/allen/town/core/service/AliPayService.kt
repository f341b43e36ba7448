/*
 * Exposes one value, the Alipay app id, through an IService contract.
 */
package allen.town.core.service

import com.wyjson.router.interfaces.IService

interface AliPayService : IService {
    fun getAppId(): String
}
