/*
 * Turns raw media-key events into single-click, double-click and long-press callbacks, using
 * delayed tasks on a Handler. A key down with no repeat schedules a long press after 1000 ms. A
 * key up cancels that timer and either opens a 500 ms window, whose expiry reports a single click,
 * or reports a double click if a window is already open. clickPending and longPressFired are
 * static, so every instance shares them.
 */
package allen.town.focus.reader.audioplay.player;

import android.os.Handler;
import android.view.KeyEvent;

public final class MediaKeyHandler {
    public static boolean clickPending;
    public static boolean longPressFired;
    private final MediaKeyCallback callback;
    private Handler handler = new Handler();
    private ClickTask clickTask;
    private LongPressTask longPressTask;
    private int lastKeyCode;

    public MediaKeyHandler(MediaKeyCallback callback) {
        this.callback = callback;
    }

    private final void onKeyUp(KeyEvent event) {
        cancelLongPress();
        // A release after a fired long press only clears the flag, so a held key never also yields
        // a click.
        if (longPressFired) {
            longPressFired = false;
        } else if (!clickPending) {
            clickPending = true;

            if (clickTask == null) {
                clickTask = new ClickTask();
            }
            clickTask.setKeyCode(event.getKeyCode());
            handler.postDelayed(clickTask, 500);
        } else {
            // A second release inside the 500 ms window clears the pending flag first, so the
            // queued ClickTask later finds it false and stays silent.
            clickPending = false;
            callback.onDoubleClick(event.getKeyCode());
        }
    }

    private final void onKeyDown(KeyEvent event) {
        int repeatCount = event.getRepeatCount();
        int keyCode = event.getKeyCode();
        // Repeats from a held key are ignored, so the long-press timer is scheduled once per
        // physical press.
        if (repeatCount == 0) {
            lastKeyCode = keyCode;
            if (longPressTask == null) {
                longPressTask = new LongPressTask();
            }
            longPressTask.setKeyCode(event.getKeyCode());
            handler.postDelayed(longPressTask, 1000);
        }
    }

    private final boolean isMediaKey(int keyCode) {
        // These four key codes count as the play-type key.
        return keyCode == 79 || keyCode == 85 || keyCode == 127 || keyCode == 126;
    }

    private boolean prevDown;
    private boolean nextDown;
    private boolean playDown;

    private final void cancelLongPress() {
        if (longPressTask != null) {
            MediaKeyHandler.this.handler.removeCallbacks(longPressTask);
        }
    }

    public final void onKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // A key different from the last one pressed cancels its long-press timer and abandons its
        // click window. lastKeyCode itself is updated only on a fresh key down.
        if (lastKeyCode != keyCode) {
            cancelLongPress();
            clickPending = false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            onKeyDown(event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            onKeyUp(event);
        }

        // prevDown, nextDown and playDown track which of the three key groups are held; a key down
        // that arrives while all three are held clears them.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                prevDown = true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                prevDown = false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                nextDown = true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                nextDown = false;
            }
        } else if (isMediaKey(keyCode)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                playDown = true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                playDown = false;
            }
        }
        if (prevDown && nextDown && playDown && (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || isMediaKey(keyCode))) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                prevDown = false;
                nextDown = false;
                playDown = false;
            }
        }
    }

    public final MediaKeyCallback getCallback() {
        return callback;
    }

    public interface MediaKeyCallback {
        void onSingleClick(int keyCode);

        void onLongPress(int keyCode);

        void onDoubleClick(int keyCode);
    }

    public final class LongPressTask implements Runnable {
        private int keyCode;

        public final void setKeyCode(int keyCode) {
            this.keyCode = keyCode;
        }

        @Override
        public void run() {
            // Setting the flag before the callback makes the following key up skip click handling.
            MediaKeyHandler.longPressFired = true;
            MediaKeyHandler.this.getCallback().onLongPress(this.keyCode);
        }
    }

    public final class ClickTask implements Runnable {
        private int keyCode;

        public final void setKeyCode(int keyCode) {
            this.keyCode = keyCode;
        }

        @Override
        public void run() {
            // A single click fires only if no second release or key change cleared the flag during
            // the delay.
            if (MediaKeyHandler.clickPending) {
                MediaKeyHandler.this.getCallback().onSingleClick(this.keyCode);
            }

            MediaKeyHandler.clickPending = false;
        }
    }
}
