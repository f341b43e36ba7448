package allen.town.focus.reader.util

import okio.ByteString

object StringHasher {
    @JvmStatic
    fun hashString(input: String): String {
        // The string is encoded as UTF-8 bytes, then hashed with MD5 and written as lowercase hex.
        return ByteString.of(*input.toByteArray()).md5().hex()
    }
}
