/*
 * Supplies Google Play billing settings as an IService: the public key, SKU ids for each plan and
 * as a list, a purchase token, and merchant, subscription and product labels.
 */
package allen.town.core.service

import com.wyjson.router.interfaces.IService

interface GooglePayService : IService {
    fun getPublicKey(): String

    fun getMonthlySku(): String

    fun getYearlySku(): String

    fun getSkus(): List<String>

    fun getLifetimeSku(): String

    fun getPurchaseToken(): String

    fun getMerchantId(): String

    fun getSubscriptionId(): String

    fun getProductName(): String
}
