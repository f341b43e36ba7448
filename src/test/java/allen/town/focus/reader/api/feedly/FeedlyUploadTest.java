package allen.town.focus.reader.api.feedly;

import static allen.town.focus.reader.AppTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.api.localRss.FeedServer;
import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.db.LocalActionStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * FeedlySync's upload of read changes (the step before its marker download) is done,
 * and the queued change cleared, when the step returns. The markers endpoint is a file served from 127.0.0.1
 * that answers only after a while.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedlyUploadTest {

    @Test
    public void readChangesAreSentAndClearedBeforeTheSyncGoesOn() throws Exception {
        try (FeedServer feedly = new FeedServer()) {
            feedly.put("/v3/markers", "application/json", "");
            System.setProperty("focus.feedly.url", feedly.url("/"));
            Account account = Account.builder(Account.Type.FEEDLY).id("user").label("Feedly")
                    .accessToken(AccessToken.from("token", "refresh")).build();
            LocalActionStore actions = MyApp.getDatabase(app()).getLocalActionStore();
            // a read change made in the app, queued as ArticleMarker.markAsRead queues it
            actions.addOpType0Callback(account.id()).call("entry-1");
            feedly.hold();
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                feedly.release();
            }).start();

            Method upload = FeedlySync.class.getDeclaredMethod("syncReadActions");
            upload.setAccessible(true);
            upload.invoke(new FeedlySync(app(), account));
            assertTrue(actions.listOpItems0(account.id()).isEmpty());
            assertEquals(1, feedly.hits("/v3/markers"));
        } finally {
            System.clearProperty("focus.feedly.url");
        }
    }
}
