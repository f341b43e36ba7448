/*
 * One version code; @Keep stops the shrinker from renaming or removing it.
 */
package allen.town.focus_common.http.bean

import androidx.annotation.Keep

@Keep
data class LeanUpgradeBean(val version_code: Int)
