/*
 * Runs a list of feed entries on top of the focus and engine layers below. Each step sets the
 * controller's play index and loads that entry. It then builds either the audio URL or a cleaned
 * spoken text and passes it to speak with the saved progress. Engine callbacks write duration and
 * progress back to the controller. Completion marks the entry and advances to the next unread one.
 * Broadcast actions, registered on the first start command, are turned into toggle, seek, skip,
 * stop and star-refresh calls.
 */
package allen.town.focus.reader.audioplay;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.audioplay.player.AdvancedPlayService;
import allen.town.focus.reader.audioplay.player.TtsUsageTracker;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus.reader.event.DataChangedEvent;
import allen.town.focus.reader.event.LabelEvent;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.util.HtmlUtils;
import allen.town.focus.reader.util.NotificationUtils;
import allen.town.focus.reader.util.RemoteNotification;
import allen.town.focus.reader.util.StoragePaths;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus.reader.util.clean.HtmlCleaner;
import allen.town.focus_common.util.Logger;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;

import java.io.File;

import kotlin.text.Regex;
import rx.Subscription;

/**
 * Plays feed entries: an enclosure audio URL goes to the media player, and otherwise the entry
 * text is read aloud by TTS. The queue, index and progress live in app.playbackController.
 */
public class PlayService extends AdvancedPlayService {
	/**
	 * NEXT and PREVIOUS change entries, while FORWARD and REPLAY seek within the current one.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("allen.town.focus.reader.action.PLAY_ACTION")) {
				// Passing the current index means togglePlay never switches entry here; it only
				// pauses, resumes or restarts by state.
				togglePlay(app.playbackController.getCurrentIndex());
			}
			else if (intent.getAction().equals("allen.town.focus.reader.action.NEXT_ACTION")) {
				playNext();
			}
			else if (intent.getAction().equals("allen.town.focus.reader.action.PREVIOUS_ACTION")) {
				playPrevious();
			}
			else if (intent.getAction().equals("allen.town.focus.reader.action.FORWARD_ACTION")) {
				fastForward();

			}
			else if (intent.getAction().equals("allen.town.focus.reader.action.REPLAY_ACTION")) {
				rewind();
			}
			else if (intent.getAction().equals("allen.town.focus.reader.action.STAR_ACTION")) {
				// Only redraws the notification, whose star icon is chosen from the entry's
				// starred() value.
				updateNotification(isPlaying());
			}
			else if (intent.getAction().equals("allen.town.focus.reader.action.STOP_ACTION")) {
				// Stops playback and then removes the notification, so nothing is left showing for
				// a stopped service.
				stop2();
				NotificationUtils.cancel(PlayService.this, MyApp.playNotificationId);
			}
		}
	}

	/**
	 * Assigned in onCreate; every control path goes through its playbackController, so it must be
	 * set before any other call.
	 */
	public MyApp app;

	MessageReceiver receiver;

	Subscription engineSubscription;

	/**
	 * Cached entry read by getPlayerType to choose the engine, so it decides which player stop2,
	 * pause2 and seekBy reach.
	 */
	public FeedEntry currentEntry;

	/**
	 * Small and big layouts get identical bindings. The next and previous views send FORWARD and
	 * REPLAY, so in the notification they seek 30 s forward and 10 s back rather than changing
	 * entries.
	 */
	private void bindNotificationViews(final RemoteNotification.RemoteViewUpdates out, String title, String label, String logo) {
		out.addText(R.id.titleView, title);
		out.addText(R.id.feedView, label);
		out.addImageUrl(R.id.imageView, logo);
		out.addClickAction(R.id.playView, 1, null, new Intent("allen.town.focus.reader.action.PLAY_ACTION"));
		out.addClickAction(R.id.nextView, 1, null, new Intent("allen.town.focus.reader.action.FORWARD_ACTION"));
		out.addClickAction(R.id.previousView, 1, null, new Intent("allen.town.focus.reader.action.REPLAY_ACTION"));
		out.addClickAction(R.id.starView, 1, null, new Intent("allen.town.focus.reader.action.STAR_ACTION"));
		out.addClickAction(R.id.stopView, 1, null, new Intent("allen.town.focus.reader.action.STOP_ACTION"));
	}

