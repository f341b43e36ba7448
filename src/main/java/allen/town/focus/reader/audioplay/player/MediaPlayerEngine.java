/*
 * Adapts android.media.MediaPlayer to PlaybackEngine and relays its completion, error and seek
 * callbacks to the PlaybackListener given at construction. load must run before the other methods,
 * which call straight through to the player it creates.
 */
package allen.town.focus.reader.audioplay.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class MediaPlayerEngine implements PlaybackEngine {
    private MediaPlayer player;
    private Context context;
    public PlaybackListener listener;
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            listener.onCompletion();
        }
    };
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            listener.onError();
            // Returning false marks the error as unhandled, which under the MediaPlayer contract
            // is followed by the completion callback.
            return false;
        }
    };
    MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            listener.onSeekComplete();
        }
    };

    public MediaPlayerEngine(Context context, PlaybackListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void setVolume(float volume) {
        // Exceptions, including one from a player not yet loaded, are swallowed.
        try{
            player.setVolume(volume, volume);
        }catch (Exception e){}
    }

    @Override
    public PlaybackEngine load(Uri uri) {
        // MediaPlayer.create returns an already prepared player, or null if the Uri cannot be
        // opened. That null is passed back so callers can report the failure.
        player = MediaPlayer.create(context, uri);
        if (player == null) {
            return null;
        }
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        player.setOnSeekCompleteListener(seekCompleteListener);
        // Playback starts, and onPrepared runs on the caller's thread before load returns.
        start();
        listener.onPrepared();
        return this;
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public void seekTo(int position) {
        player.seekTo(position);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // Speeds outside 0.5 to 2.0, or a call made before load, change nothing.
        if (speed < 0.5 || speed > 2.0f || player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
        } else {
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
            // Setting a nonzero speed on a paused player starts it, so the player is paused again
            // to keep its state.
            player.pause();
        }
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void stop() {
        player.stop();
    }
}
