/*
 * Posts sync notifications on one low-importance channel; tapping one opens HomeActivity and
 * removes it. The caller's id keys the notification, its PendingIntent and cancel, so callers must
 * reuse the same id to update or cancel.
 */
package allen.town.focus.reader.util;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.HomeActivity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Sync notifications: one channel, tapping opens the home screen.
 */
public class NotificationUtils {

	private static final String CHANNEL_ID = "sync";

	public static void showNotification(Context context, String title, String text, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O; the lookup creates the channel on the first call and
		// reuses it afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.sync_notification), NotificationManager.IMPORTANCE_LOW));
		}
		Intent intent = new Intent(context, HomeActivity.class);
		// Using id as the request code gives each notification id its own PendingIntent;
		// FLAG_IMMUTABLE is required for PendingIntents from Android 12.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.logo)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		// Posting again with an id already shown replaces that notification.
		manager.notify(id, builder.build());
	}

	public static void cancel(Context context, int id) {
		NotificationManagerCompat.from(context).cancel(id);
	}
}