	/**
	 * 合并多余的空行与换行，只保留一行
	 */
	public static final String collapseBreaks(String content) {
		// A run of two or more br tags, each with optional closing tags and spaces, becomes
		// exactly two: "a<br><br><br>b" gives "a<br><br>b", while a single br is left alone.
		return new Regex("(<br *>(</br>)* *){2,}").replace(content, "<br><br>");
	}

	/**
	 * Returns either an enclosure audio URL or spoken text. getPlayerType checks the same
	 * enclosure, so the chosen engine matches what is returned.
	 */
	private String getPlayContent(FeedEntry item) {
		String audioSrc = HtmlUtils.getEnclosureAudioUrl(item.enclosure());
		if (!TextUtils.isEmpty(audioSrc)) {
			return audioSrc;
		}

		try {
			// Prefers the full text and falls back to the feed content when it is empty.
			String originText = TextUtils.isEmpty(item.fullText()) ? item.content() : item.fullText();
			String text = collapseBreaks(HtmlCleaner.clean(originText));
			// Html.fromHtml turns the cleaned markup into plain spoken text, which is formatted
			// with the title into the beginning string.
			return getString(R.string.audio_tts_beginning, item.title(), Html.fromHtml(text));
		} catch (Exception e) {
			Logger.error(e, "getPlayContent");
			// On failure null is returned, and playItem only logs it before still passing it to
			// speak.
			return null;
		}
	}

	/**
	 * Any DataChangedEvent rebuilds both engines, which also stops whatever is playing.
	 */
	void onEngineEvent(DataChangedEvent event) {
		resetEngine();
	}

	/**
	 * The index is set before the read check, so with skipReadItem the controller's index walks
	 * past each read entry by recursion. At the last entry it stops with a play icon instead of
	 * wrapping around.
	 */
	private void playItem(int itemIndex, boolean skipReadItem) {
		app.playbackController.setPlayIndex(itemIndex, true);
		if (skipReadItem && app.playbackController.isItemRead(itemIndex)) {
			if (itemIndex >= app.playbackController.getPlayList().items.size() - 1) {
				updateNotification(false);
			} else {
				playItem(itemIndex + 1, true);
			}
			return;
		}

		// Forced reload because the index has just changed and the cached entry belongs to the
		// previous one.
		currentEntry = refreshEntry(true);
		if (currentEntry == null) {
			Logger.error("play stop, item is null, p:" + itemIndex);
			onError(null);
			return;
		}
		final String itemContent = getPlayContent(currentEntry);
		if (itemContent == null) {
			Logger.error("[TTS]Content is null");
		}

		PlayItem playItem = app.playbackController.getPlayList().currentItem();
		// Saved progress is handed to speak as its second argument, so playback resumes where this
		// entry was left.
		int savedPosition = app.playbackController.getProgress();
		// Called here with false, while the completion and error paths pass true for the same
		// index.
		app.playbackController.markRead(itemIndex, false);
		speak(itemContent, savedPosition, playItem.index, playItem.marks);
	}

	@Override
	public void playPrevious() {
		if (hasPrevious()) {
			// Stopping before playItem matters: stop2 reaches the engine picked from the
			// still-cached old entry, which playItem then replaces.
			stop2();
			playItem(app.playbackController.getCurrentIndex() - 1, false);
			updateNotification(true);
		}
	}

	@Override
	public void rewind() {
		// Seeks 10 000 ms backwards; AdvancedPlayService first requests audio focus.
		seekBy(-10000);
	}

	/**
	 * With force the entry is reloaded from playbackController, and otherwise the cached one is kept. The
	 * result may be null.
	 */
	public FeedEntry refreshEntry(boolean force) {
		if (force || currentEntry == null) {
			currentEntry = app.playbackController.getCurrentEntry();
		}
		return currentEntry;
	}

	public boolean hasNext() {
		// Example: at index 3 with 5 items, 4 < 5 gives true; at index 4 it gives false.
		return app.playbackController.getCurrentIndex() + 1 < app.playbackController.getPlayList().items.size();
	}

	public boolean hasPrevious() {
		// False only at index 0.
		return app.playbackController.getCurrentIndex() - 1 >= 0;
	}

	public void playAt(int index) {
		stop2();
		playItem(index, false);
	}

