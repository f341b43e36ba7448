package allen.town.focus.reader;

import allen.town.focus.reader.data.AccessToken;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.data.FeedEntry;

import android.app.Activity;

import java.io.IOException;
import java.util.List;

import rx.Observable;

/**
 * The remote client of one sync service, as the SyncService subclasses, the login dialogs and
 * TagDao use it.
 */
public interface SyncApi {
    /**
     * Signs in with the credentials the client was built with and emits the new account.
     */
    Observable<Account> login(Activity activity);

    /**
     * Asks the service for a new token. Called by SyncService.renewAccessToken.
     */
    AccessToken refreshAccessToken(AccessToken accessToken) throws IOException;

    /**
     * Entries of one stream (a tag or label), used by TagDao.refreshTagEntries.
     */
    List<FeedEntry> fetchTagEntries(Account account, String streamId) throws IOException;
}
