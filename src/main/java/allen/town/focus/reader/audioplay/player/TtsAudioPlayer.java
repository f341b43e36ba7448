/*
 * Reads text aloud by splitting it into segments, synthesizing each one to a numbered WAV file
 * with TextToSpeech, and playing the files in order through the inherited engine. Synthesis walks
 * the segments circularly from startIndex using saveIndex, while playback advances playIndex from
 * startIndex to the last segment. Each finished file is handed through the Handler, which measures
 * its duration, reports progress and, for the start segment, begins playback. The durations array
 * links both paths: seeking and the progress poller sum earlier segments to turn a position within
 * the current file into one across all files.
 */
package allen.town.focus.reader.audioplay.player;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.event.PositionEvent;
import allen.town.focus.reader.util.FileSizeUtils;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;

public class TtsAudioPlayer extends AudioPlayer {

    public TextToSpeech tts;
    TextSplitter splitter;

    int startIndex;
    int playIndex;
    int saveIndex;
    int lastPercent;
    int lastPosition;

    boolean reseek;
    boolean progressRunning;
    String fileNamePattern;

    // moves the "file saved" callback onto the thread that created this player
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 111) {
                onSaveFinished();
            }
        }
    };

    String ttsEngineName;
    int[] durations;

    public TtsAudioPlayer(Context context, String tempPath, PlayerListener listener, String ttsEngine, float speed, String engineName) {
        super(context, listener, speed, engineName);
        // Each segment's file name is the pattern filled with its index, so segment 2 is tempPath
        // followed by tts_tmp_2.wav.
        this.fileNamePattern = tempPath + "tts_tmp_%d.wav";
        this.ttsEngineName = ttsEngine;
        Logger.info("use tts engine " + this.ttsEngineName);
        initTts();
    }

    /**
     * Finds the segment that holds a position by summing earlier lengths. With lengths {3000,
     * 4000, 2000}, position 5000 passes 3000 and falls within 7000, giving 1. A position of 0, a
     * null array, or a position beyond the total gives 0.
     */
    private int indexForOffset(int position, int lengths[]) {
        if (position == 0 || lengths == null) {
            return 0;
        }
        int sum = 0;
        for (int i = 0; i < lengths.length; i++) {
            sum += lengths[i];
            if (position <= sum) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Adds a per-segment share for every index from startIndex through saveIndex, walking
     * circularly. The share is restRatio for the last index, unless that index is 0, and
     * firstRatio otherwise. With two segments, startIndex 0, firstRatio 0.55 and restRatio 0.45,
     * saving index 0 gives 55 and saving index 1 gives 100.
     */
    private int computeProgress() {
        int index = startIndex;
        int percent = 0;
        while (true) {
            int delta = 0;
            if (index != 0 && isLastIndex(index)) {
                delta = (int) (splitter.restRatio * 100);
            } else {
                delta = (int) (splitter.firstRatio * 100);
            }
            percent += delta;
            if (index == saveIndex) {
                break;
            }
            index = nextIndex(index);
        }
        return percent;
    }

    /**
     * Wraps past the end: with count 3, index 2 becomes 0.
     */
    private int nextIndex(int index) {
        index++;
        int c = splitter.count;
        index = index >= c ? index % c : index;
        return index;
    }

    private void initTts() {
        // onReady is reported only when the engine initializes successfully; any other status goes
        // to onError.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    listener.onReady();
                } else {
                    listener.onError("init error, status: " + status);
                }
            }
        }, ttsEngineName);

        Logger.info("initTts");
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {
                // Only the utterance whose id matches the current saveIndex continues the chain. A
                // failed utterance continues it too, so one bad segment does not stall the rest.
                if (String.valueOf(saveIndex).equals(utteranceId)) {
                    onFileSaved();
                }
            }

            @Override
            public void onError(String utteranceId) {
                Logger.error("[onError]utteranceId:" + utteranceId);
                if (String.valueOf(saveIndex).equals(utteranceId)) {
                    onFileSaved();
                }
            }
        });
        splitter = new TextSplitter();
    }

    /**
     * Opens the file for playIndex in a new engine. load already starts playback, and the empty
     * onPrepared leaves duration to the segment measurements.
     */
    private boolean preparePlayer() {
        Logger.info("initTtsPlayer-> playIndex:" + playIndex);
        String fileName = String.format(fileNamePattern, playIndex);
        Uri uri = Uri.fromFile(new File(fileName));
        mediaPlayer = EngineFactory.createEngine(engineName, context, new PlaybackEngine.PlaybackListener() {
            @Override
            public void onPrepared() {
            }

            @Override
            public void onError() {
                 onPlaybackCompleted();
            }

            @Override
            public void onSeekComplete() {
            }

            @Override
            public void onCompletion() {
                onPlaybackCompleted();
            }
        });
        mediaPlayer.setPlaybackSpeed(speed);
        mediaPlayer = mediaPlayer.load(uri);
        return mediaPlayer != null;
    }

    private boolean isLastIndex(int index) {
        return index == splitter.count - 1;
    }

    private boolean isStartIndex(int index) {
        return index == startIndex;
    }

    private boolean isBeforeStart(int index) {
        // True for the segment just before startIndex in circular order, which is the last one
        // synthesized. With startIndex 1 and count 3, it is 0.
        return index == (startIndex + splitter.count - 1) % splitter.count;
    }

    private boolean isFirstIndex(int index) {
        return index == 0;
    }

    private void startPlayback() {
        boolean ok = preparePlayer();
        if (!ok) {
            listener.onError("mediaPlayer is null");
            return;
        }

        mediaPlayer.start();
        // onBegin is reported only for the first segment played, not for each later file.
        if (isStartIndex(playIndex)) {
            listener.onBegin();
        }

        stopped = false;
        startProgressThread();
    }

    private void synthesizeToFile(String text, boolean first) {
        String fileName = String.format(fileNamePattern, saveIndex);
        Logger.info("saveToFile-> saveIndex:" + saveIndex + ", fileName:" + fileName);
        File file = new File(fileName);
        // The directory is created when missing; when it exists, it is emptied only if first is
        // true.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        } else if (first) {
            FileSizeUtils.clearDirectory(file.getParentFile());
        }

        // The utterance id is saveIndex as text, which the progress listener matches to continue
        // the chain.
        int result = tts.synthesizeToFile(text, null, file, String.valueOf(saveIndex));
        Logger.info("synthesizeToFile-> " + result);
        if (result == TextToSpeech.ERROR) {
            // On a synthesis error, the TextToSpeech engine is created again.
            initTts();
        }
    }

    /**
     * When reseek marks a different segment, the current engine is released and one for playIndex
     * loaded before seeking. Within the same segment only seekTo runs.
     */
    private void seekInFile(int position) {
        if (reseek) {
            releasePlayer();
            boolean ok = preparePlayer();
            if (!ok) {
                listener.onError("mediaPlayer is null");
                return;
            }
        }
        mediaPlayer.seekTo(position);
        if (reseek) {
            mediaPlayer.start();
        }
    }

    /**
     * Maps a position measured from the start of the current file onto a segment, moving playIndex
     * and setting reseek when the segment changes; -1 means past the end. With durations {3000,
     * 4000, 2000}, playIndex 0 and offset 5000, segment 0 consumes 3000 and the remaining 2000
     * lands in segment 1. Segments whose duration is still 0 are skipped.
     */
    public int seekForward(int offset) {
        if (offset < 0)
            offset = 0;

        for (int i = playIndex; i < splitter.count; i++) {
            Logger.debug("[seekOff]offset:" + offset);
            Logger.debug("[seekOff]durations[" + i + "]:" + durations[i]);
            if (offset < durations[i]) {
                Logger.debug("[seekOff]" + (playIndex == i ? "same" : "next") + " audio ");
                reseek = playIndex != i;
                playIndex = i;
                return offset;
            }
            if (isLastIndex(i)) {
                Logger.debug("[seekOff]is last");
                reseek = playIndex != i;
                playIndex = i;
                return -1;
            }
            offset -= durations[i];
        }

        Logger.warn("[seekOff]odd data. offset:" + offset);
        return -1;
    }

    /**
     * Mirrors seekForward for a position that may be negative: each step back adds the previous
     * segment's duration. With durations {3000, 4000, 2000}, playIndex 1 and offset -1000, adding
     * 3000 gives 2000 in segment 0. Running out of segments yields position 0 in segment 0.
     */
    public int seekBackward(int offset) {
        if (isFirstIndex(playIndex) && offset < 0) {
            offset = 0;
        }

        for (int i = playIndex; i >= 0; i--) {
            Logger.debug("[seekOff]offset:" + offset);
            Logger.debug("[seekOff]durations[" + i + "]:" + durations[i]);
            if (offset >= 0) {
                Logger.debug("[seekOff]" + (playIndex == i ? "same" : "previous") + " audio ");
                reseek = playIndex != i;
                playIndex = i;
                return offset;
            }
            if (isFirstIndex(i)) {
                Logger.debug("[seekOff]is first");
                reseek = playIndex != i;
                playIndex = i;
                return 0;
            }
            offset += durations[i - 1];
        }

        Logger.warn("[seekOff]odd data. offset:" + offset);
        return -1;
    }

    /**
     * Measures a saved file by opening it in a throwaway MediaPlayer, then stores its length,
     * grows the running total and reports the result. A file that cannot be opened leaves its
     * duration at 0.
     */
    private void recordSegmentDuration() {
        String fileName = String.format(fileNamePattern, saveIndex);
        MediaPlayer player = MediaPlayer.create(context, Uri.fromFile(new File(fileName)));
        if (player != null) {
            durations[saveIndex] = player.getDuration();
            duration += durations[saveIndex];
            listener.onSegmentDuration(splitter.getSegmentLength(saveIndex), durations[saveIndex]);
            player.release();
        }
    }

    @Override
    public void play(String content, int playingPosition, int expectedDuration, int[] segmentDurations) {
        Logger.info("play, playMsec:" + playingPosition + " ,duration:" + expectedDuration);
        if (segmentDurations != null) {
            for (int i = 0; i < segmentDurations.length; i++) {
                Logger.debug("durations, " + i + ":" + segmentDurations[i]);
            }
        }

        // Stopping the old engine and TTS and dropping queued save messages keeps callbacks from
        // the previous text from advancing the new chain.
        releasePlayer();
        tts.stop();
        handler.removeMessages(111);
        duration = 0;
        // The caller's segment durations locate the start segment, and both saving and playing
        // begin there.
        startIndex = indexForOffset(playingPosition, segmentDurations);
        Logger.debug("now startIndex is " + startIndex);

        saveIndex = startIndex;
        Logger.debug("now saveIndex is " + saveIndex);

        playIndex = startIndex;
        Logger.debug("now playIndex is " + playIndex);

        splitter.reset();
        boolean ok = splitter.setText(content);
        if (!ok) {
            listener.onCompleted();
            return;
        }

        content = splitter.getSegment(saveIndex);
        if (content == null) {
            listener.onCompleted();
            return;
        }
        durations = new int[splitter.count];
        // Synthesizing the start segment starts the chain that onSaveFinished continues.
        synthesizeToFile(content, false);
    }

    @Override
    public void seekOff(int offset) {
        Logger.info("[seekOff]offset:" + offset);
        if (mediaPlayer == null) {
            return;
        }

        // Zero counts as backward, where an unchanged non-negative position keeps the current
        // spot.
        boolean forward = offset > 0;
        int position = mediaPlayer.getCurrentPosition() + offset;

        int result = forward ? seekForward(position) : seekBackward(position);
        // -1 means the target lies past the last segment, which ends playback.
        if (result == -1) {
            onPlaybackCompleted();
        } else {
            seekInFile(result);
        }
    }

    @Override
    public void onPlaybackCompleted() {
        // Finishing the last segment ends playback; finishing any other segment, or an error in
        // it, moves on to the next file.
        if (isLastIndex(playIndex)) {
            super.onPlaybackCompleted();
        } else {
            releasePlayer();
            playIndex = nextIndex(playIndex);
            Logger.info("now playIndex is " + playIndex);
            startPlayback();
        }
    }

    @Override
    public void release() {
        super.release();
        if (tts != null) {
            tts.shutdown();
        }
    }

    /**
     * progressRunning keeps only one polling thread alive.
     */
    @Override
    public void startProgressThread() {
        if (!progressRunning) {
            progressRunning = true;
            new Thread() {
                @Override
                public void run() {
                    while (!stopped) {
                        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                            break;
                        }
                        try {
                            int position = mediaPlayer.getCurrentPosition();
                            // Adds the durations of all segments before playIndex. With {3000,
                            // 4000, 2000}, playIndex 2 and 500 ms into the file, position is 7500;
                            // with duration 9000, the percent is 83 and 1500 remains.
                            for (int i = 0; i < durations.length; i++) {
                                if (i < playIndex) {
                                    position += durations[i];
                                }
                            }
                            int percent = position * 100 / duration;
                            // Reports only when the position has moved since the last tick.
                            if (position != lastPosition) {
                                lastPosition = position;
                                listener.onProgress(percent, position, duration - position);

                                PositionEvent event = new PositionEvent();
                                event.start = percent;
                                event.end = position;
                                event.length = duration - position;
                                MyApp.getEventBus(context).post(event);
                                Logger.info("ProgressEvent:" + event.start + "% - " + event.end + " - " + event.length);
                            }

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            // Unlike the base poller, this loop keeps running after an exception.
                            e.printStackTrace();
                        }
                    }
                    // Cleared on exit so that a later startProgressThread call can start a new
                    // poller.
                    progressRunning = false;
                }
            }.start();
        }
    }


    /**
     * Runs on the TextToSpeech callback thread; onSaveFinished is reached only through this
     * message.
     */
    public void onFileSaved() {
        Message msg = handler.obtainMessage();
        msg.what = 111;
        handler.sendMessage(msg);
    }

    /**
     * Handles one finished file: measures it, reports any change in progress, and starts playback
     * if it is the start segment. It then either reports the full durations, after the segment
     * before startIndex, or synthesizes the next segment.
     */
    public void onSaveFinished() {
        Logger.info("save file ok, saveIndex:" + saveIndex);
        recordSegmentDuration();
        int percent = computeProgress();
        if (percent != lastPercent) {
            lastPercent = percent;
            listener.onPercentChanged(percent);
        }

        if (isStartIndex(saveIndex)) {
            Logger.info("is first");
            startPlayback();
        }

        if (isBeforeStart(saveIndex)) {
            Logger.info("is last");
            listener.onDurationReady(duration, durations);
        } else {
            saveIndex = nextIndex(saveIndex);
            Logger.info("now saveIndex is " + saveIndex);
            String content = splitter.getSegment(saveIndex);
            if (content != null) {
                synthesizeToFile(content, false);
            } else {
                Logger.warn("content is null");
                // A missing segment ends the chain early with the durations gathered so far.
                listener.onDurationReady(duration, durations);
            }
        }
    }
}
