package allen.town.focus.reader.util

import okio.ByteString

object StringHasher {
    @JvmStatic
    fun hashString(input: String): String {
        // The string is encoded as UTF-8 bytes before the two chained calls are applied.
        return ByteString.of(*input.toByteArray()).t().k()
    }
}
