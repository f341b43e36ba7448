/*
 * Plays one audio source through a PlaybackEngine and reports to a PlayerListener. play releases
 * any earlier engine and builds a new one whose completion and error callbacks both lead into
 * onPlaybackCompleted. It then loads the Uri; once prepared, it picks a start position, announces
 * the duration and the begin, and starts a polling thread. The fields mediaPlayer, duration and
 * stopped are shared between the caller's thread and that thread. The poller ends when stopped is
 * set, the engine is gone or playback halts.
 */
package allen.town.focus.reader.audioplay.player;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.event.PositionEvent;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class AudioPlayer implements Player {

    protected String engineName;
    PlaybackEngine mediaPlayer;
    int duration;
    PlayerListener listener;
    protected boolean stopped = false;
    float speed;
    Context context;

    public AudioPlayer(Context context, PlayerListener listener, float speed, String engineName) {
        this.context = context;
        this.listener = listener;
        this.speed = speed;
        this.engineName = engineName;
    }

    @Override
    public void play(String audioPath, final int position, final int expectedDuration, int[] segmentDurations) {
        Log.d("audioPlayer", "play");
        releasePlayer();
        Uri uri = Uri.parse(audioPath);

        mediaPlayer = EngineFactory.createEngine(engineName, context, new PlaybackEngine.PlaybackListener() {
            @Override
            public void onPrepared() {
                // The saved position is used only when the loaded duration matches the one the
                // caller expected. For example, expected 120000, loaded 120000 and position 30000
                // seeks to 30000, while loaded 119000 starts from 0.
                int startPosition = position;
                duration = mediaPlayer.getDuration();
                if (duration != expectedDuration) {
                    startPosition = 0;
                }
                listener.onDurationReady(duration, null);
                if (startPosition > 0) {
                    mediaPlayer.seekTo(startPosition);
                }

                listener.onBegin();
                stopped = false;
                startProgressThread();
            }

            // An error ends playback the same way as completion; the call is virtual, so a
            // subclass decides what finishing means.
            @Override
            public void onError() {
                onPlaybackCompleted();
            }

            @Override
            public void onSeekComplete() {}

            @Override
            public void onCompletion() {
                onPlaybackCompleted();
            }
        });
        mediaPlayer.setPlaybackSpeed(speed);
        // load starts playback and calls onPrepared before it returns, so onPrepared reads the
        // field while it still holds this engine. The result of load, null when the Uri cannot be
        // opened, then replaces it.
        mediaPlayer = mediaPlayer.load(uri);

        if (mediaPlayer == null) {
            listener.onError("mediaPlayer is null");
        }
    }

    @Override
    public void resume() {
        Log.d("audioPlayer", "resume");
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
        stopped = false;
        startProgressThread();
    }

    @Override
    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume);
        }
    }

    @Override
    public void seekOff(int msec) {
        if (mediaPlayer != null) {
            int index = mediaPlayer.getCurrentPosition() + msec;
            // The target is clamped into the range 0 to duration - 1. For example, duration 10000,
            // position 9500 and msec 1000 give 10500, which becomes 9999.
            if (index < 0) {
                index = 0;
            }
            if (index > duration) {
                index = duration - 1;
            }

            mediaPlayer.seekTo(index);
        }
    }

    /**
     * Releases the engine and then reports completion. TtsAudioPlayer overrides this to move on to
     * its next segment instead.
     */
    public void onPlaybackCompleted() {
        releasePlayer();
        listener.onCompleted();
    }

    /**
     * Pausing leaves stopped false; the poller exits on its own because isPlaying turns false.
     */
    @Override
    public void pause() {
        Log.d("audioPlayer", "pause");
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void stop() {
        Log.d("audioPlayer", "stop");
        stopped = true;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    public void release() {
        Log.d("audioPlayer", "release");
        releasePlayer();
    }

    /**
     * Exceptions from release are printed and dropped, and the field is cleared either way. Later
     * null checks therefore skip the engine until play loads a new one.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            mediaPlayer = null;
        }
    }

    /**
     * Polls the engine once a second and forwards percent, position and remaining time both to the
     * listener and as a PositionEvent on the app event bus. Any exception, such as division by a
     * zero duration, ends the loop.
     */
    public void startProgressThread() {
        new Thread() {
            @Override
            public void run() {
                while (!stopped) {
                    if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                        break;
                    }
                    try {
                        int currentPosition = mediaPlayer.getCurrentPosition();
                        // For example, position 30000 of 120000 gives 25 percent and 90000
                        // remaining.
                        int percent = currentPosition * 100 / duration;
                        listener.onProgress(percent, currentPosition, duration - currentPosition);
                        //publish event
                        PositionEvent event = new PositionEvent();
                        event.start = percent;
                        event.end = currentPosition;
                        event.length = duration - currentPosition;
                        MyApp.getEventBus(context).post(event);

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }.start();
    }
}
