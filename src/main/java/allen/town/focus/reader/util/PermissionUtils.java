package allen.town.focus.reader.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * The permission needed to save images: READ_MEDIA_IMAGES from Android 13, otherwise writing
 * external storage.
 */
public class PermissionUtils {

	public static boolean hasStoragePermission(Context context) {
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.WRITE_EXTERNAL_STORAGE;
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
