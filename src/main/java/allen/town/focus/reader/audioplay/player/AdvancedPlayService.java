/*
 * Adds interruption handling between the base playback state and its subclass. Phone calls, audio
 * focus changes and headset keys pause through pauseIfPlaying, and each of these three sources
 * sets its own paused flag so only that source later calls resumeAfterInterrupt. The
 * becoming-noisy broadcast pauses without any flag. speak, resume and seekBy first request audio
 * focus and do nothing when it is refused. Listeners are registered in onCreate and onStartCommand
 * and removed in onDestroy.
 */
package allen.town.focus.reader.audioplay.player;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

public abstract class AdvancedPlayService extends BasePlayService {
	/**
	 * 处理媒体按钮（音频通道）
	 */
	private IntentHandler mediaButtonListener = new IntentHandler() {
		@Override
		public void handleIntent(Intent intent) {
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (keyEvent != null) {
					clickHandler.onKeyEvent(keyEvent);
				}
			}
		}
	};
	/**
	 * Created in onCreate and must exist before requestFocus runs.
	 */
	AudioFocusListener focusListener;
	private PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// A ringing call pauses only when ring volume is above zero, so a silent ring
				// leaves playback running.
				if (audioManager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
					// OR keeps the flag set when a previous call already paused playback.
					pausedByCall = isPlaying() || pausedByCall;
					pauseIfPlaying();
				}
			}
			else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				pausedByCall = isPlaying() || pausedByCall;
				pauseIfPlaying();
			}
			else if (state == TelephonyManager.CALL_STATE_IDLE) {
				// Idle resumes only when a call caused the pause, then clears the flag.
				if (pausedByCall) {
					resumeAfterInterrupt();
					pausedByCall = false;
				}
			}
		}
	};
	AudioManager audioManager;
	/**
	 * Play and pause keys toggle through the headset flag; previous and next seek on a single
	 * click and change entries on a double click. Long presses are only logged.
	 */
	public MediaKeyHandler clickHandler = new MediaKeyHandler(new MediaKeyHandler.MediaKeyCallback() {
		@Override
		public void onSingleClick(int keyCode) {
			log("[AdvancedPlayService] onSingleClick:code:" + keyCode);
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				if (isPlaying()) {
					pausedByHeadset = isPlaying() || pausedByHeadset;
					pauseIfPlaying();
				}
				else {
					// When not playing and not paused by the headset, a click does nothing, so a
					// stopped player cannot be started from the headset.
					if (pausedByHeadset) {
						resumeAfterInterrupt();
						pausedByHeadset = false;
					}
				}
			}
			else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
				rewind();
			}
			else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
				fastForward();
			}
		}

		@Override
		public void onLongPress(int keyCode) {
			log("[AdvancedPlayService] onLongClick:code:" + keyCode);
		}

		@Override
		public void onDoubleClick(int keyCode) {
			log("[AdvancedPlayService] onDoubleClick:code:" + keyCode);
			if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
				playPrevious();
			}
			else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
				playNext();
			}
		}
	});

	public boolean pausedByCall = false;
	public boolean pausedByFocus = false;
	public boolean pausedByHeadset = false;

	MessageReceiver noisyReceiver;

	/**
	 * On grant the volume is reset to 1.0, which undoes any ducking. On refusal the failure is
	 * reported through onError.
	 */
	private boolean requestFocus() {
		int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			setVolume(1.0F);
			log("[AdvancedPlayService]" + "requestAudioFocus" + " successfully.");
			return true;
		}
		else {
			log("[AdvancedPlayService]" + "requestAudioFocus" + " failed.");
			onError("requestAudioFocus failed.");
			return false;
		}
	}

	public abstract void playPrevious();

	public abstract void rewind();

	@Override
	public void speak(String path, int sessionId, int index, int[] marks) {
		if (requestFocus()) {
			super.speak(path, sessionId, index, marks);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// On API 31 and above calls are watched only with READ_PHONE_STATE granted; otherwise call
		// pausing is off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
					PackageManager.PERMISSION_GRANTED) {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		focusListener = new AudioFocusListener();
		MediaButtonReceiver.setListener(mediaButtonListener);
		audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonReceiver.class.getName()));
	}

	@Override
	public void onDestroy() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Call listening stops before the base class releases the engines.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
		if (noisyReceiver != null) {
			unregisterReceiver(noisyReceiver);
		}
		audioManager.abandonAudioFocus(focusListener);
		audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonReceiver.class.getName()));
		MediaButtonReceiver.setListener(null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Registered once per instance; the receiver is removed in onDestroy.
		if (noisyReceiver == null) {
			noisyReceiver = new MessageReceiver();
			IntentFilter dynamic_filter = new IntentFilter();
			dynamic_filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(noisyReceiver, dynamic_filter, Context.RECEIVER_EXPORTED);
			} else {
				registerReceiver(noisyReceiver, dynamic_filter);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void resume() {
		if (requestFocus()) {
			super.resume();
		}
	}

	@Override
	public void seekBy(int milliseconds) {
		if (requestFocus()) {
			super.seekBy(milliseconds);
		}
	}

	public abstract void fastForward();

	public abstract void playNext();

	public void pauseIfPlaying() {
		if (isPlaying()) {
			pause2();
		}
	}

	/**
	 * Empty hook, so interrupt flags reset here but nothing restarts unless a subclass overrides
	 * it.
	 */
	public void resumeAfterInterrupt() {
	}

	private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			log("[AdvancedPlayService]focusChange=" + focusChange);
			// Focus constants are GAIN 1, LOSS -1, LOSS_TRANSIENT -2 and LOSS_TRANSIENT_CAN_DUCK
			// -3. The >= cascade restores volume for any value from 1 up, pauses for -1 and -2,
			// and ducks for -3.
			if (focusChange >= AudioManager.AUDIOFOCUS_GAIN) {
				setVolume(1.0F);
				if (pausedByFocus) {
					resumeAfterInterrupt();
					pausedByFocus = false;
				}
			}
			else if (focusChange >= AudioManager.AUDIOFOCUS_LOSS) {
				if (isPlaying()) {
					pausedByFocus = isPlaying() || pausedByFocus;
					pauseIfPlaying();
				}
			}
			else if (focusChange >= AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				if (isPlaying()) {
					pausedByFocus = isPlaying() || pausedByFocus;
					pauseIfPlaying();
				}
			}
			else if (focusChange >= AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				// Ducked to 10% until the next gain or a successful focus request restores 1.0.
				setVolume(0.1F);
			}
		}
	}

	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unplugged audio pauses without setting a flag, so it never resumes automatically.
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				pauseIfPlaying();
			}
		}
	}
}
