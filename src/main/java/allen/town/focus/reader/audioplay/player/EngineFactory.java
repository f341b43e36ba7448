/*
 * Supplies playback engines; every call returns a new MediaPlayerEngine, whatever type is passed.
 */
package allen.town.focus.reader.audioplay.player;

import android.content.Context;

public class EngineFactory {
    public static PlaybackEngine createEngine(String type, Context context, PlaybackEngine.PlaybackListener listener) {
        return new MediaPlayerEngine(context, listener);
    }
}
