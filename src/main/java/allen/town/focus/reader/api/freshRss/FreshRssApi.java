/*
 * Adapts the inherited Google Reader style client to FreshRSS. All request logic comes from
 * GoogleReaderApi, and this subclass only supplies the account type and the id suffix that the
 * parent asks for.
 */
package allen.town.focus.reader.api.freshRss;

import allen.town.focus.reader.api.Gr.GoogleReaderApi;
import allen.town.focus.reader.data.Account;
import allen.town.focus.reader.service.SyncService;

public class FreshRssApi extends GoogleReaderApi {
    public FreshRssApi(String userName, String accessToken, String refresh) {

        super(userName, accessToken, refresh);
    }

    /**
     * Account-based constructor, which takes the SyncService that the parent keeps for reporting
     * back during a sync.
     */
    public FreshRssApi(final Account account, SyncService service) {
        super(account, service);
    }

    @Override
    public String getIdSuffix() {

        return "_FreshRss";
    }

    @Override
    public Account.Type getType() {
        return Account.Type.FRESHRSS;
    }
}
