/*
 * Robolectric tests of the sign-in screen. The splash screen must hand over to LoginActivity, and
 * every tile in TILES must be visible on it. Tiles for credential-based services must open
 * BasicAuthDialog, while the local tile opens LocalRssLoginDialog. The Feedly and Inoreader tiles
 * must start an activity whose data is an authorization URL that asks for response_type=code.
 * Views are read inside onMain, and a shown dialog is detected by scanning the activity's
 * fragments with shows.
 */
package allen.town.focus.reader.ui;

import static allen.town.focus.reader.AppTest.click;
import static allen.town.focus.reader.AppTest.launch;
import static allen.town.focus.reader.AppTest.nextStartedActivity;
import static allen.town.focus.reader.AppTest.onMain;
import static allen.town.focus.reader.AppTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.LoginActivity;
import allen.town.focus.reader.ui.activity.SplashActivity;
import allen.town.focus.reader.ui.dialog.BasicAuthDialog;
import allen.town.focus.reader.ui.dialog.LocalRssLoginDialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * Nine tiles that the first test expects to be visible; the second Inoreader tile is not
     * listed because it is expected to be GONE.
     */
    private static final int[] TILES = {R.id.add_local_account, R.id.add_feedly_account, R.id.add_inoreader_account,
            R.id.add_freshrss_account, R.id.add_ttrss_account, R.id.add_fever_account, R.id.add_theold_account,
            R.id.add_feedbin_account, R.id.add_bazqux_account};

    @Test
    public void launcherReachesTheWelcomePageWithEveryTile() {
        launch(SplashActivity.class);
        run(1000);
        // The intent the splash screen started is read from the started-activity queue and
        // launched by hand, so LoginActivity runs with exactly what the splash screen passed.
        Intent next = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = launch(LoginActivity.class, next);
        for (int tile : TILES) {
            // The visibility is read on the main thread, and the cast unboxes it so that
            // assertEquals compares two int values.
            assertEquals(View.VISIBLE, (int) onMain(() -> login.findViewById(tile).getVisibility()));
        }
        // the second Inoreader app is off in this build
        assertEquals(View.GONE, (int) onMain(() -> login.findViewById(R.id.add_inoreader_account2).getVisibility()));
    }

    @Test
    public void credentialTilesOpenTheSignInDialogAndLocalItsOwn() {
        int[] credentialTiles = {R.id.add_freshrss_account, R.id.add_ttrss_account, R.id.add_fever_account,
                R.id.add_theold_account, R.id.add_feedbin_account, R.id.add_bazqux_account};
        for (int tile : credentialTiles) {
            // A fresh LoginActivity for each tile, so a dialog left open by the previous tile
            // cannot satisfy the check.
            LoginActivity login = launch(LoginActivity.class);
            click(login, tile);
            assertTrue(shows(login, BasicAuthDialog.class));
        }
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.add_local_account);
        assertTrue(shows(login, LocalRssLoginDialog.class));
    }

    @Test
    public void oauthTilesOpenTheServiceSignInPage() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.add_feedly_account);
        // The tap must start an activity whose data is the Feedly authorization URL; the path and
        // response_type=code mark it as an authorization-code request.
        Uri feedly = nextStartedActivity().getData();
        assertNotNull(feedly);
        assertTrue(feedly.toString().contains("/v3/auth/auth"));
        assertEquals("code", feedly.getQueryParameter("response_type"));

        click(login, R.id.add_inoreader_account);
        Uri inoreader = nextStartedActivity().getData();
        // For Inoreader only the presence of a state parameter is checked, not its value.
        assertNotNull(inoreader.getQueryParameter("state"));
        assertEquals("code", inoreader.getQueryParameter("response_type"));
    }

    /**
     * True when any fragment of the activity's support fragment manager is of the given type. A
     * DialogFragment is a fragment, so this is how an open dialog is found.
     */
    private static boolean shows(LoginActivity activity, Class<? extends Fragment> type) {
        return onMain(() -> {
            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragments) {
                if (type.isInstance(fragment)) {
                    return true;
                }
            }
            return false;
        });
    }
}
