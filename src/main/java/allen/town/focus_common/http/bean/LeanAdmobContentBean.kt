/*
 * Pairs a non-null type with a non-null id, kept through code shrinking.
 */
package allen.town.focus_common.http.bean

import androidx.annotation.Keep

@Keep
data class LeanAdmobContentBean(val type: String, val id: String)
