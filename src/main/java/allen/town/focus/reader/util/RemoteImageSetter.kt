package allen.town.focus.reader.util

import android.content.Context
import android.net.Uri
import android.widget.RemoteViews

/**
 * Picks the image source by URL scheme. Null, unrecognised schemes and web URLs with useUri false
 * all show placeholderRes instead.
 */
object RemoteImageSetter {
    @JvmStatic
    fun setRemoteImage(remoteViews: RemoteViews, viewId: Int, url: String?, useUri: Boolean, placeholderRes: Int, context: Context) {
        if (url == null) {
            remoteViews.setImageViewResource(viewId, placeholderRes)
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            if (useUri) {
                remoteViews.setImageViewUri(viewId, Uri.parse(url))
            } else {
                remoteViews.setImageViewResource(viewId, placeholderRes)
            }
        } else if (url.startsWith("file://")) {
            // file URLs are passed through FileUriHelper rather than parsed directly.
            remoteViews.setImageViewUri(viewId, FileUriHelper.getUri(context, url))
        } else {
            remoteViews.setImageViewResource(viewId, placeholderRes)
        }
    }
}
