/*
 * Transport contract: play content from a position, then resume, pause, seek by an offset, adjust
 * volume or stop.
 */
package allen.town.focus.reader.audioplay.player;

public interface Player {
    void play(String content, int startPosition, int duration, int[] segmentDurations);

    void resume();

    void setVolume(float volume);

    void seekOff(int msec);

    void pause();

    void stop();

}
