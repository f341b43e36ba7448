/*
 * Tests of the app's ads once the backend from BackendTest serves ad unit ids. The backend starts
 * once for the class, before each test's app starts. Each test waits until the needed unit id has
 * arrived, then drives the splash or home and reading-list screens. It then checks the logged
 * outcome of each ad and that the app carries on without granting any reward.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static allen.town.focus.reader.AppTest.runUntil;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.LoginActivity;
import allen.town.focus.reader.ui.activity.ReadingGroupActivity;
import allen.town.focus.reader.ui.activity.SplashActivity;
import allen.town.focus.reader.ui.reading.ReadingGroup;
import allen.town.focus_common.util.AdUnitConfig;
import allen.town.focus_common.util.AppPreferences;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * With ad unit ids served, each ad runs until the ads SDK answers that it has no ad (here it
 * reaches no ad server and answers after its own time limit, a minute of app time; the waits leave its
 * background threads real time too), and the app goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Reuses BackendTest's server, so the served DATA includes open, reward and interstitial
        // units.
        BackendTest.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        BackendTest.stopBackend();
    }

    @Test
    public void theSplashGoesOnToTheWelcomePageWhenNoAppOpenAdLoads() {
        // Waits until the app-open unit id has arrived, so the splash really tries to load an ad
        // before it moves on.
        assertTrue(runUntil(20_000, () -> AdUnitConfig.getAppOpenAdUnitId() != null));
        launch(SplashActivity.class);
        // A one-slot array lets the polling lambda keep the intent it took from the queue.
        Intent[] next = new Intent[1];
        assertTrue(runUntil(20_000, () -> (next[0] = nextStartedActivity()) != null));
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void interstitialGiftAndListAdsGetNoAdAndNoReward() throws Exception {
        startWorkManager();
        HomeTest.removeAllAccounts();
        Account account = HomeTest.importedAccount(LocalSignInTest.OPML);
        long now = System.currentTimeMillis();
        // Ten entries one minute apart, d0 newest, which is one more than the nine that come
        // before the ad row.
        for (int i = 0; i < 10; i++) {
            HomeTest.save(account, "Daily", HomeTest.entry("d" + i, true, false, now - i * 60_000L));
        }
        // Home is launched only after the reward unit id is known, so its start requests real ads.
        assertTrue(runUntil(20_000, () -> AdUnitConfig.getRewardAdUnitId() != null));
        HomeActivity home = launch(HomeActivity.class);   // its start loads an interstitial and a rewarded ad
        assertTrue(runUntil(20_000, () -> HomeTest.titles(home).contains("Daily")));

        // the gift menu: the rewarded ad is not ready, the user is told so
        onMain(() -> shadowOf(home).clickMenuItem(R.id.menu_gift));
        // The gift dialog's neutral button asks for the rewarded ad, which has not loaded.
        onMain(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick());
        run(200);
        assertEquals(app().getString(R.string.rewarded_ad_not_ready), ShadowToast.getTextOfLatestToast());

        // a feed's list holds an ad row after its ninth entry
        ReadingGroup daily = HomeTest.items(home).get(HomeTest.indexOf(HomeTest.items(home), "Daily"));
        Intent intent = new Intent(app(), ReadingGroupActivity.class);
        intent.putExtra("item", (Parcelable) daily);
        intent.putExtra("account", account);
        ReadingGroupActivity list = launch(ReadingGroupActivity.class, intent);

        assertTrue(runUntil(20_000, () -> {
            RecyclerView entries = list.findViewById(R.id.entries_list);
            // Scrolls to the last item on each poll, so the ad row past the ninth entry gets bound
            // and requests its ad.
            entries.scrollToPosition(entries.getAdapter().getItemCount() - 1);
            return logged("show article list ads");
        }));
        // Allows up to 300 s because each ad fails only after the SDK's own time limit; all three
        // failures must be logged.
        assertTrue(runUntil(300_000, () -> logged("interstitial ad failed to load")
                && logged("rewarded ad failed to load") && logged("article  list ads loaded failed")));
        // With no ad shown there is no reward time and no rewarded pro, and the list activity
        // stays open.
        assertEquals(0, AppPreferences.getRewardTime());
        assertFalse(MyApp.getInstance().isRewardedPro());
        assertFalse(onMain(list::isFinishing));
    }

    /**
     * Matches the message prefix in logs of any tag, so the exact wording of the logged text
     * matters.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(message));
    }
}
