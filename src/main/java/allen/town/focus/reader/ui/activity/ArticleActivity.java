/*
 * Opens the article reader for a group of entries and hosts an ArticleFragment built from the
 * launch extras. start writes the extras under fixed keys and onCreate reads them back under the
 * same keys, so both must change together. Page keys are turned into events on the app event bus,
 * and so are volume keys when the custom flip mode preference is on; the event type depends on the
 * flip mode. Ads are registered when the screen is created and unregistered when it is destroyed.
 */
package allen.town.focus.reader.ui.activity;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.event.SwitchEvent;
import allen.town.focus.reader.event.SyncEvent;
import allen.town.focus.reader.event.ToggleEvent;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.ui.activity.util.StatusBarHelper;
import allen.town.focus.reader.ui.activity.util.SwipeToCloseHelper;
import allen.town.focus.reader.ui.fragment.ArticleFragment;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus.reader.util.FeatureFlags;
import allen.town.focus.reader.util.UiHelper;
import allen.town.focus_common.ad.AdManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;

public class ArticleActivity extends ThemedActivity {

    public static void start(Activity activity, ReadingGroup group,
                             long includeReadSince, String selectedEntry, int selectedEntryPosition, Account account) {
        Intent intent = new Intent(activity, ArticleActivity.class);
        intent.putExtra("arg_reading_group", (Parcelable) group);
        intent.putExtra("arg_include_read_since", includeReadSince);
        intent.putExtra("arg_account", account);
        intent.putExtra("arg_selected_entry", selectedEntry);
        intent.putExtra("arg_selected_entry_position", selectedEntryPosition);
        activity.startActivity(intent);
        // The incoming slide pairs with the slide_out_right used in onBackPressed.
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.fake_anim);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Handled keys are consumed here, before views or the system can act on them, for example
        // by changing the volume.
        if (handleVolumeKey(e.getAction(), e.getKeyCode())) return true;
        return super.dispatchKeyEvent(e);
    }

    public boolean handleVolumeKey(int action, int keyCode) {
        // Actions other than down and up pass through unhandled.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) return false;

        // A down press only claims the keys that the up press will act on, so the pair is
        // swallowed whole and the event is posted once, on release.
        if (action == KeyEvent.ACTION_DOWN) {
            return keyCode == KeyEvent.KEYCODE_PAGE_UP
                    || (keyCode == KeyEvent.KEYCODE_VOLUME_UP && Prefs.isControlFlipModeCustom(this))
                    || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                    || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && Prefs.isControlFlipModeCustom(this));
        }

        if (keyCode == KeyEvent.KEYCODE_PAGE_UP
                || (keyCode == KeyEvent.KEYCODE_VOLUME_UP && Prefs.isControlFlipModeCustom(this))) {
            // Example: page up in switch mode posts SyncEvent(false), in scroll mode
            // ToggleEvent(true), and otherwise SwitchEvent(true); page down posts the opposite
            // flag of the same type.
            if (Prefs.isControlFlipModeSwitch(this)) MyApp.getEventBus(this).post(new SyncEvent(false));
            else if (Prefs.isControlFlipModeScroll(this)) MyApp.getEventBus(this).post(new ToggleEvent(true));
            else MyApp.getEventBus(this).post(new SwitchEvent(true));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && Prefs.isControlFlipModeCustom(this))) {
            if (Prefs.isControlFlipModeSwitch(this)) MyApp.getEventBus(this).post(new SyncEvent(true));
            else if (Prefs.isControlFlipModeScroll(this)) MyApp.getEventBus(this).post(new ToggleEvent(false));
            else MyApp.getEventBus(this).post(new SwitchEvent(false));
            return true;
        } else return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeatureFlags.isEnabled();
        if (Prefs.isFullScreen(this)) {
            UiHelper.setImmersiveMode(this, true, false);
        }

        StatusBarHelper.apply(this);

        setContentView(R.layout.activity_reading);
        // The flag passed is true only when the navigation direction preference is 1 and
        // swipe-to-close is off.
        SwipeToCloseHelper.attach(this,
                Prefs.getNavigationDirection(this) == 1
                        && !Prefs.isNavigationSwipeClose(this));

        // Only on first creation: after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second copy. Missing extras default to 0 for the since
        // time and the position.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, ArticleFragment.newInstance(
                            (ReadingGroup) getIntent().getParcelableExtra("arg_reading_group"),
                            getIntent().getLongExtra("arg_include_read_since", 0),
                            getIntent().getStringExtra("arg_selected_entry"),
                            getIntent().getIntExtra("arg_selected_entry_position", 0),
                            (Account) getIntent().getParcelableExtra("arg_account")
                    ))
                    .commit();
        }

        //Ad
        AdManager.register(this, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Ad
        AdManager.unregister(this);
    }
}
