/*
 * Holds an attachment's href, length and type, all nullable; @Keep guards it against code
 * shrinking.
 */
package allen.town.focus.reader.api

import androidx.annotation.Keep

@Keep
data class Enclosure(
    val href: String?,
    val length: Long?,
    val type: String?
)
