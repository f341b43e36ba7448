/*
 * Receives media-button broadcasts and passes each intent to one static handler; with no handler
 * set, intents are dropped.
 */
package allen.town.focus.reader.audioplay.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 处理媒体按钮（音频通道）
 *
 */

public class MediaButtonReceiver extends BroadcastReceiver {

	static IntentHandler listener;

	/**
	 * 处理线控按键事件
	 *
	 * @param l IntentHandler
	 */
	public static void setListener(IntentHandler l) {
		listener = l;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A local copy keeps a concurrent setListener(null) from causing a null call between the
		// check and the call.
		IntentHandler current = listener;
		if (current != null) {
			current.handleIntent(intent);
		}
	}
}