	/**
	 * Engine choice comes from the TTS engine preference; speed is fixed at 1.0 and the default
	 * player type at "MediaPlayer".
	 */
	public void resetEngine() {
		Logger.debug("resetEngine");
		stop2();
		resetEngines(MyApp.getPrefs(app).getStringPref(app, app.getString(R.string.pref_tts_engine_key), null), 1.0F, "MediaPlayer");
	}

	/**
	 * showButton picks the pause icon when true and the play icon when false. The cached entry is
	 * used without reloading, and nothing is shown if there is none.
	 */
	public void updateNotification(boolean showButton) {
		this.currentEntry = refreshEntry(false);
		if (this.currentEntry == null) {
			Logger.error("item is null, p:" + app.playbackController.getCurrentIndex());
			return;
		}
		String title = this.currentEntry.title();
		String logo = this.currentEntry.thumbnail();
		Notification notification = RemoteNotification.buildNotification(this, showButton, R.drawable.logo, MyApp.playChannelId, HomeActivity.class);
		RemoteNotification.RemoteViewUpdates small = new RemoteNotification.RemoteViewUpdates();
		bindNotificationViews(small, title, this.currentEntry.subscriptionLabel(), logo);
		RemoteNotification.RemoteViewUpdates big = new RemoteNotification.RemoteViewUpdates();
		bindNotificationViews(big, title, this.currentEntry.subscriptionLabel(), logo);
		new RemoteNotification(MyApp.playNotificationId, this,
				R.mipmap.ic_launcher_foreground,
				notification,
				R.layout.notification_play, small,
				R.layout.notification_play_big, big,
				ThemeUtils.getAccentColor(this))
				.setImageResourceAndTint(R.id.playView, showButton ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp, ThemeUtils.getAccentColor(this))
				.setImageResourceAndTint(R.id.starView, this.currentEntry.starred() ? R.drawable.ic_star_black_24dp : R.drawable.ic_star_border_black_24dp, ThemeUtils.getAccentColor(this))
				.show();
	}

	public void togglePlay(int playingItemIndex) {
		// A different index always restarts playback there. Otherwise the current state decides
		// between pause, fresh play and resume.
		if (app.playbackController.getCurrentIndex() != playingItemIndex) {
			Logger.debug("to playNew");
			playAt(playingItemIndex);
		}else if (isPlaying()) {
			Logger.debug("to pause");
			pause2();
		}
		else if (isStopped()) {
			Logger.debug("to play");
			playItem(playingItemIndex, false);
		}
		else if (isPaused()) {
			Logger.debug("to resume");
			resume();
		}
		// The icon follows the state as it stands right after the chosen branch.
		updateNotification(isPlaying());
	}

	@Override
	public void onSegmentDuration(int sessionId, int ms) {
		TtsUsageTracker.recordTtsUsage(app, sessionId, ms);
	}

	@Override
	public void onDurationReady(int index, int[] marks) {
		// Per-index marks are stored so later speak calls can pass them back through the queue
		// item.
		app.playbackController.saveDuration(index, marks);
	}

	@Override
	public void onProgress(int index, int progress, int duration) {
		super.onProgress(index, progress, duration);
		// The controller's progress is updated after the base class has posted its ScrollEvent.
		app.playbackController.setProgress(progress);
	}

	@Override
	public int getPlayerType() {
		// 1 selects the media player and 2 the TTS engine, matching the routing in
		// BasePlayService.currentEngine.
		if (currentEntry != null && !TextUtils.isEmpty(HtmlUtils.getEnclosureAudioUrl(currentEntry.enclosure()))) {
			return 1;
		}
		return 2;
	}

	@Override
	public String getAudioDir() {
		String s = StoragePaths.externalFilesDir + File.separator;
		// mkdir creates only the last directory level, so the parent path must already exist.
		if (!new File(s).exists()) {
			new File(s).mkdir();
		}
		return s;
	}

	@Override
	public void pause2() {
		Logger.debug("pause>>>>>>>>>>>>>>>>");
		super.pause2();
		// Progress is persisted on every pause, after the engine has paused.
		app.playbackController.saveProgress();
	}

	@Override
	public void onBegin() {
		super.onBegin();
		// Starting itself with the current index as "position" makes onStartCommand set the index
		// again and show the notification with the pause icon.
		Intent intent = new Intent(this, PlayService.class);
		intent.putExtra("position", app.playbackController.getCurrentIndex());
		startService(intent);
		LabelEvent labelEvent = new LabelEvent();
		// Dereferences currentEntry, so playback must not begin without playItem having loaded an
		// entry.
		labelEvent.label = currentEntry.title();
		MyApp.getEventBus(app).post(labelEvent);
	}

