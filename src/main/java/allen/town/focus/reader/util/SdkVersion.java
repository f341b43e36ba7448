/*
 * Compares the device's SDK_INT with a given API level, inclusive of it.
 */
package allen.town.focus.reader.util;

import android.os.Build;

public class SdkVersion {
    public static boolean isSdkAtLeast(int codeName) {
        return Build.VERSION.SDK_INT >= codeName;
    }
}
