package allen.town.focus_common.http

import androidx.annotation.Keep

/** The config backend's query envelope: the matching objects under "results". */
@Keep
class LeanQueryResponseBase<T>(val results: List<T>?)
