package allen.town.focus.reader.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * A Uri other apps (such as the notification shade) can read for an image address: local files go
 * through the app's FileProvider, anything else is parsed as it is.
 */
public class FileUriHelper {

	public static final String AUTHORITY = "allen.town.file_provider";

	public static Uri getUri(Context context, String url) {
		if (url == null) {
			return null;
		}
		String path = url.startsWith("file://") ? Uri.parse(url).getPath() : url;
		if (path != null && path.startsWith("/")) {
			return FileProvider.getUriForFile(context, AUTHORITY, new File(path));
		}
		return Uri.parse(url);
	}
}
