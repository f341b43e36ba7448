/*
 * Sets an image on a RemoteViews view from a URL string, using the default resource for a null
 * URL, an unrecognised scheme, or a web URL when remote is false.
 */
package allen.town.focus.reader.util

import android.content.Context
import android.net.Uri
import android.widget.RemoteViews

object RemoteViewImages {
    @JvmStatic
    fun setImage(
        remoteViews: RemoteViews,
        viewId: Int,
        url: String?,
        remote: Boolean,
        defaultResId: Int,
        context: Context
    ) {
        if (url == null) {
            remoteViews.setImageViewResource(viewId, defaultResId)
            return
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            if (remote) {
                remoteViews.setImageViewUri(viewId, Uri.parse(url))
            } else {
                remoteViews.setImageViewResource(viewId, defaultResId)
            }
        } else if (url.startsWith("file://")) {
            remoteViews.setImageViewUri(viewId, FileUriHelper.getUri(context, url))
        } else {
            remoteViews.setImageViewResource(viewId, defaultResId)
        }
    }
}