	/**
	 * In-process clients get the service object itself through the binder.
	 */
	public class LocalBinder extends Binder {
		public PlayService getService() {
			return PlayService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onCompleted() {
		super.onCompleted();

		// Completion marks the entry with true and resets progress to 0, so a replay of it starts
		// from the beginning.
		app.playbackController.markRead(app.playbackController.getCurrentIndex(), true);
		app.playbackController.setProgress(0);
		currentEntry = refreshEntry(false);
		// pending item
		if (app.playbackController.getPlayList().pending == app.playbackController.getCurrentIndex()) {
			app.playbackController.getPlayList().pending = -1;
			app.playbackController.setStatus(-1, true);
			updateNotification(false);
		}
		else {
			// At the last entry playback ends with a play icon. Otherwise the next entry is
			// started, skipping read ones.
			if (app.playbackController.getCurrentIndex() >= app.playbackController.getPlayList().items.size() - 1) {
				updateNotification(false);
			}
			else {
				// play next
				playItem(app.playbackController.getCurrentIndex() + 1, true);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (MyApp) getApplication();
		// Engines are created only after app is assigned, since the preference lookup needs it.
		resetEngines(MyApp.getPrefs(app).getStringPref(app, app.getString(R.string.pref_tts_engine_key), null), 1.0F, "MediaPlayer");

		// The subscription is kept so onDestroy can unsubscribe it.
		engineSubscription = MyApp.getEventBus(app)
				.observe(DataChangedEvent.class)
				.subscribe(this::onEngineEvent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stop2();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		engineSubscription.unsubscribe();
	}

	@Override
	public void onError(String message) {
		super.onError(message);
		// An error marks the current entry with true, the same as completion, and shows the play
		// icon.
		app.playbackController.markRead(app.playbackController.getCurrentIndex(), true);
		updateNotification(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug("onStartCommand");
		// A null intent skips receiver registration and index update, leaving only the base
		// handling.
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		// Registered once per service instance; API 33 and above require an explicit export flag,
		// and exported is chosen.
		if (receiver == null) {
			receiver = new MessageReceiver();
			IntentFilter dynamic_filter = new IntentFilter();
			dynamic_filter.addAction("allen.town.focus.reader.action.PLAY_ACTION");
			dynamic_filter.addAction("allen.town.focus.reader.action.NEXT_ACTION");
			dynamic_filter.addAction("allen.town.focus.reader.action.PREVIOUS_ACTION");
			dynamic_filter.addAction("allen.town.focus.reader.action.FORWARD_ACTION");
			dynamic_filter.addAction("allen.town.focus.reader.action.REPLAY_ACTION");
			dynamic_filter.addAction("allen.town.focus.reader.action.STAR_ACTION");
			dynamic_filter.addAction("allen.town.focus.reader.action.STOP_ACTION");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, dynamic_filter, Context.RECEIVER_EXPORTED);
			} else {
				registerReceiver(receiver, dynamic_filter);
			}
		}
		// A missing "position" extra defaults to index 0.
		app.playbackController.setPlayIndex(intent.getIntExtra("position", 0), true);
		// The pause icon is shown here whatever the current state is.
		updateNotification(true);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void fastForward() {
		// Seeks 30 000 ms forward, again only after audio focus is granted.
		seekBy(30000);
	}

	@Override
	public void playNext() {
		if (hasNext()) {
			stop2();
			playItem(app.playbackController.getCurrentIndex() + 1, false);
			updateNotification(true);
		}
	}

	@Override
	public void pauseIfPlaying() {
		if (isPlaying()) {
			super.pauseIfPlaying();
			// Redraws only when something was paused, so a stopped or paused service keeps its
			// notification.
			updateNotification(isPlaying());
		}
	}

	@Override
	public void resumeAfterInterrupt() {
		super.resumeAfterInterrupt();
		// Instead of resuming the engine, the current entry is replayed from saved progress. With
		// skipReadItem true, a read entry is passed over.
		playItem(app.playbackController.getCurrentIndex(), true);
	}
}
