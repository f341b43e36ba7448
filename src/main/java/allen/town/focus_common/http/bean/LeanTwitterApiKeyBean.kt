/*
 * Holds one nullable content string, kept through code shrinking by @Keep.
 */
package allen.town.focus_common.http.bean

import androidx.annotation.Keep

@Keep
data class LeanTwitterApiKeyBean(val content: String?)
