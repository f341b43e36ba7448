/*
 * Carries a nullable client id and secret plus an enable flag.
 */
package allen.town.focus_common.http.bean

import androidx.annotation.Keep

@Keep
data class LeanFeelyKeyBean(val client_id: String?, val client_secret: String?, val enable: Boolean)
