/*
 * Abstracts purchase state as an IService, with queries for paid, subscribed and trial status and
 * setters for the purchase and trial flags.
 */
package allen.town.core.service

import android.content.Context
import com.wyjson.router.interfaces.IService

interface PayService : IService {
    fun getPaidClasses(): Array<Class<out Any>>

    fun isPaid(): Boolean

    fun isSubscribed(): Boolean

    /**
     * gotoPro defaults to true when callers omit it.
     */
    fun isPurchase(context: Context?, gotoPro: Boolean = true): Boolean

    fun getProductId(): String

    fun getPayType(): Int

    fun setPurchased(purchase: Boolean)

    /**
     * Implementations that do not override this report no trial.
     */
    fun isTrialActive(): Boolean = false

    fun setTrialActive(purchase: Boolean)
}
