/*
 * Returns a fresh random version-4 UUID in canonical string form.
 */
package allen.town.focus.reader.util;

import java.util.UUID;

public class UuidGenerator {
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }    //利用UUID的API生成UUID字符串
}
