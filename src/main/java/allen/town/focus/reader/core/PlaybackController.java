/*
 * Tracks the text-to-speech audio play queue, which is loaded lazily from a JSON preference
 * through Gson and written back after each change. getPlayList is the only method that creates the
 * queue, so it must run before isItemRead, setTracks, setPlayIndex, markRead or setStatus, which
 * read the playList field directly. play either inserts a new url at the current position and
 * plays it, or toggles an entry that is already queued. The progress field caches the current
 * item's length value, and saveProgress persists it only after a large enough change.
 */
package allen.town.focus.reader.core;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.audioplay.PlayItem;
import allen.town.focus.reader.audioplay.PlayQueue;
import allen.town.focus.reader.audioplay.PlayService;
import allen.town.focus.reader.data.FeedEntry;
import allen.town.focus_common.util.Logger;

import com.google.gson.Gson;

import java.util.List;

public class PlaybackController extends CoreBase {
    private int progress;
    private PlayQueue playList;

    public PlaybackController(MyApp app) {
        super(app);
    }

    /**
     * A queued url keeps its slot: that slot is toggled and becomes the index marked read. A new
     * url is inserted at index and played there. Nothing happens when service is null.
     */
    private void startPlayback(int index, String url, PlayService service, boolean markRead) {
        if (service != null) {
            int existingIndex = playList.indexOf(url);
            if (existingIndex == -1) {
                addToPlayList(index, url);
                service.playAt(index);
            } else {
                service.togglePlay(existingIndex);
                index = existingIndex;
            }
            if (markRead) {
                setStatus(index, true);
            }
        }
    }

    private void addToPlayList(int index, String url) {
        if (playList.indexOf(url) == -1) {
            playList.insertItem(index, url);
            // Resets pending to -1 without saving, because savePlayList on the next line persists
            // both changes at once.
            setStatus(-1, false);
            savePlayList();
        }
    }

    private void playFromCurrent(String url, PlayService service, boolean flag) {
        startPlayback(getCurrentIndex(), url, service, flag);
    }

    private void savePlayList() {
        MyApp.getPrefs(app).ttsAudioPlayList.setValue(new Gson().toJson(playList));
    }

    public int getProgress() {
        // Requires a current item; the cached progress is overwritten with that item's stored
        // length.
        progress = getPlayList().currentItem().length;
        Logger.debug("changeProgress [" + playList.current + "]'s progress:" + progress);
        return progress;
    }

    public FeedEntry getCurrentEntry() {
        PlayItem play = app.playbackController.getPlayList().currentItem();
        // The entry is looked up by the current account together with the item's title.
        return play == null ? null : MyApp.getDatabase(app).getItemStore().getEntry(MyApp.getPrefs(app).currentAccount.getValue(), play.title);
    }

    public PlayQueue getPlayList() {
        if (playList == null) {
            try {
                // A parse failure is logged and falls through to the null check below, so a
                // corrupt or absent preference yields an empty PlayQueue.
                playList = new Gson().fromJson(MyApp.getPrefs(app).ttsAudioPlayList.getValue(), PlayQueue.class);
            } catch (Exception e) {
                Logger.error(e, "getPlayList");
            }
            if (playList == null) {
                playList = new PlayQueue();
            }
        }
        return playList;
    }

    public int getCurrentIndex() {
        return getPlayList().current;
    }

    public boolean isItemRead(int p) {
        // Positions at or beyond the item count read as not played.
        return playList.items.size() > p && playList.items.get(p).played;
    }

    public void play(String s, PlayService service) {
        playFromCurrent(s, service, false);
    }

    public void saveDuration(int index, int[] marks) {
        Logger.debug("saveDuration, duration:" + index);
        PlayItem item = getPlayList().currentItem();
        if (item != null) {
            item.index = index;
            item.marks = marks;
            savePlayList();
        }
    }

    public void saveProgress() {
        PlayItem play = getPlayList().currentItem();
        // Persist only when the stored progress differs by more than 5000
        if (play != null && Math.abs(progress - play.length) > 5000) {
            play.length = progress;
            savePlayList();
        }
    }

    public void setTracks(List<PlayItem> list) {
        playList.items = list;
        savePlayList();
    }

    public void setPlayIndex(int i, boolean save) {
        playList.current = i;
        if (save)
            savePlayList();
    }

    public void setProgress(int i) {
        progress = i;
        saveProgress();
    }

    public void markRead(int p, boolean read) {
        Logger.debug("updateRead, p:" + p + ", read:" + read);
        // An out-of-range p is ignored. Marking also resets that item's length to 0 and saves
        // through setTracks.
        if (p >= 0 && playList.items.size() > p) {
            playList.items.get(p).played = read;
            playList.items.get(p).length = 0;
            setTracks(playList.items);
        }
    }

    public void setStatus(int index, boolean save) {
        // Here -1 means no pending index, as set by addToPlayList.
        playList.pending = index;
        if (save)
            savePlayList();
    }
}
