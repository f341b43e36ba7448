package allen.town.focus.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.api.localRss.LocalFeeds;
import allen.town.focus.reader.data.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A Tiny Tiny RSS session the server no longer knows is answered NOT_LOGGED_IN; the app signs in again. */
@RunWith(RobolectricTestRunner.class)
public class TtRssSessionTest {
    @Rule
    public final SelfHostedFixture f = new SelfHostedFixture(Account.Type.TTRSS);

    @Test
    public void anExpiredSessionIsRenewedSoTheNextSyncWorks() {
        f.signIn();
        f.server.expireSessions();
        f.beta("Beta three");
        // through SyncWork, which goes on past a failed sync as on a device
        LocalFeeds.syncNow(f.account);
        assertEquals(List.of("Alpha one", "Beta one", "Beta two"), f.titles("unread = 1"));
        f.syncNow();
        assertTrue(f.titles("unread = 1").contains("Beta three"));
    }
}
