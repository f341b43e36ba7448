/*
 * Holds a TTS player and a media player and routes every control call to the one chosen by the
 * subclass's getPlayerType. An integer state is set by resume, pause2, stop2 and the onBegin and
 * onCompleted callbacks: 0 is stopped, 1 playing and 2 paused. A partial wake lock is held while
 * audio runs. resetEngines must run before any control call or onDestroy, since both players are
 * null until then.
 */
package allen.town.focus.reader.audioplay.player;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.event.BookmarkChangedEvent;
import allen.town.focus.reader.event.CountEvent;
import allen.town.focus.reader.event.ProgressEvent;
import allen.town.focus.reader.event.ScrollEvent;
import allen.town.focus.reader.event.WidgetEvent;

import android.app.Service;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public abstract class BasePlayService extends Service implements PlayerListener {
	TtsAudioPlayer ttsEngine;
	AudioPlayer mediaPlayer;

	private PowerManager.WakeLock wakeLock = null;

	/**
	 * At most one lock exists; a second call while one is held does nothing.
	 */
	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
			if (wakeLock != null) {
				Log.i("audioPlayer", "call acquireWakeLock");
				wakeLock.acquire();
			}
		}
	}

	/**
	 * Player types other than 1 and 2 give null.
	 */
	private Player currentEngine() {
		Player engine = null;
		int playerType = getPlayerType();
		if (playerType == 1) {
			engine = mediaPlayer;
		}
		else if (playerType == 2) {
			engine = ttsEngine;
		}
		else {
			log("player is null");
		}
		return engine;
	}

	private void releaseWakeLock() {
		// Only a held lock is released and cleared, so the next acquire creates a fresh one.
		if (wakeLock != null && wakeLock.isHeld()) {
			Log.i("audioPlayer", "call releaseWakeLock");
			wakeLock.release();
			wakeLock = null;
		}
	}

	@Override
	public void onReady() {
		MyApp.getEventBus(getApplicationContext()).post(new BookmarkChangedEvent());
	}

	@Override
	public void onProgress(int index, int progress, int duration) {
		// Progress reuses ScrollEvent fields: item index in posY, progress in posX, duration in
		// zoom.
		ScrollEvent event = new ScrollEvent();
		event.posY = index;
		event.posX = progress;
		event.zoom = duration;
		MyApp.getEventBus(getApplicationContext()).post(event);
	}

	@Override
	public void onPercentChanged(int percent) {
		CountEvent event = new CountEvent();
		event.count = percent;
		MyApp.getEventBus(getApplicationContext()).post(event);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		releaseWakeLock();
		super.onDestroy();
		// Both engines are released after the service teardown.
		ttsEngine.release();
		mediaPlayer.release();
	}

	@Override
	public void onError(String message) {
		releaseWakeLock();
		log(message);
		ProgressEvent event = new ProgressEvent();
		// Progress 0 tells listeners playback is not running, and 1, posted by resume and onBegin,
		// that it is.
		event.progress = 0;
		MyApp.getEventBus(getApplicationContext()).post(event);
	}

	/**
	 * Old players are released before being replaced, and both new ones share the same speed and
	 * default type.
	 */
	public void resetEngines(String engine, float speed, String defaultPlayerType) {
		/* create engine */
		if (ttsEngine != null) {
			ttsEngine.release();
		}
		ttsEngine = new TtsAudioPlayer(this, getAudioDir(), this, engine, speed, defaultPlayerType);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new AudioPlayer(this, this, speed, defaultPlayerType);
	}

	public abstract String getAudioDir();

	public void resume() {
		acquireWakeLock();
		currentEngine().resume();
		// Playing is set at once here, unlike speak, which waits for the engine's onBegin.
		state = 1;
		ProgressEvent event = new ProgressEvent();
		event.progress = 1;
		MyApp.getEventBus(getApplicationContext()).post(event);
		log("恢复播放");
	}

	public void pause2() {
		releaseWakeLock();
		currentEngine().pause();
		state = 2;
		ProgressEvent event = new ProgressEvent();
		event.progress = 0;
		MyApp.getEventBus(getApplicationContext()).post(event);
		log("暂停播放");
	}

	int state = 0;

	public void log(String info) {
		if (info != null) {
			Log.d("audioPlayer", info);
		}
	}

	public boolean isPaused() {
		return state == 2;
	}

	public boolean isPlaying() {
		return state == 1;
	}

	public boolean isStopped() {
		return state == 0;
	}

	public void seekBy(int milliseconds) {
		currentEngine().seekOff(milliseconds);
	}

	public void setVolume(float volume) {
		currentEngine().setVolume(volume);
	}

	/**
	 * State is not changed here; it becomes playing only when the engine calls onBegin.
	 */
	public void speak(String item, int sessionId, int index, int[] marks) {
		acquireWakeLock();
		currentEngine().play(item, sessionId, index, marks);
	}

	public void stop2() {
		releaseWakeLock();
		log("stop");
		// Only a playing engine is told to stop; a paused one just has its state reset to 0.
		if (state == 1) {
			log("stop play");
			currentEngine().stop();
		}
		state = 0;
		ProgressEvent event = new ProgressEvent();
		event.progress = 0;
		MyApp.getEventBus(getApplicationContext()).post(event);
	}

	@Override
	public void onBegin() {
		state = 1;
		ProgressEvent event = new ProgressEvent();
		event.progress = 1;
		MyApp.getEventBus(getApplicationContext()).post(event);
		log("开始播放");
	}

	@Override
	public void onCompleted() {
		releaseWakeLock();
		// Completion returns the state to stopped, so a following togglePlay takes the fresh-play
		// branch.
		state = 0;
		log("播放结束");
		MyApp.getEventBus(getApplicationContext()).post(new WidgetEvent());
	}

	public abstract int getPlayerType();

}
