/*
 * Runs a LeanServer on a free port that serves DATA from a temporary file. It points
 * focus.lean.url at that server for the whole class and restores the earlier value afterwards.
 * AdsTest uses the same start and stop methods. The tests check that the served notice is shown
 * once and the upgrade tip appears on home. They also check that the served ad unit ids reach
 * AdUnitConfig and that the served client id reaches the preferences and the Feedly sign-in URL.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.app;
import static allen.town.focus.reader.AppTest.click;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.runUntil;
import static allen.town.focus.reader.AppTest.startWorkManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.HomeActivity;
import allen.town.focus.reader.ui.activity.LoginActivity;
import allen.town.focus.reader.ui.dialog.MessageDialog;
import allen.town.focus_common.util.AdUnitConfig;

import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import replacement.LeanServer;

/** The notice/config backend's answers reach home, the ad unit config and the Feedly client. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /** What the backend serves: a notice, a newer version, Feedly's client and an ad unit of each kind. */
    static final String DATA = "{\"app_id\": \"YOUR_APP_ID\", \"app_key\": \"YOUR_APP_KEY\","
            + " \"upgrade\": {\"YOUR_APP_ID\": {\"version_code\": 300}},"
            + " \"notify\": [{\"content_cn\": \"新功能\", \"content_en\": \"New in this month\", \"version\": 3, \"enable\": true}],"
            + " \"feedly_key\": [{\"client_id\": \"served-client\", \"client_secret\": \"served-secret\", \"enable\": true}],"
            + " \"ads_id\": {\"YOUR_ADS_ID\": {\"content\": \"[{\\\"type\\\":\\\"open\\\",\\\"id\\\":\\\"unit-open\\\"},"
            + "{\\\"type\\\":\\\"native\\\",\\\"id\\\":\\\"unit-native\\\"},{\\\"type\\\":\\\"banner\\\",\\\"id\\\":\\\"unit-banner\\\"},"
            + "{\\\"type\\\":\\\"reward\\\",\\\"id\\\":\\\"unit-reward\\\"},{\\\"type\\\":\\\"interstitial\\\",\\\"id\\\":\\\"unit-interstitial\\\"}]\"}}}";

    /**
     * One server shared by every test in the class, stopped in stopBackend.
     */
    private static LeanServer lean;
    /**
     * The property's value before the class ran, put back in stopBackend.
     */
    private static String leanUrl;

    /** Started before the app of each test starts, as the app asks the backend at its start. */
    @BeforeClass
    public static void startBackend() throws Exception {
        File data = File.createTempFile("lean", ".json");
        Files.write(data.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server take any free port, which lean.port() then reports for the URL.
        lean = new LeanServer(0, data.getPath());
        leanUrl = System.getProperty("focus.lean.url");
        System.setProperty("focus.lean.url", "http://127.0.0.1:" + lean.port() + "/");
    }

    @AfterClass
    public static void stopBackend() {
        lean.stop();
        // Restores the earlier value, so later test classes do not reach a stopped server.
        System.setProperty("focus.lean.url", leanUrl);
    }

    @Test
    public void homeShowsTheNoticeOnceAndTheUpgradeTip() throws Exception {
        startWorkManager();
        HomeTest.removeAllAccounts();
        HomeTest.importedAccount(LocalSignInTest.OPML);
        HomeActivity home = launch(HomeActivity.class);
        // The English content of the served notice is expected, shown in a MessageDialog over
        // home.
        assertTrue(runUntil(20_000, () -> notices(home).equals(List.of("New in this month"))));
        assertTrue(runUntil(20_000, () -> HomeTest.shownTexts(home).contains(app().getString(R.string.upgrade_tip))));

        // A second home launch gets 1500 ms to show notices; the notice already shown must not
        // come back.
        HomeActivity again = launch(HomeActivity.class);
        allen.town.focus.reader.AppTest.run(1500);
        assertEquals(List.of(), notices(again));
    }

    @Test
    public void adUnitIdsAndTheFeedlyKeyArriveAtAppStart() {
        // Polls because the ids arrive from the backend after the app starts; the other ids are
        // then checked once.
        assertTrue(runUntil(20_000, () -> "unit-open".equals(AdUnitConfig.getAppOpenAdUnitId())));
        assertEquals("unit-native", AdUnitConfig.getNativeAdUnitId());
        assertEquals("unit-reward", AdUnitConfig.getRewardAdUnitId());
        assertTrue(runUntil(20_000, () -> "served-client".equals(MyApp.getPrefs(app()).articlePreferences.getClientId())));
        // the Feedly tile's sign-in page names the served client
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.add_feedly_account);
        // The sign-in page is expected to be started with a URL that carries the served client id
        // as its client_id parameter.
        assertEquals("served-client", nextStartedActivity().getData().getQueryParameter("client_id"));
    }

    /** The messages of the notice dialogs shown over home. */
    private static List<String> notices(HomeActivity home) {
        // Keeps only MessageDialog fragments whose dialog exists, and reads the platform message
        // view of each.
        return onMain(() -> home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MessageDialog && ((MessageDialog) f).getDialog() != null)
                .map(f -> ((TextView) ((MessageDialog) f).getDialog().findViewById(android.R.id.message)).getText()
                        .toString())
                .collect(Collectors.toList()));
    }
}
