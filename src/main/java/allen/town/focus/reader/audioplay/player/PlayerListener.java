/*
 * Callbacks through which a player reports readiness, segment and total durations, progress,
 * percent changes, start, completion and errors.
 */
package allen.town.focus.reader.audioplay.player;

public interface PlayerListener {
    void onReady();

    public void onSegmentDuration(int length, int duration);

    public void onDurationReady(int duration, int[] durations);

    public void onProgress(int percent, int current, int remain);

    public void onPercentChanged(int percent);

    public void onBegin();

    public void onCompleted();

    public void onError(String error);
}
