/*
 * Builds notifications with custom layouts. Callers collect text, image and click changes in two
 * RemoteViewUpdates, one for the collapsed and one for the expanded layout. The constructor turns
 * both layout ids into RemoteViews, applies the changes and installs them on the Notification
 * passed in, which buildNotification can supply. show() posts the result under the stored id;
 * setImageResourceAndTint changes a view in both layouts afterwards, and that change reaches the
 * screen only on the next show().
 */
package allen.town.focus.reader.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

public class RemoteNotification {
    Context context;
    int notificationId;
    Notification notification;


    /**
     * Mutates the Notification passed in: contentView becomes the mini layout and bigContentView
     * the full one. Both RemoteViewUpdates must be non-null.
     */
    public RemoteNotification(
            int notificationId,
            Context context,
            int iconColor,
            Notification notification,
            int remoteViewMini,
            RemoteViewUpdates remoteViewUpdatesMini,
            int remoteViewFull,
            RemoteViewUpdates remoteViewUpdatesFull,
            int linkColor
    ) {
        this.context = context;
        this.notificationId = notificationId;


        RemoteViews remoteViewsMini = new RemoteViews(context.getPackageName(), remoteViewMini);
        applyViewUpdates(remoteViewsMini, iconColor, context, remoteViewUpdatesMini, linkColor);

        RemoteViews remoteViewsFull = new RemoteViews(context.getPackageName(), remoteViewFull);
        applyViewUpdates(remoteViewsFull, iconColor, context, remoteViewUpdatesFull, linkColor);

        this.notification = notification;
        this.notification.bigContentView = remoteViewsFull;
        this.notification.contentView = remoteViewsMini;
    }

    /**
     * Only the small icon and ongoing state are set here; visible content comes from the
     * RemoteViews installed by the constructor.
     */
    public static Notification buildNotification(Context context, boolean ongoing, int icon, String channelId, @Nullable Class<?> page) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder
                .setSmallIcon(icon)
                .setOngoing(ongoing);

        if (page != null) {
            Intent intent = new Intent(context, page);

            // The request code comes from uptime in milliseconds, so intents made at different
            // moments differ and FLAG_UPDATE_CURRENT does not replace an earlier one. From Android
            // 12 (S) a mutability flag is required, hence FLAG_IMMUTABLE there.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    (int) SystemClock.uptimeMillis(),
                    intent,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT
            );

            builder.setContentIntent(pendingIntent);
        }

        return builder.build();
    }



    /**
     * Applies updates in a fixed order: texts, URL images through RemoteViewImages with the icon
     * color, resource images, then click handlers.
     */
    private void applyViewUpdates(
            RemoteViews remoteViewMini,
            int color,
            Context context,
            RemoteViewUpdates remoteViewUpdatesMini,
            int linkColor
    ) {

        for (RemoteViewUpdates.TextUpdate textUpdate : remoteViewUpdatesMini.textUpdates) {
            remoteViewMini.setTextViewText(textUpdate.viewId, textUpdate.text);
        }

        for (RemoteViewUpdates.ImageUrlUpdate imageUrlUpdate: remoteViewUpdatesMini.imageUrls) {
            RemoteViewImages.setImage(remoteViewMini, imageUrlUpdate.viewId, imageUrlUpdate.url, false,color, context);
        }

        for (RemoteViewUpdates.ImageResourceUpdate imageResourceUpdate : remoteViewUpdatesMini.imageResources) {
            remoteViewMini.setImageViewResource(imageResourceUpdate.viewId, imageResourceUpdate.resourceId);
        }

        for (RemoteViewUpdates.ClickAction clickAction : remoteViewUpdatesMini.clickActions) {
            PendingIntent pendingIntent;
            // Type SERVICE produces a broadcast PendingIntent and any other type an activity one,
            // each with its own uptime-based request code as in buildNotification.
            if (clickAction.type == RemoteViewUpdates.ClickAction.SERVICE) {
                pendingIntent = PendingIntent.getBroadcast(
                        context,
                        (int) SystemClock.uptimeMillis(),
                        clickAction.intent,
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT
                );
            } else {
                pendingIntent = PendingIntent.getActivity(
                        context,
                        (int) SystemClock.uptimeMillis(),
                        clickAction.intent,
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT
                );
            }

            remoteViewMini.setOnClickPendingIntent(clickAction.viewId, pendingIntent);
            // Every clickable view is also tinted with linkColor through its setColorFilter
            // method.
            remoteViewMini.setInt(clickAction.viewId, "setColorFilter", linkColor);
        }
    }


    private void notifyWithId(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    public void show() {
        notifyWithId(context, notificationId);
    }

    /**
     * Changes only the stored RemoteViews, so show() must be called again to post them;
     * bigContentView is updated only when present. Returns this for chaining.
     */
    public RemoteNotification setImageResourceAndTint(int viewId, int resourceId, int color) {
        notification.contentView.setImageViewResource(viewId, resourceId);
        notification.contentView.setInt(viewId, "setColorFilter", color);

        if (notification.bigContentView != null) {
            notification.bigContentView.setImageViewResource(viewId, resourceId);
            notification.bigContentView.setInt(viewId, "setColorFilter", color);
        }

        return this;
    }


    /**
     * Collects pending changes; nothing is applied until a RemoteNotification is constructed with
     * it. Each add appends, so several text updates to one view run in insertion order and the
     * last one wins.
     */
    public static class RemoteViewUpdates {
        List<ClickAction> clickActions = new ArrayList<>();
        List<ImageResourceUpdate> imageResources = new ArrayList<>();
        List<TextUpdate> textUpdates = new ArrayList<>();
        List<ImageUrlUpdate> imageUrls = new ArrayList<>();


        public void addClickAction(int viewId, int type, CharSequence label, Intent intent) {
            ClickAction clickAction = new ClickAction();
            clickAction.viewId = viewId;
            clickAction.type = type;
            clickAction.label = label;
            clickAction.intent = intent;

            clickActions.add(clickAction);
        }


        public void addImageUrl(int viewId, String url) {
            ImageUrlUpdate imageUrlUpdate = new ImageUrlUpdate();
            imageUrlUpdate.viewId = viewId;
            imageUrlUpdate.url = url;

            imageUrls.add(imageUrlUpdate);
        }

        public void addText(int viewId, String text) {
            TextUpdate textUpdate = new TextUpdate();
            textUpdate.viewId = viewId;
            textUpdate.text = text;

            textUpdates.add(textUpdate);
        }



        public static class ClickAction {
            public static final int SERVICE = 1;

            public int type;
            public int viewId;
            public CharSequence label;
            public Intent intent;
        }


        public static class ImageUrlUpdate {
            public int viewId;
            public String url;
        }

        public static class ImageResourceUpdate {
            public int viewId;
            public int resourceId;
        }

        public static class TextUpdate {
            public int viewId;
            public String text;
        }
    }

}
