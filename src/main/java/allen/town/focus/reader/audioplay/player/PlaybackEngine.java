/*
 * Abstracts an audio backend: load a Uri, then control transport, position, volume and speed.
 * PlaybackListener carries prepared, error, seek-complete and completion events back to the
 * engine's creator.
 */
package allen.town.focus.reader.audioplay.player;

import android.net.Uri;

public interface PlaybackEngine {

    public void setVolume(float volume);
    public PlaybackEngine load(Uri uri);
    int getCurrentPosition();

    int getDuration();

    boolean isPlaying();

    void pause();

    void release();

    void seekTo(int position);

    void setPlaybackSpeed(float speed);

    void start();

    void stop();

    interface PlaybackListener {
        void onPrepared();

        void onError();

        void onSeekComplete();

        void onCompletion();
    }
}
